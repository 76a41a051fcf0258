/*
 * Speaks a text by building a TTS URL for one of three web sources and moving on to the next
 * source when a URL comes out empty or playback fails. sourceType records progress: each builder
 * sets it to its own code before building, RequestThread picks the next builder from it, and 16
 * ends the chain. Region "cn" tries Baidu, then the region TTS URL, then Bing; other regions try
 * the region TTS URL, then Baidu, then Bing. The StatusListener gets 0 once every source has
 * failed and 1 when playback completes, after which the audio may be downloaded to cacheDir.
 */
package com.garrirex.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class VoiceRequest implements VoicePlayer.PlayCallback
{
    private VoicePlayer player = null;

    private String language;
    private String text;
    private String voiceUrl;
    private String region;
    private String fileName;

    private File cacheDir;
    private boolean cacheEnabled = false;

    /**
     * 0 before any source has been tried, 1 after the region TTS URL, 4 after Baidu, 3 after Bing,
     * and 16 once stopped or exhausted.
     */
    private int sourceType = 0;

    private StatusListener listener;
    private Context context;

    public VoiceRequest(Context context, String language, String text, String fileName, File cacheDir, boolean cacheEnabled,
            StatusListener listener)
    {
        this.language = language;
        this.text = text;
        this.listener = listener;
        this.context = context;

        this.fileName = fileName;
        this.cacheDir = cacheDir;
        this.cacheEnabled = cacheEnabled;
        sourceType = 0;

        // The region is read once here and picks the fallback order in RequestThread.
        // buildRegionTtsUrl looks it up again.
        region = TranslateUtil.getCountryCode(context);

        player = new VoicePlayer(this.context, this);
    }

    public void start()
    {
        // Each call runs a new RequestThread that resumes from the current sourceType.
        // onPlayFailed calls this to advance to the next source.
        new RequestThread().start();
    }

    public void stop()
    {
        AppLog.info("PlayVoiceRequest", "stopPlayVoice type=" + sourceType);
        // A RequestThread started after this falls into its else branch, reports status 0 and
        // returns without playing.
        sourceType = 16;
        if (player != null)
        {
            // Releasing ends current playback. The VoicePlayer creates a new MediaPlayer on its
            // next play.
            player.release();
        }
    }

    private String buildRegionTtsUrl()
    {
        String voiceURL = "";

        try
        {
            // sourceType is set before the region check, so an empty region still counts this
            // source as tried and the loop moves on.
            sourceType = 1;
            String region = TranslateUtil.getCountryCode(context);
            if (!TextUtils.isEmpty(region))
            {
                // Region "tw" selects the tw-ob client, and any other non-empty region uses hk-ob.
                String clientParam = "&client=" + (region.equalsIgnoreCase("tw") ? "tw-ob" : "hk-ob");
                String languageParam = "&tl=" + this.language;
                String params = "&q=";

                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(clientParam).append(languageParam).append(params);

                StringBuilder txtBuilder = new StringBuilder();
                // Words are encoded separately and joined with "+", so "good morning" becomes
                // "good+morning".
                String[] txtArray = text.split(" ");
                for (int i = 0; i < txtArray.length; i++)
                {
                    txtBuilder.append(URLEncoder.encode(txtArray[i], "UTF-8"));
                    if (i != txtArray.length - 1)
                    {
                        txtBuilder.append("+");
                    }
                }
                urlBuilder.append(txtBuilder);

                voiceURL = TranslateUtil.getTtsUrl(context, region) + urlBuilder.toString();
                AppLog.info("PlayVoiceRequest", sourceType + "---- voiceURL=" + voiceURL);
            }

        }
        catch (IllegalStateException e)
        {
            AppLog.info("PlayVoiceRequest", "IOException e=" + e);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // An empty result, from an empty region or a caught exception, makes RequestThread try the
        // next source.
        return voiceURL;
    }

    private String buildBingUrl()
    {
        String voiceURL = "";

        try
        {
            // Code 3 marks Bing as tried. In either chain, the next pass then reaches the else
            // branch.
            sourceType = 3;

            // "zh-TW" is sent as "zh-CN", "en" becomes "en-US" and "en_GB" becomes "en-GB".
            String localeParam = "&locale=" + this.language.replace("zh-TW", "zh-CN").replaceAll("^en$", "en-US").replace('_', '-');
            // The whole text is encoded as one value, so spaces become "+".
            String textParam = "&text=" + URLEncoder.encode(this.text, "UTF-8");

            voiceURL = "http://www.bing.com/translator/api/language/Speak?gender=male&media=audio/mp3" + (localeParam + textParam);
            AppLog.info("PlayVoiceRequest", sourceType + "---- voiceURL=" + voiceURL);
        }
        catch (Exception e)
        {
            AppLog.info("PlayVoiceRequest", "Exception e=" + e);
            e.printStackTrace();
        }

        return voiceURL;
    }

    private String buildBaiduUrl()
    {
        String voiceURL = "";

        try
        {
            sourceType = 4;

            // Maps locale codes to this service's codes: "zh-CN" → "zh", "zh-TW" → "cht", "en_US"
            // → "en", "en_GB" → "uk". Other values pass through unchanged.
            String languageParam = "?lan=" + this.language.replace("zh-CN", "zh")
                                                     .replace("zh-TW", "cht")
                                                     .replace("en_US", "en")
                                                     .replace("en_GB", "uk");
            String params = "&spd=2&source=web";
            String textParam = "&text=" + URLEncoder.encode(this.text, "UTF-8");

            voiceURL = "http://fanyi.baidu.com/gettts" + (languageParam + params + textParam);
            AppLog.info("PlayVoiceRequest", sourceType + "---- voiceURL=" + voiceURL);
        }
        catch (Exception e)
        {
            AppLog.info("PlayVoiceRequest", "Exception e=" + e);
            e.printStackTrace();
        }

        return voiceURL;
    }

    /**
     * Runs the fallback chain off the caller's thread. Each pass builds one URL, and the loop
     * repeats while that URL is empty.
     */
    class RequestThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();

            // In region "cn" the branches run Baidu (0), region TTS (4), then Bing (1). Each
            // builder sets the code of the next branch, and Bing's 3 falls into the else branch.
            if (!TextUtils.isEmpty(region) && region.equalsIgnoreCase("cn"))
            {
                do
                {
                    if (sourceType == 0)
                    {
                        voiceUrl = buildBaiduUrl();
                    }
                    else if (sourceType == 4)
                    {
                        voiceUrl = buildRegionTtsUrl();
                    }
                    else if (sourceType == 1)
                    {
                        voiceUrl = buildBingUrl();

                        // With a non-empty cookie the Bing audio is also downloaded to
                        // fileName.mp3. The URL is played in either case.
                        String cookie = TranslateUtil.fetchCookie();
                        AppLog.info("PlayVoiceRequest", sourceType + "---- id=" + cookie);

                        if (!TextUtils.isEmpty(cookie))
                        {
                            new AudioDownloadThread(voiceUrl, fileName + ".mp3", cacheDir, cookie).start();
                        }
                    }
                    else
                    {
                        // Every source has been tried, so the chain is marked finished and status
                        // 0 is reported without playing.
                        sourceType = 16;
                        listener.onStatusChanged(0);
                    }

                    // This also returns early when stop() set 16 after the builder ran.
                    if (sourceType == 16)
                    {
                        return;
                    }

                } while (TextUtils.isEmpty(voiceUrl));

                if (player != null)
                {
                    // Playback failures come back through onPlayFailed, which starts another
                    // thread for the next source.
                    player.play(voiceUrl);
                }

            }

            else
            {
                do
                {
                    // Outside "cn" the branches run region TTS (0), Baidu (1), then Bing (4),
                    // ending at 3.
                    if (sourceType == 0)
                    {
                        voiceUrl = buildRegionTtsUrl();
                    }
                    else if (sourceType == 1)
                    {
                        voiceUrl = buildBaiduUrl();
                    }
                    else if (sourceType == 4)
                    {
                        voiceUrl = buildBingUrl();

                        String cookie = TranslateUtil.fetchCookie();
                        AppLog.info("PlayVoiceRequest", sourceType + "---- id=" + cookie);

                        if (!TextUtils.isEmpty(cookie))
                        {
                            new AudioDownloadThread(voiceUrl, fileName + ".mp3", cacheDir, cookie).start();
                        }
                    }
                    else
                    {
                        sourceType = 16;
                        listener.onStatusChanged(0);
                    }

                    if (sourceType == 16)
                    {
                        return;
                    }

                } while (TextUtils.isEmpty(voiceUrl));

                if (player != null)
                {
                    player.play(voiceUrl);
                }
            }

        }
    }

    @Override
    public boolean onPlayFailed()
    {

        // Continues the chain. After Bing, the new thread reaches the else branch and reports
        // status 0.
        start();
        return true;
    }

    @Override
    public void onPlayCompleted()
    {
        // Status 1 means playback completed.
        listener.onStatusChanged(1);

        if (cacheEnabled && !TextUtils.isEmpty(voiceUrl))
        {
            // The played URL is downloaded to fileName.mp3 in cacheDir without a cookie. The cast
            // picks the constructor overload that takes a Handler.
            new AudioDownloadThread(voiceUrl, fileName + ".mp3", cacheDir, (Handler) null).start();
        }
    }

    public interface StatusListener
    {
        public void onStatusChanged(int status);
    }

}
