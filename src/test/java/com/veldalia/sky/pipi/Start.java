/*
 * Finds the app's launcher activity through the package manager, builds it under Robolectric and
 * prints its first screen by walking the window's view tree depth-first. Each visible text view's
 * class, text and any hint go to standard output. Nothing is asserted, so the printout is the only
 * result.
 */
package com.veldalia.sky.pipi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does and prints its first screen: mvn test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // get(0) throws IndexOutOfBoundsException if the manifest declares no launcher activity;
        // if several match, the package manager's order decides which one runs.
        String launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        // setup() carries the activity through create, start, resume and becoming visible, so its
        // layout is inflated before printing. Passing the same intent lets the activity see
        // ACTION_MAIN as a real launch would.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher), main).setup().get();
        System.out.println("Started " + launcher);
        print(activity.getWindow().getDecorView());
    }

    private void print(View view) {
        // Only the view's own visibility flag is checked, so a visible child inside a hidden
        // parent is still printed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            // EditText is a TextView, so input fields print too; the hint part appears only when a
            // hint is set.
            System.out.println(view.getClass().getSimpleName() + ": \"" + text.getText() + "\"" + (text.getHint() == null ? "" : " hint \"" + text.getHint() + "\""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
