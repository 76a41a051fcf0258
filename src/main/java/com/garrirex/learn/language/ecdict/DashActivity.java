/*
 * Shows one dictionary entry at a time: word cards with phonetics, parts of speech and numbered
 * meanings, plus example-sentence cards in a sliding drawer, and switches to a live search list
 * when the user types. An entry reaches the screen through loadWordFromDb for the saved or
 * notified word, onItemClick for a row of the search list, or onWordSelected for a pick in the
 * search menu, and all of them end in the renderWordCards and renderSentenceCards pair. Each path
 * first fills searchWord, wordsJson and sentencesJson, which the render methods read, so those
 * fields must be set before rendering. Typing starts a WordLookupThread that leaves a cursor in
 * resultCursor and posts message 1, so the UI thread hands that cursor to the list adapter.
 * Pronunciation plays a cached file, local text-to-speech or a download, and stored counters drive
 * the ads, a rating prompt and an offer to buy ad removal.
 */
package com.garrirex.learn.language.ecdict;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hooge.learn.language.ecdict.R;
import com.garrirex.checkout.BillingAction;
import com.garrirex.checkout.BillingCodes;
import com.garrirex.checkout.CheckoutManager;
import com.garrirex.checkout.PurchaseCallback;
import com.garrirex.database.DictQuery;
import com.garrirex.model.Sentence;
import com.garrirex.model.SentenceAttribute;
import com.garrirex.model.SentenceTranslation;
import com.garrirex.model.Word;
import com.garrirex.model.WordAttribute;
import com.garrirex.ui.prefs.PrefsSettings;
import com.garrirex.util.ApplicationContext;
import com.garrirex.util.AlertDialogMenu;
import com.garrirex.util.AppLog;
import com.garrirex.util.AppUtil;
import com.garrirex.util.Base64Codec;
import com.garrirex.util.DictionaryChecker;
import com.garrirex.util.PinyinHelper;
import com.garrirex.util.PreferencesWrapper;
import com.garrirex.util.VoicePlayThread;
import com.garrirex.util.VoiceRequest;
import com.garrirex.util.WrapSlidingDrawer;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * 功能：首页。用来显示单词的中英文解释、音标、例句等信息
 */
