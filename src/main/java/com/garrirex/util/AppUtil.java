/*
 * Static helpers for storage paths, copying the two dictionary databases out of the assets, device
 * and version lookups, font sizes and text conversion. getExternalDataPath is the root that the
 * audio, download and database paths build on. getDatabaseFile alone decides where a database
 * lives, so checkDatabase and copyDatabase always agree on it. checkDatabase copies only what is
 * missing, while prepareDatabase overwrites both.
 */
package com.garrirex.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.icu.text.Transliterator;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import com.hooge.learn.language.ecdict.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AppUtil {
	/**
	 * The dictionary databases: the asset names, the file names and DictQuery's prefixes alike.
	 */
	private static final String[] databaseNames = {".e2c", ".c2e"};
	/**
	 * Created on first use inside the synchronized toTraditional and then reused, so all callers
	 * share one converter.
	 */
	private static Transliterator traditionalConverter;

	/**
	 * The app's folder on external storage, ending in "/"; the internal files folder when there is
	 * none.
	 */
	public static String getExternalDataPath(Context context) {
		File dir = context.getExternalFilesDir(null);
		// Falls back to the internal folder when getExternalFilesDir returns null. The trailing
		// slash lets callers append a name directly, so ".e2c" becomes a file inside that folder.
		return (dir != null ? dir : context.getFilesDir()).getAbsolutePath() + "/";
	}

	public static String getAudioDirPath(Context context) {
		return getExternalDataPath(context) + "audio/";
	}

	public static String getDownloadPath(Context context) {
		return getExternalDataPath(context) + "download/";
	}

	/**
	 * Where DbHandler finds a database: on external storage when mounted, else the databases
	 * folder that its fallback opens.
	 */
	private static File getDatabaseFile(Context context, String name) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return new File(getExternalDataPath(context) + name);
		}
		return context.getDatabasePath(name);
	}

	/**
	 * True when both databases are in place, copying a missing one out of the assets first.
	 */
	public static boolean checkDatabase(Context context) {
		for (String name : databaseNames) {
			// Stops at the first missing database that cannot be copied, so later names go
			// unchecked. An existing file is never copied again, even if it is empty.
			if (!getDatabaseFile(context, name).exists() && !copyDatabase(context, name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies both databases out of the assets again, replacing the old ones.
	 */
	public static void prepareDatabase(Context context) {
		for (String name : databaseNames) {
			// Results are ignored; a copy that fails leaves the existing file in place.
			copyDatabase(context, name);
		}
	}

	// Copies into a temporary file first, so a failed copy (no space) leaves no partial database.
	private static boolean copyDatabase(Context context, String name) {
		File file = getDatabaseFile(context, name);
		File temp = new File(file.getPath() + ".tmp");
		InputStream in = null;
		OutputStream out = null;
		try {
			// The result is ignored; if the folder still does not exist, the FileOutputStream
			// fails with an IOException and the method returns false.
			file.getParentFile().mkdirs();
			in = context.getAssets().open(name);
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			out.close();
			out = null;
			// The copy succeeds only if the rename does; on false, any older database stays
			// untouched.
			return temp.renameTo(file);
		} catch (IOException e) {
			AppLog.error("AppUtil", "copy " + name + " failed: " + e);
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
			// Runs on every path. After a rename the temp name no longer exists; after a failure
			// this removes the partial copy. A folder that is not empty cannot be deleted this
			// way, so it stays.
			temp.delete();
		}
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@SuppressWarnings("deprecation")
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Free space where the databases go, in MB.
	 */
	public static String getMemorySize() {
		File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
		try {
			// Integer division rounds down to whole MB, e.g. 1,572,864 free bytes gives "1MB". A
			// path StatFs rejects gives "unknown".
			return (new StatFs(dir.getPath()).getAvailableBytes() / (1024 * 1024)) + "MB";
		} catch (IllegalArgumentException e) {
			return "unknown";
		}
	}

	/**
	 * Text size in sp: headwords largest, list words next, meanings and phonetics, then small
	 * lines; each font size setting step adds 2sp.
	 */
	public static float getFontSize(int fontSizeSetting, int viewId) {
		float size;
		if (viewId == R.id.content_card_word) {
			size = 24;
		} else if (viewId == R.id.simple_word || viewId == R.id.history_word || viewId == R.id.stared_word) {
			size = 20;
		} else if (viewId == R.id.traditional_word || viewId == R.id.create_time) {
			size = 14;
		} else {
			size = 16;
		}
		// Negative settings count as 0. E.g. setting 2 on content_card_word gives 24 + 2 × 2 = 28,
		// and setting -1 on create_time stays at 14.
		return size + 2 * Math.max(fontSizeSetting, 0);
	}

	public static synchronized String toTraditional(String text) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		if (traditionalConverter == null) {
			traditionalConverter = Transliterator.getInstance("Simplified-Traditional");
		}
		return traditionalConverter.transliterate(text);
	}

	/**
	 * Drops spaces, punctuation and symbols from Chinese input; characters and letters stay.
	 */
	public static String normalizeWord(String text) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		// Each run of whitespace, punctuation or symbols is removed, e.g. "中 国！" becomes "中国" and
		// "，。" becomes empty.
		return text.replaceAll("[\\s\\p{P}\\p{S}]+", "");
	}

	/**
	 * A time in milliseconds, given as text, as date and time; other text comes back as it is.
	 */
	public static String formatDate(String millisText) {
		try {
			// Uses the device's default time zone, and Locale.US keeps the digits ASCII. Null or
			// non-numeric text makes parseLong throw, so it comes back unchanged.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(Long.parseLong(millisText)));
		} catch (NumberFormatException e) {
			return millisText;
		}
	}

	/**
	 * XOR of each byte with the key's UTF-8 bytes, repeated; the sample dictionary's builder uses
	 * the same scheme. Null data gives an empty array.
	 */
	public static byte[] decrypt(byte[] data, String key) {
		if (data == null) {
			return new byte[0];
		}
		byte[] keyBytes = key.getBytes(Charset.forName("UTF-8"));
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The key repeats by index modulo its length, e.g. with a 3-byte key, data byte 4 uses
			// key byte 1. A key with no bytes copies the data unchanged, and applying the method
			// twice with one key restores the input.
			result[i] = keyBytes.length == 0 ? data[i] : (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
		}
		return result;
	}
}
