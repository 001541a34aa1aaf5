/*
 * Only logs messages and keeps the last value passed in; unlike Google Cast's class, it is not an
 * Android Service and drives no display.
 */
package com.google.android.gms.cast;

import android.util.Log;

/**
 * Stand-in for Google Cast's remote display service (play-services-cast is not served here):
 * only the members that zzaa calls, logging its message and keeping what it hands back.
 */
public class CastRemoteDisplayLocalService {
    private Object pending;

    void zzdo(String message) {
        Log.d("CastRemoteDisplay", message);
    }

    static void access$2800(CastRemoteDisplayLocalService service, Object value) {
        service.pending = value;
    }
}
