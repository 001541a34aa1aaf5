/*
 * Signs a user in against the remote login service and keeps the accepted id in private
 * preferences, so later launches go straight to Loading. onCreate wires the views and checks
 * preference key N. onClick first requires an active network, then validates the id and password
 * lengths and starts Log_Cab. Log_Cab blocks touches and shows the progress bar, sends the
 * credentials as request headers on a worker thread, and sets flag_log from the JSON message. Back
 * on the UI thread it either stores the id and opens Loading or shows a red error toast. The
 * fields idd and pas carry the typed values from onClick into the task.
 */
package com.veldalia.sky.pipi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity implements View.OnClickListener {
    Button login;
    TextView signup,forget;
    SharedPreferences sp;
    private FirebaseAuth mAuth;
    EditText uid,pass;
    /**
     * Copies of the typed id and password, taken in onClick; Log_Cab reads them from its worker
     * thread, so they must be set before execute is called.
     */
    String idd,pas;
    ProgressBar pr;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_login);
        uid=(EditText)findViewById(R.id.editText);
        pass=(EditText)findViewById(R.id.editText2);
        login=(Button)findViewById(R.id.button);
        signup=(TextView)findViewById(R.id.textView2);
        forget=(TextView)findViewById(R.id.textView16);

        login.setOnClickListener(this);
        signup.setOnClickListener(this);
        forget.setOnClickListener(this);

        pr=(ProgressBar)findViewById(R.id.progressBar2);
        // Opens the preference file named MP; PastRide and Setting read the same file and key N to
        // find the signed-in id.
        sp= getSharedPreferences(MP,MODE_PRIVATE);
        String restoredText = sp.getString(N, "");
        if(restoredText!="")
        {
            // With an id already stored, the login form is skipped: Loading is started, and finish
            // keeps this screen off the back stack.
            startActivity(new Intent(Login.this,Loading.class));
            finish();
        }

    }


    public static final String MP="mp";
    public static final String N="n";


    /**
     * Left empty so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View view) {
        // Every click, including sign-up and forgot-password, is refused with a snackbar while no
        // network is connected.
        if(!chkinternet()){
            Snackbar.make(view, "No Internet Connection", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        else {
            if (login == view) {

                idd=""+uid.getText().toString();
                pas=""+pass.getText().toString();

                // The id must be at least 6 characters and the password at least 4; for example, a
                // 5-character id shows the login-id toast and no request is sent.
                if(idd.length()<=5){
                    Toast.makeText(getApplicationContext(),"Please Enter Login Id.",Toast.LENGTH_LONG).show();
                }
                else if(pas.length()<4){
                    Toast.makeText(getApplicationContext(),"Please Enter Password",Toast.LENGTH_LONG).show();
                }

                else{
                    new Log_Cab().execute();

                }
            }

            if (signup == view) {
                startActivity(new Intent(this, Signup.class));
            }

            if (forget == view) {
                startActivity(new Intent(this,ForgetFirst.class));
            }
        }
    }


    /**
     * Returns true only when an active network exists and is both available and connected; with no
     * active network, getActiveNetworkInfo returns null and the result stays false.
     */
    private boolean chkinternet() {
        boolean connected=false;
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan.getActiveNetworkInfo() != null
                && conMan.getActiveNetworkInfo().isAvailable()
                && conMan.getActiveNetworkInfo().isConnected()) {
            connected=true;
        }
        return connected;
    }

    /**
     * Runs one login request; flag_log is written on the worker thread in doInBackground and read
     * in onPostExecute, which AsyncTask runs afterwards on the UI thread.
     */
    class Log_Cab extends AsyncTask<String, String, String> {

        int flag_log=0;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // Blocks touches on the whole window while the request runs so the form cannot be
            // submitted again; both branches of onPostExecute clear the flag.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            pr.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {

            OkHttpClient client = new OkHttpClient();

            // The credentials travel as HTTP headers on a GET request, since no body or method is
            // set on the builder.
            Request request = new Request.Builder()
                    .url("https://cab-api.example/app/index.php/Sign_Up/login/")
                    .addHeader("userid", ""+idd)
                    .addHeader("password", ""+pas)
                    .addHeader("Auth-Key", "YOUR_AUTH_KEY")
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Postman-Token", "33014590-e2b9-40c0-aada-cb970084fae5")
                    .build();

            try {
                Response response = client.newCall(request).execute();

                String resStr = response.body().string();

                try {
                    JSONObject parentObject = new JSONObject(resStr);
                    String message = ""+parentObject.getString("message");

                    // Only this exact message counts as success; any other message, a parse
                    // failure or a network error leaves flag_log at 0.
                    if(message.equals("Successfully login"))
                    {
                        flag_log=1;
                    }
                    else
                    {

                        flag_log=0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

            } catch (IOException e) {
                e.printStackTrace();

            }
            // The return value is unused; onPostExecute decides from flag_log instead.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {


            if (flag_log == 1) {
                flag_log = 0;

                SharedPreferences.Editor edit = sp.edit();
                edit.putString(N, ""+idd);
                // commit writes synchronously, so the id is stored before Loading starts and reads
                // key N.
                edit.commit();

                Intent i = new Intent(Login.this,Loading.class);
                // Unlike the path in onCreate, this path does not call finish, so Login stays
                // below Loading on the back stack.
                startActivity(i);
            } else {
                Toast toast= Toast.makeText(getApplicationContext(),"Incorrect Email Or Mobile",Toast.LENGTH_LONG);
                View view = toast.getView();

                // Tints the toast's default background red and makes its text white; this depends
                // on getView returning the default layout that contains android.R.id.message.
                view.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

                TextView text = (TextView) view.findViewById(android.R.id.message);

                text.setTextColor(Color.WHITE);

                toast.show();

            }

            pr.setVisibility(View.INVISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        }
    }
}
