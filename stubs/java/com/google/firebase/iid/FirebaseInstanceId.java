/*
 * getToken never returns null here, unlike Firebase's, which returns null until a token is
 * available.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID, which is not served here: the push service can't be had, so the
 * token is one random id made once for this install and kept while it runs.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
