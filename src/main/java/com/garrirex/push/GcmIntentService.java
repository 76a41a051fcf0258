/*
 * Receives push intents delivered through Google Cloud Messaging and turns regular messages into
 * either a notification or stored preference values. onHandleIntent checks the message type and
 * passes the JSON text in the "message" extra to processPushMessage. That method checks the pkgv
 * field and then branches on "type". The update, app-package and URL values it saves are written
 * through PreferencesWrapper, the same store PrefsSettings reads.
 */
package com.garrirex.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.util.PreferencesWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles GCM push messages: shows notifications or stores pushed settings.
 */
public class GcmIntentService extends IntentService {

	private NotificationManager notificationManager;
	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * IntentService runs this on a worker thread, one intent at a time. Send-error and
	 * deleted-message intents are only logged; only a regular message with a non-empty "message"
	 * extra is parsed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// Get the message type - send error, deleted messages or a regular message
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				logReceived("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				logReceived("Deleted messages on server: "
						+ extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				String msg = extras.getString("message");// Get notification message from push which is sent from Server
				Log.i("GcmIntentService", "Message: " + msg);
				if (!TextUtils.isEmpty(msg)) {
					processPushMessage(msg);
				}
			}
		}

		// This is reached on every path, including empty extras and ignored types, so the wakeful
		// start made through GcmBroadcastReceiver is always completed.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private static void logReceived(String msg) {
		Log.i("GcmIntentService", "Received: " + msg);
	}

	/**
	 * The message must hold an int "type" and a "data" object with an int "pkgv". Each branch
	 * reads its fields with getString or getInt, so a missing or mistyped field throws and the
	 * rest of the message is dropped.
	 */
	private void processPushMessage(String msg) {
		try {
			JSONObject json = new JSONObject(msg);
			int type=json.getInt("type");
			JSONObject data=json.getJSONObject("data");
			int pkgv=data.getInt("pkgv");
			// Any message whose pkgv is not 50 is ignored without logging.
			if(pkgv!=50){
				return;
			}	
			// Types 1 and 6 notify only while set_show_notification is on; type 1 passes isMessage
			// false so the word rides along on the tap intent.
			if(type==1){
				PreferencesWrapper prefs = new PreferencesWrapper(this, null);
				boolean isShow=prefs.getBooleanSetting("set_show_notification");
				if(isShow){
					String word=data.getString("word");
					String desc=data.getString("desc");
					boolean vibrate=prefs.getBooleanSetting("set_notification_vibrate");
					showNotification(word, desc,vibrate,false);
				}
			}else if(type==2){
				PreferencesWrapper prefs = new PreferencesWrapper(this, null);
				prefs.saveString("update_from",data.getString("from"));
				prefs.saveString("update_version",data.getString("vcode"));
				if(data.has("url")){
					prefs.saveString("update_url",data.getString("url"));
				}
				if(data.has("flag")){
					prefs.saveString("update_flag",data.getString("flag"));
				}
			}else if(type==3){
				PreferencesWrapper prefs = new PreferencesWrapper(this, null);
				// Each entry's "key" becomes a preference key holding its "pkg" value, so a pushed
				// entry replaces any string already stored under that name; an empty array saves
				// nothing.
				JSONArray apps=data.getJSONArray("apps");
				for (int i = 0; i < apps.length(); i++) {
					JSONObject app=apps.getJSONObject(i);
					prefs.saveString(app.getString("key"), app.getString("pkg"));
				}
			}else if(type==4){
				PreferencesWrapper prefs = new PreferencesWrapper(this, null);
				prefs.saveString("all_number", data.getString("all"));
			}else if(type==5){
				PreferencesWrapper prefs = new PreferencesWrapper(this, null);
				prefs.saveString("url_translate", data.getString("urlTrans"));
				prefs.saveString("url_tts", data.getString("urlTTS"));
			}else if(type==6){
				PreferencesWrapper prefs = new PreferencesWrapper(this, null);
				boolean isShow=prefs.getBooleanSetting("set_show_notification");
				if(isShow){
					String title=data.getString("title");
					String message=data.getString("msg");
					boolean vibrate=prefs.getBooleanSetting("set_notification_vibrate");
					showNotification(title, message,vibrate,true);
				}
			}
			
		} catch (Exception e) {
			// Any failure is logged with the raw text and swallowed, so one bad message never
			// stops the service; unknown types fall through silently.
			Log.e("GcmIntentService", "Push message not handled: " + msg, e);
		}	
	}

	private void showNotification(String title,String text,boolean vibrate,boolean isMessage) {
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent target = new Intent(this, DashActivity.class);
		target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(!isMessage) {
			target.putExtra("NOTICE_WORD", title);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so an older notification opens with the latest word, and a type 6 message drops
		// NOTICE_WORD.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				target, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(title)
				.setStyle(
						new NotificationCompat.BigTextStyle().bigText(
								text))
				.setAutoCancel(true).setContentText(
						text);
		if (vibrate) {
			// In the platform's format the first value is a delay and then on and off times
			// alternate: wait 500 ms, vibrate 1000, pause 500, vibrate 1000.
			long[] pattern = { 500, 1000, 500, 1000};
			builder.setVibrate(pattern);
		}
		builder.setContentIntent(contentIntent);
		// The fixed id 1 makes each new notification replace the one still showing.
		notificationManager.notify(1, builder.build());
	}

}
