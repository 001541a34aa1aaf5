/*
 * Shows one booked ride from intent extras and lets the user ask the server to cancel it. onCreate
 * fills the four text views, disables the button when the ride's can_status extra is "yes", and
 * derives oid from the tid extra. Tapping the button opens a yes/no dialog, and YES runs
 * Status_Change, which sends oid to the status-change endpoint. On an "Updated" reply it opens
 * UpRide, otherwise it shows a toast. The pDialog field is shared so onPreExecute can show the
 * progress dialog and onPostExecute can dismiss it.
 */
package com.veldalia.sky.pipi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CabCancel extends AppCompatActivity implements View.OnClickListener{
    TextView stid,src,dist,tid;
    Button canc;
    String can_status;
    ProgressDialog pDialog;
    /**
     * Order id sent with the cancel request; it starts empty and is set at the end of onCreate
     * from the tid extra.
     */
    String oid="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cab_cancel);
        stid = (TextView)findViewById(R.id.textView23);
        src = (TextView)findViewById(R.id.textView24);
        dist = (TextView)findViewById(R.id.textView25);
        tid=(TextView)findViewById(R.id.textView26);
        canc = (Button)findViewById(R.id.button11);
        canc.setOnClickListener(this);
        // Every extra is read through getExtras() with no check on the bundle, so the activity
        // must be started with extras. Concatenating a missing string extra with "" gives the text
        // "null".
        stid.setText(getIntent().getExtras().getString("stat")+", "+getIntent().getExtras().getString("dtime"));
        src.setText(""+getIntent().getExtras().getString("src"));
        dist.setText(""+getIntent().getExtras().getString("dist"));
        String og=""+getIntent().getExtras().getString("tid");
        tid.setText("Ticket ID: "+getIntent().getExtras().getString("tid"));
        // A missing can_status extra becomes "null", which is not "yes", so the button stays
        // enabled in that case.
        can_status=""+getIntent().getExtras().getString("can_status");
        if(can_status.equals("yes")){
            canc.setText(" Cancel Processing ");
            canc.setEnabled(false);
        }
        // The order id follows a five-character prefix in the ticket id
        oid=og.substring(5,og.length());
    }

    @Override
    public void onClick(View view) {
        // The request only starts from the dialog's YES button; NO closes the dialog without
        // sending anything.
        if (view == canc) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure for cancel?");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new Status_Change().execute();
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    /**
     * Sends the cancel request off the UI thread; flag_ver carries the outcome from doInBackground
     * to onPostExecute.
     */
    class Status_Change extends AsyncTask<String, String, String> {
        int flag_ver=0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(CabCancel.this);
            pDialog.setMessage("Requesting....");
            pDialog.getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            OkHttpClient client = new OkHttpClient();

            // No method is set, so OkHttp sends a GET. The order id, a Pending status and the
            // cancel flag all travel as request headers, not in a body.
            Request request = new Request.Builder()
                    .url("https://cab-service.example/cab/index.php/Status_Change/statuschange/")
                    .addHeader("id",""+oid)
                    .addHeader("status","Pending")
                    .addHeader("cancelstatus","yes")
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Postman-Token", "0b0620d2-3149-4e33-926a-d0c73d840f9d")
                    .build();

            try {
                Response response = client.newCall(request).execute();
                String resStr = response.body().string();
                JSONObject obj = null;
                try {
                    obj = new JSONObject(resStr);
                    String msg = obj.getString("message") + "";
                    // Only the exact message "Updated" counts as success. A JSON or network
                    // failure leaves flag_ver at its initial 0, so those cases also end in the
                    // error toast.
                    if (msg.equals("Updated")) {
                        flag_ver = 1;
                    } else {
                        flag_ver = 0;
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;

        }
        protected void onPostExecute(String result) {
            if(flag_ver==1){
                flag_ver=0;
                Intent in = new Intent(CabCancel.this, UpRide.class);
                startActivity(in);

            }
            else{
                Toast.makeText(getApplicationContext(),"Something went wrong",Toast.LENGTH_LONG).show();
            }
            // The progress dialog is dismissed after either branch, so the screen is released on
            // failure as well as success.
            pDialog.dismiss();
        }
    }
}
