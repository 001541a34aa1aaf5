/*
 * Shared setup and helpers for the Robolectric screen tests. One back-end server is created on
 * first use and kept in a static field for the whole run. Tests drive activities by typing and
 * clicking, then poll until a toast, a started screen or another condition appears. The sign-up
 * helpers build on each other: signUpWith fills the form, signUp adds a unique rider, and rider
 * also verifies the OTP so that the rider ends up logged in.
 */
package com.veldalia.sky.pipi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.CabServer;

/** Starts the back-end stand-in once, on the port that surefire's proxy settings name, and drives the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static CabServer server;
    /**
     * Counts the riders that signUp makes across all tests, so each one gets a new id and mobile.
     */
    static int users;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new CabServer(Integer.getInteger("http.proxyPort"));
        }
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setClass points the given intent at the screen, so an intent captured from another
        // activity can be replayed here. setup takes the activity through create, start and
        // resume.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /**
     * Each round checks the condition before waiting, so a condition that already holds returns at
     * once. Otherwise the round idles the main looper 20 ms, which runs posted work such as
     * AsyncTask results, and then waits 20 ms of real time for the worker threads.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Robolectric's clock stands still and its Thread.sleep doesn't wait: count real waits, 10 s in all
        for (int wait = 0; !done.getAsBoolean(); wait++, new CountDownLatch(1).await(20, TimeUnit.MILLISECONDS)) {
            assertTrue("waited 10 s", wait < 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** the next screen that this one opens, once its requests are answered */
    static Intent next(Activity activity) throws InterruptedException {
        final Intent[] next = new Intent[1];
        // A one-element array carries the intent out of the lambda. getNextStartedActivity
        // consumes the intent, so calling next again yields the following screen.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** signs a new rider up through Signup; answers its id and mobile and the OTP screen's intent */
    static Object[] signUp() throws InterruptedException {
        users++;
        // For the third rider this gives rider3 and 9800000003: "98" plus eight zero-padded digits
        // makes ten digits.
        String id = "rider" + users, mobile = String.format("98%08d", users);
        return new Object[]{id, mobile, next(signUpWith("Ravi Kumar", id, "secret1", mobile))};
    }

    /** fills Signup's name, id, password and mobile, and clicks Sign Up */
    static Signup signUpWith(String... fields) {
        Signup signup = start(Signup.class, new Intent());
        int[] ids = {R.id.editText19, R.id.editText3, R.id.editText4, R.id.editText7};
        // The loop runs over the four ids only, so a fifth entry is ignored, such as the expected
        // toast in LoginTest's cases.
        for (int i = 0; i < ids.length; i++) {
            type(signup, ids[i], fields[i]);
        }
        click(signup, R.id.button2);
        return signup;
    }

    /** a new rider, signed up and verified through CabOtp, so logged in; answers its id and mobile */
    static String[] rider() throws InterruptedException {
        Object[] rider = signUp();
        CabOtp otp = start(CabOtp.class, (Intent) rider[2]);
        typeOtp(otp, server.sms.get(rider[1]).substring(0, 4));
        click(otp, R.id.button6);
        next(otp);
        return new String[]{(String) rider[0], (String) rider[1]};
    }

    static void typeOtp(CabOtp otp, String digits) {
        int[] fields = {R.id.editText8, R.id.editText9, R.id.editText10, R.id.editText11};
        for (int i = 0; i < fields.length; i++) {
            // Fewer digits leave the later fields empty: "12" fills 1, 2 and then two blanks.
            type(otp, fields[i], i < digits.length() ? digits.substring(i, i + 1) : "");
        }
    }

    /** logs in through Login on a device where nobody is logged in */
    static Login logIn(String user, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences(Login.MP, 0).edit().clear().commit();
        Login login = start(Login.class, new Intent());
        type(login, R.id.editText, user);
        type(login, R.id.editText2, password);
        click(login, R.id.button);
        return login;
    }

    static void toast(String text) throws InterruptedException {
        // Compares with the newest toast only, so waiting for a text that is already the latest
        // passes at once.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
