/*
 * Shows one of the bundled HTML help pages in a WebView under a custom title bar, choosing the
 * page from the "intent_data" string extra. The tips page exists in two scripts, and the stored
 * "detail_show_lang" preference, read each time the activity is created, decides which file loads.
 * The back icon in the title bar finishes the activity.
 */
package com.garrirex.learn.language.ecdict;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hooge.learn.language.ecdict.R;
import com.garrirex.util.PreferencesWrapper;

public class ActivityWebView extends Activity {
	private WebView webView;
	private TextView titleView;
	private String pageType;
	private PreferencesWrapper prefs;
	private int detailShowLang = 1; // 0:简体中文 1：繁体中文 默认使用繁体
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web);
		prefs = new PreferencesWrapper(this, null);
		// The stored value replaces the field's initial 1, so whatever getIntValue returns for
		// this key decides which tips file loads.
		detailShowLang = prefs.getIntValue("detail_show_lang");
		titleView = (TextView) this.findViewById(R.id.action_title_view);
		webView = (WebView) this.findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			pageType = bundle.getString("intent_data");
		}
		// When there are no extras, pageType stays null. The constant-first equals calls then all
		// return false instead of throwing, so no title or page is set.
		if ("webview_about".equals(pageType)) {
			titleView.setText(R.string.settings_about);
			webView.loadUrl("file:///android_asset/helphtml/InfoViewContent.html");
		} else if ("webview_copyright".equals(pageType)) {
			// no page is loaded for the copyright type
		} else if ("webview_feedback".equals(pageType)) {
			titleView.setText(R.string.settings_feedbackui_title);
			webView.loadUrl("file:///android_asset/helphtml/FeedbackViewContent.html");
		} else if ("webview_tips".equals(pageType)) {
			titleView.setText(R.string.settings_tips_title);
			// Only the value 1 picks the _tw file; 0 or any other number loads help_info.htm.
			if(detailShowLang == 1) {
				webView.loadUrl("file:///android_asset/helphtml/help_info_tw.htm");
			} else {
				webView.loadUrl("file:///android_asset/helphtml/help_info.htm");
			}
		}
		// go back
		LinearLayout actionBar = (LinearLayout) this
				.findViewById(R.id.action_title_icon);
		actionBar.setVisibility(View.VISIBLE);
		actionBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes this activity and returns to whatever screen started it.
				finish();
			}
		});
	}
}
