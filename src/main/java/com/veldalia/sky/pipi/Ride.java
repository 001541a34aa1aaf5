/*
 * Holds one booking's fields as strings. The constructor sets them once and only getters expose
 * them, so a Ride never changes after it is built.
 */
package com.veldalia.sky.pipi;

public class Ride {
    private String bookingid, dtime, src, dist, status, startcity, endcity, can_status;

    /**
     * Arguments are stored in the order given and not checked, so nulls or empty strings pass
     * straight through to the getters.
     */
    public Ride(String bookingid, String dtime, String src, String dist, String status, String startcity, String endcity, String can_status) {
        this.bookingid = bookingid;
        this.dtime = dtime;
        this.src = src;
        this.dist = dist;
        this.status = status;
        this.startcity = startcity;
        this.endcity = endcity;
        this.can_status = can_status;
    }

    public String getBookingid() {
        return bookingid;
    }

    public String getDtime() {
        return dtime;
    }

    public String getSrc() {
        return src;
    }

    public String getDist() {
        return dist;
    }

    public String getStatus() {
        return status;
    }

    public String getStartcity() {
        return startcity;
    }

    public String getEndcity() {
        return endcity;
    }

    public String getCan_status() {
        return can_status;
    }
}
