// Stand-in for the support library's AppCompatActivity (not served here): a plain Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * The library's AppCompatActivity extends FragmentActivity and adds getSupportActionBar; this stub
 * adds nothing to Activity.
 */
public class AppCompatActivity extends Activity {
}
