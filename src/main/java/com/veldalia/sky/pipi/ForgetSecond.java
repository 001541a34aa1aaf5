/*
 * Finishes a password reset. It takes the mobile that the previous screen passed as the userid
 * extra and reads an OTP and a new password. A background task sends all three to the server as
 * request headers. The task parses the JSON reply and sets a flag only when its message is exactly
 * "Password Changed". onPostExecute then either opens Login or shows the incorrect-OTP toast.
 */
package com.veldalia.sky.pipi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetSecond extends AppCompatActivity implements View.OnClickListener {
    EditText otp, pass;
    Button change;
    String mobile, otpText, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_second);
        mobile = "" + getIntent().getStringExtra("userid");
        otp = (EditText) findViewById(R.id.editOtp);
        pass = (EditText) findViewById(R.id.editNewPassword);
        change = (Button) findViewById(R.id.buttonChange);
        change.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == change) {
            otpText = "" + otp.getText().toString();
            password = "" + pass.getText().toString();
            // Passwords of four characters or fewer are refused here: "abcd" gets the length toast
            // and "newpass1" passes. The OTP field is not checked, so an empty OTP still goes to
            // the server.
            if (password.length() <= 4) {
                Toast.makeText(getApplicationContext(), "Password Length must be between 5 to 13 ", Toast.LENGTH_LONG).show();
            } else {
                new Change_Pass().execute();
            }
        }
    }

    class Change_Pass extends AsyncTask<String, String, String> {
        /**
         * Stays 0 unless the reply's message matches. It is set on the worker thread and read in
         * onPostExecute, which AsyncTask runs after doInBackground returns.
         */
        int flag_cp = 0;

        @Override
        protected String doInBackground(String... args) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://cab-api.example/app/index.php/Sign_Up/forgetpass/")
                    .addHeader("mobile", "" + mobile)
                    .addHeader("otp", "" + otpText)
                    .addHeader("password", "" + password)
                    .addHeader("Cache-Control", "no-cache")
                    .build();
            try {
                Response response = client.newCall(request).execute();
                JSONObject parentObject = new JSONObject(response.body().string());
                if (parentObject.getString("message").equals("Password Changed")) {
                    flag_cp = 1;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // A network failure, a reply without a message field, or any other message all leave
            // the flag at 0. All of them show the same incorrect-OTP toast.
            if (flag_cp == 1) {
                Toast.makeText(getApplicationContext(), "Password Changed", Toast.LENGTH_LONG).show();
                startActivity(new Intent(ForgetSecond.this, Login.class));
            } else {
                Toast.makeText(getApplicationContext(), "Incorrect OTP, Please try Again", Toast.LENGTH_LONG).show();
            }
        }
    }
}
