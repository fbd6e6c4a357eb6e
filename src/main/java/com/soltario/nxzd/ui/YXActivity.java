/*
 * An empty AppCompat activity: onCreate only calls the superclass and sets no layout.
 */
package com.soltario.nxzd.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class YXActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
