/*
 * Process-wide Application subclass that keeps shared lookup tables, sets up an analytics tracker
 * when the process starts and lets any code report events through it. The arrays are indexed in
 * parallel: languageCodes matches languageNames, and the four part-of-speech arrays share one
 * index. sendEvent uses the static tracker that onCreate creates, so it must not run before the
 * application's onCreate.
 */
package com.garrirex.util;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.hooge.learn.language.ecdict.R;
import com.garrirex.database.DictQuery;

public class ApplicationContext extends Application {
	public static final String[] languageCodes = {"auto", "zh-CN", "en"};
	public static final String[] languageNames = {"[ Detect ]", "中文", "English"};
	
	public static final String[] alphabetLetters = {"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z"};
	
	/**
	 * Entry i of each part-of-speech array describes the same class; all four hold 14 entries, the
	 * last pairing the label 其他 with an empty tag.
	 */
	public static final String[] partOfSpeechLabels = {"n. (名词)","adj. (形容词)", "vt. (及物动词)", "vi. (不及物动词)", "adv. (副词)", "prep. (介词)", "conj. (连词)", "pron. (代词)", "int. (感叹词)", "aux. (情态动词)", "abbr. (缩写)", "ph. (片语)", "v. (动词)", "其他"};
	public static final String[] partOfSpeechLabelsTw = {"n. (名詞)","a. (形容詞)", "vt. (及物動詞)", "vi. (不及物動詞)", "ad. (副詞)", "prep. (介係詞)", "conj. (連接詞)", "pron. (代名詞)", "int. (感歎詞)", "aux. (助動詞)", "abbr. (縮寫)", "ph. (片語)", "v. (動詞)", "其他"};
	public static final String[] partOfSpeechTags = { "n", "adj", "vt", "vi", "adv", "prep", "conj", "pron", "int", "aux", "abbr", "ph", "v", "" };
	public static final Integer[] partOfSpeechColors = { R.color.content_noun_color, R.color.content_adj_color,
		R.color.content_vt_color, R.color.content_vi_color, R.color.content_adv_color, R.color.content_prep_color,
		R.color.content_conj_color, R.color.content_pron_color, R.color.content_int_color, R.color.content_aux_color,
		R.color.content_abbr_color, R.color.content_ph_color, R.color.content_v_color, R.color.content_other_color};

	private static GoogleAnalytics analytics; 
	private static Tracker tracker;

	public DictQuery c2eDictionary;
	public DictQuery e2cDictionary;
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		analytics = GoogleAnalytics.getInstance(this);  
		tracker = analytics.newTracker("UA-XXXXXXXX-X");  
		tracker.enableExceptionReporting(true);  
		tracker.enableAdvertisingIdCollection(true);  
		tracker.enableAutoActivityTracking(true);  
	}

	public static void sendEvent(String category, String action, String label, long value) {
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.setCategory(category);
		builder.setAction(action);
		builder.setLabel(label);
		// A value of 0 or below leaves the field unset, so the event is sent with no value.
		if (value > 0) {
			builder.setValue(value);
		}		
		tracker.send(builder.build());
	}

}
