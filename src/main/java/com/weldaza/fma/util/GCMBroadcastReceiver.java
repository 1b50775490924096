package com.weldaza.fma.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.weldaza.fma.R;
import com.weldaza.fma.views.SplashActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Receives the push messages of the gym and shows each as a notification that opens the app with
 * the message.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The extra of SplashActivity's intent that holds the message.
	 */
	public static final String EXTRA_MESSAGE = "com.weldaza.fma.GCM.EXTRA_MESSAGE";

	/**
	 * The extra of the push intent that holds the message text.
	 */
	private static final String MESSAGE_KEY = "message";

	/**
	 * A new message replaces the one before.
	 */
	private static final int NOTIFICATION_ID = 1;

	private static final String CHANNEL_ID_PREFIX = "messages_";

	@Override
	public void onReceive(Context context, Intent intent) {
		String messageType = GoogleCloudMessaging.getInstance(context).getMessageType(intent);
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			String message = intent.getStringExtra(MESSAGE_KEY);
			if (message != null && message.length() > 0) {
				showNotification(context, message);
			}
		}
	}

	/**
	 * A notification with the message and the sound chosen in the settings ("" is none).
	 */
	private void showNotification(Context context, String message) {
		String sound = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(context.getString(R.string.preference_key_notification_sound), "");
		Uri soundUri = sound != null && sound.length() > 0 ? Uri.parse(sound) : null;

		Intent startIntent = new Intent(context, SplashActivity.class);
		startIntent.putExtra(EXTRA_MESSAGE, message);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startIntent, flags);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(context, createChannel(context, manager, soundUri));
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setTicker(message)
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		if (soundUri != null) {
			builder.setSound(soundUri);
		}
		manager.notify(NOTIFICATION_ID, builder.getNotification());
	}

	/**
	 * From Android 8 the channel decides the sound and cannot change it later, so each sound has
	 * its own channel. Returns the channel's id.
	 */
	private String createChannel(Context context, NotificationManager manager, Uri soundUri) {
		String channelId = CHANNEL_ID_PREFIX
				+ (soundUri == null ? "silent" : Integer.toHexString(soundUri.toString().hashCode()));
		if (manager.getNotificationChannel(channelId) == null) {
			NotificationChannel channel = new NotificationChannel(channelId,
					context.getString(R.string.notification_channel_messages),
					soundUri == null ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(soundUri, soundUri == null ? null : new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build());
			manager.createNotificationChannel(channel);
		}
		return channelId;
	}
}
