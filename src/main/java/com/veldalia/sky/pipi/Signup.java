/*
 * Registers a new account, then requests a verification code before handing over to CabOtp.
 * onClick requires a network and checks the four fields in order, stopping at the first failure.
 * It then runs Signup_create, which posts the fields as hand-built multipart form data. A success
 * message sets flag_sc, and Signup_create's onPostExecute chains into Gent_Otp, which asks for an
 * OTP sent to the entered mobile and opens CabOtp with the mobile and the id. The touch block and
 * progress bar set in Signup_create stay on across both tasks; they are cleared on each failure
 * path or at the end of Gent_Otp.
 */
package com.veldalia.sky.pipi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Signup extends Activity implements View.OnClickListener {
    Button signup;
    EditText uid,pass,mob;
    EditText uname;

    /**
     * Copies of the typed values, taken in onClick; both background tasks read them, so they must
     * be set before either task starts.
     */
    String uuname,email,password,mobile;

    ProgressBar pr;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signup);

        uname=(EditText)findViewById(R.id.editText19);
        uid=(EditText)findViewById(R.id.editText3);
        pass=(EditText)findViewById(R.id.editText4);
        mob=(EditText)findViewById(R.id.editText7);
        signup=(Button)findViewById(R.id.button2);
        signup.setOnClickListener(this);
        pr=(ProgressBar)findViewById(R.id.progressBar3);
    }

    @Override
    public void onClick(View view) {
        if(!chkinternet()){
            Snackbar.make(view, "No Internet Connection", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        else {
            if (view == signup) {

                uuname=""+uname.getText().toString();
                email=""+uid.getText().toString();
                password=""+pass.getText().toString();
                mobile=""+ mob.getText().toString();

                // Limits: name at least 4 characters, email at least 5, password at least 5 and
                // mobile exactly 10. For example, a 9-digit mobile is reported only after the
                // three earlier checks pass.
                if(uuname.length()<=3)
                {
                    Toast.makeText(getApplicationContext(),"Enter Valid Name",Toast.LENGTH_LONG).show();
                }
                else if(email.length()<=4){
                    Toast.makeText(getApplicationContext(),"Enter Valid Email",Toast.LENGTH_LONG).show();
                }

                else if(password.length()<=4){
                    Toast.makeText(getApplicationContext(),"Password Length must be between 5 to 13 ",Toast.LENGTH_LONG).show();
                }

                else if(mobile.length()!=10){
                    Toast.makeText(getApplicationContext(),"Enter Valid Mobile Number",Toast.LENGTH_LONG).show();
                }

                else {

                    new Signup_create().execute();
                }
            }
        }
    }


    /**
     * Same test as in Login: returns true only for an active network that is available and
     * connected.
     */
    private boolean chkinternet() {
        boolean connected=false;
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan.getActiveNetworkInfo() != null
                && conMan.getActiveNetworkInfo().isAvailable()
                && conMan.getActiveNetworkInfo().isConnected())
        {
            connected=true;
        }

        return connected;
    }

    /**
     * flag_sc is written by a Runnable that doInBackground posts to the UI thread, and it is read
     * in onPostExecute.
     */
    class Signup_create extends AsyncTask<String, String, String> {

        int flag_sc=0;




        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // On success this block is not cleared here; it carries over into Gent_Otp and is
            // cleared there.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            pr.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {

            OkHttpClient client = new OkHttpClient();

            // The boundary in this content type must match the delimiters written into the body
            // text; per multipart rules, the body ends with the boundary followed by two dashes.
            MediaType mediaType = MediaType.parse("multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW");
            // Each typed value goes into its own part, named by its Content-Disposition header,
            // with a blank line between the headers and the value.
            RequestBody body = RequestBody.create(mediaType, "------WebKitFormBoundary7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data; name=\"user_cab_id\"\r\n\r\n"+email+"\r\n------WebKitFormBoundary7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data; name=\"user_pass_cab\"\r\n\r\n"+password+"\r\n------WebKitFormBoundary7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data; name=\"contact_mobile\"\r\n\r\n"+mobile+"\r\n------WebKitFormBoundary7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data; name=\"user_name_shiva\"\r\n\r\n"+uuname+"\r\n------WebKitFormBoundary7MA4YWxkTrZu0gW--");
            Request request = new Request.Builder()
                    .url("https://cab-api.example/app/index.php/Sign_Up/signup/")
                    .post(body)
                    .addHeader("content-type", "multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW")
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Postman-Token", "abb51dab-e6bd-4d58-bb85-05d88340be6a")
                    .build();

            try {
                Response response = client.newCall(request).execute();

                String resStr = response.body().string();
                final JSONObject parentObject = new JSONObject(resStr);
                // The message is checked on the UI thread so the failure toast and the UI reset
                // can run there directly.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            if((""+parentObject.getString("message")).equals("User Created"))
                            {

                                flag_sc=1;

                            }
                            else{

                                // Any message other than the success text is reported as a
                                // duplicate id or mobile; the progress bar and touch block are
                                // released here and again in onPostExecute.
                                flag_sc=0;
                                Toast.makeText(getApplicationContext(),"User Id or Mobile Already Exist.",Toast.LENGTH_LONG).show();
                                pr.setVisibility(View.INVISIBLE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                            }
                        } catch (JSONException e) {

                            // A response without a message key shows the exception text; flag_sc
                            // stays 0, so onPostExecute releases the UI.
                            Toast.makeText(getApplicationContext(),""+e,Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }catch (IOException e) {

                // toasts must be shown on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Signup.this,"Errorrrrrrrr",Toast.LENGTH_LONG).show();
                    }
                });

            } catch (final JSONException e) {
                // The body was not a JSON object; flag_sc stays 0, so onPostExecute releases the
                // UI.
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Signup.this,"Errorrrrrrrr"+ e,Toast.LENGTH_LONG).show();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {


            // On success the window stays blocked and the progress bar stays visible while
            // Gent_Otp runs.
            if (flag_sc == 1) {

                flag_sc = 0;

                new Gent_Otp().execute();

            }
            else {
                pr.setVisibility(View.INVISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }

    }


    /**
     * Same OTP request as in Setting, but for the mobile entered here; fl_gent becomes true only
     * on the exact success message.
     */
    class Gent_Otp extends AsyncTask<String, String, String> {
        boolean fl_gent=false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... args) {

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url("https://cab-api.example/app/index.php/GOtp/generateotp/")
                    .addHeader("mobile",""+mobile)
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Postman-Token", "aece73f2-0d48-43eb-9a53-d797616474ea")
                    .build();

            try {
                Response response = client.newCall(request).execute();

                String resStr = response.body().string();

                try {
                    JSONObject parentObject = new JSONObject(resStr);
                    String message = ""+parentObject.getString("message");
                    if(message.equals("OTP Generate Successfully"))
                    {

                        fl_gent=true;

                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }

            } catch (IOException e) {

                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {

            if(fl_gent) {
                Intent i= new Intent(Signup.this,CabOtp.class);

                // CabOtp receives the mobile under M_K_mobile and the account id under M_K_user.
                i.putExtra("M_K_mobile",mobile);
                i.putExtra("M_K_user",email);

                startActivity(i);
            }
            else{
                Toast.makeText(getApplicationContext(),"Something went wrong",Toast.LENGTH_LONG).show();
            }

            // Runs on both outcomes, ending the block begun in Signup_create's onPreExecute.
            pr.setVisibility(View.INVISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        }



    }
}