public class DashActivity extends FragmentActivity implements
        TextToSpeech.OnInitListener, TextWatcher, View.OnClickListener,
        View.OnLongClickListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, PurchaseCallback, LeftSideMenuFragment.OnMenuActionListener, SearchMenuFragment.OnWordSelectedListener, VoiceRequest.StatusListener {

    private String logTag = "DailyChapter"; //log tag.
    private WrapSlidingDrawer sentenceDrawer; //Drawer
    private ScrollView contentScroll;
    private LinearLayout contentLayout, sentenceLayout;
    private ImageButton rightTitleButton, leftTitleButton;
    private RelativeLayout searchBar;
    private EditText searchInput;
    private ImageView searchClearButton;
    private LayoutInflater inflater; //The object to read in the content_card_*_layout.xml
    private Gson gson;
    private Type wordListType, sentenceListType; //The Type objects of the Json lists, used by the render*Cards methods.
    /**
     * Default preferences store, holding search_word, the font size, language and pronunciation
     * settings, launch counters and prompt flags, read back as strings, ints or booleans.
     */
    PreferencesWrapper prefs;
    /**
     * Store named starred whose keys are starred headwords and whose values are the times they
     * were starred; the star checkbox on the first word card reads and writes it.
     */
    private PreferencesWrapper starredPrefs;
    /**
     * Replaced by the headword column of a matched row, so after a lookup it holds the
     * dictionary's spelling rather than the text that was typed.
     */
    private String searchWord; //当前显示的词
    private ApplicationContext appContext; //App Context 用于全局变量存储
    private List<Sentence> sentences;
    private TextView titleView;
    /**
     * Queries whose lookup found no rows. They are sent as one JSON array event once 20 have
     * gathered or when the activity stops, and the list is then emptied.
     */
    private List<String> missedSearches = new ArrayList<String>();
    /**
     * Static, so it outlives this instance; each onCreate creates a new engine, and onDestroy
     * stops it and shuts it down.
     */
    public static TextToSpeech tts = null;
    private int wordLangMode = 0;    //Current Language Mode  0 EN 1 CN;
    /**
     * A value of 1 converts entry JSON to traditional characters and picks the Tw part-of-speech
     * labels; any other value keeps the stored text and the default labels. It is re-read from
     * preferences in onResume.
     */
    private int detailLang = 1;
    /**
     * Chooses what playAudio does when no cached audio file exists: 2 goes straight online, 1 uses
     * local speech with an online fallback only for Chinese words, and any other value uses local
     * speech with an online fallback.
     */
    private int pronounceEngine = 0;
    /**
     * Setting index passed, together with a view id, to AppUtil.getFontSize for every card text
     * size. A change picked up in onResume only shows on the next render.
     */
    private int fontSize = 0; //font size
    /**
     * Launch counter loaded from device_use_number; maybeShowAd also tests it with % 3, and the
     * billing events report it.
     */
    int useCount; //启动次数
    /**
     * WordLookupThread raises both counters for non-English queries only, and onStop reports them
     * together when either is non-zero.
     */
    private int emptyLookupCount = 0; //规范化后为空的次数
    private int unknownLookupCount = 0; //无法转换为拼音的次数
    /**
     * Counts word picks in maybeShowAd. After each interstitial it jumps to -20, so after the
     * first one, interstitials come every 24 picks.
     */
    private int adTriggerCount = 0; //插屏AD打开计数
    private Word currentWordItem = null; //当前显示的word实体
    private int posIndex = 13; //默认为13.
    private Resources resources; //框架的Resources
    private LayoutParams descriptionParams, firstCardParams, normalParams; //Card样式
    /**
     * Also reused by WordLookupThread to pick a table suffix; for Chinese queries it then holds
     * the first pinyin letter rather than a letter of the word.
     */
    private char firstLetter; //First letter of searchWord;
    private List<SentenceAttribute> sentenceAttributes; //分类实体
    //用于高亮例句中的查询词
    private Pattern highlightPattern;
    private Matcher highlightMatcher = null;
    /**
     * Query text as typed or picked, lowercased by afterTextChanged and normalized by the lookup
     * thread for Chinese. It feeds the pinyin table choice, list highlighting and analytics, while
     * searchWord holds the headword that is shown.
     */
    private String currentWord = null;
    //the ranges of the translation text in the sentence cards.
    private List<HashMap<String, Integer>> rangeList; //特定索引范围
    private HashMap<String, Integer> rangeMap; //单个范围的起止位置
    private SlidingMenu slidingMenu;
    private LeftSideMenuFragment leftMenuFragment;
    private SearchMenuFragment searchMenuFragment;
    private CheckoutManager checkoutManager;
    /**
     * The query with one common English suffix removed, or null; it is passed as the second search
     * term in WordLookupThread.
     */
    private String stemWord = null;
    private List<Word> words; //当前词（主词）
    private List<SentenceTranslation> sentenceTranslations; //当前例句的翻译集
    /**
     * Last query that started a lookup. afterTextChanged skips text equal to it (ignoring case),
     * so the same query is not searched twice in a row.
     */
    private String lastQuery = "";
    private String wordsJson; //当前词的Json数据
    private String sentencesJson; //当前例句的Json数据
    private DictionaryCursorAdapter resultAdapter; //搜索结果适配器
    /**
     * First-letter result for a Chinese query; its first character selects the c2e table.
     */
    private String pinyinWord;
    /**
     * Cached pronunciation files live here, named from the Base64 of the word plus an accent
     * suffix, with an .mp3 ending.
     */
    private File audioDir; //audio file dir
    /**
     * Holds the running download. The progress dialog's dismiss listener stops it and sets this
     * field back to null.
     */
    private VoiceRequest audioDownloader;
    /**
     * Kept so that onBackPressed can dismiss it instead of opening a second one, and so that
     * onStop can dismiss it.
     */
    private AlertDialog exitDialog; //退出对话框
    private ProgressDialog progressDialog;
    /**
     * These fields, like several above them, are per-card scratch values that the render loops
     * overwrite; they carry no state from one render to the next.
     */
    private SentenceAttribute sentenceAttribute;
    private String pronunciation, displayWord, partOfSpeech;
    private SentenceTranslation sentenceTranslation;
    private WordAttribute wordAttribute;
    private List<WordAttribute> wordAttributes;
    private List<String> translations;
    private int translationCount; //翻译个数
    private Sentence sentence; //当前例句实体
    private String sentenceWord; //当前例句

    private InterstitialAd interstitialAd;
    private StringBuilder meaningBuilder; //解释构建者对象(例句)
    private Spannable highlightText; //高亮例句
    private NativeExpressAdView nativeAdView; //native ad view
    /**
     * initResultList rebinds this list to a new adapter on configuration changes.
     */
    private ListView resultList; //词查结果ListView
    /**
     * Written by WordLookupThread under the activity lock and read by applySearchResult. Once
     * handed to the adapter it is the adapter's cursor, and the next lookup closes it only if the
     * adapter did not take it.
     */
    private Cursor resultCursor; //词汇查询Cursor

    /**
     * 在UI线程中显示查询线程得到的结果。
     */
    private Handler messageHandler = new Handler() {
        // The Handler is built during construction on the main thread, so its messages run there;
        // posting to it is how the lookup thread's cursor reaches the list.
        @SuppressLint("NewApi")
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 1 is sent, by WordLookupThread after each lookup. Passing false tells
            // applySearchResult to do the UI-side cursor swap instead of recording misses.
            switch (msg.what) {
                case 1:
                    applySearchResult(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the screen once: the layout, margin styles, both side menus, the rating prompt, the
     * first entry, the result list, the download dialog and, when allowed, ads and billing. The
     * entry must be loaded and the result list bound before anything else can render cards or
     * switch views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {//第一个被调用 加载了初始界面
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题，必须在 setContentView()之前调用。
        setContentView(R.layout.detail_description_new);
        setVolumeControlStream(AudioManager.STREAM_MUSIC); //adjust the STREAM_MUSIC volume:
        // Each activity instance starts these counters from zero.
        emptyLookupCount = 0;
        unknownLookupCount = 0;
        adTriggerCount = 0;
        // The activity is its own init listener, and onInit ignores the status it is given.
        tts = new TextToSpeech(this, this);
        appContext = (ApplicationContext) this.getApplicationContext();
        // A null name selects the default store; the named store below keeps starred words apart
        // from it.
        prefs = new PreferencesWrapper(this, null);
        starredPrefs = new PreferencesWrapper(this, "starred");
        // mkdirs also creates any missing parent folders of the audio cache.
        audioDir = new File(AppUtil.getAudioDirPath(DashActivity.this));
        if (!audioDir.exists())
            audioDir.mkdirs();
        // A NOTICE_WORD extra overrides the saved word: it is written to search_word, which is
        // read back further down and becomes the first entry shown.
        Bundle extra = this.getIntent().getExtras();
        if ((extra != null) && extra.containsKey("NOTICE_WORD")) {
            prefs.saveString("search_word", extra.getString("NOTICE_WORD"));
        }
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resources = this.getResources();
        // Three margin styles are used: firstCardParams for the first card in each list,
        // normalParams for every later card, and descriptionParams for each part-of-speech block
        // inside a card.
        normalParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        normalParams.setMargins(0,
                resources.getDimensionPixelSize(R.dimen.normal_des_margin), 0, 0);
        //初始化框架数据类型 LayoutParams  包括长、宽、位置
        firstCardParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        firstCardParams.setMargins(0,
                resources.getDimensionPixelSize(R.dimen.normal_des_small_margin), 0, 0);
        descriptionParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        descriptionParams.setMargins(0,
                resources.getDimensionPixelSize(R.dimen.normal_attribute_margin), 0, 0);//setMargins(left, top, right, bottom)
        // A click on title_btn4 toggles the left menu and a click on title_btn1 toggles the search
        // menu; a long press on title_btn1 flips between the entry and the search list.
        rightTitleButton = (ImageButton) this.findViewById(R.id.title_btn4); //right button
        rightTitleButton.setVisibility(View.VISIBLE);
        rightTitleButton.setOnClickListener(this);
        leftTitleButton = (ImageButton) this.findViewById(R.id.title_btn1);// Left button
        leftTitleButton.setVisibility(View.VISIBLE);
        leftTitleButton.setOnClickListener(this);
        leftTitleButton.setOnLongClickListener(this);
        sentenceDrawer = (WrapSlidingDrawer) this.findViewById(R.id.sentence_sliding_drawer);
        titleView = (TextView) this.findViewById(R.id.title); //title
        searchBar = (RelativeLayout) this.findViewById(R.id.search_bar);
        searchClearButton = (ImageView) this.findViewById(R.id.search_clear_bt); //clear button
        searchClearButton.setOnClickListener(this);
        // Typing here drives afterTextChanged, which starts the background search.
        searchInput = (EditText) this.findViewById(R.id.search_query);
        searchInput.addTextChangedListener(this);
        contentScroll = (ScrollView) this.findViewById(R.id.content_scroll_layout); // word content and sentence layout.
        contentLayout = (LinearLayout) this.findViewById(R.id.content_layout); //content layout,word content.
        sentenceLayout = (LinearLayout) this.findViewById(R.id.content_sentence_layout); //sentence layout
        gson = new GsonBuilder().serializeNulls().create(); //gson 是一个加载Json格式数据的类型框架通过GsonBuilder
        // The TypeToken subclasses keep the generic element type, so fromJson builds List<Word>
        // and List<Sentence> rather than lists of maps.
        wordListType = new TypeToken<List<Word>>() {
        }.getType();
        sentenceListType = new TypeToken<List<Sentence>>() {
        }.getType();       //Word 是实体类  Sentence是实体类
        //sliding menu setting:
        slidingMenu = new SlidingMenu(this);
        // LEFT_RIGHT gives a primary menu on one side and a secondary one on the other; the
        // primary holds LeftSideMenuFragment and the secondary holds SearchMenuFragment.
        slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setShadowWidth((int) slidingMenu.getResources().getDimension(R.dimen.shadow_width));
        slidingMenu.setShadowDrawable(null);
        slidingMenu.setBehindOffset((int) slidingMenu.getContext().getResources().getDimension(R.dimen.slidingmenu_offset));
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.left_side_menu);
        leftMenuFragment = new LeftSideMenuFragment();
        // Each fragment is placed into a frame inside the inflated menu layouts; onResume and the
        // click handlers later reach the search menu through its field.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.left_side_menu_frame, leftMenuFragment)
                .commit();
        //add search menu fragment.
        slidingMenu.setSecondaryMenu(LayoutInflater.from(slidingMenu.getContext()).inflate(R.layout.search_menu, null));
        searchMenuFragment = new SearchMenuFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.search_menu_frame, searchMenuFragment)
                .commit();
        useCount = prefs.getIntValue("device_use_number");
        long lastUseTime = Long.valueOf(prefs.getString("device_use_time"));
        // 259200000 ms is 72 hours (72 × 3600 × 1000). After more than 14 launches and 72 hours,
        // the counter is not advanced and registration_id is cleared on every such launch, whether
        // or not the prompt shows; otherwise the launch is counted and stored.
        if (useCount > 14 && System.currentTimeMillis() - lastUseTime > 259200000L) {
            //approximately 72 hours: ask for a rating.
            if (prefs.getBooleanSetting("show_comment_flag")) {
                // The prompt cannot be cancelled, so one of the three buttons must close it. Rate
                // now resets both counters, turns the prompt off and opens the store page. Later
                // only closes it, so it comes back on the next qualifying launch. Never only turns
                // the flag off.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(R.string.comment_dialog_msg);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.comment_rate_now, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        prefs.saveString("device_use_time", String.valueOf(System.currentTimeMillis()));
                        prefs.saveString("device_use_number", "0");
                        prefs.saveString("show_comment_flag", "false");
                        useCount = 1;
                        PrefsSettings.openMarket(DashActivity.this, "com.garrirex.learn.language.ecdict");
                    }

                });
                builder.setNeutralButton(R.string.comment_remind_later, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                });
                builder.setNegativeButton(R.string.comment_remind_never, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.saveString("show_comment_flag", "false");
                    }

                });
                builder.create().show();
            }
            prefs.saveString("registration_id", "");//clear the registration id.
        } else {
            useCount = useCount + 1;
            prefs.saveString("device_use_number", String.valueOf(useCount));
        }
        // Settings are read before loadWordFromDb because that method uses detailLang to decide on
        // traditional conversion.
        fontSize = prefs.getIntValue("app_font_size");
        detailLang = prefs.getIntValue("detail_show_lang");
        searchWord = prefs.getString("search_word");
        // With nothing saved, the first entry shown is welcome.
        if (TextUtils.isEmpty(searchWord)) searchWord = "welcome";
        currentWord = searchWord;
        // Order matters here: loadWordFromDb fills wordsJson and sentencesJson for the render
        // calls, and initResultList must bind resultList before switchView or applySearchResult
        // can use it.
        loadWordFromDb();
        AppLog.info(logTag, "------onCreate=");
        initResultList();
        renderWordCards();
        renderSentenceCards();
        //initial progress bar:
        progressDialog = new ProgressDialog(this);
        // Shown by downloadAudio. Any dismissal, whether by the user or by dismissProgress, stops
        // and drops the running download through the listener below.
        progressDialog.setMessage(getResources().getString(R.string.wating));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public final void onDismiss(DialogInterface dialog) {
                if (audioDownloader != null) {
                    audioDownloader.stop();
                    audioDownloader = null;
                }
            }

        });
        //初始化AD
        try {
            nativeAdView = (NativeExpressAdView) findViewById(R.id.adNativeView);
            // Ads and billing are set up only when the dictionary check fails and network use is
            // allowed. Otherwise the native ad is hidden and checkoutManager stays null, so
            // startPurchase does nothing.
            if (!DictionaryChecker.isDictionaryValid(this) && prefs.isNetworkAllowed()) {
                // CheckoutManager reports back through onSuccess and onError on this activity.
                checkoutManager = CheckoutManager.getInstance(this, this);
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                // When an interstitial closes, a fresh one is requested, so the next show in
                // maybeShowAd can find one loaded.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        AppLog.info("Attachment", "=====onAdClosed=====");
                        //initialize the ads when you close it.
                        interstitialAd.loadAd(new AdRequest.Builder()
                                .build());
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        AppLog.info("Attachment", "=====onAdFailedToLoad=====" + errorCode);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        AppLog.info("Attachment", "=====onAdLeftApplication=====");
                    }

                    @Override
                    public void onAdOpened() {
                        AppLog.info("Attachment", "=====onAdOpened=====");
                    }

                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        AppLog.info("Attachment", "=====onAdLoaded=====");
                    }
                });
                interstitialAd.loadAd(new AdRequest.Builder()
                        .build());
                // The native ad view only becomes visible once an ad has loaded.
                nativeAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        AppLog.info(logTag, "onAdFailedToLoad errorCode=" + errorCode);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        AppLog.info(logTag, "onAdLoaded onAdLoaded=");
                        if (nativeAdView != null)
                            nativeAdView.setVisibility(View.VISIBLE);
                    }
                });
                nativeAdView.loadAd(new AdRequest.Builder()
                        .build());
            } else {//otherwise hide the ad.
                nativeAdView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppLog.info(logTag, "onAdFailedToLoad e=" + e);
        }
    }

    /**
     * Rebuilds contentLayout from wordsJson, one card per Word, each with its headword, up to two
     * phonetic lines, and one block per part of speech listing the meanings. It returns without
     * touching the layout when searchWord or wordsJson is empty, so the previous cards stay. A
     * JSON syntax error or null pointer ends rendering after an event is reported. Each card's
     * share button carries that card's text as its tag for onClick.
     */
    private void renderWordCards() {
        try {
            if (TextUtils.isEmpty(searchWord) || TextUtils.isEmpty(wordsJson))
                return;
            // The first character picks the mode: the ASCII letters a to z mean English, and
            // anything else (Chinese, digits, symbols) means Chinese.
            firstLetter = Character.toLowerCase(searchWord.charAt(0));
            if (firstLetter >= 'a' && firstLetter <= 'z')
                wordLangMode = 0;// EN MODE.
            else //CN MODE
                wordLangMode = 1;
            // The layout is cleared only after the early return, so an empty entry leaves the old
            // cards up, while a parse failure after this point leaves the area empty.
            contentLayout.removeAllViews(); //清除Cardlayout的数据。
            words = gson.fromJson(wordsJson, wordListType);
            if (words != null && words.size() > 0) {
                View cardView = null;
                TextView wordTextView = null;
                CheckBox starButton = null;
                Button shareButton = null;
                TextView usPronounceTextView, ukPronounceTextView = null,
                        speechTextView, meaningTextView = null;
                LinearLayout cardDescLayout = null, cnDescLayout = null;
                StringBuilder shareTxtBuilder = null;
                for (int i = 0, n = words.size(); i < n; i++) {
                    shareTxtBuilder = new StringBuilder();
                    cardView = inflater.inflate(R.layout.content_card_item_layout,
                            null);
                    currentWordItem = words.get(i);
                    wordTextView = (TextView) cardView.findViewById(R.id.content_card_word);
                    wordTextView.setTextSize(
                            TypedValue.COMPLEX_UNIT_SP,
                            AppUtil.getFontSize(fontSize,
                                    R.id.content_card_word));
                    // H2 is the display headword when present; otherwise the search word is shown,
                    // converted to traditional characters when detailLang is 1.
                    if (!TextUtils.isEmpty(currentWordItem.getH2())) {
                        displayWord = currentWordItem.getH2();
                    } else {
                        if (detailLang == 1)
                            displayWord = AppUtil.toTraditional(searchWord);
                        else
                            displayWord = searchWord;
                    }
                    wordTextView.setText(displayWord);
                    shareTxtBuilder.append(displayWord);
                    starButton = (CheckBox) cardView.findViewById(R.id.contact_info_star_iv);
                    // Only the first card gets the star, and starring is keyed by searchWord
                    // rather than by this card's headword.
                    if (i == 0) {
                        starButton.setVisibility(View.VISIBLE);
                        starButton.setOnCheckedChangeListener(this);
                        if (starredPrefs.hasKey(searchWord))
                            starButton.setChecked(true);
                        else
                            starButton.setChecked(false);
                    } else {
                        starButton.setVisibility(View.INVISIBLE);
                    }
                    shareButton = (Button) cardView.findViewById(R.id.content_share_word);
                    shareButton.setOnClickListener(this);

                    //美音
                    usPronounceTextView = (TextView) cardView.findViewById(R.id.content_card_kk_tv);
                    usPronounceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            AppUtil.getFontSize(fontSize, R.id.content_card_kk_tv));
                    usPronounceTextView.setVisibility(View.VISIBLE);
                    usPronounceTextView.setOnClickListener(this);
                    //英音
                    ukPronounceTextView = (TextView) cardView.findViewById(R.id.content_card_dj_tv);
                    ukPronounceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            AppUtil.getFontSize(fontSize, R.id.content_card_dj_tv));
                    ukPronounceTextView.setVisibility(View.VISIBLE);
                    ukPronounceTextView.setOnClickListener(this);

                    // H5 holds the phonetics. For Chinese words without it, the pinyin of the
                    // displayed word is used, and a failed conversion is reported as an event.
                    pronunciation = currentWordItem.getH5(); //音标
                    if (wordLangMode == 1 && TextUtils.isEmpty(pronunciation)) {
                        // as long as word doesn't have phonetic H5 value and CN
                        // mode then only convert CN2py.
                        pronunciation = PinyinHelper.toPinyin(displayWord);
                        if (TextUtils.isEmpty(pronunciation)) {
                            ApplicationContext.sendEvent("WordShow", "cn to py failed", displayWord, 1L);
                        }
                    }
                    // A value with a semicolon is split into an American part and a British part,
                    // each wrapped in brackets if needed: x;[y] becomes 美[x] and 英[y]. A part that
                    // trims to empty hides its line. A value without a semicolon fills the first
                    // line only, and no value at all shows the headword there.
                    if (!TextUtils.isEmpty(pronunciation)) {
                        if (pronunciation.contains(";")) {
                            // The limit of 2 keeps any later semicolons inside the second part.
                            String[] pros = pronunciation.split(";", 2); //按 ; 拆分
                            AppLog.info(logTag, "------pronunctionStr=" + pronunciation + " ,长度" + pros.length);
                            if (pros.length == 2) {
                                String temp = pros[0].trim();
                                if (!TextUtils.isEmpty(temp)) {
                                    if (!temp.startsWith("["))
                                        temp = "[" + temp;
                                    if (!temp.endsWith("]"))
                                        temp = temp + "]";
                                    usPronounceTextView.setText("美" + temp);
                                } else {
                                    usPronounceTextView.setVisibility(View.GONE);
                                }
                                temp = pros[1].trim();
                                if (!TextUtils.isEmpty(temp)) {
                                    if (!temp.startsWith("["))
                                        temp = "[" + temp;
                                    if (!temp.endsWith("]"))
                                        temp = temp + "]";
                                    ukPronounceTextView.setText("英" + temp);
                                } else {
                                    ukPronounceTextView.setVisibility(View.GONE);
                                }
                            } else {
                                usPronounceTextView.setText(pronunciation);
                                ukPronounceTextView.setVisibility(View.GONE);
                            }
                        } else {
                            usPronounceTextView.setText(pronunciation);
                            ukPronounceTextView.setVisibility(View.GONE);
                        }
                    } else {
                        usPronounceTextView.setText(displayWord);
                        ukPronounceTextView.setVisibility(View.GONE);
                    }

                    cardDescLayout = (LinearLayout) cardView.findViewById(R.id.content_description_layout);
                    // Pr lists the part-of-speech groups; an absent or empty list hides the whole
                    // description area.
                    wordAttributes = currentWordItem.getPr();
                    if (wordAttributes != null && wordAttributes.size() > 0) {
                        cardDescLayout.setVisibility(View.VISIBLE);
                        for (int index = 0, size = wordAttributes.size(); index < size; index++) {
                            View cardDescView = inflater.inflate(
                                    R.layout.content_card_description_item_layout, null);
                            wordAttribute = wordAttributes.get(index);
                            //词性
                            speechTextView = (TextView) cardDescView
                                    .findViewById(R.id.content_card_speech_tv);
                            speechTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, //字体大小
                                    AppUtil.getFontSize(fontSize,
                                            R.id.content_card_speech_tv));
                            // H3 is a part-of-speech code; posIndexOf turns it into an index into
                            // the shared color and label arrays.
                            partOfSpeech = wordAttribute.getH3();
                            posIndex = posIndexOf(partOfSpeech);
                            speechTextView.setTextColor(resources
                                    .getColor(ApplicationContext.partOfSpeechColors[posIndex])); //设置文本的颜色
                            if (detailLang == 1) {
                                partOfSpeech = ApplicationContext.partOfSpeechLabelsTw[posIndex];
                            } else {
                                partOfSpeech = ApplicationContext.partOfSpeechLabels[posIndex];
                            }
                            speechTextView.setText(partOfSpeech); //显示词性
                            shareTxtBuilder.append("\n");
                            shareTxtBuilder.append("\n");
                            shareTxtBuilder.append(partOfSpeech);
                            shareTxtBuilder.append("\n");
                            //翻译
                            meaningTextView = (TextView) cardDescView
                                    .findViewById(R.id.content_card_trans_tv);
                            meaningTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                    AppUtil.getFontSize(fontSize,
                                            R.id.content_card_trans_tv));
                            cnDescLayout = (LinearLayout) cardDescView
                                    .findViewById(R.id.content_card_trans_layout);
                            //词的翻译和例句翻译有区别
                            translations = wordAttribute.getOl();
                            // Ol must not be null here; a null list throws and ends the whole
                            // render through the NullPointerException handler.
                            translationCount = translations.size();
                            // English mode puts all meanings into one text view, numbered from 1,
                            // each reordered by reverseTranslationOrder, with a blank line between
                            // them.
                            if (wordLangMode == 0) { //en mode
                                meaningTextView.setVisibility(View.VISIBLE);
                                cnDescLayout.setVisibility(View.GONE);
                                meaningBuilder = new StringBuilder();
                                for (int m = 0; m < translationCount; m++) {
                                    meaningBuilder.append(m + 1 + "：");
                                    meaningBuilder.append(reverseTranslationOrder(translations.get(m)));
                                    if (m != translationCount - 1) {
                                        meaningBuilder.append("\n");
                                        meaningBuilder.append("\n");
                                    }
                                }
                                meaningTextView.setText(meaningBuilder);
                                shareTxtBuilder.append(meaningBuilder);
                            } else { //cn mode
                                // Chinese mode gives each meaning its own clickable row, and
                                // tapping a row sends its text to the search menu through onClick.
                                // Every row except the last ends with a newline, which also goes
                                // into the share text.
                                meaningTextView.setVisibility(View.GONE);
                                cnDescLayout.setVisibility(View.VISIBLE);
                                for (int j = 0; j < translationCount; j++) {
                                    View cnDescView = inflater.inflate(
                                            R.layout.content_card_cn_description_item_layout, null);
                                    TextView cnTextView = (TextView) cnDescView
                                            .findViewById(R.id.content_card_trans_cn_tv);
                                    TextView cnNumTextView = (TextView) cnDescView
                                            .findViewById(R.id.content_card_trans_cn_number_tv);
                                    cnNumTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                            AppUtil.getFontSize(fontSize,
                                                    R.id.content_card_trans_cn_number_tv));
                                    cnNumTextView.setText((j + 1) + "：");
                                    cnTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                            AppUtil.getFontSize(fontSize,
                                                    R.id.content_card_trans_cn_tv));
                                    cnTextView.setOnClickListener(this);
                                    if (j != (translationCount - 1)) {
                                        cnTextView.setText(translations.get(j) + "\n");
                                    } else {
                                        cnTextView.setText(translations.get(j));
                                    }
                                    cnDescLayout.addView(cnDescView);
                                    shareTxtBuilder.append(cnNumTextView.getText().toString()
                                            + cnTextView.getText());
                                }
                            }
                            cardDescLayout.addView(cardDescView, descriptionParams);
                        }
                    } else {//if view hasn't the content, hide it.
                        cardDescLayout.setVisibility(View.GONE);
                    }
                    // The first card gets the smaller top margin from firstCardParams.
                    if (i == 0) {
                        contentLayout.addView(cardView, firstCardParams);
                    } else {
                        contentLayout.addView(cardView, normalParams);
                    }
                    shareTxtBuilder.append("\n");
                    shareTxtBuilder.append("\n");
                    // The share text ends with a store address built from the DictOfflineYHD
                    // preference value.
                    shareTxtBuilder
                            .append("http://play.google.com/store/apps/details?id="
                                    + prefs.getString("DictOfflineYHD"));
                    // The StringBuilder itself is the tag; onClick calls toString on it when
                    // sharing.
                    shareButton.setTag(shareTxtBuilder);
                }
            }
        } catch (JsonSyntaxException e) {
            ApplicationContext.sendEvent("Search results", "JsonException", searchWord + " | " + wordsJson, 1l);
        } catch (NullPointerException e) {
            ApplicationContext.sendEvent("Search results", "NullPointerException", searchWord + " | " + wordsJson, 1l);
        }
    }

    /**
     * Reverses the order of semicolon-separated senses, treating the ASCII ; and the full-width ；
     * alike, and joins them with commas: a;b；c becomes c,b,a. Null or empty input comes back
     * unchanged. A literal ~ in the input also acts as a separator, because both semicolons are
     * first mapped to it.
     */
    public static String reverseTranslationOrder(String translation) {
        if (!TextUtils.isEmpty(translation)) {
            translation = translation.replace(";", "~").replace("；", "~");
            String[] strTemp = translation.split("~");
            if (strTemp != null) {
                StringBuilder builder = new StringBuilder();
                for (int i = strTemp.length - 1; i >= 0; i--) {
                    builder.append(strTemp[i]);
                    if (i != 0) {
                        builder.append(",");
                    }
                }
                translation = builder.toString();
            }
        }
        return translation;
    }

    /**
     * Rebuilds the sentence drawer from sentencesJson and hides the drawer when there is no JSON.
     * Each Sentence becomes a card whose part-of-speech blocks list numbered example pairs; the
     * headword is colored blue wherever it appears, and each translation range is colored gray.
     * The finally block drops the span and range scratch objects whether or not rendering
     * finished.
     */
    private void renderSentenceCards() {
        try {
            if (TextUtils.isEmpty(sentencesJson)) {
                sentenceDrawer.setVisibility(View.GONE);
                return;
            }
            sentenceDrawer.setVisibility(View.VISIBLE);
            sentenceLayout.removeAllViews();
            sentences = gson.fromJson(sentencesJson, sentenceListType);
            if (sentences != null && sentences.size() > 0) {
                View cardView = null;
                TextView wordTextView = null;
                StringBuilder shareTxtBuilder = null;
                Button shareButton = null;
                TextView speechTextView, meaningTextView = null;
                LinearLayout cardDescLayout = null;
                for (int i = 0, n = sentences.size(); i < n; i++) {
                    shareTxtBuilder = new StringBuilder();
                    cardView = inflater.inflate(
                            R.layout.sentence_card_item_layout, null);
                    sentence = sentences.get(i);
                    wordTextView = (TextView) cardView.findViewById(R.id.content_card_word);
                    wordTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            AppUtil.getFontSize(fontSize, R.id.content_card_word));
                    if (!TextUtils.isEmpty(sentence.getH2())) {
                        sentenceWord = sentence.getH2();
                    } else {
                        sentenceWord = searchWord;
                    }
                    wordTextView.setText(sentenceWord);
                    // Pattern.quote makes the headword match literally, so characters such as . or
                    // ( are not read as regex syntax, and the match ignores case.
                    highlightPattern = Pattern.compile(Pattern.quote(sentenceWord), Pattern.CASE_INSENSITIVE);
                    shareTxtBuilder.append(sentenceWord);

                    shareButton = (Button) cardView.findViewById(R.id.content_share_word);
                    shareButton.setOnClickListener(this);
                    cardDescLayout = (LinearLayout) cardView
                            .findViewById(R.id.content_description_layout);
                    sentenceAttributes = sentence.getPr();
                    if (sentenceAttributes != null && sentenceAttributes.size() > 0) {
                        cardDescLayout.setVisibility(View.VISIBLE);
                        for (int index = 0, size = sentenceAttributes.size(); index < size; index++) {
                            View cardDescView = inflater.inflate(
                                    R.layout.sentence_card_description_item_layout, null);
                            sentenceAttribute = sentenceAttributes.get(index);
                            speechTextView = (TextView) cardDescView
                                    .findViewById(R.id.content_card_speech_tv);
                            speechTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                    AppUtil.getFontSize(fontSize, R.id.content_card_speech_tv));
                            partOfSpeech = sentenceAttribute.getH3();
                            posIndex = posIndexOf(partOfSpeech);
                            speechTextView.setTextColor(resources.getColor(ApplicationContext.partOfSpeechColors[posIndex]));
                            if (detailLang == 1) {
                                partOfSpeech = ApplicationContext.partOfSpeechLabelsTw[posIndex];
                            } else {
                                partOfSpeech = ApplicationContext.partOfSpeechLabels[posIndex];
                            }
                            speechTextView.setText(partOfSpeech);
                            shareTxtBuilder.append("\n");
                            shareTxtBuilder.append("\n");
                            shareTxtBuilder.append(partOfSpeech);
                            shareTxtBuilder.append("\n");
                            meaningTextView = (TextView) cardDescView
                                    .findViewById(R.id.content_card_trans_tv);
                            meaningTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                    AppUtil.getFontSize(fontSize, R.id.content_card_trans_tv));
                            //Translations
                            sentenceTranslations = sentenceAttribute.getOl();
                            // Long lists are trimmed in place on the parsed list: more than 7
                            // pairs lose two entries, 6 or 7 lose one, and 5 or fewer keep all of
                            // them.
                            translationCount = sentenceTranslations.size();
                            if (translationCount > 7) {
                                sentenceTranslations.remove(0);
                                sentenceTranslations.remove(1);
                                translationCount -= 2;
                            } else if (translationCount > 5) {
                                sentenceTranslations.remove(0);
                                translationCount--;
                            }
                            // rangeList records, for each pair, where the translation text starts
                            // and ends in meaningBuilder, so it can be grayed after the text is
                            // complete.
                            rangeMap = new HashMap<String, Integer>();
                            rangeList = new ArrayList<HashMap<String, Integer>>();
                            meaningBuilder = new StringBuilder();
                            for (int j = 0; j < translationCount; j++) {
                                meaningBuilder.append(j + 1 + "：");
                                sentenceTranslation = sentenceTranslations.get(j);
                                meaningBuilder.append(sentenceTranslation.getT1());
                                meaningBuilder.append("\n");
                                rangeMap = new HashMap<String, Integer>();
                                // Offsets are taken just before and just after T2 is appended. For
                                // example, with j = 0 and T1 = Hi, the text 1：Hi plus a newline is
                                // 5 characters long, so start is 5 and end is 5 plus the length of
                                // T2.
                                rangeMap.put("start", meaningBuilder.length());
                                meaningBuilder.append(sentenceTranslation.getT2());
                                rangeMap.put("end", meaningBuilder.length());
                                rangeList.add(rangeMap);
                                if (j != translationCount - 1) {
                                    meaningBuilder.append("\n");
                                    meaningBuilder.append("\n");
                                }
                            }

                            highlightText = new SpannableString(meaningBuilder);
                            // The matcher runs over the whole text, so numbers and translations
                            // are searched as well as the examples.
                            highlightMatcher = highlightPattern.matcher(meaningBuilder);
                            while (highlightMatcher.find()) {
                                highlightText.setSpan(new ForegroundColorSpan(Color.BLUE), highlightMatcher.start(), highlightMatcher.end(),
                                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            }

                            //翻译部分显示为灰色
                            for (int k = 0; k < rangeList.size(); k++) {
                                rangeMap = rangeList.get(k);
                                if (rangeMap != null && rangeMap.containsKey("start") && rangeMap.containsKey("end")) {
                                    highlightText.setSpan(new ForegroundColorSpan(Color.GRAY),
                                            rangeMap.get("start"),
                                            rangeMap.get("end"),
                                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                }
                            }

                            meaningTextView
                                    .setText(highlightText);
                            shareTxtBuilder.append(meaningBuilder);
                            cardDescLayout.addView(cardDescView, descriptionParams);
                        }
                    } else {// if view hasn't the content, hide it.
                        cardDescLayout.setVisibility(View.GONE);
                    }

                    if (i == 0) {
                        sentenceLayout.addView(cardView, firstCardParams);
                    } else {
                        sentenceLayout.addView(cardView, normalParams);
                    }

                    shareTxtBuilder.append("\n");
                    shareTxtBuilder.append("\n");
                    shareTxtBuilder
                            .append("http://play.google.com/store/apps/details?id="
                                    + prefs.getString("DictOfflineYHD"));
                    shareButton.setTag(shareTxtBuilder);
                }
            }
        } catch (JsonSyntaxException e) {
            ApplicationContext.sendEvent("Search results", "JsonException", searchWord + " ~ " + sentencesJson, 1l);
        } catch (NullPointerException e) {
            ApplicationContext.sendEvent("Search results", "NullPointerException", searchWord + " ~ " + sentencesJson, 1l);
        } finally {
            // The fields are cleared so that no span text or ranges stay referenced between
            // renders.
            if (rangeList != null) {
                rangeList.clear();
                rangeList = null;
            }
            if (rangeMap != null) {
                rangeMap.clear();
                rangeMap = null;
            }
            highlightText = null;
            meaningBuilder = null;
        }
    }

    /**
     * Maps a part-of-speech code to an array index. Digit strings count from 1, so 1 gives 0 and 9
     * gives 8. The letters a to d, in either case, give 9 to 12. Anything else, including null or
     * empty, gives the default 13.
     */
    public static int posIndexOf(String posStr) {
        int pos = 13;
        if (!TextUtils.isEmpty(posStr)) {
            if (TextUtils.isDigitsOnly(posStr)) {
                pos = Integer.valueOf(posStr) - 1;
            } else {
                if (posStr.equalsIgnoreCase("a")) {
                    pos = 9;
                } else if (posStr.equalsIgnoreCase("b")) {
                    pos = 10;
                } else if (posStr.equalsIgnoreCase("c")) {
                    pos = 11;
                } else if (posStr.equalsIgnoreCase("d")) {
                    pos = 12;
                }
            }
        }
        return pos;
    }

    /**
     * Re-reads the settings that may have changed on the settings screen and passes language and
     * font size to the search menu; the cards already shown are not re-rendered.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (nativeAdView != null)
            nativeAdView.resume();
        detailLang = prefs.getIntValue("detail_show_lang");
        pronounceEngine = prefs.getIntValue("pronounce_engine");
        fontSize = prefs.getIntValue("app_font_size");
        searchMenuFragment.setDetailLang(detailLang);
        searchMenuFragment.setFontSize(fontSize);
        AppLog.info(logTag, "------onResume=");
    }

    @Override
    protected void onPause() {
        if (nativeAdView != null)
            nativeAdView.pause();
        if (interstitialAd != null) {
            interstitialAd = null;
        }
        // A pending download dialog is closed on pause, which also stops the download through the
        // dismiss listener.
        dismissProgress();
        super.onPause();
    }

    /**
     * Handles a NOTICE_WORD that arrives while the activity is already running. It repeats
     * onCreate's entry load and render steps without touching the result list or the ads.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extra = intent.getExtras();
        if ((extra != null) && extra.containsKey("NOTICE_WORD")) {
            prefs.saveString("search_word", extra.getString("NOTICE_WORD"));
        }
        searchWord = prefs.getString("search_word"); //加载存档数据
        if (TextUtils.isEmpty(searchWord)) searchWord = "welcome";
        currentWord = searchWord;
        loadWordFromDb();
        AppLog.info(logTag, "------onNewIntent=");
        renderWordCards();
        renderSentenceCards();
    }

    /**
     * Looks up searchWord. On a hit it replaces searchWord with the stored headword and fills
     * wordsJson and sentencesJson by decrypting columns 1 and 2, passing the Base64 of the
     * headword's UTF-8 bytes as decrypt's second argument. English words use an exact match in
     * table e2c_ plus the first letter; other words use a like match in c2e_ plus the first pinyin
     * letter of currentWord. A miss leaves all three fields unchanged.
     */
    private void loadWordFromDb() {
        Cursor cursor = null;
        try {
            if (!TextUtils.isEmpty(searchWord)) {
                char letter = Character.toLowerCase(searchWord.charAt(0));
                if (letter >= 'a' && letter <= 'z') {
                    cursor = appContext.e2cDictionary.queryExact(
                            searchWord, "e2c_" + letter);
                } else {
                    // The pinyin letter comes from currentWord, so callers set currentWord to the
                    // same text first, as onCreate and onNewIntent do.
                    String pinyin = PinyinHelper.getFirstLetter(currentWord);
                    if (!TextUtils.isEmpty(pinyin)) {
                        char pinyinLetter = Character.toLowerCase(pinyin.charAt(0));
                        if (pinyinLetter >= 'a' && pinyinLetter <= 'z') {
                            cursor = appContext.c2eDictionary.queryLike(searchWord,
                                    "c2e_" + pinyinLetter);
                        }
                    }
                }

                if (cursor != null && cursor.moveToFirst()) {
                    // Column 0 is the headword as stored; from here on it is both the word shown
                    // and the source of the decrypt argument.
                    searchWord = cursor.getString(0);

                    wordsJson = new String(AppUtil.decrypt(cursor.getBlob(1),
                            Base64Codec.encode(searchWord.getBytes("UTF-8"))));
                    sentencesJson = new String(AppUtil.decrypt(
                            cursor.getBlob(2),
                            Base64Codec.encode(searchWord.getBytes("UTF-8"))));

                    if (detailLang == 1) {
                        wordsJson = AppUtil.toTraditional(wordsJson);
                        sentencesJson = AppUtil.toTraditional(sentencesJson);
                    }
                }
            }
        } catch (SQLiteDiskIOException sqlException) {
            // After a disk I/O error both dictionary connections are closed and reopened so later
            // queries get fresh handles; this lookup itself is not retried.
            AppLog.error(logTag, "SQLiteDiskIOException=" + sqlException);
            //reopen both databases.
            appContext.c2eDictionary.close();
            appContext.c2eDictionary = null;
            appContext.e2cDictionary.close();
            appContext.e2cDictionary = null;
            appContext.c2eDictionary = new DictQuery(appContext, ".c2e");
            appContext.c2eDictionary.open();
            appContext.e2cDictionary = new DictQuery(appContext, ".e2c");
            appContext.e2cDictionary.open();
        } catch (SQLiteDatabaseCorruptException sqlException) {
            AppLog.error(logTag,
                    "SQLiteDatabaseCorruptException=" + sqlException);
        } catch (NullPointerException e) {
            AppLog.error(logTag, "NullPointerException=" + e);
        } catch (UnsupportedEncodingException e) {
            AppLog.error(logTag,
                    "UnsupportedEncodingException=" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.info(logTag, "------onSaveInstanceState");
    }

    /**
     * Replaces the list's adapter with a new one bound to the same list view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.info(logTag, "------onConfigurationChanged");
        initResultList();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Saves the word being shown so the next launch opens it, reports the lookup-failure counters
     * if any are set, and sends the queued misses.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (exitDialog != null && exitDialog.isShowing())
            exitDialog.dismiss();
        prefs.saveString("search_word", searchWord);
        if (emptyLookupCount != 0 || unknownLookupCount != 0) {
            ApplicationContext.sendEvent("Search results", "ChangeFailed",
                    emptyLookupCount + " | " + unknownLookupCount, 1l);
        }
        flushMissedSearches();
        AppLog.info(logTag, "------onStop");
    }

    /**
     * One handler serves every clickable view, routed by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.content_card_kk_tv: // 美式发音按钮
                playAudio(0);
                break;
            case R.id.content_card_dj_tv: // 英式发音按钮
                playAudio(1);
                break;
            case R.id.search_clear_bt:// X按钮
                // show and updates the soft input method, where supported.
                searchInput.setText("");
                searchInput.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(searchInput, 0);
                break;
            case R.id.title_btn1: //左侧按钮
                if (slidingMenu.isSecondaryMenuShowing()) {
                    slidingMenu.showContent();
                } else {
                    slidingMenu.showSecondaryMenu();
                }
                break;
            case R.id.title_btn4: //右侧按钮
                if (slidingMenu.isMenuShowing()) {
                    slidingMenu.showContent();
                } else {
                    slidingMenu.showMenu(true);
                }
                break;
            case R.id.content_card_trans_cn_tv: //中文链接的 点击
                // Tapping a Chinese meaning row searches for that meaning: its text becomes the
                // search menu query and the menu opens.
                TextView textView = (TextView) view;
                searchMenuFragment.setQuery(textView.getText().toString());
                slidingMenu.showSecondaryMenu();
                break;
            case R.id.content_share_word:
                String shareText = view.getTag().toString();
                // Before Honeycomb only the old text clipboard exists, and later versions use
                // ClipData. The text is copied and also offered to a share chooser.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(shareText);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("EnZhDict", shareText));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "A Good Dictionary.");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(intent, getString(R.string.notice_share_select_app)));
                Toast.makeText(this, R.string.notice_coye_success, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 is American and mode 1 is British; Chinese words ignore the accent when downloading.
     * The cache file name is the Base64 of searchWord plus _US or _GB, with .mp3 added. If that
     * file exists it plays at once; otherwise pronounceEngine chooses local speech, a download, or
     * local speech with a download as fallback. speakWord returns non-zero on failure.
     */
    private void playAudio(int mode) {
        String fileKey = null;
        try {
            if (mode == 0) {
                fileKey = Base64Codec.encode((searchWord + "_US").getBytes("UTF-8"));
            } else {
                fileKey = Base64Codec.encode((searchWord + "_GB").getBytes("UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // The fallback key uses the platform default charset and has no accent suffix.
            fileKey = Base64Codec.encode(searchWord.getBytes());
        }
        File audioFile = new File(audioDir, fileKey + ".mp3");
        if (audioFile.exists()) {
            new VoicePlayThread(this, audioFile.getAbsolutePath()).start();
        } else {
            // With engine 1, an English word never goes online, even when local speech fails.
            if (pronounceEngine == 2) {
                playOnline(mode, fileKey);
            } else if (pronounceEngine == 1) {
                if (wordLangMode == 0) {// word mode is En
                    speakWord(mode);
                } else {// word mode is Chinese, fall back to online if local TTS fails.
                    if (speakWord(mode) != 0) {
                        playOnline(mode, fileKey);
                    }
                }
            } else { // local pronunciation
                if (speakWord(mode) != 0) {
                    // if error occurs with local pronunciation.
                    playOnline(mode, fileKey);
                }
            }
        }
    }

    /**
     * Downloads only when network use is allowed; otherwise it shows AlertDialogMenu with the
     * network settings message. English words pick en_US or en_GB by mode, and Chinese words
     * always use zh.
     */
    private void playOnline(int mode, String fileKey) {
        if (prefs.isNetworkAllowed()) {
            if (wordLangMode == 0) { // word mode is En
                if (mode == 0) {// if mode equals 0 then selected is USA Accent
                    downloadAudio("en_US", searchWord, fileKey);
                } else {
                    downloadAudio("en_GB", searchWord, fileKey);
                }
            } else { // word is CN
                downloadAudio("zh", searchWord, fileKey);
            }
        } else {
            final ArrayList<Integer> entries = new ArrayList<Integer>();
            entries.add(0, 0);
            entries.add(1);
            entries.add(99);
            new AlertDialogMenu(this,
                    getResources().getString(
                            R.string.app_check_the_network_set),
                    entries, null).show();
        }
    }

    /**
     * Sets the speech language from wordLangMode and mode, then speaks searchWord. Chinese uses
     * Locale.CHINESE whatever accent was asked for.
     */
    private int speakWord(int mode) {
        int pronounceLocal = -1;
        try {
            if (wordLangMode == 0) {// word mode is En
                if (mode == 0) {// if mode equals 0 then selected is USA Accent
                    pronounceLocal = tts.setLanguage(Locale.US);
                } else {
                    pronounceLocal = tts.setLanguage(Locale.UK);
                }
            } else { // word is CN
                pronounceLocal = tts.setLanguage(Locale.CHINESE);
            }
            AppLog.info(logTag, "111pronounceLocal=" + pronounceLocal);
            // With LANG_NOT_SUPPORTED speak is skipped and that code is returned, which callers
            // treat as failure. speak returns 0 on success, and an exception leaves -1.
            if (pronounceLocal != TextToSpeech.LANG_NOT_SUPPORTED) {
                // QUEUE_FLUSH drops queued entries and speaks the new text.
                pronounceLocal = tts.speak(searchWord, TextToSpeech.QUEUE_FLUSH, null);
                AppLog.info(logTag, "222pronounceLocal=" + pronounceLocal);
            }
        } catch (Exception e) {
            AppLog.info(logTag, "Exception e=" + e);
        }
        return pronounceLocal;
    }

    /**
     * Text that is blank after trimming does nothing. audioDownloader is kept in a field so that
     * dismissing the progress dialog can stop it.
     */
    private void downloadAudio(String language, String text, String fileKey) {
        AppLog.info(logTag, "tl=" + language + " ,voiceStr=" + text);
        text = text.trim();//remove spacing.
        if (!TextUtils.isEmpty(text)) {
            try {
                audioDownloader = new VoiceRequest(this, language, text, fileKey,
                        audioDir, true, this);
                audioDownloader.start();
                // Shown after start. onStatusChanged dismisses it, and any state other than 1
                // shows a failure toast.
                progressDialog.show();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The initialization status is not used.
     */
    @Override
    public final void onInit(int status) {
    }

    @Override
    public final void onStatusChanged(final int state) {
        // VoiceRequest reports from its own thread; the dialog and the toast need the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    dismissProgress();
                    if (state != 1) {
                        Toast.makeText(getApplicationContext(), "Audio Play Failed,Please check the network!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The menu key toggles the sentence drawer when it is visible, otherwise the search menu, and
     * the key is always consumed; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (sentenceDrawer.getVisibility() == View.VISIBLE) {
                    if (sentenceDrawer.isOpened()) {
                        sentenceDrawer.animateClose();
                    } else {
                        sentenceDrawer.animateOpen();
                    }
                } else {
                    if (slidingMenu != null) {
                        if (slidingMenu.isSecondaryMenuShowing()) {
                            slidingMenu.showContent();
                        } else {
                            slidingMenu.showSecondaryMenu();
                        }
                    }
                }
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }

    /**
     * Back closes things in order: an open side menu first, then an open drawer, and only then an
     * exit confirmation. If exitDialog is already showing, it is dismissed instead of a second one
     * opening.
     */
    @Override
    public void onBackPressed() {
        if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
            slidingMenu.showContent();
        } else if (sentenceDrawer.isOpened()) {
            sentenceDrawer.animateClose();
        } else {
            if (exitDialog != null && exitDialog.isShowing())
                exitDialog.dismiss();
            else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.dialog_exit);
                dialog.setMessage(R.string.dialog_exit_appl);
                dialog.setPositiveButton(R.string.btn_exit_appl_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // finish closes only this activity.
                                finish();
                            }
                        });
                dialog.setNegativeButton(R.string.btn_exit_appl_cancle,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel();
                            }
                        });
                exitDialog = dialog.create();
                exitDialog.show();
            }
        }
    }

    /**
     * Action 1 opens the screen for code 1 to 4 (translation, starred, history, settings). Action
     * 2 opens the store page for the package id stored under the preference key code. Action 0
     * switches to the search list. The left menu is closed afterwards if it is open.
     */
    @Override
    public final void onMenuAction(int action, String code) {
        if (action == 1 && !TextUtils.isEmpty(code)) {
            Intent intent = new Intent();
            if (code.equals("1")) {
                intent.setClass(this, TranslationActivity.class);
            } else if (code.equals("2")) {
                intent.setClass(this, StarredActivity.class);
            } else if (code.equals("3")) {
                intent.setClass(this, History.class);
            } else if (code.equals("4")) {
                intent.setClass(this, PrefsSettings.class);
            }
            startActivity(intent);
        } else if (action == 2) {
            PrefsSettings.openMarket(this, this.prefs.getString(code));
        } else if (action == 0) {
            switchView(1);
        }
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        }
    }

    /**
     * Takes an entry already fetched by the search menu: query goes to currentWord, headword to
     * searchWord, and the two JSON bodies are used as given, converted to traditional characters
     * when detailLang is 1. Unlike onItemClick, no history entry is written here.
     */
    @Override
    public final void onWordSelected(String query, String headWord, String wordBody, String sentenceBody) {
        if (slidingMenu.isSecondaryMenuShowing()) {
            slidingMenu.showContent();
        }
        currentWord = query;
        searchWord = headWord;
        wordsJson = wordBody;
        sentencesJson = sentenceBody;
        if (detailLang == 1) {
            wordsJson = AppUtil.toTraditional(wordsJson);
            sentencesJson = AppUtil
                    .toTraditional(sentencesJson);
        }
        AppLog.info(logTag, "------onWordSelected");
        // switchView(0) runs before rendering, so the drawer's visibility follows the new
        // sentencesJson, and renderSentenceCards then sets it again.
        switchView(0);
        renderWordCards();
        renderSentenceCards();
        maybeShowAd();
        hideKeyboard();
        ApplicationContext.sendEvent("Search results",
                "Word click", currentWord + "~" + searchWord, 1l);
    }

    /**
     * Runs after each word pick, only when the dictionary check fails and network use is allowed.
     * The counter goes 1, 2, 3, and at 4 it jumps to -20 and the interstitial shows if one is
     * loaded. The next pick makes it -19, which may offer ad removal when show_buy_flag is set and
     * useCount is divisible by 3. From -19 it takes 23 more picks to pass 3 again.
     */
    private void maybeShowAd() {
        if (!DictionaryChecker.isDictionaryValid(this)) {
            if (prefs.isNetworkAllowed()) {
                adTriggerCount++;
                if (adTriggerCount > 3) {
                    adTriggerCount = -20;
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        AppLog.info("Attachment", "=====z立刻展示=====");
                        interstitialAd.show();
                    }
                } else if (adTriggerCount == -19 && prefs.getBooleanSetting("show_buy_flag") && useCount % 3 == 0) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setTitle(R.string.dialog_remove_ads_title);
                    builder.setMessage(R.string.dialog_remove_ads_msg);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.Dialog_buy_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // startPurchase(1) asks for the product numbered 001; it does nothing
                            // when billing was not set up in onCreate.
                            startPurchase(1);
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton(R.string.Dialog_remind_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.Dialog_remind_never, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.saveString("show_buy_flag", "false");
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }

        }
    }

    /**
     * Releases, in order, the native ad view, billing, the last result cursor and the speech
     * engine, then detaches the adapter from its cursor.
     */
    @Override
    public void onDestroy() {
        if (nativeAdView != null)
            nativeAdView.destroy();
        if (checkoutManager != null) {
            checkoutManager.dispose();
        }
        super.onDestroy();
        if (resultCursor != null) {
            resultCursor.close();
            resultCursor = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (resultAdapter != null)
            resultAdapter.changeCursor(null);
    }

    /**
     * Binds a new DictionaryCursorAdapter to the list, with this activity handling item clicks.
     * setSaveEnabled(false) stops the list from saving and restoring its own view state.
     */
    private void initResultList() {
        resultList = (ListView) findViewById(R.id.search_listview);
        resultAdapter = new DictionaryCursorAdapter(this);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(this);
        resultList.setFastScrollEnabled(true);
        resultList.setSaveEnabled(false);
        AppLog.info("life", "Dictionary onStop");
    }

    /**
     * Sends every queued miss as one JSON array string and empties the queue; it does nothing when
     * the queue is empty.
     */
    private void flushMissedSearches() {
        if (missedSearches != null && missedSearches.size() > 0) {
            ApplicationContext.sendEvent("Search results", "no result array",
                    new JSONArray(missedSearches).toString(), 1l);
            missedSearches.clear();
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count,
                                        int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before,
                                    int count) {
    }

    /**
     * Starts a lookup only for new text. Blank text, text equal to lastQuery ignoring case, and
     * text made only of * are all skipped; typing Cat after cat, for example, starts nothing. The
     * query is trimmed, then lowercased with English rules before the thread reads it.
     */
    @Override
    public final synchronized void afterTextChanged(Editable s) {
        if (s.length() != 0) {
            String text = s.toString().trim();
            if (!TextUtils.isEmpty(text) && !text.equalsIgnoreCase(lastQuery) && !text.replace("*", "").equalsIgnoreCase("")) {
                lastQuery = text;
                currentWord = text.toLowerCase(Locale.ENGLISH);
                resultAdapter.resetEmptyFlag(); //flag init
                new WordLookupThread().start();
            }
        }
    }

    /**
     * Opens the tapped result: it reads the headword, decrypts both JSON columns as loadWordFromDb
     * does, records the time in the history store, renders the entry, may show an ad and returns
     * to the entry view. Any exception is caught and dropped.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent,
                                  View view, int position, long id) {
        try {
            Cursor cursor = (Cursor) resultAdapter.getItem(position);
            if (cursor != null) {
                searchWord = cursor.getString(0);
                // History keeps one entry per headword, so looking a word up again overwrites its
                // time.
                new PreferencesWrapper(this, "history").saveLong(searchWord, System.currentTimeMillis());
                wordsJson = new String(AppUtil.decrypt(cursor.getBlob(1),
                        Base64Codec.encode(searchWord.getBytes("UTF-8"))));
                sentencesJson = new String(AppUtil.decrypt(cursor.getBlob(2),
                        Base64Codec.encode(searchWord.getBytes("UTF-8"))));
                if (detailLang == 1) {
                    wordsJson = AppUtil.toTraditional(wordsJson);
                    sentencesJson = AppUtil.toTraditional(sentencesJson);
                }
                renderWordCards();
                renderSentenceCards();
                maybeShowAd();
                switchView(0);
                // Putting currentWord back into the search menu keeps the menu's query in step
                // with the list.
                searchMenuFragment.setQuery(currentWord);
                ApplicationContext.sendEvent("Search results", "Word click",currentWord + "~" + searchWord, 1l);
            }
            hideKeyboard();
        } catch (Exception e) {
        }
    }

    /**
     * Value 0 shows the entry (scroll area, title, and the drawer only if there are sentences) and
     * hides the search bar and list; any other value does the reverse. Setting searchInput to
     * currentWord fires afterTextChanged, which starts a lookup only if the text differs from
     * lastQuery.
     */
    private void switchView(int op) {
        if (op == 0) {// show content
            contentScroll.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(sentencesJson)) {
                sentenceDrawer.setVisibility(View.GONE);
            } else {
                sentenceDrawer.setVisibility(View.VISIBLE);
            }
            resultList.setVisibility(View.GONE);
            searchBar.setVisibility(View.GONE);
        } else {
            contentScroll.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            sentenceDrawer.setVisibility(View.GONE);
            searchInput.setText(currentWord);
            resultList.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示查询结果（UI线程），或在查询线程中记录无结果的查询。
     */
    private synchronized void applySearchResult(boolean fromLookup) {
        // From the UI thread (false), an open non-empty cursor goes to the adapter along with the
        // query, language and font size; an empty or closed cursor leaves the list as it is. From
        // the lookup thread (true), a null cursor or an open empty one adds currentWord to
        // missedSearches (skipped when SplashyActivity.databaseSkipped is set), and 20 queued
        // entries trigger a flush; a closed cursor is reported instead.
        if (!fromLookup && resultCursor != null && !resultCursor.isClosed()
                && resultCursor.getCount() > 0) {
            resultAdapter.changeCursorWithPattern(resultCursor, currentWord, detailLang, fontSize);
        } else if (fromLookup && (resultCursor == null
                || !resultCursor.isClosed() && resultCursor.getCount() == 0)) {
            if (!SplashyActivity.databaseSkipped && missedSearches != null) {
                missedSearches.add(currentWord);
                if (missedSearches.size() > 19) {
                    flushMissedSearches();
                }
            }
        } else if (fromLookup && resultCursor != null && resultCursor.isClosed()) {
            ApplicationContext.sendEvent("Search results", "no result closed", currentWord, 1l);
        }
    }

    /**
     * A new thread starts for each changed query. The first letter chooses the English table or
     * the Chinese one, and the cursor is left in resultCursor for the UI thread. Lookups hold the
     * activity's lock, as do the UI thread's query changes and applySearchResult, so they take
     * turns on the shared fields.
     */
    private final class WordLookupThread extends Thread {
        /**
         * English queries search e2c_ by their first letter with both the query and a stem.
         * Chinese ones are normalized first and search c2e_ by the first pinyin letter. Both kinds
         * then record misses and post message 1. If normalization empties the query or no pinyin
         * is found, a counter is raised instead, and message 1 is still posted.
         */
        @Override
        public final void run() {
            super.run();
            // prepare gives this thread a looper, which the closing quitSafely and loop calls
            // need.
            Looper.prepare();
            synchronized (DashActivity.this) {
                if (!TextUtils.isEmpty(currentWord)) {
                    // A previous cursor that never reached the list (or had no rows) is closed here.
                    if (resultCursor != null && resultCursor != resultAdapter.getCursor()) resultCursor.close();
                    // Reuses the shared firstLetter field; for English queries it names the e2c
                    // table directly.
                    firstLetter = Character.toLowerCase(currentWord.charAt(0));
                    if (firstLetter >= 'a' && firstLetter <= 'z') {
                        // Only the first matching suffix, in this order, is removed, and only
                        // once: walks gives walk, played gives play, walking gives walk, faster
                        // gives fast, slowly gives slow. Because s is tested first, boxes gives
                        // boxe.
                        if (currentWord.endsWith("s")) { //去掉常见后缀
                            stemWord = currentWord.substring(0, currentWord.lastIndexOf("s"));
                        } else if (currentWord.endsWith("ed")) {
                            stemWord = currentWord.substring(0, currentWord.lastIndexOf("ed"));
                        } else if (currentWord.endsWith("ing")) {
                            stemWord = currentWord.substring(0, currentWord.lastIndexOf("ing"));
                        } else if (currentWord.endsWith("er")) {
                            stemWord = currentWord.substring(0, currentWord.lastIndexOf("er"));
                        } else if (currentWord.endsWith("ly")) {
                            stemWord = currentWord.substring(0, currentWord.lastIndexOf("ly"));
                        } else {
                            stemWord = null;
                        }

                        if (appContext != null && appContext.e2cDictionary != null)
                            resultCursor = appContext.e2cDictionary.searchWords(currentWord, stemWord, "e2c_"
                                    + firstLetter);
                        applySearchResult(true);
                    } else {
                        // The normalized text replaces currentWord, so list highlighting and the
                        // miss log use it from here on.
                        currentWord = AppUtil.normalizeWord(currentWord);
                        if (!TextUtils.isEmpty(currentWord)) {
                            pinyinWord = PinyinHelper.getFirstLetter(currentWord);
                            if (!TextUtils.isEmpty(pinyinWord)) {
                                firstLetter = Character.toLowerCase(pinyinWord.charAt(0));
                                if (firstLetter >= 'a' && firstLetter <= 'z') {
                                    if (appContext != null && appContext.c2eDictionary != null)
                                        resultCursor = appContext.c2eDictionary.queryPrefix(currentWord, "c2e_" + firstLetter);
                                    applySearchResult(true);
                                }
                            } else {
                                unknownLookupCount++;
                            }
                        } else {
                            emptyLookupCount++;
                        }
                    }
                    messageHandler.sendMessage(messageHandler.obtainMessage(1));
                }
            }
            // The loop runs what is already queued on this thread, then returns, so the thread ends.
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }

    /**
     * A long press on title_btn1 flips between the entry and the search list, depending on whether
     * the content scroll is shown. It always returns true, so no click follows.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.title_btn1: //左按钮在内容和搜索列表间切换
                if (contentScroll.isShown()) {//是正常显示状态
                    switchView(1);
                } else {
                    switchView(0);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Checking saves the current time under searchWord, and unchecking removes the key.
     * renderWordCards attaches this listener before setting the checked state, so rendering a
     * starred word saves it again with a new time.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.contact_info_star_iv:
                if (isChecked) {
                    starredPrefs.saveLong(searchWord, System.currentTimeMillis());
                } else {
                    starredPrefs.removePreference(searchWord);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Builds a product id from a fixed prefix and num padded to three digits: 1 gives 001 and 12
     * gives 012, taking as much of 000 as there are missing digits. The order id is a fixed prefix
     * plus the current time in milliseconds. Nothing happens when billing was not set up in
     * onCreate.
     */
    public final void startPurchase(int num) {
        if (checkoutManager != null) {
            String order = "exampledev" + System.currentTimeMillis();
            String productId = String.valueOf(num);
            productId = "hoogecedict" + "000".substring(0, 3 - productId.length()) + productId;
            ApplicationContext
                    .sendEvent("Billing", "GG-BillingStart",
                            "GG In-App " + productId + ",num=" + useCount + ",time=" + AppUtil.formatDate(prefs.getString("device_use_time")), 1l);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("productId", productId);
            map.put("order", order);
            checkoutManager.checkout(map, BillingAction.CHECKOUT);
        }
    }

    /**
     * Every result is passed on to checkoutManager when billing is active.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (checkoutManager != null) {
            checkoutManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only BillingCodes.ERROR is reported, with the action and the message taken from the map.
     */
    @Override
    public final void onError(int type, HashMap<String, String> map) {
        if (type == BillingCodes.ERROR) {
            ApplicationContext.sendEvent("Billing",
                    map.get("trackAction"), map.get("trackMsg"), 1l);
        }
    }

    /**
     * On BillingCodes.SUCCESS it stores a preference whose key is the Base64 of the product id and
     * whose value is the Base64 of a fixed prefix plus the order id. It then reports the purchase
     * with the launch count and the formatted last use time.
     */
    @Override
    public final void onSuccess(int type, HashMap<String, String> map) {
        if (type == BillingCodes.SUCCESS) {
            String productId = map.get("productId");
            String order = map.get("order");
            String trackAction = map.get("trackAction");
            String trackMsg = map.get("trackMsg");
            this.prefs.saveString(Base64Codec.encode(productId.getBytes()),
                    Base64Codec.encode(("hoogecedict" + order).getBytes()));
            ApplicationContext.sendEvent("Billing", trackAction, trackMsg + ",num=" + useCount + ",time=" + AppUtil.formatDate(this.prefs.getString("device_use_time")), 1l);
        }
    }

}
