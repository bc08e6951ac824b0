/*
 * Service that receives GCM callbacks; its constructor passes the sender id to the base class.
 * onMessage takes the text from the "alert" or "msgText" extra, turns it into a PushNotification,
 * and picks outputs by type. The outputs are a status bar notification, a broadcast of the
 * notification key to the app, and a Pebble alert broadcast. The "notificationType" preference
 * decides both how notifyUser alerts the user and whether sendPebbleMsg sends anything. The
 * remaining callbacks log, and onError also broadcasts a display message.
 */
package no.qualaza.android.HentMeg;

import static no.qualaza.android.HentMeg.CommonUtilities.DISPLAY_MESSAGE_ACTION;
import static no.qualaza.android.HentMeg.CommonUtilities.DISPLAY_NOTIFICATION_ACTION;
import static no.qualaza.android.HentMeg.CommonUtilities.EXTRA_MESSAGE;
import static no.qualaza.android.HentMeg.CommonUtilities.SENDER_ID;
import static no.qualaza.android.HentMeg.CommonUtilities.TAG;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMIntentService extends GCMBaseIntentService {

	private static Logger log = LoggerFactory.getLogger(TAG);

	/**
	 * Value of the "messageType" extra in the Pebble broadcast.
	 */
	public static final String PEBBLE_ALERT = "PEBBLE_ALERT";

	/**
	 * Every notification is posted under this one id, so a new one replaces the previous one
	 * instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;

	public GCMIntentService() {
		super(SENDER_ID);
	}

    /**
     * Scans every running task and returns true as soon as one has MainActivity as its base
     * activity.
     */
    private boolean isAppRunning(Context context) {
        boolean isRunning = false;

        // Get the activity
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Get a list of all running tasks
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);

        // Loop through the running tasks to see if the app is running
        for (ActivityManager.RunningTaskInfo task : list) {
            if (MainActivity.class.getName().equals(task.baseActivity.getClassName())) {
                isRunning = true;

                break;
            }
        }

        return isRunning;
    }
	
	/**
	 * Notify user (according to user preference) 
	 */
	public static void notifyUser(Context context, String message)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is stored as a string and defaults to "3" when it is unset; a non-numeric
		// value makes parseInt throw. 0 turns notifications off, 1 gives lights only, 2 adds
		// vibration, 3 adds sound, and any other value uses the system defaults.
		int notificationType = Integer.parseInt(prefs.getString("notificationType", "3"));

		if (notificationType != 0)
		{
	        int icon = R.drawable.icon;
	        long when = System.currentTimeMillis();
	        
	        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  

	        String title = context.getString(R.string.app_name);

	        // The PendingIntent to launch our activity if the user selects this notification
	        Intent notificationIntent = new Intent(context, MainActivity.class);
	        // Brings an existing MainActivity to the top and reuses it rather than stacking a new
	        // copy.
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        
	        // With request code 0 and no flags, every notification maps to the same PendingIntent.
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	        
	        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
	        notification.setContentTitle(title);
	        notification.setContentText(context.getString(R.string.notification_message));
	        notification.setContentText(message);
	        notification.setContentIntent(contentIntent);
	        notification.setWhen(when);
	
	        switch (notificationType)
	        {
		        // Lights
		        case 1:
		        	// No sound or vibration; the lights come from setLights below.
		        	notification.setDefaults(0);
		        	break;
		        
		        // Vibrate with lights
		        case 2:
		        	notification.setDefaults(Notification.DEFAULT_VIBRATE);
		        	break;
		        
		        // Sound, vibrate with lights
		        case 3:
		        	notification.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
		        	break;
		        
		        // Use system settings for defaults
		        default:
		        	notification.setDefaults(Notification.DEFAULT_ALL);
		        	break;
	        }
	        
	        // The notification is removed once the user taps it.
	        notification.setAutoCancel(true);
	
	        // Green light, on for 300 ms and off for 1000 ms.
	        notification.setLights(Color.GREEN, 300, 1000);
		        
		    notification.setSmallIcon(icon);
	
		    notificationManager.notify(NOTIFICATION_ID, notification.build());
		}
	}

	/**
	 * Resolves the notification's string resource into text and passes it to the text overload.
	 */
	public static void notifyUser(Context context, PushNotification pushNotification)
	{
		String message = context.getString(pushNotification.getMessageId());
		notifyUser(context, message);
	}

	/**
	 * Broadcasts free text under EXTRA_MESSAGE for any receiver of DISPLAY_MESSAGE_ACTION.
	 */
	static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}

	/**
	 * Sends the notification's key rather than readable text, so receivers can react by type.
	 */
	static void notifyApplication(Context context, PushNotification pushNotification) {
		Intent intent = new Intent(DISPLAY_NOTIFICATION_ACTION);
		intent.putExtra(EXTRA_MESSAGE, pushNotification.getKey());
		context.sendBroadcast(intent);
	}

	
	/**
	 * Sends only when the preference is 2 or higher, which includes the default of 3. The payload
	 * is a JSON array holding one object with "title" and "body" keys.
	 */
	public void sendPebbleMsg(Context context, String title, String message)
	{
		/* Code for Pebble */
		/* Open communication with the Pebble */
		Intent intent = new Intent("com.getpebble.action.SEND_NOTIFICATION");
		  
		Map<String, Object> data = new HashMap<String, Object>();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int notificationType = Integer.parseInt(prefs.getString("notificationType", "3"));
		
		if (notificationType >= 2)
		{
			data.put("title", title);

			data.put("body", message);
				  
		    JSONObject jsonData = new JSONObject(data);
		    String notificationData = new JSONArray().put(jsonData).toString();
		  
		    intent.putExtra("messageType", PEBBLE_ALERT);
		    intent.putExtra("sender", "HentMeg");
		    intent.putExtra("notificationData", notificationData);
		  
		    context.sendBroadcast(intent);
		}
	}
	@Override
	protected void onRegistered(Context context, String registrationId) {
		log.info("Device registered: regId = " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		log.info("Device unregistered");
		// Both branches only log; the server-side registration flag is read but not changed.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			log.info("UNregistered from GCM, but still registered on server...");
		} else {
			log.info("Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// toUri(0) writes the whole intent, including its extras, to the log.
		log.info("Received message: {}", intent.toUri(0));
		
		String message = null;
		
		// "alert" takes precedence over "msgText"; a message with neither extra is ignored.
		if (intent.hasExtra("alert")) {
			message = intent.getStringExtra("alert");
		} else if (intent.hasExtra("msgText")) {
			message = intent.getStringExtra("msgText");
		} else {
			return;
		}
		
		/* Create & set notifications */
		PushNotification pushNotification = PushNotification
				.fromString(message);
		String humanString = context.getString(pushNotification.getMessageId());
		
		// The seven listed types get a user notification, an app broadcast and a Pebble alert.
		// STATECHANGED only updates the app silently. Any other type gets "Undefined
		// notification:" plus the raw text as a display message and Pebble alert, along with a
		// user notification.
		switch (pushNotification) {
		case DRIVERWASABANDONED:
        case DRIVERWASDECLINED:
		case INSERTAGREEMENT:
		case PASSENGERISACCEPTED:
        case PASSENGERWASABANDONED:
        case PASSENGERWASDECLINED:
		case WAITING:
			notifyUser(context, pushNotification);
			notifyApplication(context, pushNotification);
			sendPebbleMsg(context, "HentMeg notification", humanString);
			break;
		case STATECHANGED:
			notifyApplication(context, pushNotification);
			break;
		default:
			String unknown = "Undefined notification:" + message;
			displayMessage(context, unknown);
			notifyUser(context, pushNotification);
			sendPebbleMsg(context, "HentMeg notification", unknown);
			break;
		}

	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		log.info(
				"Received deleted messages notification. {} pending messages deleted",
				total);
	}

	@Override
	public void onError(Context context, String errorId) {
		log.warn("Received error: {}", errorId);
		// The error id is formatted into the gcm_error string and broadcast for display.
		displayMessage(context, getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		log.info("Received recoverable error: {}", errorId);
		// Whether to retry is left to the base class.
		return super.onRecoverableError(context, errorId);
	}

}
