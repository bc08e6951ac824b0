/*
 * Stand-in for the GCM client library's GCMBaseIntentService (gcm.jar, never published to Maven
 * Central): hands the push service's intents to the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /**
     * REGISTRATION: a registration id is stored and reported, "unregistered" clears it, anything
     * else is an error. RECEIVE: a message, or a count of deleted messages.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            if (regId != null) {
                GCMRegistrar.setRegistrationId(this, regId);
                onRegistered(this, regId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String oldId = GCMRegistrar.getRegistrationId(this);
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered(this, oldId);
            } else {
                onError(this, intent.getStringExtra("error"));
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                // Here a missing total gives 0 and a bad one throws, while the library skips both.
                onDeletedMessages(this, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(this, intent);
            }
        }
    }
}
