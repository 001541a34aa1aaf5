/*
 * Binds a list of Ride objects to RecyclerView rows inflated from ride_list_row, filling five text
 * views per row. The adapter keeps the caller's list reference, so changes the owner makes show
 * after a notify call.
 */
package com.veldalia.sky.pipi;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class RideAdapter extends RecyclerView.Adapter<RideAdapter.MyViewHolder>  {

    private List<Ride> ridesList;

    /**
     * Looks up the five row views once per inflated row, so binding only has to set text.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView bookingid, src, status, dtime, dist;


        public MyViewHolder(View view) {
            super(view);
            bookingid = (TextView) view.findViewById(R.id.bookingid);
            dtime = (TextView) view.findViewById(R.id.datetime);
            src = (TextView) view.findViewById(R.id.source);
            dist = (TextView) view.findViewById(R.id.dist);
            status = (TextView) view.findViewById(R.id.status);
        }
    }




    public RideAdapter(List<Ride> ridesList) {
        this.ridesList = ridesList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ride_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Ride ride = ridesList.get(position);
        holder.bookingid.setText(ride.getBookingid());
        holder.dtime.setText(ride.getDtime());
        holder.src.setText(ride.getSrc());
        holder.dist.setText(ride.getDist());
        holder.status.setText(ride.getStatus());
    }


    @Override
    public int getItemCount() {
        // Reads the shared list live, so the count follows whatever the owner has added.
        return ridesList.size();
    }

}
