/*
 * Reads this install's token from the FirebaseInstanceId singleton on every call and keeps no
 * state.
 */
package com.veldalia.sky.pipi;

import com.google.firebase.iid.FirebaseInstanceId;

public class Get_Token {

    // this install's push-notification token, sent with each booking
    public String myid() {
        return FirebaseInstanceId.getInstance().getToken();
    }
}
