/*
 * Shows the signed-in user's profile and lets them start a password change by OTP. onCreate starts
 * Profile, which sends the stored id to the settings service. Profile fills the id, name and
 * mobile fields from the first entry of the response's detail array and keeps the mobile in
 * cp_mob. Tapping cp then runs Gent_Otp, which asks the OTP service to send a code to that mobile.
 * On the expected success message it opens ForgetSecond, passing the mobile as the userid extra.
 */
package com.veldalia.sky.pipi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.veldalia.sky.pipi.Login.MP;
import static com.veldalia.sky.pipi.Login.N;

public class Setting extends AppCompatActivity implements View.OnClickListener {
    EditText id, name, mobile;
    TextView cp;
    String cp_mob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        id = (EditText) findViewById(R.id.editText20);
        name = (EditText) findViewById(R.id.editText21);
        mobile = (EditText) findViewById(R.id.editText22);
        cp = (TextView) findViewById(R.id.textView22);
        cp.setOnClickListener(this);
        new Profile().execute();
    }

    @Override
    public void onClick(View view) {
        // the mobile is known once the profile has loaded
        if (view == cp && cp_mob != null) {
            new Gent_Otp().execute();
        }
    }

    /**
     * Profile's fields are filled on the worker thread and read in onPostExecute on the UI thread.
     */
    class Profile extends AsyncTask<String, String, String> {
        JSONObject Jobject;
        JSONArray Jarray;
        String resStr, email;
        int flag_log = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SharedPreferences sp = getApplication().getSharedPreferences(MP, MODE_PRIVATE);

            email = "" + sp.getString(N, null);
        }

        protected String doInBackground(String... args) {

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url("https://cab-api.example/app/index.php/Setting_Ride/settingride/")
                    .addHeader("email", "" + email)
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Postman-Token", "5994ea49-d6e9-4e01-94d5-3a7bf8bc1b70")
                    .build();

            try {
                Response response = client.newCall(request).execute();
                resStr = response.body().string();
                Jobject = new JSONObject(resStr);
                Jarray = Jobject.getJSONArray("detail");
                // Only the first entry of detail is used, and Jobject now refers to that entry for
                // onPostExecute.
                Jobject = Jarray.getJSONObject(0);
            } catch (IOException e) {
                e.printStackTrace();

            } catch (JSONException e) {
                e.printStackTrace();

            }
            return null;
        }

        protected void onPostExecute(String file_url) {
            // nothing was loaded (request or parsing failed)
            if (Jobject == null) {
                return;
            }
            try {
                // A missing key throws and skips the remaining fields, so cp_mob stays null and
                // taps on cp keep being ignored.
                id.setText("" + Jobject.getString("user_cab_id"));
                name.setText("" + Jobject.getString("user_full_name"));
                mobile.setText("" + Jobject.getString("contact_mobile"));
                cp_mob = "" + Jobject.getString("contact_mobile");
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
    }

    class Gent_Otp extends AsyncTask<String, String, String> {
        /**
         * Set only on the exact success message; network and parse failures leave it false.
         */
        boolean fl_gent = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * cp_mob is already set on the UI thread before this task can start, because onClick
         * checks it first.
         */
        protected String doInBackground(String... args) {

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url("https://cab-api.example/app/index.php/GOtp/generateotp/")
                    .addHeader("mobile", "" + cp_mob)
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Postman-Token", "aece73f2-0d48-43eb-9a53-d797616474ea")
                    .build();

            try {
                Response response = client.newCall(request).execute();

                String resStr = response.body().string();

                try {
                    JSONObject parentObject = new JSONObject(resStr);
                    String message = "" + parentObject.getString("message");
                    if (message.equals("OTP Generate Successfully")) {

                        fl_gent = true;
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }

            } catch (IOException e) {

                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String file_url) {
            // Any failure shows a generic toast and stays on this screen.
            if (!fl_gent) {
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                return;
            }
            Intent i = new Intent(Setting.this, ForgetSecond.class);
            // ForgetSecond receives the mobile under the userid key.
            i.putExtra("userid", "" + cp_mob);
            startActivity(i);
        }
    }
}
