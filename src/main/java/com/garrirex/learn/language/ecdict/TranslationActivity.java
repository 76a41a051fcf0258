/*
 * Two-pane translation screen: the upper pane's text is translated from the source language into
 * the target, the lower pane's the other way round, and each result goes into the opposite pane. A
 * search click starts a TranslateRequest keyed by the clicked button's id, and its onTranslated
 * callback is relayed through a Handler so the result reaches the views on the activity's thread.
 * Voice buttons play a cached mp3 or start a VoiceRequest whose status callback closes the
 * progress dialog. Both kinds of request share that dialog, and dismissing it stops or cancels
 * whichever task is set.
 */
package com.garrirex.learn.language.ecdict;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.hooge.learn.language.ecdict.R;
import com.garrirex.util.AlertDialogMenu;
import com.garrirex.util.ApplicationContext;
import com.garrirex.util.AppUtil;
import com.garrirex.util.Base64Codec;
import com.garrirex.util.DictionaryChecker;
import com.garrirex.util.PreferencesWrapper;
import com.garrirex.util.TranslateRequest;
import com.garrirex.util.VoicePlayThread;
import com.garrirex.util.VoiceRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class TranslationActivity extends Activity implements View.OnClickListener, VoiceRequest.StatusListener,TranslateRequest.TranslateCallback {

    private String speakResponseKey = "speakResponse";
    private ProgressDialog progressDialog;
    private PreferencesWrapper prefs;
    /**
     * Holds synthesized audio; playVoice looks here for a cached file before making a request.
     */
    private File audioDir;

    /**
     * Both task fields are set when a request starts and cleared only by the progress dialog's
     * dismiss listener.
     */
    private TranslateRequest searchTask;
    private VoiceRequest audioTask;
    /**
     * Start of the latest translation in milliseconds; the handler reports the elapsed time since
     * then with each analytics event.
     */
    private long searchStartTime = 0;
    private String queryText;


    private LinearLayout titleIconLayout;

    private TextView beforeLanguageText;
    private ImageView beforeSearchButton;
    private EditText beforeEditText;
    private ImageView beforeClearButton;
    private ImageView beforeCopyButton;
    private LinearLayout fromLanguageLayout;

    private TextView afterLanguageText;
    private ImageView afterSearchButton;
    private EditText afterEditText;
    private ImageView afterClearButton;
    private ImageView afterCopyButton;
    private LinearLayout toLanguageLayout;

    private ImageView beforeVoiceButton;
    private ImageView afterVoiceButton;

    private ImageButton exchangeButton;
    private TextView fromLanguageButton;
    private TextView toLanguageButton;

    /**
     * Indices into both ApplicationContext.languageNames and languageCodes, so a label and the
     * code sent with requests come from the same position; onCreate replaces these defaults with
     * stored values.
     */
    private int fromLanguageIndex = 2;
    private int toLanguageIndex = 1;
    AdView adView;

    /**
     * Incremented on every search click, including blank text and disallowed network.
     */
    private  int searchCount = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to be requested before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.note_edit);
        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        prefs = new PreferencesWrapper(this, null);
        audioDir = new File(AppUtil.getAudioDirPath(this));
        // Created, along with any missing parent directories, when it does not exist yet.
        if(!audioDir.exists()){
            audioDir.mkdirs();
        }
        // Read through getIntValue, while the swap button writes these keys with saveString as
        // decimal text.
        fromLanguageIndex = prefs.getIntValue("trnas_lang_from_index");
        toLanguageIndex = prefs.getIntValue("trnas_lang_to_index");
        titleIconLayout = (LinearLayout)findViewById(R.id.action_title_icon);
        titleIconLayout.setOnClickListener(this);

        beforeSearchButton = (ImageView)findViewById(R.id.trans_before_search_button);
        beforeSearchButton.setOnClickListener(this);
        beforeLanguageText = (TextView)findViewById(R.id.trans_before_language_tv);
        beforeLanguageText.setText(ApplicationContext.languageNames[fromLanguageIndex]);
        fromLanguageButton = (TextView)findViewById(R.id.btn_langExchangeFromButton);
        fromLanguageButton.setText(ApplicationContext.languageNames[fromLanguageIndex]);

        beforeEditText = (EditText)findViewById(R.id.note_edit_view);
        beforeClearButton = (ImageView)findViewById(R.id.trans_before_clear_button);
        beforeClearButton.setOnClickListener(this);
        beforeCopyButton = (ImageView)findViewById(R.id.trans_before_copy_button);
        beforeCopyButton.setOnClickListener(this);
        fromLanguageLayout = (LinearLayout)findViewById(R.id.btn_langExchangeFromLayout);


        afterSearchButton = (ImageView)findViewById(R.id.trans_after_search_button);
        afterSearchButton.setOnClickListener(this);
        afterLanguageText = (TextView)findViewById(R.id.trans_after_language_tv);
        afterLanguageText.setText(ApplicationContext.languageNames[toLanguageIndex]);
        toLanguageButton = (TextView)findViewById(R.id.btn_langExchangeToButton);
        toLanguageButton.setText(ApplicationContext.languageNames[toLanguageIndex]);

        afterEditText = (EditText)findViewById(R.id.note_edit_trans_view);
        afterClearButton = (ImageView)findViewById(R.id.trans_after_clear_button);
        afterClearButton.setOnClickListener(this);
        afterCopyButton = (ImageView)findViewById(R.id.trans_after_copy_button);
        afterCopyButton.setOnClickListener(this);
        toLanguageLayout = (LinearLayout)findViewById(R.id.btn_langExchangeToLayout);

        beforeVoiceButton  = (ImageView)findViewById(R.id.trans_before_voice_button);
        beforeVoiceButton.setOnClickListener(this);
        afterVoiceButton  = (ImageView)findViewById(R.id.trans_after_voice_button);
        afterVoiceButton.setOnClickListener(this);

        exchangeButton = (ImageButton)findViewById(R.id.btn_langExchange);
        exchangeButton.setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wating));
        progressDialog.setIndeterminate(true);
        // Being cancelable, the dialog can be closed with Back, which also runs the dismiss
        // listener below.
        progressDialog.setCancelable(true);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Audio takes precedence: if both fields are set, only the audio task is stopped.
                // Because the fields are cleared only here, this also runs when dismissProgress
                // closes the dialog after a request has finished, or from onPause.
                if (audioTask != null) {
                    audioTask.stop();
                    audioTask = null;
                }
                else if(searchTask != null){
                    searchTask.cancel();
                    searchTask = null;
                }
            }
        });
        searchCount=0;

        adView = (AdView)this.findViewById(R.id.adView);
        // An ad is requested only when isDictionaryValid returns false and networking is allowed;
        // otherwise the view is hidden. TranslationAdListener makes the view visible once an ad
        // loads.
        if(!DictionaryChecker.isDictionaryValid(this) && prefs.isNetworkAllowed()){
            adView.setAdListener(new TranslationAdListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        else{
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closing the dialog here triggers its dismiss listener, so a running request is stopped
        // or cancelled when the activity leaves the foreground.
        dismissProgress();
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.action_title_icon:
                this.finish();
                break;
            case R.id.trans_before_search_button:
            case R.id.trans_after_search_button:
                searchCount++;
                if(prefs.isNetworkAllowed()){
                    // The clicked button picks the pane to read: the before button reads the upper
                    // text and the after button the lower.
                    if(viewId== R.id.trans_before_search_button){
                        queryText = beforeEditText.getText().toString();
                    }
                    else{
                        queryText = afterEditText.getText().toString();
                    }
                    // Text that is blank after trimming is rejected before any request; any other
                    // text is sent untrimmed.
                    if(TextUtils.isEmpty(queryText.trim())){
                        Toast.makeText(TranslationActivity.this, R.string.translate_empty_notice, Toast.LENGTH_SHORT).show();
                    }
                    else{
                        String from;
                        String to;
                        // Direction follows the pane: before translates source to target and after
                        // translates target to source. For example, with from index 2 and to index
                        // 1, the after button sends languageCodes[1] as from and languageCodes[2]
                        // as to.
                        if(viewId== R.id.trans_before_search_button){
                            from = ApplicationContext.languageCodes[fromLanguageIndex];
                            to = ApplicationContext.languageCodes[toLanguageIndex];
                        }
                        else{
                            from = ApplicationContext.languageCodes[toLanguageIndex];
                            to = ApplicationContext.languageCodes[fromLanguageIndex];
                        }
                        searchStartTime = System.currentTimeMillis();
                        // The view id goes in as the request key and comes back as arg1 in the
                        // handler, which uses it to pick the pane for the result.
                        searchTask = new TranslateRequest(this, viewId, from, to, queryText,this);
                        searchTask.start();
                        progressDialog.show();
                    }
                }
                else{
                    showNetworkSettingsDialog();
                }
                // Runs on every search click, so the keyboard is hidden even when no request was
                // made.
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                break;

            case R.id.trans_before_clear_button:
                beforeEditText.setText("");
                break;
            case R.id.trans_after_clear_button:
                afterEditText.setText("");
                break;
            case R.id.trans_before_copy_button:
            case R.id.trans_after_copy_button:
                String content =(viewId== R.id.trans_before_copy_button) ? beforeEditText.getText().toString() : afterEditText.getText().toString();
                ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                // Uses the android.text.ClipboardManager API, which takes the pane's text as a
                // CharSequence.
                clipboard.setText(new SpannableStringBuilder(content));
                Toast.makeText(TranslationActivity.this, R.string.translate_copy_notice, Toast.LENGTH_SHORT).show();
                break;
            case R.id.trans_before_voice_button:
                if(prefs.isNetworkAllowed()){
                    ApplicationContext.sendEvent("ui_action", "button_press", "Translation Play Voice Before", 1L);
                    // The upper pane is spoken in the source language, and the lower pane, below,
                    // in the target language.
                    playVoice(ApplicationContext.languageCodes[fromLanguageIndex],beforeEditText.getText().toString());
                }
                else{
                    showNetworkSettingsDialog();
                }
                break;
            case R.id.trans_after_voice_button:
                if(prefs.isNetworkAllowed()){
                    ApplicationContext.sendEvent("ui_action", "button_press", "Translation Play Voice After", 1L);
                    playVoice(ApplicationContext.languageCodes[toLanguageIndex],afterEditText.getText().toString());
                }
                else{
                    showNetworkSettingsDialog();
                }
                break;
            case R.id.btn_langExchange:
                // No swap happens while the source index is 0. Otherwise, from 3 and to 1 become
                // from 1 and to 3, are saved, and all four labels are refreshed.
                if(fromLanguageIndex!=0){
                    int temp = fromLanguageIndex;
                    fromLanguageIndex = toLanguageIndex;
                    toLanguageIndex = temp;

                    prefs.saveString("trnas_lang_from_index",String.valueOf(fromLanguageIndex));
                    prefs.saveString("trnas_lang_to_index",String.valueOf(toLanguageIndex));

                    fromLanguageButton.setText(ApplicationContext.languageNames[fromLanguageIndex]);
                    beforeLanguageText.setText(ApplicationContext.languageNames[fromLanguageIndex]);
                    toLanguageButton.setText(ApplicationContext.languageNames[toLanguageIndex]);
                    afterLanguageText.setText(ApplicationContext.languageNames[toLanguageIndex]);
                }
                break;
        }
    }

    private void showNetworkSettingsDialog(){
        ArrayList<Integer> items = new ArrayList<Integer>();
        // Inserting at index 0 of the empty list and then appending gives the items 0, 1, 99 in
        // that order, which are handed to AlertDialogMenu under the network-settings title.
        items.add(0, 0);
        items.add(1);
        items.add(99);

        AlertDialogMenu dialog = new AlertDialogMenu(this,getResources().getString(R.string.app_check_the_network_set),items,null);
        dialog.show();
    }

    private void playVoice(String lang, String wordOrSentence){
        // The trimmed text serves both the emptiness check and the cache key, so leading or
        // trailing spaces do not lead to a separate file.
        String text = wordOrSentence.trim();
        if(TextUtils.isEmpty(text)){
            Toast.makeText(TranslationActivity.this, R.string.translate_empty_notice, Toast.LENGTH_SHORT).show();
        }
        else{
            String fileKey ;
            try {
                // The key is the Base64 of the text plus "_" and the language code, encoded as
                // UTF-8, so each language has its own file, e.g. "hi" in English gives
                // Base64("hi_en") + ".mp3".
                fileKey = Base64Codec.encode((text + "_" + lang).getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // The fallback key uses the platform default charset and drops the language
                // suffix, so it names a different file than the UTF-8 key would.
                fileKey = Base64Codec.encode(text.getBytes());
            }
            // cached audio is played directly, otherwise it is requested
            File audioFile = new File(audioDir,fileKey + ".mp3");
            // A cached file is played on its own thread without showing the progress dialog; only
            // a new request shows it.
            if(audioFile.exists()){
                new VoicePlayThread(this,audioFile.getAbsolutePath()).start();
            }
            else{
                // The request gets the same key and directory that were used for the cache lookup.
                audioTask = new VoiceRequest(this, lang,text, fileKey, audioDir, false, this);
                audioTask.start();
                progressDialog.show();
            }
        }
    }

    /*实现接口函数*/
    @Override
    public void onStatusChanged(int status) {
        // Any status, success or failure, closes the dialog, and that in turn runs its dismiss
        // listener.
        dismissProgress();
    }

    private void dismissProgress(){
        // Checking isShowing makes repeated calls harmless, e.g. onPause after a request has
        // already closed the dialog.
        if(progressDialog !=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onTranslated(int key, int status, String result) {
        // Posts what 1, with the button id as arg1, the status as arg2 and the text as obj. The
        // handler is created in a field initializer on the activity's thread, so it runs there
        // whichever thread calls back.
        handler.sendMessage(handler.obtainMessage(1,key,status,result));

    }

    private Handler handler = new Handler(){
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                case 1:
                    int id = msg.what;
                    String result = String.valueOf(msg.obj);
                    int key = msg.arg1;
                    int status = msg.arg2;
                    try {
                        dismissProgress();
                        // An empty result counts as failure: a toast is shown, and the status and
                        // result are logged with the elapsed time.
                        if(TextUtils.isEmpty(result)){
                            Toast.makeText(TranslationActivity.this, R.string.translate_failed_notice, Toast.LENGTH_SHORT).show();
                            ApplicationContext.sendEvent("Translation", "Translation no result", status + "-" + result, System.currentTimeMillis()-searchStartTime);
                        }
                        else if(id== 1){
                            // The source-side voice button is disabled while the source index is 0
                            // and enabled otherwise.
                            if(fromLanguageIndex==0){
                                beforeVoiceButton.setEnabled(false);
                            }
                            else{
                                beforeVoiceButton.setEnabled(true);
                            }
                            // A result for the upper button fills the lower pane, and a result for
                            // the lower button fills the upper pane.
                            if(key== R.id.trans_before_search_button){
                                afterEditText.setText(result);
                            }
                            else{
                                beforeEditText.setText(result);
                            }
                            ApplicationContext.sendEvent("Translation", "Translation results and time", status + "-" + result, System.currentTimeMillis()-searchStartTime);
                        }
                        else{
                            // A non-empty message with what 0 is only logged as an event, not
                            // shown; onTranslated itself posts only what 1.
                            ApplicationContext.sendEvent("Translation","JSonException",status + "-" + result,System.currentTimeMillis()-searchStartTime);
                        }
                    }
                    catch (Exception e) {
                        // Any exception from updating views or sending events is printed, and the
                        // message is dropped.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
