/*
 * Resolves which activity to start from system properties and builds its intent with any string
 * extras. It launches the activity through setup(), lets the main looper run pending work, and
 * then prints the application class, the activity and its visible view tree. start does the
 * resolving and launching, while print walks the decor view depth-first, adding two spaces of
 * indent per level.
 */
package com.soltario.nxzd;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The app's start: launches an activity through the manifest's application class (the launcher,
 * or the class named by -Dactivity, with -Dextras=key=value,...) and prints what its screen shows.
 * Run by the README's start command; surefire's default includes leave it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // An empty activity property means the launcher is looked up in the app's own package; if
        // the manifest names none, HomeActivity is used.
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0);
            name = found.isEmpty() ? HomeActivity.class.getName() : found.get(0).activityInfo.name;
        }
        // The same name serves as the component and for Class.forName, so it must be a fully
        // qualified class name.
        intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name));
        // Extras are comma-separated key=value pairs with string values. The value runs past the
        // first '=', so a=b=c gives key a and value b=c. A pair with no key or no '=' is skipped.
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs posted main-thread work so the printed screen reflects it.
        ShadowLooper.idleMainLooper();
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("activity: " + name + (activity.isFinishing() ? " (finished)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // Names come from resources; an id with no entry throws, and the raw number is
                // printed instead.
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + (view.getAlpha() == 0f ? " (transparent)" : ""));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
