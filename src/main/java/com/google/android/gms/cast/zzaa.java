/*
 * Completion callback for a Task<Void> that reports through the service's zzdo whether the remote
 * display stopped, then hands the service and null to access$2800.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService zzemy;

    zzaa(CastRemoteDisplayLocalService service) {
        this.zzemy = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            this.zzemy.zzdo("remote display stopped");
        } else {
            this.zzemy.zzdo("Unable to stop the remote display, result unsuccessful");
        }
        // Reached on both the success and the failure branch, so this call runs however the task
        // ended.
        CastRemoteDisplayLocalService.access$2800(this.zzemy, null);
    }
}
