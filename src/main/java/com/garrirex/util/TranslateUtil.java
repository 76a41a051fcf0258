/*
 * Static helpers behind TranslateRequest. They supply the device country code, Google translate
 * and speech URLs built from stored templates, and two cached credentials: a Microsoft access
 * token and a Bing cookie string. The credentials live in static fields shared by every caller,
 * each with an expiry time in milliseconds. A fetch method returns the cached value until it
 * expires or is empty, and only then makes a network request and refreshes the cache. A failed
 * refresh is logged and the previous value is returned.
 */
package com.garrirex.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.Iterator;
import java.util.Random;

import org.json.JSONObject;

public final class TranslateUtil {

    /**
     * Epoch milliseconds after which the token is fetched again; the initial zero forces a fetch
     * on first use.
     */
    private static long tokenExpiry;
    private static long cookieExpiry;
    private static String accessToken = "";
    private static String cookie = "";

    /**
     * A stored country_code preference overrides the telephony values; otherwise the network
     * country is tried, then the SIM country. Both can be empty, e.g. with no SIM and no network,
     * and the empty value is then returned.
     */
    public static String getCountryCode(Context context, PreferencesWrapper preferencesWrapper) {
        String countryCode = preferencesWrapper.getString("country_code");
        if (TextUtils.isEmpty(countryCode)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = tm.getNetworkCountryIso();
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = tm.getSimCountryIso();
            }
        }
        return countryCode;
    }

    public static String getCountryCode(Context context) {
        return getCountryCode(context, new PreferencesWrapper(context, null));
    }

    /**
     * A stored url_translate template overrides the default. %1$s is filled with the domain
     * PreferencesWrapper picks for the country, so a stored template without it is used as is.
     */
    public static String getTranslateUrl(Context context, String countryCode) {
        String template = new PreferencesWrapper(context, null).getString("url_translate");
        if (TextUtils.isEmpty(template)) {
            template = "https://translate.%1$s/translate_a/single?source=bh";
        }
        return String.format(template, PreferencesWrapper.getGoogleDomain(countryCode));
    }

    /**
     * Same scheme as getTranslateUrl, for the speech endpoint and its url_tts preference.
     */
    public static String getTtsUrl(Context context, String countryCode) {
        String template = new PreferencesWrapper(context, null).getString("url_tts");
        if (TextUtils.isEmpty(template)) {
            template = "https://translate.%1$s/translate_tts?source=bh";
        }
        return String.format(template, PreferencesWrapper.getGoogleDomain(countryCode));
    }

    public static String fetchAccessToken(Context context) {
        // Starts as the cached token, so a failed refresh returns the old, possibly expired, value
        // or empty.
        String str = accessToken;
        try {
            if (System.currentTimeMillis() > tokenExpiry || TextUtils.isEmpty(accessToken)) {
                PreferencesWrapper preferencesWrapper = new PreferencesWrapper(context, null);
                // one of several stored credential pairs is picked at random
                int index = new Random().nextInt(9);
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .add("client_id", preferencesWrapper.getString("micro_id_" + index))
                        .add("client_secret", preferencesWrapper.getString("micro_key_" + index))
                        .add("grant_type", "client_credentials")
                        .add("scope", "http://api.microsofttranslator.com")
                        .build();
                Response response = okHttpClient
                        .newCall(new Request.Builder().url("https://datamarket.accesscontrol.windows.net/v2/OAuth2-13").post(formBody).build())
                        .execute();
                if (response.isSuccessful()) {
                    String info = response.body().string();
                    if (!TextUtils.isEmpty(info)) {
                        JSONObject jsonObject = new JSONObject(info);
                        str = jsonObject.getString("access_token");
                        accessToken = str;
                        // renew 50 seconds before the token expires
                        tokenExpiry = System.currentTimeMillis() + ((jsonObject.getLong("expires_in") - 50) * 1000);
                    }
                }
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    public static String fetchCookie() {
        // This local shadows the static field; it starts as the cached value, which is returned
        // unchanged if the refresh fails.
        String cookie = TranslateUtil.cookie;
        try {
            if (System.currentTimeMillis() > cookieExpiry || TextUtils.isEmpty(TranslateUtil.cookie)) {
                Response response = new OkHttpClient()
                        .newCall(new Request.Builder().url("https://www.bing.com/translator/").build())
                        .execute();
                AppLog.info("TranslateRequest", "https://www.bing.com/translator/---code=" + response.code());
                if (response.isSuccessful()) {
                    Iterator<String> it = response.headers("Set-Cookie").iterator();
                    StringBuffer cookieStrBuff = new StringBuffer();
                    while (it.hasNext()) {
                        String str = it.next();
                        if (str.startsWith("mtstkn") || str.startsWith("_EDGE_S=F=1&SID=") || str.startsWith("MUID") || str.startsWith("MUIDB")) {
                            // keep only the name=value part of the cookie
                            cookieStrBuff.append(str.substring(0, str.indexOf(";") + 1));
                            // Each kept part then ends with "; ", e.g. "MUID=abc; ", the form
                            // translateBing appends after its own cookies. A header with no ';'
                            // contributes only the space.
                            cookieStrBuff.append(" ");
                        }
                    }
                    AppLog.info("TranslateRequest", "---localStringBuffer=" + (cookieStrBuff.length() == 0 ? "" : "***"));
                    // Stored even when no header matched; an empty string is cached and, being
                    // empty, triggers a new fetch on the next call.
                    cookie = cookieStrBuff.toString();
                    TranslateUtil.cookie = cookie;
                    // 86400000 ms is 24 hours.
                    cookieExpiry = System.currentTimeMillis() + 86400000L;
                }
                response.close();
            }
        } catch (Exception e) {
            AppLog.error("TranslateRequest", "---Exception=" + e);
            e.printStackTrace();
        }
        return cookie;
    }
}
