/*
 * Home screen. Its book button checks that source, destination, date and time are all filled. A
 * background task then geocodes both place names through the Google Geocoding API and, if both are
 * found, opens Confirmbook with the names, coordinates, cities, date and time as extras. The other
 * three buttons open the upcoming rides, past rides and settings screens. onClick sets the typed
 * values in activity fields that the task reads, and the task's pre- and post-execute steps share
 * the progress dialog the same way.
 */
package com.veldalia.sky.pipi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Loading extends AppCompatActivity implements View.OnClickListener {
    EditText source, destination, date, time;
    Button book, upride, pastride, setting;
    JSONParser jsonParser = new JSONParser();
    String sname, dname, ridedate, ridetime;
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        source = (EditText) findViewById(R.id.editSource);
        destination = (EditText) findViewById(R.id.editDestination);
        date = (EditText) findViewById(R.id.editDate);
        time = (EditText) findViewById(R.id.editTime);
        book = (Button) findViewById(R.id.buttonBook);
        upride = (Button) findViewById(R.id.buttonUpRide);
        pastride = (Button) findViewById(R.id.buttonPastRide);
        setting = (Button) findViewById(R.id.buttonSetting);
        book.setOnClickListener(this);
        upride.setOnClickListener(this);
        pastride.setOnClickListener(this);
        setting.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == book) {
            sname = "" + source.getText().toString();
            dname = "" + destination.getText().toString();
            ridedate = "" + date.getText().toString();
            ridetime = "" + time.getText().toString();
            // Only emptiness is checked; the date and time are passed on exactly as typed.
            if (sname.isEmpty() || dname.isEmpty() || ridedate.isEmpty() || ridetime.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Please Fill All Fields", Toast.LENGTH_LONG).show();
            } else {
                new Geocode().execute();
            }
        }
        // These are separate ifs, but a click comes from one view, so at most one branch runs.
        if (view == upride) {
            startActivity(new Intent(this, UpRide.class));
        }
        if (view == pastride) {
            startActivity(new Intent(this, PastRide.class));
        }
        if (view == setting) {
            startActivity(new Intent(this, Setting.class));
        }
    }

    // lat, lon and city of a place, or null when it isn't found
    private String[] place(String name) {
        // Uri.encode escapes spaces and other reserved characters, so "India Gate" is sent as
        // India%20Gate.
        JSONObject loc = jsonParser.makeHttpRequest("https://maps.googleapis.com/maps/api/geocode/json?address=" + Uri.encode(name) + "&key=YOUR_API_KEY", "GET");
        try {
            // When the request fails, JSONParser gives an empty object. Its getString throws
            // JSONException, so that case also ends in null below.
            if (!loc.getString("status").equals("OK")) {
                return null;
            }
            // Only the first result is used.
            JSONObject result = loc.getJSONArray("results").getJSONObject(0);
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            JSONArray parts = result.getJSONArray("address_components");
            String city = "";
            for (int i = 0; i < parts.length(); i++) {
                // The search looks for the quoted word in the type array's JSON text. So
                // ["sublocality","political"] does not match, while ["locality","political"] does.
                // If several parts match, the last one wins; if none match, the city stays empty.
                if (parts.getJSONObject(i).getJSONArray("types").toString().contains("\"locality\"")) {
                    city = parts.getJSONObject(i).getString("long_name");
                }
            }
            // Concatenation turns each coordinate into a string, so 28.6129 becomes "28.6129".
            return new String[]{"" + location.getDouble("lat"), "" + location.getDouble("lng"), city};
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    class Geocode extends AsyncTask<String, String, String> {
        String[] start, end;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Loading.this);
            pDialog.setMessage("Searching...");
            pDialog.getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
            pDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The two lookups run one after the other on the worker thread.
            start = place(sname);
            end = place(dname);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            // If either place is missing, the booking stops; the dialog has already been dismissed
            // in both cases.
            if (start == null || end == null) {
                Toast.makeText(getApplicationContext(), "Place Not Found", Toast.LENGTH_LONG).show();
                return;
            }
            Intent i = new Intent(Loading.this, Confirmbook.class);
            i.putExtra("sname", sname);
            i.putExtra("dname", dname);
            i.putExtra("slat", start[0]);
            i.putExtra("slon", start[1]);
            i.putExtra("dlat", end[0]);
            i.putExtra("dlon", end[1]);
            i.putExtra("startcity", start[2]);
            i.putExtra("endcity", end[2]);
            i.putExtra("ridedate", ridedate);
            i.putExtra("ridetime", ridetime);
            startActivity(i);
        }
    }
}
