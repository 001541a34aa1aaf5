/*
 * Shows a fare estimate for a chosen trip and then books it with the server. onCreate copies the
 * trip's place names, coordinates, cities, date and time from intent extras. It reads the stored
 * "n" preference as email and starts Distance at once. Distance asks the Google Distance Matrix
 * API for distance and duration and converts them to kilometres; its onPostExecute derives the
 * price and fills the views. The book button asks for confirmation, then runs FinalBook, which
 * sends every value as headers, including distance and pri, and opens UpRide when the server
 * answers "Cab Booked".
 */
package com.veldalia.sky.pipi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Confirmbook extends AppCompatActivity implements View.OnClickListener{
    TextView sr,dt,km,price,t_time;
    Button bookButton;
    JSONParser jsonParser = new JSONParser();
    String sname,dname;
    ProgressDialog pDialog;
    /**
     * Trip values kept as strings. pri and time are filled by Distance, and pri is sent later by
     * FinalBook.
     */
    String slat,slon,dlat,dlon,pri,time,endcity,startcity,ridedate,ridetime,email,notify_token="";
    /**
     * Trip length in kilometres, set by Distance; it stays 0.0 if the distance response cannot be
     * read.
     */
    double distance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmbook);
        sname=""+getIntent().getExtras().getString("sname");
        dname=""+getIntent().getExtras().getString("dname");
        slat=""+getIntent().getExtras().getString("slat");
        slon=""+getIntent().getExtras().getString("slon");
        dlat=""+getIntent().getExtras().getString("dlat");
        dlon=""+getIntent().getExtras().getString("dlon");
        startcity=""+getIntent().getExtras().getString("startcity");
        endcity=""+getIntent().getExtras().getString("endcity");
        ridedate=""+getIntent().getExtras().getString("ridedate");
        ridetime=""+getIntent().getExtras().getString("ridetime");
        SharedPreferences sharedPreferences = getApplication().getSharedPreferences("mp", MODE_PRIVATE);
        // The "n" key holds the value saved by the OTP screen after verification. If it is
        // missing, concatenation makes email the text "null".
        email=""+(sharedPreferences.getString("n", null));
        Get_Token gt=new Get_Token();
        notify_token=gt.myid();
        sr=(TextView)findViewById(R.id.textView3);
        dt=(TextView)findViewById(R.id.textView4);
        km=(TextView)findViewById(R.id.textView5);
        price=(TextView)findViewById(R.id.textView6);
        t_time=(TextView)findViewById(R.id.textView7);
        bookButton=(Button)findViewById(R.id.button4);
        bookButton.setOnClickListener(this);
        // The estimate is requested straight away. Its progress dialog cannot be cancelled, so it
        // covers the book button until the estimate is done.
        new Distance().execute();
    }
    @Override
    public void onClick(View view) {
        if(bookButton==view){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure to Book Cab ?");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new FinalBook().execute();
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }
    class Distance extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Confirmbook.this);
            pDialog.setMessage("Calculate...");
            pDialog.getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
            // Origin and destination are sent as place names encoded with Uri.encode.
            // units=imperial makes the API report distance in miles, or in feet for short trips.
            String url = "https://maps.googleapis.com/maps/api/distancematrix/json?units=imperial&origins="+Uri.encode(sname)+"&destinations="+Uri.encode(dname)+"&key=YOUR_API_KEY";
            JSONObject loc = jsonParser.makeHttpRequest(url, "GET");
            try {
                String status=loc.getString("status");
                // Only the first row and its first element are read, which matches one origin and
                // one destination. A missing key throws JSONException and goes to the catch below.
                JSONArray jRecords = loc.getJSONArray("rows");
                JSONObject jRecord = jRecords.getJSONObject(0);
                JSONArray jsons = jRecord.getJSONArray("elements");
                JSONObject record = jsons.getJSONObject(0);
                // The comma is stripped so parseDouble accepts thousands. "12.4 mi" becomes
                // "12.4", which the next lines turn into 12.4 × 1.60934 ≈ 19.96 km. "2,345 ft"
                // keeps its unit here, then is divided by 5280 to give about 0.444 mi, or 0.715
                // km.
                String miles = ""+((String) record.getJSONObject("distance").get("text")).replace(" mi","").replace(",","");
                // a short trip comes in feet
                double db=miles.endsWith(" ft") ? Double.parseDouble(miles.replace(" ft",""))/5280 : Double.parseDouble(miles);
                // miles to kilometres
                distance=db*1.60934;
                JSONObject jr = record.getJSONObject("duration");
                time=(String) jr.get("text");
                // The status is checked only after all the fields are parsed. When it is not OK
                // the activity shows a toast and finishes; the OK branch posts an empty runnable,
                // so the display waits for onPostExecute.
                if(status.equals("OK")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
                else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Not Running", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                // A parse failure also finishes the activity, but onPostExecute still runs
                // afterwards, with distance and time at whatever values they already held.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "catch", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
            return null;
        }
        /**
         * Fare rule: distance × 12 × 2, which is 24 per kilometre. For 19.955816 km this gives
         * 478.939584, shown as 478.94.
         */
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            // The ".##" pattern keeps at most two decimals and forces no integer digit, so 0.7147
            // km displays as ".71".
            DecimalFormat df = new DecimalFormat(".##");
            String allkm=df.format(distance);
            double calc_km_price=distance*12;
            double fin=calc_km_price*2;
            pri=df.format(fin);
            sr.setText(""+sname);
            dt.setText(""+dname);
            km.setText("Distance: "+allkm+" KM");
            t_time.setText("Time: "+time);
            price.setText("Avg Price: Rs."+pri);
        }
    }
    /**
     * flag is 1 only for the "Cab Booked" message. Any other message, or a JSON or network
     * failure, leaves it 0 and ends in the error toast.
     */
    class FinalBook extends AsyncTask<String, String, String> {
        int flag=0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Confirmbook.this);
            pDialog.setMessage("Booking...");
            pDialog.getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            // GET request carrying the whole booking as headers. cabtimedate joins date and time
            // as "date [time]". distance and km both hold the unrounded kilometre double, while
            // price holds the two-decimal pri string.
            Request request = new Request.Builder()
                    .url("https://cab-service.example/cab/index.php/CabBookDetail/cab_book_detail/")
                    .addHeader("email",""+email)
                    .addHeader("city",""+startcity)
                    .addHeader("endcity",""+endcity)
                    .addHeader("cabtimedate",""+ridedate+" ["+ridetime+"]")
                    .addHeader("source",""+sname)
                    .addHeader("destination",""+dname)
                    .addHeader("cabslt",""+slat)
                    .addHeader("cabsln",""+slon)
                    .addHeader("cabdlt",""+dlat)
                    .addHeader("cabdln",""+dlon)
                    .addHeader("distance",""+distance)
                    .addHeader("price",""+pri)
                    .addHeader("km",""+distance)
                    .addHeader("token",""+notify_token)
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Postman-Token", "9dc955e1-0d77-43d3-8953-dd50ab71302c")
                    .build();
            Response response = null;
            try {
                response = client.newCall(request).execute();
                String resStr = response.body().string();
                JSONObject obj = null;
                try {
                    obj = new JSONObject(resStr);
                    String msg=obj.getString("message")+"";
                    if(msg.equals("Cab Booked")){
                        flag=1;
                    }
                    else{
                        flag=0;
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
            // The dialog is dismissed before either branch, so the toast and the move to UpRide
            // happen with the screen released.
            pDialog.dismiss();
            if(flag==1){
                Toast.makeText(getApplicationContext(),"Ride Booked",Toast.LENGTH_LONG).show();
                Intent in = new Intent(Confirmbook.this, UpRide.class);
                startActivity(in);
                flag=0;
            }
            else{
                Toast.makeText(getApplicationContext(),"Something went wrong",Toast.LENGTH_LONG).show();
            }
        }
    }
}
