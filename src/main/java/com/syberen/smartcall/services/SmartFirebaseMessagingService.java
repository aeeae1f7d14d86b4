/*
 * Handles each incoming push message while holding a partial wake lock. It builds a notification
 * that opens SplashScreenActivity, taking the text from the data payload or the notification
 * payload, and posts it under an id from FcmIdGenerator. Then it starts SmartXService and
 * MonitoringService so the background services run after every push. buildNotification turns a
 * title, a text and a map of extras into that notification.
 */
package com.syberen.smartcall.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.SplashScreenActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import unnamed.FcmIdGenerator;

public class SmartFirebaseMessagingService extends FirebaseMessagingService {

	public SmartFirebaseMessagingService() {
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		PowerManager powerManager = (PowerManager)getBaseContext().getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = powerManager.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "SmartFirebaseMessagingService");
		// Holds the CPU on until the service starts below have been issued; the lock is released
		// at the end of the method.
		wl.acquire();

		Notification notif = null;

		// A data map with entries decides the outcome. WAKEUP posts nothing, CHANGE_DEVICE passes
		// "code" as an extra, and anything else shows title and body. Title and message come from
		// remoteMessage.getNotification() only when the map is empty (Firebase never gives null).
		Map<String, String> data = remoteMessage.getData();
		if(data != null && !data.isEmpty()) {
			String title = data.get("title");
			String message = data.get("body");

			// A WAKEUP message posts nothing, but it still reaches the two service starts below.
			if(data.containsKey("action") && data.get("action").equals("WAKEUP")) {
				// wake-up only, no notification
			}
			else if(data.containsKey("action") && data.get("action").equals("CHANGE_DEVICE")) {
				String code = data.get("code");
				HashMap<String, String> extra = new HashMap<>();
				// The "code" value reaches SplashScreenActivity as an intent extra of the same
				// name.
				extra.put("code", code);

				notif = buildNotification(title, message, SplashScreenActivity.class, extra);
			}
			else {
				notif = buildNotification(title, message, SplashScreenActivity.class, new HashMap<String, String>());
			}
		}
		else {
			String title = remoteMessage.getNotification().getTitle();
			String message = remoteMessage.getNotification().getBody();
			HashMap<String, String> extra = new HashMap<>();
			notif = buildNotification(title, message, SplashScreenActivity.class, extra);
		}

		// notif stays null for WAKEUP and on platform versions for which buildNotification builds
		// nothing.
		if(notif != null) {
			NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(FcmIdGenerator.nextFcmId(getBaseContext()), notif);
		}

		// These calls run for every message. On an already running MonitoringService they deliver
		// another start command, which pushes its next check back to a full interval.
		startService(new Intent(this.getBaseContext(), SmartXService.class));
		MonitoringService.startMonitoring(getBaseContext());

		wl.release();
	}

	/**
	 * A null messageParam adds no extras. Objects.hashCode gives 0 for both null and an empty map,
	 * so those notifications share request code 0. A map {"code": c} gives "code".hashCode() ^
	 * c.hashCode().
	 */
	public Notification buildNotification(String title, String message, Class activityClass, HashMap<String, String> messageParam)
	{
		Intent intent = new Intent(this, activityClass);
		if(messageParam != null)
		{
			// Walks a copy of the key set and copies every key and value into the intent as a
			// String extra.
			for(Object key : messageParam.keySet().toArray())
			{
				String strKey = (String)key;
				intent.putExtra(strKey, messageParam.get(strKey));
			}
		}

		// The request code follows the extras, so a notification with other extras (a change-device
		// code) gets its own PendingIntent and a later notification does not replace them.
		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), Objects.hashCode(messageParam), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notif = null;

		// An empty or null title or message falls back to the app name, so the notification never
		// shows blank text.
		if(TextUtils.isEmpty(title))
			title = this.getString(R.string.app_name);

		if(TextUtils.isEmpty(message))
			message = this.getString(R.string.app_name);

		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this);

		// Auto-cancel is off, so tapping the notification opens the activity and leaves the
		// notification in place.
		notifBuilder.setAutoCancel(false).setContentTitle(title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentIntent(contentIntent);

		notifBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_notif));
		notifBuilder.setSmallIcon(R.drawable.small_icon_fcm);

		// From JELLY_BEAN build() is used and on ICE_CREAM_SANDWICH getNotification(); below that
		// notif stays null and onMessageReceived posts nothing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notif = notifBuilder.build();
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			notif = notifBuilder.getNotification();

		return notif;
	}
}
