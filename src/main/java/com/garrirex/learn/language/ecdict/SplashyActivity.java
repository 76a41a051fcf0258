/*
 * Shows the splash screen, sets the log level and stored settings, and prepares the two
 * dictionaries before opening DashActivity. onCreate reads preferences and may start
 * LocationThread, which refreshes the country code and public IP, and RegisterThread, which gets a
 * push registration id and reports it to a server. onResume then starts DatabaseThread, which
 * posts message 0 (go to DashActivity) or 1 (show the skip dialog) to the UI-thread handler. The
 * threads share prefs, registrationId, the dictionaries held by appContext and the static
 * databaseSkipped flag.
 */
package com.garrirex.learn.language.ecdict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hooge.learn.language.ecdict.R;
import com.garrirex.database.DictQuery;
import com.garrirex.util.ApplicationContext;
import com.garrirex.util.AppLog;
import com.garrirex.util.AppUtil;
import com.garrirex.util.Base64Codec;
import com.garrirex.util.PreferencesWrapper;
import com.garrirex.util.TranslateUtil;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @explain Initialize the word database and redirect to the main interface
 */

@SuppressWarnings("deprecation")
public class SplashyActivity extends Activity {

	/**
	 * a flag, set when the user skips the database preparation
	 */
	public static boolean databaseSkipped = false;
	
	/**
	 * Created in onCreate only when Play Services is available; RegisterThread creates it itself
	 * if it is still null.
	 */
	private GoogleCloudMessaging gcmInstance;
	/**
	 * Loaded from preferences in onCreate and overwritten on the background RegisterThread with
	 * the id returned by register.
	 */
	private String registrationId;
	private PreferencesWrapper prefs;
	/**
	 * Holds the c2eDictionary and e2cDictionary instances that both DatabaseThread and the Skip
	 * button create and open.
	 */
	ApplicationContext appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		appContext = (ApplicationContext)getApplicationContext();
		prefs = new PreferencesWrapper(this, null);

		int logLevel = prefs.getIntValue("log_level");
		// Levels outside 1..6 fall back to 1: a stored 0 or 7 gives 1, while a stored 4 stays 4.
		AppLog.setLogLevel(logLevel>6 || logLevel<=0 ? 1:logLevel);

		int savedAppVersion = prefs.getIntValue("app_app_version_code");
		int currentAppVersion = AppUtil.getVersionCode(SplashyActivity.this);
		// Clearing the id on any version change makes the empty-id check below start
		// RegisterThread again, so the server gets the new version code.
		if(savedAppVersion != currentAppVersion){
			prefs.saveString("registration_id", "");//reset registration ID
		}
		prefs.saveString("app_app_version_code", String.valueOf(currentAppVersion));
		

		boolean isServiceSetUp = prefs.isServiceSetUp();
		//First launch: store the default settings
		if(!isServiceSetUp){		
			// This runs only on the first launch, because has_already_setup_service is then set;
			// database_version starts at "10", so DatabaseThread will not re-extract on that
			// launch.
			prefs.resetDefaults();		// specify the default parameters
			prefs.saveBoolean("has_already_setup_service", true);
			prefs.saveString("database_version", "10");
			String millisecond = String.valueOf(System.currentTimeMillis());
			prefs.saveString("device_use_time", millisecond);
		}

