/*
 * Collects a four-digit verification code for a mobile number and checks it with the server. The
 * code arrives in one of two ways. An SMS reaches the listener bound through SmsReceiver, which
 * fills the digit boxes and verifies at once, or the user types it after a countdown enables the
 * verify button. Four TextWatchers move focus forward as digits are typed and back when a box is
 * cleared. Veri_Otp sends mobile and otp as headers; on success it stores idd under key "n" in the
 * "mp" preferences, which Confirmbook reads as the user's email, and opens Loading.
 */
package com.veldalia.sky.pipi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CabOtp extends AppCompatActivity implements View.OnClickListener {

    TextView messageText;
    Button verifyButton;
    EditText firstDigit, secondDigit, thirdDigit, fourthDigit;
    String otp=null;
    private ProgressDialog pDialog;
    TextView otp_time;
    String mobile="";
    /**
     * Countdown in seconds. The timer decrements it before showing it, so the first text shown is
     * "19 Sec".
     */
    int sec=20;
    /**
     * User value from the M_K_user extra; it is written to preferences only after a successful
     * verification.
     */
    String idd="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cab_otp);

        messageText = (TextView) findViewById(R.id.textView11);
        otp_time=(TextView)findViewById(R.id.textView14);
        firstDigit = (EditText) findViewById(R.id.editText8);
        secondDigit = (EditText) findViewById(R.id.editText9);
        thirdDigit = (EditText) findViewById(R.id.editText10);
        fourthDigit = (EditText) findViewById(R.id.editText11);

        verifyButton = (Button) findViewById(R.id.button6);
        verifyButton.setOnClickListener(this);
        // Disabled and half-transparent until the countdown reaches zero, so manual entry waits
        // for the SMS window to pass, while an SMS can still verify earlier.
        verifyButton.setEnabled(false);
        verifyButton.setAlpha((float) .5);
        Intent intent = getIntent();
        mobile = intent.getStringExtra("M_K_mobile");
        idd=intent.getStringExtra("M_K_user");
        messageText.setText("We have sent you an SMS on \n +91(" + mobile + ") with a verification code(OTP)");
        // The listener runs the whole verification from the SMS text. It copies the text's first
        // four characters into the boxes in order, rebuilds otp from the boxes, and starts
        // Veri_Otp without waiting for the button. Its messageText parameter hides the TextView
        // field of the same name.
        SmsReceiver.bindListener(new SmsListener() {
            @Override
            public void messageReceived(String messageText) {
                // An SMS that arrives while offline is dropped. The boxes stay empty, and the user
                // must wait for the countdown and enter the code by hand.
                if (!chkinternet()) {
                    Snackbar.make(getCurrentFocus(), "No Internet Connection", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }
                // Each setText fires that box's TextWatcher, so focus moves along the boxes as
                // they are filled.
                firstDigit.setText(""+messageText.charAt(0));
                secondDigit.setText(""+messageText.charAt(1));
                thirdDigit.setText(""+messageText.charAt(2));
                fourthDigit.setText(""+messageText.charAt(3));
                otp=""+firstDigit.getText()+secondDigit.getText()+thirdDigit.getText()+fourthDigit.getText();
                new Veri_Otp().execute();
            }
        });
        // onTextChanged runs on every edit of the first box. A non-empty box sends focus to the
        // second one, and an empty box keeps focus here.
        firstDigit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (firstDigit.getText().toString().equals("")) {
                    firstDigit.requestFocus();
                } else {
                    secondDigit.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // For boxes two and three, any change first moves focus forward. afterTextChanged runs
        // later and pulls focus back one box if the box was cleared, so deleting steps focus
        // backwards.
        secondDigit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                thirdDigit.requestFocus();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (secondDigit.getText().toString().equals("")) {
                    firstDigit.requestFocus();
                }
            }
        });
        thirdDigit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fourthDigit.requestFocus();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (thirdDigit.getText().toString().equals("")) {
                    secondDigit.requestFocus();
                }
            }
        });
        // The last box has no box after it; it only sends focus back to the third box when
        // cleared.
        fourthDigit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (fourthDigit.getText().toString().equals("")) {
                    thirdDigit.requestFocus();
                }

            }
        });
        firstDigit.requestFocus();

        // The Timer thread only schedules the ticks. The UI work is posted with runOnUiThread
        // because views may only be changed on the main thread.
        final Timer t = new Timer();
        // With delay 0 and period 1000 ms, ticks at 0 s, 1 s, 2 s and so on take sec from 20 down
        // to 0 on the twentieth tick, about 19 seconds after start.
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Count down once per second on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sec--;
                        otp_time.setText(""+sec+" Sec");
                        // At zero the button is enabled, the hint text replaces the count, and the
                        // timer is cancelled so the countdown stops here.
                        if(sec==0){
                            verifyButton.setAlpha((float) 1);
                            verifyButton.setEnabled(true);
                            otp_time.setTextSize(20);
                            otp_time.setText("Unable to read OTP Please Enter OTP");
                            t.cancel();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    public void onClick(View view) {
        // The connection check comes before the view check, so any click while offline only shows
        // the snackbar.
        if (!chkinternet()) {
            Snackbar.make(view, "No Internet Connection", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return;
        }
        if (view == verifyButton) {

            // Each box must hold exactly one character. An empty or longer box stops here with a
            // toast and no request is sent.
            if (!(firstDigit.getText().length() == 1
                    && secondDigit.getText().length() == 1
                    && thirdDigit.getText().length() == 1
                    && fourthDigit.getText().length() == 1)) {
                Toast.makeText(getApplicationContext(), "Enter OTP Proper", Toast.LENGTH_LONG).show();
                return;
            }
            otp = "" + firstDigit.getText() + secondDigit.getText() + thirdDigit.getText() + fourthDigit.getText();
            new Veri_Otp().execute();
        }

    }

    /**
     * Reports online only when an active network exists and reports itself both available and
     * connected; getActiveNetworkInfo is queried once per condition.
     */
    private boolean chkinternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * flag_ver carries the outcome to onPostExecute. It is 1 for the "OTP Verify" message and 0
     * for any other message. It is 2 when the reply is not valid JSON or the call throws an
     * IOException.
     */
    class Veri_Otp extends AsyncTask<String, String, String> {
        int flag_ver=0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(CabOtp.this);
            pDialog.setMessage("Authenticate.....");
            pDialog.getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            OkHttpClient client = new OkHttpClient();

            // GET request with no method set. The mobile number and code go as headers and are
            // read from the activity fields at the moment the task runs.
            Request request = new Request.Builder()
                    .url("https://cab-service.example/cab/index.php/Verify_Otp/verifyotp/")
                    .addHeader("mobile",""+mobile)
                    .addHeader("otp",""+otp)
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Postman-Token", "180088db-e48d-4495-832b-436aa24dcd8a")
                    .build();

            try {
                Response response = client.newCall(request).execute();
                String resStr = response.body().string();
                JSONObject obj = null;
                try {
                    obj = new JSONObject(resStr);
                    String msg = obj.getString("message") + "";
                    if (msg.equals("OTP Verify")) {
                        flag_ver = 1;
                    } else {
                        flag_ver = 0;
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    flag_ver = 2;
                }
            } catch (IOException e) {
                e.printStackTrace();
                flag_ver = 2;
            }
            return null;

        }
        protected void onPostExecute(String result) {
            if(flag_ver==1){
                flag_ver=0;
                // commit writes the value synchronously, before Loading is started.
                SharedPreferences sharedPreferences = getSharedPreferences("mp", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("n", ""+idd);
                editor.commit();
                Intent in = new Intent(CabOtp.this, Loading.class);
                startActivity(in);

            }
            else if(flag_ver==2){
                Toast.makeText(getApplicationContext(),"Something went wrong",Toast.LENGTH_LONG).show();
            }
            else{
                // flag_ver 0 here means the server replied with some message other than "OTP
                // Verify", which is shown as a wrong code.
                Toast.makeText(getApplicationContext(),"Incorrect OTP, Please try Again",Toast.LENGTH_LONG).show();
            }
            pDialog.dismiss();
        }
    }
}
