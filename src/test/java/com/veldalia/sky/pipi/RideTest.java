/*
 * Tests booking, listing, opening and cancelling rides, and the settings screen. Each test starts
 * from a freshly logged-in rider, so its ride lists hold only what that test booked. The helpers
 * fill the home screen, wait for Confirmbook to show a distance before confirming, answer the
 * confirm dialog with yes, and tap list rows with synthetic touch events.
 */
package com.veldalia.sky.pipi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RideTest extends AppTestBase {

    @Test
    public void homeOpensRidesAndSettings() {
        Loading home = start(Loading.class, new Intent());
        int[] buttons = {R.id.buttonUpRide, R.id.buttonPastRide, R.id.buttonSetting};
        Class<?>[] screens = {UpRide.class, PastRide.class, Setting.class};
        for (int i = 0; i < buttons.length; i++) {
            // The intent from each click is consumed before the next click, so the two arrays must
            // stay in the same order.
            click(home, buttons[i]);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void bookARide() throws Exception {
        rider();
        Confirmbook confirm = book("India Gate", "Qutub Minar", "01-01-2099");
        assertEquals("India Gate", text(confirm, R.id.textView3));
        assertEquals("Distance: 10.78 KM", text(confirm, R.id.textView5));
        assertEquals("Time: 20 mins", text(confirm, R.id.textView7));
        assertEquals("Avg Price: Rs.258.78", text(confirm, R.id.textView6));
        // The booking toast is checked after book returns, because book has already waited for
        // UpRide to open.
        toast("Ride Booked");
        // a short trip: Google gives its distance in feet
        assertEquals("Distance: .05 KM", text(book("India Gate", "Amar Jawan Jyoti", "01-01-2099"), R.id.textView5));
    }

    @Test
    public void tapOnAnUpcomingRideOpensIt() throws Exception {
        rider();
        book("Gateway of India", "Juhu Beach", "01-01-2099");
        CabCancel cancel = start(CabCancel.class, tapFirstRide(start(UpRide.class, new Intent()), R.id.recycler_view));
        assertTrue(text(cancel, R.id.textView26).matches("Ticket ID: TU000\\d+"));
        // Status, date and the 10:00 time that fill always types appear together in one label.
        assertEquals("Pending, 01-01-2099 [10:00]", text(cancel, R.id.textView23));
        assertEquals("Mumbai", text(cancel, R.id.textView24));
        assertTrue(cancel.findViewById(R.id.button11).isEnabled());
    }

    @Test
    public void cancelledRideShowsCancelProcessing() throws Exception {
        rider();
        book("Bandra", "Juhu Beach", "01-01-2099");
        CabCancel cancel = start(CabCancel.class, tapFirstRide(start(UpRide.class, new Intent()), R.id.recycler_view));
        click(cancel, R.id.button11);
        yes();
        assertEquals(UpRide.class.getName(), next(cancel).getComponent().getClassName());
        // The same ride, reopened from a new UpRide, must show the processing label with its
        // surrounding spaces and a disabled button.
        Button again = start(CabCancel.class, tapFirstRide(start(UpRide.class, new Intent()), R.id.recycler_view)).findViewById(R.id.button11);
        assertEquals(" Cancel Processing ", again.getText().toString());
        assertFalse(again.isEnabled());
    }

    @Test
    public void pastRidesListsRidesBeforeToday() throws Exception {
        rider();
        // One ride is dated in the past and one in the future, so exactly one row is expected: the
        // Bandra ride.
        book("Bandra", "Gateway of India", "01-01-2020");
        book("India Gate", "Connaught Place", "01-01-2099");
        PastRide past = start(PastRide.class, new Intent());
        RecyclerView list = past.findViewById(R.id.recycler_view1);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bandra", ((TextView) list.getChildAt(0).findViewById(R.id.source)).getText().toString());
    }

    @Test
    public void profileAndChangePassword() throws Exception {
        String[] rider = rider();
        Setting setting = start(Setting.class, new Intent());
        // Setting loads the profile in the background, so the test waits for the mobile field to
        // fill before checking the id and name.
        waitFor(() -> text(setting, R.id.editText22).equals(rider[1]));
        assertEquals(rider[0], text(setting, R.id.editText20));
        assertEquals("Ravi Kumar", text(setting, R.id.editText21));
        // This click is expected to lead to ForgetSecond. The code typed there is read from the
        // server's text for the mobile.
        click(setting, R.id.textView22);
        ForgetSecond second = start(ForgetSecond.class, next(setting));
        String otp = server.sms.get(rider[1]).substring(0, 4);
        type(second, R.id.editOtp, otp);
        type(second, R.id.editNewPassword, "abcd");
        click(second, R.id.buttonChange);
        toast("Password Length must be between 5 to 13 ");
        type(second, R.id.editOtp, otp.equals("0000") ? "1111" : "0000");
        type(second, R.id.editNewPassword, "newpass2");
        click(second, R.id.buttonChange);
        toast("Incorrect OTP, Please try Again");
        // The password field still holds newpass2 from the previous attempt, so only the OTP is
        // retyped.
        type(second, R.id.editOtp, otp);
        click(second, R.id.buttonChange);
        toast("Password Changed");
        assertEquals(Login.class.getName(), next(second).getComponent().getClassName());
        assertEquals(Loading.class.getName(), next(logIn(rider[1], "newpass2")).getComponent().getClassName());
    }

    @Test
    public void unknownPlaceIsRefused() throws Exception {
        rider();
        // Atlantis is expected not to geocode, so Loading shows Place Not Found and opens no
        // screen.
        Loading home = fill("Atlantis", "India Gate", "01-01-2099");
        toast("Place Not Found");
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        // Confirmbook started with only the two names and no coordinates must show the catch toast
        // and finish itself.
        Confirmbook confirm = start(Confirmbook.class, new Intent().putExtra("sname", "Atlantis").putExtra("dname", "India Gate"));
        toast("catch");
        assertTrue(confirm.isFinishing());
    }

    static Loading fill(String from, String to, String date) {
        Loading home = start(Loading.class, new Intent());
        type(home, R.id.editSource, from);
        type(home, R.id.editDestination, to);
        type(home, R.id.editDate, date);
        type(home, R.id.editTime, "10:00");
        click(home, R.id.buttonBook);
        return home;
    }

    /** books a ride through Loading and Confirmbook, once its distance is shown; then UpRide opens */
    static Confirmbook book(String from, String to, String date) throws InterruptedException {
        Confirmbook confirm = start(Confirmbook.class, next(fill(from, to, date)));
        // Confirm is clicked only once the distance label is filled, that is, after Confirmbook's
        // own requests have answered.
        waitFor(() -> text(confirm, R.id.textView5).startsWith("Distance"));
        click(confirm, R.id.button4);
        yes();
        assertEquals(UpRide.class.getName(), next(confirm).getComponent().getClassName());
        return confirm;
    }

    /**
     * Clicks the positive button of the newest dialog, so it must run right after the click that
     * opened that dialog.
     */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static Intent tapFirstRide(Activity screen, int listId) throws InterruptedException {
        RecyclerView list = screen.findViewById(listId);
        waitFor(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        // getX and getY are relative to the list, matching the coordinates of events dispatched to
        // it. A row at y 0 with height 120 is tapped at y 60.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down by 50 ms. GestureDetector reports that as a quick tap
        // through onSingleTapUp, which RecyclerTouchListener turns into onClick, and 50 ms is too
        // short for a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return next(screen);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