		// Refresh the country code and IP address on every sixth use
		int deviceUseNumber = prefs.getIntValue("device_use_number");
		// Runs when the counter is 0, 6, 12 and so on; this class reads device_use_number but
		// never changes it.
		if(prefs.isNetworkAllowed() && deviceUseNumber%6==0){
			new LocationThread().start();
		}
		// Register for GCM unless this is the first use
		if(deviceUseNumber!=0){
			// Zero is the Play Services success code, so registration is tried only on devices
			// that support it.
			if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0){
				//The device has support for GCM, try to register the device  
				gcmInstance = GoogleCloudMessaging.getInstance(this);
				String storedRegistrationId = prefs.getString("registration_id");
				// A null or missing id becomes "", so the check below treats "never registered"
				// and "cleared" the same.
				if (TextUtils.isEmpty(storedRegistrationId)) {
					storedRegistrationId = "";
					AppLog.info("SplashyActivity", "Registration not found.");
				}
				registrationId = storedRegistrationId;
				if (TextUtils.isEmpty(registrationId)) {
					new RegisterThread().start();
				}
			}
		}
	}

	/**
	 * Prepares the database on a background thread
	 */
	private final class DatabaseThread extends Thread{

		@Override
		public void run() {
			super.run();
			// A Looper is needed on this thread because the failure branch shows a Toast from it.
			Looper.prepare();
			if(AppUtil.checkDatabase(SplashyActivity.this)){
				// Re-extract the database when the stored version is older
				int currentVersion = 10;
				int savedVersion = prefs.getDatabaseVersion();
				if(currentVersion>savedVersion){
					AppUtil.prepareDatabase(appContext);
					prefs.saveString("database_version", "10");
				}
				databaseSkipped = false;
				//Open both dictionaries
				if(appContext.c2eDictionary == null){
					appContext.c2eDictionary = new DictQuery(appContext,".c2e");
				}
				if(!appContext.c2eDictionary.isOpen()){
					appContext.c2eDictionary.open();
				}
				if(appContext.e2cDictionary == null){
					appContext.e2cDictionary = new DictQuery(appContext,".e2c");
				}
				if(!appContext.e2cDictionary.isOpen()){
					appContext.e2cDictionary.open();
				}				
				// The handler was built on the main thread, so the switch to DashActivity runs on
				// the UI thread.
				handler.sendEmptyMessage(0);
				// events :database
				ApplicationContext.sendEvent("Database", "Prepare database", "Successful", 1L);
				// Nothing waits on this thread's looper, so the loop below returns and the thread ends.
				Looper.myLooper().quitSafely();
			}else{
				ApplicationContext.sendEvent("Database", "Prepare database", "Unsuccessful", 1L);
				// Message 1 makes the handler show the dialog that offers finishing or skipping.
				handler.sendEmptyMessage(1);
				Toast.makeText(SplashyActivity.this, "Prepare the database Unsuccessful,you may have not Enough space. ", Toast.LENGTH_LONG).show();
			}
			Looper.loop();
		}
		
	}
	
	/**
	 * Handles the result of the database preparation on the UI thread
	 */
	private Handler handler = new Handler(){
		// what 0 opens DashActivity and closes the splash, what 1 shows the non-cancelable dialog,
		// and any other value is ignored.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				Intent intent =new Intent(SplashyActivity.this, DashActivity.class);
				//Open the new page clears the original stack back to the last interface
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
			case 1:
				AlertDialog.Builder builder = new AlertDialog.Builder(SplashyActivity.this);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage(R.string.database_dialog_msg);
				builder.setCancelable(false);	//the back key can not close the dialog box
				final SplashyActivity activity = SplashyActivity.this; 
				// The click only dismisses the dialog and finishes the activity; nothing else is
				// done here.
				builder.setPositiveButton(R.string.database_clear_data, new DialogInterface.OnClickListener() {
					/**
					 * @explain "Clear Data" button click response
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				});
				
				builder.setNegativeButton(R.string.database_skip, new DialogInterface.OnClickListener() {
					/**
					 * @explain "Skip" button click response
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Static, so it keeps its value outside this activity; DatabaseThread sets
						// it back to false after a later successful check.
						databaseSkipped = true;
						String memorySize = AppUtil.getMemorySize();
						ApplicationContext.sendEvent("Database", "MemorySize", memorySize, 1L);
						//Open the database anyway
						if(activity.appContext.c2eDictionary == null){
							activity.appContext.c2eDictionary = new DictQuery(activity.appContext,".c2e");
						}
						if(!activity.appContext.c2eDictionary.isOpen()){
							activity.appContext.c2eDictionary.open();
						}
						if(activity.appContext.e2cDictionary == null){
							activity.appContext.e2cDictionary = new DictQuery(activity.appContext,".e2c");
						}
						if(!activity.appContext.e2cDictionary.isOpen()){
							activity.appContext.e2cDictionary.open();
						}					
						//Redirect to the main screen
						Intent intent =new Intent(activity, DashActivity.class);
						//Open the new page clears the original stack back to the last interface
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(intent);
						activity.finish();
						dialog.dismiss();
						activity.finish();
					}
				});
				
				builder.create().show();

				break;
			default:
				break;
			}
		}		
	};

	/**
	 * Gets a push registration id, sends it Base64-encoded with the device id, version code and
	 * country code, and keeps it only when the server confirms.
	 */
	private final class RegisterThread extends Thread{

		@Override
		public void run() {
			super.run();
			Looper.prepare();
			String msg;
			try {
				if (gcmInstance == null) {
					gcmInstance = GoogleCloudMessaging.getInstance(SplashyActivity.this);
				}
				//GCM sender id
				registrationId = gcmInstance.register("YOUR_GCM_SENDER_ID");
				msg = "Device registered, registration ID=" + registrationId;
				if (!TextUtils.isEmpty(registrationId)) {	
					//Send the registration ID to the server
					try {
						//Build the registration request
						JSONObject param = new JSONObject();
						param.put("devid", AppUtil.getDeviceId(SplashyActivity.this));
						param.put("regid", registrationId);
						param.put("vcode", prefs.getString("app_app_version_code"));
						param.put("ccode", TranslateUtil.getCountryCode(SplashyActivity.this,prefs));
						String postJson = Base64Codec.encode(param.toString().getBytes());
						String url = "http://push.example?pkg_name=50&data=" + postJson;
						
						OkHttpClient client = new OkHttpClient();
		            	Request request = new Request.Builder()
		                    .url(url)
		                    .build();

		            	Response response = client.newCall(request).execute();
						if (response.isSuccessful()) {
							String resultStr = response.body().string();
							// The "retCode" substring test stops most non-JSON bodies from
							// reaching the parser.
							if (!TextUtils.isEmpty(resultStr) && resultStr.contains("retCode")) {									
								JSONObject rs = new JSONObject(resultStr);
								int retCode = rs.getInt("retCode");
								// With retCode 1 the id is kept and every key/pkg pair is stored
								// as a string preference, a repeated key keeping the last value;
								// any other code clears the id so the next launch registers again.
								if(retCode==1){
									prefs.saveString("registration_id", registrationId);
									
									if (!rs.isNull("apps")) {
										JSONArray jsonArr = rs.getJSONArray("apps");
										for (int i = 0; i < jsonArr.length(); i++) {
											JSONObject item = jsonArr.getJSONObject(i);
											String key = item.getString("key");
											String pkg = item.getString("pkg");
											prefs.saveString(key, pkg);
										}
									}
								}else{
									prefs.saveString("registration_id", "");
								}	
							}
						}
						response.close();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			} catch (IOException e) {
				msg = "Error :" + e.getMessage();
			}
			AppLog.info("SplashyActivity", "registet:"+msg);	
			// Quitting before loop() makes loop() return at once, so the thread ends after its
			// single pass.
			Looper.myLooper().quitSafely();
			Looper.loop();
		}

	}
	
	/**
	 * Looks up the public IP and country code and stores them.
	 */
	private final class LocationThread extends Thread{

		@Override
		public void run() {
			super.run();
			Looper.prepare();
			try {
				OkHttpClient client = new OkHttpClient();
            	Request request = new Request.Builder()
                    .url("http://ip-api.com/json")
                    .build();
            	
            	Response response = client.newCall(request).execute();
				if (response.isSuccessful()) {
					String resultStr = response.body().string();
					if (!TextUtils.isEmpty(resultStr) && resultStr.contains("status")) {									
						JSONObject rs = new JSONObject(resultStr);
						String status = rs.getString("status");
						if(status.equalsIgnoreCase("success")){
							if(!rs.isNull("countryCode")){
								// Locale.ENGLISH keeps the lowercasing the same on every device
								// locale, so "US" always becomes "us".
								String countryCode = rs.getString("countryCode").toLowerCase(Locale.ENGLISH);
								prefs.saveString("country_code", countryCode);
							}
						}
						if(rs.has("query")){
							String query = rs.getString("query");
							// A changed public IP clears the registration id, so a later launch
							// registers and reports again.
							if(!query.equalsIgnoreCase(prefs.getString("ip_addr"))){
								prefs.saveString("registration_id", "");
								prefs.saveString("ip_addr", query);
							}
						}
					}
				}
				response.close();
			} catch (JSONException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}	
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
		
	}
	
	@Override
	protected void onResume() {		
		// Runs on every resume, so returning to this screen checks and opens the dictionaries
		// again.
		super.onResume();
		//Prepare the database in the background
		new DatabaseThread().start();
	}
		
}
