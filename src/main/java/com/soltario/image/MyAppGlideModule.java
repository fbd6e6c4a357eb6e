/*
 * Declares the app's Glide module with no custom options, leaving Glide defaults.
 */
package com.soltario.image;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {

}
