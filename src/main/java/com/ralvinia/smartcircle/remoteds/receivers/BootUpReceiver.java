/*
 * Reacts to any broadcast it receives by setting the state machine service's forced-override flag
 * and then bringing MainActivity up in its own task, logging any failure instead of letting it
 * escape.
 */
package com.ralvinia.smartcircle.remoteds.receivers;

import timber.log.Timber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvinia.smartcircle.remoteds.activities.MainActivity;
import com.ralvinia.smartcircle.remoteds.services.RDSStateMachineService;

public class BootUpReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        try {
            RDSStateMachineService.setForcedOverride(true);
            Intent launchIntent = new Intent(context, MainActivity.class);
            // A receiver's context is not an Activity, so NEW_TASK is needed to start one;
            // SINGLE_TOP reuses the activity if it is already on top rather than stacking a second
            // copy.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
