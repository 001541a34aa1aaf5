/*
 * Shows the signed-in user's upcoming rides in a list and opens a cancel screen for a tapped ride.
 * onCreate binds an empty rideList to the adapter and starts RideDetail. RideDetail shows a
 * blocking progress dialog and fetches a JSON reply on a worker thread into the shared Jarray
 * field. Back on the main thread, prepareRideData turns each entry into a Ride and refreshes the
 * adapter. Taps read from the same rideList, so positions always refer to the rides loaded so far.
 */
package com.veldalia.sky.pipi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpRide extends AppCompatActivity {

    /**
     * Shared with mAdapter by reference and filled in place, so notifyDataSetChanged redraws it
     * without a new adapter.
     */
    private List<Ride> rideList = new ArrayList<>();
    private RecyclerView recyclerView;
    private RideAdapter mAdapter;
    ProgressDialog pDialog;
    JSONObject Jobject;
    /**
     * Written by doInBackground and read by prepareRideData; it stays null unless the reply parses
     * and contains a "detail" array.
     */
    JSONArray Jarray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_ride);
        getSupportActionBar().setTitle("UpComing Ride");
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        mAdapter = new RideAdapter(rideList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        // Results arrive later on the main thread, so the list is empty and untappable until
        // onPostExecute runs.
        new RideDetail().execute();

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // position comes from the adapter built on rideList, so it indexes this list
                // directly.
                Ride ride = rideList.get(position);
                 String  stat=ride.getStatus();
                 String dtime=ride.getDtime();
                 String src=ride.getStartcity();
                 String dist=ride.getEndcity();
                 String tid=ride.getBookingid();
                 String can_st=ride.getCan_status();

                Intent i=new Intent(UpRide.this, CabCancel.class);
                // Each value is joined to "" so a null field is passed as the text "null" rather
                // than as a null extra.
                i.putExtra("stat",""+stat);
                i.putExtra("dtime",""+dtime);
                i.putExtra("src",""+src);
                i.putExtra("dist",""+dist);
                i.putExtra("tid",""+tid);
                i.putExtra("can_status",""+can_st);
                startActivity(i);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    // Back navigation is intentionally disabled on this screen
    @Override
    public void onBackPressed() {
    }

    private void prepareRideData()
    {
        // The request failed or returned no "detail" array
        if (Jarray == null) {
            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
            return;
        }
        // An entry missing any of the eight keys throws JSONException and only that entry is
        // skipped; the rest still load.
        for(int i=0;i<Jarray.length();i++)
        {
            try{
                Jobject=Jarray.getJSONObject(i);

                // The booking id is the raw id with "TU000" in front, e.g. id 42 becomes
                // "TU00042".
                Ride ride = new Ride("TU000"+Jobject.getString("id"), ""+Jobject.getString("cab_book_datetime"), ""+Jobject.getString("cab_sr_name"),""+Jobject.getString("cab_dest_name"),""+Jobject.getString("status"),""+Jobject.getString("city"),""+Jobject.getString("endcity"),""+Jobject.getString("cancel_status"));
                rideList.add(ride);
            }catch (JSONException j){
                j.printStackTrace();
            }
        }
        // A single refresh after the loop, covering every entry added.
        mAdapter.notifyDataSetChanged();
    }

    class RideDetail extends AsyncTask<String,String,String>
    {
        String resStr,email;
        int flag_sc=0;
        Response response =null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the main thread before the request starts, then sent as the "email" header.
            email = ""+getApplication().getSharedPreferences("mp", Context.MODE_PRIVATE).getString("n", null);
            pDialog= new ProgressDialog(UpRide.this);
            pDialog.setMessage("Loading...");
            pDialog.getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
            pDialog.setIndeterminate(false);
            // The dialog cannot be dismissed by the user; only onPostExecute closes it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url("https://cab-service.example/app/index.php//Up_Ride/upride/")
                    .addHeader("email",""+email)
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Postman-Token", "POSTMAN_TOKEN_PLACEHOLDER")
                    .build();

            try {
                // Synchronous call, made on the AsyncTask worker thread rather than the main
                // thread.
                response = client.newCall(request).execute();
                resStr=response.body().string();
                Jobject=new JSONObject(resStr);
                Jarray=Jobject.getJSONArray("detail");
            } catch (IOException e) {
                e.printStackTrace();
            }
            catch (JSONException j) {
                j.printStackTrace();
            }
            // The result is unused; data reaches onPostExecute through the Jobject and Jarray
            // fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            // Runs on the main thread, so the adapter may be touched here; the dialog closes after
            // both the loaded and the toast path.
            prepareRideData();
            pDialog.dismiss();
        }
    }
}
