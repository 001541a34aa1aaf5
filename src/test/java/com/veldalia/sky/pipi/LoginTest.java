/*
 * Tests sign-up, OTP verification, login, the forgotten-password flow and the no-network message
 * by driving the real screens against the test server. Each test makes its own rider through the
 * base class, so ids and mobiles never clash. Every request goes over the network, so each check
 * waits for a toast or a started screen instead of asserting at once.
 */
package com.veldalia.sky.pipi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void signUpOpensOtpScreenAndSendsOtp() throws Exception {
        Object[] rider = signUp();
        Intent otp = (Intent) rider[2];
        assertEquals(CabOtp.class.getName(), otp.getComponent().getClassName());
        // The OTP screen gets the mobile under the M_K_mobile extra, and the server's text must
        // begin with four digits and a space.
        assertEquals(rider[1], otp.getStringExtra("M_K_mobile"));
        assertTrue(server.sms.get(rider[1]).matches("\\d{4} .*"));
    }

    @Test
    public void typedOtpLogsInAndWrongOtpIsRefused() throws Exception {
        Object[] rider = signUp();
        CabOtp otp = start(CabOtp.class, (Intent) rider[2]);
        // Two digits leave the last two fields empty.
        typeOtp(otp, "12");
        click(otp, R.id.button6);
        toast("Enter OTP Proper");
        String code = server.sms.get(rider[1]).substring(0, 4);
        // This code always differs from the real one: 1111 when the real code is 0000, otherwise
        // 0000.
        typeOtp(otp, code.equals("0000") ? "1111" : "0000");
        click(otp, R.id.button6);
        toast("Incorrect OTP, Please try Again");
        typeOtp(otp, code);
        click(otp, R.id.button6);
        assertEquals(Loading.class.getName(), next(otp).getComponent().getClassName());
        // After an OTP login, Login.N holds the rider id.
        assertEquals(rider[0], otp.getSharedPreferences(Login.MP, Context.MODE_PRIVATE).getString(Login.N, ""));
    }

    @Test
    public void otpReadFromTheSmsFillsTheDigitsAndVerifies() throws Exception {
        Object[] rider = signUp();
        CabOtp otp = start(CabOtp.class, (Intent) rider[2]);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // SMS-DELIVER from +9876543210, GSM 7-bit text
        pdu.write(new byte[]{0x00, 0x04, 0x0A, (byte) 0x91, (byte) 0x89, 0x67, 0x45, 0x23, 0x01, 0x00, 0x00, 0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00});
        // The message follows the header, packed in the GSM 7-bit alphabet, so the PDU decodes
        // back to the server's text.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(server.sms.get(rider[1])));
        // The broadcast carries the pdus and format extras that SmsReceiver reads.
        otp.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        assertEquals(Loading.class.getName(), next(otp).getComponent().getClassName());
        // substring(3, 4) is the OTP's fourth digit, which must end up in the last of the four
        // fields.
        assertEquals(server.sms.get(rider[1]).substring(3, 4), ((TextView) otp.findViewById(R.id.editText11)).getText().toString());
    }

    @Test
    public void logInWithMobileAndPassword() throws Exception {
        String[] rider = rider();
        Login login = logIn(rider[1], "secret1");
        assertEquals(Loading.class.getName(), next(login).getComponent().getClassName());
        // Logging in with the mobile stores the mobile, not the id, under Login.N.
        assertEquals(rider[1], login.getSharedPreferences(Login.MP, Context.MODE_PRIVATE).getString(Login.N, ""));
    }

    @Test
    public void logInRefusesShortFieldsAndWrongPassword() throws Exception {
        String[] rider = rider();
        // Each call opens a fresh Login. The first "abc" fails the id check and the second fails
        // the password check, while "wrong1" gets past both and the server refuses it.
        logIn("abc", "secret1");
        toast("Please Enter Login Id.");
        logIn(rider[0], "abc");
        toast("Please Enter Password");
        Login login = logIn(rider[0], "wrong1");
        toast("Incorrect Email Or Mobile");
        // Checks the toast's styling as well as its text: the message view's color must be white.
        TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals(Color.WHITE, message.getCurrentTextColor());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUpRefusesInvalidFieldsAndTakenId() throws Exception {
        String[] rider = rider();
        // Each row breaks one field: a three-letter name, a four-letter id, a four-character
        // password, a nine-digit mobile. The last row uses a taken id with a mobile that no
        // 98-prefixed rider has, so only the id clashes.
        String[][] cases = {
                {"Rav", "rider", "secret1", "9000000000", "Enter Valid Name"},
                {"Ravi Kumar", "ride", "secret1", "9000000000", "Enter Valid Email"},
                {"Ravi Kumar", "rider", "abcd", "9000000000", "Password Length must be between 5 to 13 "},
                {"Ravi Kumar", "rider", "secret1", "900000000", "Enter Valid Mobile Number"},
                {"Ravi Kumar", rider[0], "secret1", "9000000000", "User Id or Mobile Already Exist."}};
        for (String[] fields : cases) {
            Signup signup = signUpWith(fields);
            toast(fields[4]);
            assertEquals(null, shadowOf(signup).getNextStartedActivity());
        }
    }

    @Test
    public void signUpNetworkFailureFreesTheScreen() throws Exception {
        System.setProperty("https.proxyPort", "1"); // nothing listens there: the network fails
        try {
            Signup signup = signUpWith("Ravi Kumar", "rider0", "secret1", "9700000000");
            // The failure must show this toast, hide the progress bar and clear
            // FLAG_NOT_TOUCHABLE, so that the form can be used again.
            toast("Errorrrrrrrr");
            waitFor(() -> signup.findViewById(R.id.progressBar3).getVisibility() == View.INVISIBLE);
            assertEquals(0, signup.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } finally {
            // Restored in finally, so later tests reach the server again even if an assertion
            // fails.
            System.setProperty("https.proxyPort", System.getProperty("http.proxyPort"));
        }
    }

    @Test
    public void forgotPasswordSetsANewOne() throws Exception {
        String[] rider = rider();
        ForgetFirst first = start(ForgetFirst.class, new Intent());
        type(first, R.id.editMobile, "98765");
        click(first, R.id.buttonSendOtp);
        toast("Enter Valid Mobile Number");
        type(first, R.id.editMobile, rider[1]);
        click(first, R.id.buttonSendOtp);
        // The intent that ForgetFirst starts carries the userid extra that ForgetSecond reads.
        ForgetSecond second = start(ForgetSecond.class, next(first));
        type(second, R.id.editOtp, server.sms.get(rider[1]).substring(0, 4));
        type(second, R.id.editNewPassword, "newpass1");
        click(second, R.id.buttonChange);
        toast("Password Changed");
        assertEquals(Login.class.getName(), next(second).getComponent().getClassName());
        // Logging in by id with the new password must now reach the home screen.
        assertEquals(Loading.class.getName(), next(logIn(rider[0], "newpass1")).getComponent().getClassName());
    }

    @Test
    public void noNetworkShowsSnackbar() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Login is expected to show a snackbar rather than a toast, so the
        // test searches the whole view tree for the text.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Login login = logIn("rider1", "secret1");
        waitFor(() -> shows(login.getWindow().getDecorView(), "No Internet Connection"));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals the given one. The loop
     * condition checks instanceof again on each pass, so views that aren't groups skip the loop.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
