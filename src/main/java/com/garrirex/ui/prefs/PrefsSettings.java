/*
 * Settings screen built on GenericPrefs. onNavTitleCreated prepares the title bar, the preference
 * store, the download folder and the checkout manager. onPreferencesLoaded then binds click and
 * change listeners to the entries of settings_pref. onPreferenceClick opens store pages, share and
 * mail intents, in-app web pages, a remove-ads menu, or an update check that downloads an APK on a
 * background thread and reports back through downloadHandler before installApk hands the file to
 * the installer. onAction, the listener given to that menu, starts a checkout whose outcome
 * returns through onSuccess or onError. TTS checks and checkout results both come back through
 * onActivityResult.
 */
package com.garrirex.ui.prefs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hooge.learn.language.ecdict.R;
import com.garrirex.checkout.BillingAction;
import com.garrirex.checkout.BillingCodes;
import com.garrirex.checkout.CheckoutManager;
import com.garrirex.checkout.PurchaseCallback;
import com.garrirex.learn.language.ecdict.ActivityWebView;
import com.garrirex.util.AlertDialogMenu;
import com.garrirex.util.ApplicationContext;
import com.garrirex.util.AppUtil;
import com.garrirex.util.AudioDownloadThread;
import com.garrirex.util.Base64Codec;
import com.garrirex.util.PreferencesWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class PrefsSettings extends GenericPrefs implements Preference.OnPreferenceClickListener, PurchaseCallback, AlertDialogMenu.OnMenuActionListener {

	/**
	 * Set in onNavTitleCreated, which GenericPrefs.onCreate calls before preferences load, so it
	 * exists before any listener below can fire.
	 */
	private PreferencesWrapper settings;
	private String logTag = "PrefsMedia";
	private Preference removeAdsPref;
	private Preference versionPref;
	private Preference versionCheckPref;
	private Preference moreAppsPref;
	private Preference ratingsPref;
	private Preference sharePref;
	private Preference aboutPref;
	private Preference feedbackPref;
	private Preference tipsPref;
	private Preference koreanPref;
	private Preference japanesePref;
	private Preference chinesePref;
	private Preference thaiPref;
	/**
	 * This default is shown as the version summary only when the package lookup in
	 * onPreferencesLoaded fails.
	 */
	private String versionName="0.0.01";
	private CheckoutManager checkoutManager;
	private ListPreference pronouncePref;
	private ProgressDialog progressDialog;
	/**
	 * Update APKs are written to this directory and installed from it; onNavTitleCreated creates
	 * it if missing.
	 */
	private File downloadDir;
	private TextView titleView;
	private LinearLayout titleIcon;
	/**
	 * Set when a download starts and read by downloadHandler, so installation always uses the name
	 * from the most recent download.
	 */
	private String apkName;
	
	@Override
	protected void onNavTitleCreated(View navTitle) {
		super.onNavTitleCreated(navTitle);
		// create prefs
		settings = new PreferencesWrapper(this, null);
		titleView = (TextView)navTitle.findViewById(R.id.action_title_view);
		titleView.setText(R.string.tab_name_str_settings);
		titleIcon = (LinearLayout)findViewById(R.id.action_title_icon);
		titleIcon.setVisibility(View.VISIBLE);
		titleIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		downloadDir = new File(AppUtil.getDownloadPath(PrefsSettings.this));
		if(!downloadDir.exists())
			downloadDir.mkdirs();
		// This activity is passed as the purchase callback, so onSuccess and onError receive the
		// results; onDestroy disposes the manager.
		checkoutManager = CheckoutManager.getInstance(this, this);
	}

	@Override
	protected void onPreferencesLoaded() {
		super.onPreferencesLoaded();

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// get prefs
		removeAdsPref = findPreference("settings_remove_ads");
		// Every key looked up here must exist in settings_pref, since each result is used
		// immediately.
		removeAdsPref.setOnPreferenceClickListener(this);
		
		versionPref = findPreference("settings_version");
		versionPref.setSummary(versionName);
		versionCheckPref = findPreference("settings_version_check");
		versionCheckPref.setOnPreferenceClickListener(this);
		moreAppsPref = findPreference("settings_more_applications");
		moreAppsPref.setOnPreferenceClickListener(this);
		ratingsPref = findPreference("settings_market_ratings");
		ratingsPref.setOnPreferenceClickListener(this);
		sharePref = findPreference("settings_share_application");
		sharePref.setOnPreferenceClickListener(this);
		
		koreanPref = findPreference("settings_learn_korean");
		koreanPref.setOnPreferenceClickListener(this);
		japanesePref = findPreference("settings_learn_japanese");
		japanesePref.setOnPreferenceClickListener(this);
		chinesePref = findPreference("settings_learn_chinese");
		chinesePref.setOnPreferenceClickListener(this);
		thaiPref = findPreference("settings_learn_thai");
		thaiPref.setOnPreferenceClickListener(this);
		
		aboutPref = findPreference("settings_about");
		aboutPref.setOnPreferenceClickListener(this);
		feedbackPref = findPreference("settings_feedback");
		feedbackPref.setOnPreferenceClickListener(this);
		tipsPref = findPreference("settings_tips");
		tipsPref.setOnPreferenceClickListener(this);
	
		pronouncePref = (ListPreference)findPreference("pronounce_engine");
		pronouncePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The value is saved at once, before any engine check, and returning true also
				// lets the ListPreference keep it. Only "0" and "1" start the TTS data check under
				// request code 10010; if nothing handles that intent, the exception is swallowed
				// and no dialog follows.
				String value = newValue.toString();
				settings.saveString("pronounce_engine", value);
				if(!TextUtils.isEmpty(value) && (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("0"))){
					try{
						Intent intent = new Intent();
						intent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
						startActivityForResult(intent, 10010);
					}catch (Exception e) {
					}
				}
				return true;
			}
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(logTag, "requestCode="+requestCode+" ,resultCode="+resultCode);
		// Code 10010 is the TTS check started above; any result other than CHECK_VOICE_DATA_PASS
		// offers to install voice data, open TTS settings, or cancel. All other request codes
		// belong to the checkout flow.
		if (requestCode == 10010) {
			if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle(R.string.setting_pronounce_title); 
				builder.setMessage(R.string.setting_pronounce_msg);  
				// Not cancelable, so the dialog closes only through one of its three buttons.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.setting_pronounce_redownload, new DialogInterface.OnClickListener(){  
					@Override
					public void onClick(DialogInterface dialog,int which) { 
						Intent intent = new Intent();
						intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
						startActivity(intent);
						dialog.dismiss();
					}
				});
				builder.setNeutralButton(R.string.setting_pronounce_reset, new DialogInterface.OnClickListener(){  
					@Override
					public void onClick(DialogInterface dialog,int which) { 
						Intent intent = new Intent();
						intent.setAction("com.android.settings.TTS_SETTINGS");
						startActivity(intent);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener(){  
					@Override
					public void onClick(DialogInterface dialog,int which) { 
						dialog.dismiss();
					}
				});
				builder.create().show(); 
			}
		}else{
			if(checkoutManager != null) {
				checkoutManager.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(checkoutManager != null) {
			checkoutManager.dispose();	
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// Keys are compared ignoring case. The method always returns false, which tells the
		// framework the click was not consumed.
		if(key.equalsIgnoreCase("settings_version_check")){
			if(settings.isNetworkAllowed()){
				// update_version and update_from are the values type 2 push messages store. An
				// update is offered only when the pushed version code is higher than the installed
				// one, for example 12 against 10.
				int version=settings.getIntValue("update_version");
				if(version>AppUtil.getVersionCode(this)){
					int from = settings.getIntValue("update_from");
					// Source 0 opens the store listing, 11 downloads the APK from update_url, and
					// any other source shows the app_upgrade_no toast.
					if(from==0){
						openMarket(this,settings.getString("DictOfflineYHD"));
					}else if(from==11){
						String url=settings.getString("update_url");
						// This blocking dialog stays up until downloadHandler dismisses it when
						// the download ends.
						progressDialog = new ProgressDialog(this);
						progressDialog.setMessage(getResources().getString(R.string.app_upgrade_do));
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(false);
						progressDialog.show();
						// The name carries the pushed version code, so version 12 is saved as
						// CEDict_12.apk in downloadDir.
						apkName="CEDict_"+version+".apk";
						AudioDownloadThread downloadThread=new AudioDownloadThread(url, apkName,downloadDir, downloadHandler);
						downloadThread.start();
					}else{
						Toast.makeText(this, R.string.app_upgrade_no,Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(this, "The current dictionary is already the latest version！", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(this, R.string.app_check_the_network_set,Toast.LENGTH_SHORT).show();
			}		
		}else if(key.equalsIgnoreCase("settings_more_applications")){
				try{
					Intent firstProduct = new Intent(Intent.ACTION_VIEW);
					// A store search by the stored publisher value; if no store app can open
					// market URIs, the web address below is tried, and a second failure is
					// ignored.
					firstProduct.setData(Uri.parse("market://search?q=pub:"+settings.getString("publisher")));
					startActivity(firstProduct);
				}
				catch(ActivityNotFoundException e){
					try{
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://market.android.com/details?q=pub:"+settings.getString("publisher"))));
					}
					catch(Exception e2){

					}
				}
		}else if(key.equalsIgnoreCase("settings_remove_ads")){
			ArrayList<Integer> removeAdsItems = new ArrayList<Integer>();
			// Builds the menu codes [0, 2, 3, 4, 99]; onAction maps each chosen code to a price
			// code.
			removeAdsItems.add(0, 0);
			removeAdsItems.add(2);
			removeAdsItems.add(3);
			removeAdsItems.add(4);
			removeAdsItems.add(99);
			new AlertDialogMenu(PrefsSettings.this, getResources().getString(R.string.dialog_remove_ads_title),removeAdsItems, this).show();	
			
		}else if(key.equalsIgnoreCase("settings_market_ratings")){
				// Package ids for this and the learn-language entries are read from settings,
				// where type 3 push messages can store values under any key.
				openMarket(this,settings.getString("DictOfflineYHD"));//Rate this app
		}else if(key.equalsIgnoreCase("settings_share_application")){
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			String shareBody ="I found a great dictionary on the Android."+
					"You should check it out. http://play.google.com/store/apps/details?id="+settings.getString("DictOfflineYHD");
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"A good dictionary.");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.notice_share_select_app)));
		} else if(key.equalsIgnoreCase("settings_about")){
			openWebView("webview_about");
		} else if(key.equalsIgnoreCase("settings_feedback")){
			String body="\n\n\n"; 
			// The body starts with three blank lines for the user's text, followed by mail_message
			// filled with the OS release and device model.
			body+=String.format(getResources().getString(R.string.mail_message),Build.VERSION.RELEASE,Build.MODEL);
			Intent email = new Intent(Intent.ACTION_SEND);
			email.putExtra(Intent.EXTRA_SUBJECT, "About English Chinese Dict");
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@dictionary.example" });
			email.putExtra(Intent.EXTRA_TEXT, body);
			email.setType("message/rfc822");
			startActivity(Intent.createChooser(email, "CHOOSER DIALOG TEXT"));
		} else if(key.equalsIgnoreCase("settings_tips")){
			openWebView("webview_tips");
		} else if(key.equalsIgnoreCase("settings_learn_korean")){
			openMarket(this,settings.getString("spokenkoreanpro"));
		} else if(key.equalsIgnoreCase("settings_learn_japanese")){
			openMarket(this,settings.getString("speakjapanesepro"));
		} else if(key.equalsIgnoreCase("settings_learn_chinese")){
			openMarket(this,settings.getString("spokenchinese"));
		} else  if(key.equalsIgnoreCase("settings_learn_thai")){
			openMarket(this,settings.getString("learnthaibilling"));
		}
		return false;
	}

	/**
	 * Open webview activity
	 * @param key
	 */
	private void openWebView(String key){
		Intent showContent = new Intent(this,ActivityWebView.class);
		showContent.putExtra("intent_data", key);
		startActivity(showContent);
	}

	/**
	 * Open market with package
	 * @param context 
	 * @param packageId
	 */
	public static void openMarket(Context context, String packageId){
		try{
			Intent firstProduct = new Intent(Intent.ACTION_VIEW);
			// The store app's market URI is tried first. The web URL is tried only when no
			// activity handles it, and any failure there is ignored.
			firstProduct.setData(Uri.parse("market://details?id="+packageId));
			context.startActivity(firstProduct);
		}catch(ActivityNotFoundException e){
			try{
				context.startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://market.android.com/details?id="+packageId)));
			}catch(Exception e2){

			}
		}
	}
	
	/**
	 * Created as a field while the activity is built, so it handles messages on the UI thread and
	 * can touch dialogs. what 1 marks the end of a download. arg1 0 means failure; any other value
	 * means success and leads to installation.
	 */
	private Handler downloadHandler=new Handler(){		
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(msg.arg1==0){
					Toast.makeText(PrefsSettings.this, R.string.app_upgrade_failed, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(PrefsSettings.this, R.string.app_upgrade_success,Toast.LENGTH_SHORT).show();
					installApk(PrefsSettings.this,downloadDir,apkName);
				}
				break;
			}
		}
	};
	
	/**
	 * Install apk
	 */
	public static void installApk(Context context,File dir,String name){
		// The installer is started only when the file's package name and signatures match the
		// running app; otherwise this returns without any message to the user.
		File apk = new File(dir,name);
		if(!isSignedAsInstalledApp(context, apk)){
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);		
	    intent.setDataAndType(Uri.fromFile(apk),"application/vnd.android.package-archive");
	    context.startActivity(intent);
	}

	/**
	 * Returns false when the archive cannot be parsed, either side has no signatures, the package
	 * names differ, or the app's own info is missing.
	 */
	private static boolean isSignedAsInstalledApp(Context context, File apk){
		try{
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)){
				return false;
			}
			// Comparing sets ignores order and duplicates: archive {A} against installed {A}
			// matches, while {A, B} against {A} does not.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		}catch(PackageManager.NameNotFoundException e){
			return false;
		}
	}

	@Override
	public void onAction(final int removeAdsCode) {
		if (checkoutManager != null) {
			int price = 2;
			if (removeAdsCode == 2) {
				price = 0;
			} else if (removeAdsCode == 4) {
				price = 2;
			} else {
				price = 1;
			}
			// The order id is the fixed prefix plus the current time in milliseconds, so two taps
			// in the same millisecond would share it.
			final String order = "garrirex" + System.currentTimeMillis();
			// product id is the prefix followed by the price code padded to three digits
			String priceStr = String.valueOf(price);
			// The price is left-padded to three digits: price 1 gives "1", "000".substring(0, 2)
			// is "00", and the result ends in "001".
			final String productId = "hoogecedict" + "000".substring(0, 3 - priceStr.length()) + priceStr;
			// The analytics event records the product id together with the stored device use count
			// and use time.
			ApplicationContext.sendEvent("Billing", "GG-BillingStart", "GG In-App2 " + productId + ",num=" + settings.getIntValue("device_use_number") + ",time="
					+ AppUtil.formatDate(settings.getString("device_use_time")), 1);
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("productId", productId);
			data.put("order", order);
			checkoutManager.checkout(data,BillingAction.CHECKOUT);
		}
	}

	@Override
	public void onSuccess(int rescode, HashMap<String, String> datamap) {
		if (rescode == BillingCodes.SUCCESS) {
			String productId = datamap.get("productId");
			String order = datamap.get("order");
			String trackAction = datamap.get("trackAction");
			String trackMsg = datamap.get("trackMsg");
			
			// A purchase is recorded as a Base64 key built from the product id, mapped to a Base64
			// value of the fixed prefix plus the order id. Any other result code is ignored.
			String keyStr = Base64Codec.encode(productId.getBytes());
			String valueStr = Base64Codec.encode(("hoogecedict"+order).getBytes());
			settings.saveString(keyStr, valueStr);
			ApplicationContext.sendEvent("Billing", trackAction,trackMsg + ",2num=" + settings.getIntValue("device_use_number") + ",time="+ AppUtil.formatDate(settings.getString("device_use_time")), 1);
		}
	}

	@Override
	public void onError(int rescode, HashMap<String, String> datamap) {
		// Only BillingCodes.ERROR is reported to analytics, using the tracking fields the checkout
		// manager supplies; other codes are dropped.
		if (rescode == BillingCodes.ERROR) {
			String trackAction = datamap.get("trackAction");
			String trackMsg = datamap.get("trackMsg");
			ApplicationContext.sendEvent("Billing", trackAction, trackMsg, 1);
		}
	}
}
