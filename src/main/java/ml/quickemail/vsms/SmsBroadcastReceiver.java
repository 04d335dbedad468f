/*
 * Turns an incoming SMS broadcast into an inbox row. When this app is the default SMS app, it also
 * plays a sound and then either relaunches VoiceActivity or posts a notification. onReceive
 * rebuilds the text from the PDU extra by joining the parts in order, and writes it to
 * Telephony.Sms once the last part has been read. The sender, its contact name from
 * VoiceActivity.contactExists and the text go into public static fields, which VoiceActivity
 * copies when an instance is built. VoiceActivity.isVisible decides between relaunching the
 * activity and notifying.
 */
package ml.quickemail.vsms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

// Class to catch SMS Intent. 
public class SmsBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Shared source for both the message ids and the notification ids, each drawn from 0 to 999,
	 * so values can repeat.
	 */
	private static final Random rand = new Random();
	/**
	 * Key of the extra that holds the raw PDUs, one byte array per part of the message.
	 */
	public static final String SMS_BUNDLE = "pdus";
	
	/**
	 * The latest sender, its display name (or the number itself when no contact matches) and the
	 * body. They are written only when this app is the default, and read by VoiceActivity's field
	 * initialisers.
	 */
	public static String cellNumber = null;
	public static String cellName = null;
	public static String cellMessage = null;
	
	/**
	 * Recomputed on every broadcast. It is true below KitKat, which has no default SMS app
	 * setting.
	 */
	public static boolean defaultApp = false;
	
    /**
     * Channel used on Android O and later, both for creating the channel and for the builder.
     */
    public static final String channelId = "ml.quickemail.vsms";
    public static final String channelName = "Vosms";
	
	/**
	 * Parses incoming SMS PDUs and writes the message they make to the inbox. When this app is the
	 * default SMS app, it also rings and either reopens VoiceActivity or posts a notification.
	 */
	public void onReceive(Context context, Intent intent) {
		Bundle intentExtras = intent.getExtras();
		if (intentExtras != null) {
			// The PDU extra is an array of objects, each cast to a byte array below.
			Object[] sms = (Object[]) intentExtras.get(SMS_BUNDLE);
			// One object is reused for every part, so each part overwrites its fields. After the
			// loop it holds the last part's address and date and the full joined body.
			ChatMessage chatMessage = new ChatMessage();

			if (sms != null) {
				SmsMessage smsMessage;
				StringBuilder body = new StringBuilder();

				for (Object aSms : sms) {
					// From M on, createFromPdu takes the "format" extra (3gpp or 3gpp2) that the
					// broadcast carries.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						String format = intentExtras.getString("format");
						smsMessage = SmsMessage.createFromPdu((byte[]) aSms, format);
					}
					else{
						smsMessage = SmsMessage.createFromPdu((byte[]) aSms);
					}

					// The parts of one SMS are joined into one body.
					String smsBody = body.append(smsMessage.getMessageBody()).toString();
					// Read from each part; the last part's value is the one used afterwards.
					String address = smsMessage.getOriginatingAddress(); // Number

					long timeMillis = smsMessage.getTimestampMillis();
					Date date = new Date(timeMillis);
					// Gives the abbreviated month, a two-digit day, the year and a 12-hour time
					// with an AM/PM marker, in the device locale.
					SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy h:mm:ss aa", Locale.getDefault());
					String dateText = format.format(date);
					
					// A random id from 0 to 999, so two messages can share one.
					chatMessage.setId(rand.nextInt(1000));
					chatMessage.setAddress(address);
					chatMessage.setMessage(smsBody);
					chatMessage.setDate(dateText);
					chatMessage.setMe(false);
					
					// Code to add SMS to Inbox, once its last part is read. Telephony.Sms is only available for Kitkat and UP. 
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && aSms == sms[sms.length - 1]) {
						// Create SMS row
						ContentValues values = new ContentValues();
						values.put(Telephony.Sms.ADDRESS, address);
						values.put(Telephony.Sms.BODY, smsBody);
						// Only the address and body columns are set. For two parts "Hel" and "lo",
						// the first pass holds smsBody "Hel" and skips the insert; the second
						// holds "Hello", matches the last array element and inserts that.
						context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
					}
				}
				
			}
			
			// Any exception from here on, such as a failing ringtone or notification call, is
			// printed and ends the handling; the inbox row has already been written by then.
			try {
				// Matches when the system's default SMS package is this app's own package name.
				defaultApp = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
				if (defaultApp) {

					// The default notification sound plays before either the relaunch or the
					// notification.
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
					r.play();
					
					cellNumber = chatMessage.getAddress();
					// Gives the contact's display name, or the number unchanged when no contact
					// matches.
					cellName = VoiceActivity.contactExists(context, chatMessage.getAddress());
					cellMessage = chatMessage.getMessage();

					// isVisible is true between VoiceActivity's onResume and onPause. NEW_TASK is
					// required to start an activity from a receiver's context.
					if (VoiceActivity.isVisible) {
						Intent i = new Intent(context.getApplicationContext(), VoiceActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
					else {
						// Used as the notification id, so a later notification that draws the same
						// value replaces the earlier one.
						int randInt = rand.nextInt(1000);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							// Channel settings apply on O and later, where per-notification lights
							// and priority are taken from the channel.
							NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
							channel.enableLights(true);
							channel.setLightColor(Color.WHITE);
							channel.setShowBadge(true);
							channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

							Notification.Builder mBuilder = new Notification.Builder(context.getApplicationContext(), channelId);

							Intent intentApp = new Intent(context.getApplicationContext(), VoiceActivity.class);
							// If a VoiceActivity already sits in the task, CLEAR_TOP with
							// SINGLE_TOP reuses it rather than creating a new one, and only a new
							// instance copies the static message fields.
							intentApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intentApp, 0);
							mBuilder.setContentIntent(pendingIntent);
							mBuilder.setSmallIcon(R.mipmap.ic_launcher);
							// The getColor overload that takes a theme exists from API 23, which
							// this O branch always meets.
							mBuilder.setColor(context.getResources().getColor(R.color.colorNotification, context.getTheme()));
							mBuilder.setAutoCancel(true);
							mBuilder.setContentTitle(cellName);
							mBuilder.setContentText(cellMessage);
							mBuilder.setStyle(new Notification.BigTextStyle().setBigContentTitle(cellName).bigText(cellMessage));

							NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							if (mNotificationManager != null){
								// Creating a channel whose id already exists does not add a second
								// one, so calling this on every message is harmless.
								mNotificationManager.createNotificationChannel(channel);
								mBuilder.setChannelId(channel.getId());
								mNotificationManager.notify(randInt, mBuilder.build());
							}
						}
						else{
							// Before O there are no channels, so lights and priority are set on
							// the notification itself.
							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext());

							Intent intentApp = new Intent(context.getApplicationContext(), VoiceActivity.class);
							intentApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intentApp, 0);
							mBuilder.setContentIntent(pendingIntent);
							mBuilder.setSmallIcon(R.mipmap.ic_launcher);
							// getColor(int, Theme) needs API 23; older versions use the
							// single-argument form.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								mBuilder.setColor(context.getResources().getColor(R.color.colorNotification, context.getTheme()));
							}
							else{
								mBuilder.setColor(context.getResources().getColor(R.color.colorNotification));
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
							}
							// White light, 500 ms on and 500 ms off.
							mBuilder.setLights(Color.WHITE, 500, 500);
							mBuilder.setAutoCancel(true);
							mBuilder.setContentTitle(cellName);
							mBuilder.setContentText(cellMessage);
							mBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(cellName).bigText(cellMessage));

							NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							if (mNotificationManager != null){
								mNotificationManager.notify(randInt, mBuilder.build());
							}
						}
					}
				}
			} catch (Exception e) {
				// The failure is only printed; the broadcast is not retried.
				e.printStackTrace();
			}
		}
	}
}
