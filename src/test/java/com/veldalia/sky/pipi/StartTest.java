/*
 * Checks three things under Robolectric: that the manifest makes Login the launcher, that a saved
 * login jumps straight to Loading, and that booking with an empty field is refused. It relies on
 * the start, type and click helpers of AppTestBase and reads results through Robolectric's
 * shadows.
 */
package com.veldalia.sky.pipi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void launcherIsLoginWithItsFields() {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // This asserts the manifest wiring before starting Login, so a wrong launcher fails here
        // rather than in the field checks.
        assertEquals(Login.class.getName(), context.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name);
        Login login = start(Login.class, main);
        assertEquals("User Id or Mobile", ((EditText) login.findViewById(R.id.editText)).getHint().toString());
        assertEquals("Password", ((EditText) login.findViewById(R.id.editText2)).getHint().toString());
        // Robolectric resets preferences for each test, so nothing is saved here and Login must
        // not move on to another screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void savedLoginSkipsToHome() {
        // commit() writes synchronously, so the saved value under Login.N is stored before Login
        // is created.
        RuntimeEnvironment.getApplication().getSharedPreferences(Login.MP, Context.MODE_PRIVATE).edit().putString(Login.N, "rider1").commit();
        Login login = start(Login.class, new Intent());
        assertEquals(Loading.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bookWithAnEmptyFieldIsRefused() {
        // Only three fields are filled, so at least one stays empty. That empty field is what must
        // produce the toast and block any new activity.
        Loading home = start(Loading.class, new Intent());
        type(home, R.id.editSource, "India Gate");
        type(home, R.id.editDestination, "Qutub Minar");
        type(home, R.id.editDate, "01-01-2030");
        click(home, R.id.buttonBook);
        assertEquals("Please Fill All Fields", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }
}
