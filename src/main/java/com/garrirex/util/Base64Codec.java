/*
 * Converts bytes to URL-safe Base64 and back. The '=' padding stays because NO_PADDING is not set,
 * and decode needs these same flags.
 */
package com.garrirex.util;

import android.util.Base64;

/**
 * URL-safe Base64 without line breaks, so results can serve as file names and preference keys.
 */
public final class Base64Codec {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
