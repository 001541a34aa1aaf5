/*
 * Starts the forgotten-password flow. A tap on the send button checks that the typed mobile has
 * exactly ten characters. A background task then asks the server to send an OTP to that mobile,
 * and when the task ends it opens ForgetSecond with the mobile. onClick sets the mobile field on
 * the UI thread and the task reads it later, so it must be set before execute is called.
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

public class ForgetFirst extends AppCompatActivity implements View.OnClickListener {
    EditText mob;
    Button send;
    String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_first);
        mob = (EditText) findViewById(R.id.editMobile);
        send = (Button) findViewById(R.id.buttonSendOtp);
        send.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == send) {
            mobile = "" + mob.getText().toString();
            // Only the length is checked, so "98765" is refused, but any ten characters pass,
            // digits or not.
            if (mobile.length() != 10) {
                Toast.makeText(getApplicationContext(), "Enter Valid Mobile Number", Toast.LENGTH_LONG).show();
            } else {
                new Gent_Otp().execute();
            }
        }
    }

    class Gent_Otp extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://cab-api.example/app/index.php/GOtp/generateotp/")
                    .addHeader("mobile", "" + mobile)
                    .addHeader("Cache-Control", "no-cache")
                    .build();
            try {
                client.newCall(request).execute().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * This runs whether or not the request succeeded, because doInBackground catches the
         * IOException and always returns null.
         */
        @Override
        protected void onPostExecute(String file_url) {
            Intent i = new Intent(ForgetFirst.this, ForgetSecond.class);
            i.putExtra("userid", "" + mobile);
            startActivity(i);
        }
    }
}
