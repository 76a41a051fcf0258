/*
 * Translates one text on a background thread by trying up to four web translation services in turn
 * and reporting the first non-empty result through TranslateCallback. run() picks the order from
 * the country code given by TranslateUtil, then calls the per-service methods. Each of those sets
 * the stage field to its own number before its request, so the callback can tell which service was
 * tried last. cancel() only raises a flag that run() checks between services and before the
 * callback, so a request already under way still finishes but its result is dropped. The Microsoft
 * and Bing paths depend on a token or cookie that TranslateUtil caches.
 */
package com.garrirex.util;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TranslateRequest extends Thread {

    /**
     * The callback receives the id given to the constructor, the stage of the last service tried
     * (1 Google, 2 Microsoft, 3 Bing, 4 Baidu), and the translation, which is empty when every
     * service tried gave nothing.
     */
    public interface TranslateCallback {
        void onTranslated(int requestId, int stage, String text);
    }

    /**
     * Content type of the JSON body posted to the Bing endpoint.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private String fromLang;
    private String toLang;
    private String text;
    private TranslateCallback callback;
    private Context context;
    private int requestId;
    // 1..4: service currently tried
    private int stage = 0;
    // Set by cancel() from another thread; kept apart from stage, which each service overwrites.
    private volatile boolean cancelled = false;

    /**
     * Only stores its arguments; nothing is fetched until the thread runs, so the callback fires
     * only after start(). Each service method rewrites the from and to codes into its own form,
     * zh-CN and zh-TW being the ones mapped.
     */
    public TranslateRequest(Context context, int requestId, String from, String to, String text, TranslateCallback callback) {
        this.fromLang = from;
        this.toLang = to;
        this.text = text;
        this.callback = callback;
        this.context = context;
        this.requestId = requestId;
        this.stage = 0;
    }

    @Override
    public final void run() {
        // With no Runnable target, Thread.run() does nothing, so this call has no effect on the
        // result.
        super.run();
        // Stays empty if the chain ends without a result, and the callback still gets the empty
        // string.
        String translated = "";
        // An empty country code skips the first branch and starts with Google, whose method then
        // returns empty at once because it also needs a country code.
        String countryCode = TranslateUtil.getCountryCode(context);
        // In China Baidu is tried first, elsewhere Google; each next service only runs if the previous one gave nothing
        if (!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("cn")) {
            translated = translateBaidu();
            if (TextUtils.isEmpty(translated) && !cancelled) {
                translated = translateMicrosoft();
                if (TextUtils.isEmpty(translated) && !cancelled) {
                    translated = translateBing();
                    if (TextUtils.isEmpty(translated) && !cancelled) {
                        translated = translateGoogle();
                    }
                }
            }
        } else {
            translated = translateGoogle();
            if (TextUtils.isEmpty(translated) && !cancelled) {
                translated = translateMicrosoft();
                if (TextUtils.isEmpty(translated) && !cancelled) {
                    translated = translateBing();
                    if (TextUtils.isEmpty(translated) && !cancelled) {
                        translated = translateBaidu();
                    }
                }
            }
        }
        // The callback runs on the thread executing run(), not on the thread that created the
        // request.
        if (!cancelled) {
            callback.onTranslated(requestId, stage, translated);
        }
    }

    /**
     * Does not interrupt a blocking HTTP call; the service under way finishes, after which run()
     * skips the remaining services and the callback.
     */
    public final void cancel() {
        AppLog.info("TranslateRequest", "stopTranslate type=" + stage);
        cancelled = true;
    }

    private String translateGoogle() {
        String str = "";
        try {
            // Set before the country check, so even the early return below reports stage 1.
            stage = 1;
            String countryCode = TranslateUtil.getCountryCode(context);
            if (TextUtils.isEmpty(countryCode)) {
                return str;
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                // The default template in TranslateUtil already carries a query parameter, so
                // every part appended here starts with '&'.
                stringBuilder.append("&sc=1&hl=en&dt=bd&dt=ex&dt=ld&dt=md&dt=qca&dt=rw&dt=rm&dt=ss&dt=t&dt=at");
                String client;
                if (countryCode.equalsIgnoreCase("tw")) {
                    client = "tw-ob";
                } else {
                    client = "hk-ob";
                }
                stringBuilder.append("&client=" + client);
                stringBuilder.append("&sl=" + fromLang);
                stringBuilder.append("&tl=" + toLang);
                stringBuilder.append("&ie=UTF-8");
                stringBuilder.append("&oe=UTF-8");
                stringBuilder.append("&ssel=3");
                stringBuilder.append("&tsel=4");
                stringBuilder.append("&q=");

                StringBuilder sb = new StringBuilder();
                // Each space-separated word is URL-encoded on its own and joined with '+', e.g.
                // "good day" gives "good+day". Consecutive spaces yield empty words, so "a  b"
                // gives "a++b", and trailing spaces are dropped by split.
                String[] textArr = text.split(" ");
                for (int i = 0; i < textArr.length; i++) {
                    sb.append(URLEncoder.encode(textArr[i], "UTF-8"));
                    if (i != textArr.length - 1) {
                        sb.append("+");
                    }
                }
                stringBuilder.append(sb);

                // The host comes from the country code through TranslateUtil.getTranslateUrl.
                String url = TranslateUtil.getTranslateUrl(context, countryCode) + stringBuilder;
                Response response = new OkHttpClient()
                        .newCall(new Request.Builder().url(url).build())
                        .execute();
                if (response.isSuccessful()) {
                    String info = response.body().string();
                    AppLog.info("TranslateRequest", url + "--- result=" + info);
                    if (!TextUtils.isEmpty(info)) {
                        // The reply is a nested JSON array, and the first string of the first
                        // entry of the first array is taken, e.g. [[["Hola","Hello"]]] gives
                        // "Hola". If the outer array holds more than one entry, only the first is
                        // returned.
                        return new JSONArray(info).getJSONArray(0).getJSONArray(0).getString(0);
                    }
                }
                response.close();
                str = "";
            }
        } catch (IllegalStateException ise) {
            AppLog.info("TranslateRequest", "IOException e=" + ise);
        } catch (UnsupportedEncodingException unsupEnc) {
            unsupEnc.printStackTrace();
        } catch (JSONException jsonE) {
            jsonE.printStackTrace();
        } catch (IOException ioE) {
            ioE.printStackTrace();
        }
        return str;
    }

    private String translateMicrosoft() {
        String translated = "";
        try {
            stage = 2;
            // A cached token is reused until it nears expiry; an empty token means no request is
            // made and the method returns empty.
            String accessToken = TranslateUtil.fetchAccessToken(context);
            // The log shows only whether a token is present, never its value.
            AppLog.info("TranslateRequest", stage + "--- t=" + (TextUtils.isEmpty(accessToken) ? "" : "***"));
            if (!TextUtils.isEmpty(accessToken)) {
                // Chinese codes are mapped to this service's names, e.g. zh-CN becomes zh-CHS;
                // other codes pass through unchanged.
                String replacedFromLang = fromLang.replace("zh-CN", "zh-CHS").replace("zh-TW", "zh-CHT");
                String replacedToLang = toLang.replace("zh-CN", "zh-CHS").replace("zh-TW", "zh-CHT");
                StringBuilder sb = new StringBuilder();
                sb.append("?from=" + replacedFromLang);
                sb.append("&to=" + replacedToLang);
                // Unlike the Google path, the whole text is encoded as one value, with spaces
                // becoming '+'.
                sb.append("&text=" + URLEncoder.encode(text, "UTF-8"));
                String url = "https://api.microsofttranslator.com/V2/Http.svc/Translate" + sb.toString();
                Response response = new OkHttpClient()
                        .newCall(new Request.Builder().url(url).addHeader("Authorization", "Bearer " + accessToken).build())
                        .execute();
                if (response.isSuccessful()) {
                    String str = response.body().string();
                    AppLog.info("TranslateRequest", url + "---result=" + str);
                    // the translation is the text content of the returned XML element
                    if (!(TextUtils.isEmpty(str) || !str.contains(">") || !str.contains("<"))) {
                        // Text between the first ">" and the last "<", e.g. "<string
                        // xmlns=\"x\">Hola</string>" gives "Hola". Its entities are decoded,
                        // &amp; last so that "&amp;lt;" gives "&lt;".
                        translated = str.substring(str.indexOf(">") + 1, str.lastIndexOf("<"))
                                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                                .replace("&apos;", "'").replace("&amp;", "&");
                    }
                }
                response.close();
            }
        } catch (Exception e) {
            AppLog.info("TranslateRequest", "Exception e=" + e);
            e.printStackTrace();
        }
        return translated;
    }

    private String translateBing() {
        String translated = "";
        try {
            stage = 3;
            // TranslateUtil fetches the cookie from the translator page and caches it for a day;
            // without it no request is made.
            String cookie = TranslateUtil.fetchCookie();
            AppLog.info("TranslateRequest", stage + "---id=" + (TextUtils.isEmpty(cookie) ? "" : "***"));
            if (TextUtils.isEmpty(cookie)) {
                return "";
            }
            String replacedFromLang = fromLang.replace("zh-CN", "zh-CHS").replace("zh-TW", "zh-CHT");
            String replacedToLang = toLang.replace("zh-CN", "zh-CHS").replace("zh-TW", "zh-CHT");
            StringBuilder sb = new StringBuilder();
            sb.append("?from=" + replacedFromLang);
            sb.append("&to=" + replacedToLang);
            String url = "https://www.bing.com/translator/api/Translate/TranslateArray" + sb.toString();
            // The body is a one-item JSON array. JSONObject.quote escapes the text, and the id is
            // a random number below 1000000 that the reply is not checked against.
            String jsonStr = "[{\"id\":" + new Random().nextInt(1000000) + ",\"text\":" + JSONObject.quote(text) + "}]";
            OkHttpClient okHttpClient = new OkHttpClient();
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonStr);
            Request.Builder builder = new Request.Builder().url(url);
            // The language cookies go ahead of the cached session cookies, each of which already
            // ends with "; ".
            String cookieStr = "srcLang=" + replacedFromLang + "; destLang=" + replacedToLang + "; ";
            Response response = okHttpClient.newCall(builder.addHeader("Cookie", cookieStr + cookie).post(body).build()).execute();
            if (response.isSuccessful()) {
                // Lines are joined without their line breaks, which JSON parsing tolerates because
                // newlines there are only whitespace.
                BufferedReader br = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                StringBuffer responseBuffer = new StringBuffer();
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    responseBuffer.append(line);
                }
                br.close();
                AppLog.info("TranslateRequest", url + "---localStringBuffer=" + responseBuffer);
                JSONObject jsonObject = new JSONObject(responseBuffer.toString());
                // getJSONArray throws when "items" is absent, and the catch below turns that into
                // an empty result. Only the first item's text is used.
                JSONArray items = jsonObject.getJSONArray("items");
                if (!(items == null || items.length() <= 0)) {
                    jsonObject = items.getJSONObject(0);
                    if (jsonObject == null || jsonObject.isNull("text")) {
                        translated = "";
                    } else {
                        translated = jsonObject.getString("text");
                    }
                }
            }
            response.close();
        } catch (UnsupportedEncodingException unsupEnc) {
            AppLog.info("TranslateRequest", "UnsupportedEncodingException e=" + unsupEnc);
            unsupEnc.printStackTrace();
        } catch (Exception e) {
            AppLog.info("TranslateRequest", "Exception e=" + e);
            e.printStackTrace();
        }
        return translated;
    }

    private String translateBaidu() {
        String translated = "";
        try {
            String replacedFromLang;
            String replacedToLang;
            stage = 4;
            // Chinese codes use this service's names: zh-CN becomes zh and zh-TW becomes cht.
            replacedFromLang = fromLang.replace("zh-CN", "zh").replace("zh-TW", "cht");
            replacedToLang = toLang.replace("zh-CN", "zh").replace("zh-TW", "cht");
            StringBuilder sb = new StringBuilder();
            sb.append("?from=" + replacedFromLang);
            sb.append("&to=" + replacedToLang);
            sb.append("&query=" + URLEncoder.encode(text, "UTF-8"));
            String url = "https://fanyi.baidu.com/transapi" + sb.toString();
            Response response = new OkHttpClient()
                    .newCall(new Request.Builder().url(url).build())
                    .execute();
            if (response.isSuccessful()) {
                String responseStr = response.body().string();
                AppLog.info("TranslateRequest", url + "---result=" + responseStr);
                if (!TextUtils.isEmpty(responseStr)) {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    // As with "items" above, a missing "data" key throws and yields an empty
                    // result; only the first entry's "dst" is returned.
                    JSONArray data = jsonObject.getJSONArray("data");
                    if (!(data == null || data.length() <= 0)) {
                        jsonObject = data.getJSONObject(0);
                        if (jsonObject != null) {
                            translated = jsonObject.getString("dst");
                        }
                    }
                }
            }
            response.close();
        } catch (Exception e) {
            AppLog.info("TranslateRequest", "Exception e=" + e);
            e.printStackTrace();
        }
        return translated;
    }
}
