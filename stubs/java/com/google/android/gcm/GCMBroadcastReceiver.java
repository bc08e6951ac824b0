/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (gcm.jar, never published to Maven
 * Central): hands a pushed intent to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), serviceClassName(context));
        // Unlike the library, no wake lock is held here.
        context.startService(service);
    }

    /** The app's service is <package>.GCMIntentService. */
    static String serviceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
