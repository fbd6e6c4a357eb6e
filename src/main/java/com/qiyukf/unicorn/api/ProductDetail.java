package com.qiyukf.unicorn.api;

import java.io.Serializable;

/**
 * The product a user asks about, kept per session for the app.
 */
public class ProductDetail implements Serializable {
}
