/*
 * Shows the signed-in user's past rides in a vertical list. onCreate binds RideAdapter to the
 * shared rideList and starts RideDetail. RideDetail reads the stored id from preferences, shows a
 * blocking dialog and fetches the ride history into Jarray on a worker thread. On the UI thread it
 * then calls prepareRideData, which turns each entry into a Ride and refreshes the adapter.
 * Because the adapter holds the same list object, rows appear only after notifyDataSetChanged.
 */
package com.veldalia.sky.pipi;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.veldalia.sky.pipi.Login.MP;
import static com.veldalia.sky.pipi.Login.N;

public class PastRide extends AppCompatActivity {
    /**
     * This same list instance is handed to RideAdapter; it must be changed in place, not replaced,
     * for the adapter to see new rows.
     */
    private List<Ride> rideList = new ArrayList<>();
    private RecyclerView recyclerView;

    JSONObject Jobject = null;
    JSONArray Jarray;
    private RideAdapter mAdapter;
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_past_ride);

        getSupportActionBar().setTitle("Past Ride");

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view1);

        mAdapter = new RideAdapter(rideList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        new RideDetail().execute();

    }

    /**
     * Runs on the UI thread from onPostExecute; a malformed entry is logged and skipped, so the
     * list can hold fewer rows than Jarray has entries.
     */
    private void prepareRideData() {

        // nothing was loaded (request or parsing failed)
        if (Jarray == null) {
            return;
        }

        for (int i = 0; i < Jarray.length(); i++) {
            try {
                Jobject = Jarray.getJSONObject(i);

                // Booking ids are shown as "TU000" followed by the server id, so id 42 becomes
                // TU00042; the last three Ride fields are left empty.
                Ride ride = new Ride("TU000" + Jobject.getString("id"), "" + Jobject.getString("cab_book_datetime"), "" + Jobject.getString("cab_sr_name"), "" + Jobject.getString("cab_dest_name"), "" + Jobject.getString("status"), "", "", "");
                rideList.add(ride);

            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

        // A single full refresh after the loop covers every row added above.
        mAdapter.notifyDataSetChanged();
    }


    class RideDetail extends AsyncTask<String, String, String> {


        int flag_sc = 0;
        Response response = null;
        String resStr, email;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SharedPreferences sp = getApplication().getSharedPreferences(MP, MODE_PRIVATE);
            // With no stored id, the null default is concatenated into the text "null", which is
            // then sent as the email header.
            email = "" + sp.getString(N, null);

            pDialog = new ProgressDialog(PastRide.this);
            pDialog.setMessage("Loading...");
            pDialog.getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);

            pDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it, whether or not data arrived.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected String doInBackground(String... args) {

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url("https://cab-api.example/app/index.php/Past_Ride/pastride/")
                    .addHeader("email", "" + email)
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Postman-Token", "5d96858b-02b8-4bf0-a91b-5edc05040cba")
                    .build();

            try {
                response = client.newCall(request).execute();

                resStr = response.body().string();

                Jobject = new JSONObject(resStr);
                // If the response has no "detail" array, the JSONException leaves Jarray null,
                // which prepareRideData treats as nothing loaded.
                Jarray = Jobject.getJSONArray("detail");


            } catch (IOException e) {
                e.printStackTrace();

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(String file_url) {
            prepareRideData();
            pDialog.dismiss();
        }
    }

}
