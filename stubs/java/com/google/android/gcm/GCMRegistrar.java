/*
 * Stand-in for the GCM client library's GCMRegistrar (gcm.jar, never published to Maven Central;
 * GCM is a push service of Google's). No push service exists here, so register issues the
 * registration id itself and delivers it as the service would: a REGISTRATION intent to the
 * app's GCMIntentService, which stores it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Every device here can take pushes. */
    public static void checkDevice(Context context) {
    }

    /** Throws IllegalStateException when the manifest does not declare <package>.permission.C2D_MESSAGE. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setClassName(context.getPackageName(), GCMBroadcastReceiver.serviceClassName(context));
        intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.startService(intent);
    }

    /** The stored registration id, "" when there is none. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Nothing in this stub sets the flag, so it stays false, while the library offers
     * setRegisteredOnServer.
     */
    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
