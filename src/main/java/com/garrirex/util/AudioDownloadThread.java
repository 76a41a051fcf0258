/*
 * Runs a blocking OkHttp download on its own thread, writing the body to a temp file and renaming
 * it into place only when it is not empty.
 */
package com.garrirex.util;

import android.os.Handler;
import android.text.TextUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a url into dir/fileName through a temporary file, so a failure leaves no partial
 * file. With a handler it sends what=1, arg1 1 on success and 0 on failure.
 */
public class AudioDownloadThread extends Thread {
	private final String url;
	private final String fileName;
	private final File dir;
	private final Handler handler;
	private final String cookie;

	public AudioDownloadThread(String url, String fileName, File dir, Handler handler) {
		this.url = url;
		this.fileName = fileName;
		this.dir = dir;
		this.handler = handler;
		// Each constructor sets either a handler or a cookie, never both, so a download with a
		// cookie sends no message.
		this.cookie = null;
	}

	public AudioDownloadThread(String url, String fileName, File dir, String cookie) {
		this.url = url;
		this.fileName = fileName;
		this.dir = dir;
		this.handler = null;
		this.cookie = cookie;
	}

	@Override
	public void run() {
		File temp = new File(dir, fileName + ".tmp");
		boolean success = false;
		Response response = null;
		try {
			Request.Builder builder = new Request.Builder().url(url);
			if (!TextUtils.isEmpty(cookie)) {
				builder.addHeader("Cookie", cookie);
			}
			// A new client for each download; execute blocks this thread until the response
			// arrives.
			response = new OkHttpClient().newCall(builder.build()).execute();
			if (response.isSuccessful()) {
				dir.mkdirs();
				InputStream in = response.body().byteStream();
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
				// Zero bytes count as failure, so an empty body never replaces the target.
				success = temp.length() > 0 && temp.renameTo(new File(dir, fileName));
			}
		} catch (Exception e) {
			// IOException, or IllegalArgumentException for a url okhttp cannot parse
			AppLog.error("AudioDownloadThread", "download failed: " + e);
		} finally {
			if (response != null) {
				response.close();
			}
			temp.delete();
		}
		if (handler != null) {
			// Sent from this thread, but handled on the handler's looper; arg2 is always 0.
			handler.sendMessage(handler.obtainMessage(1, success ? 1 : 0, 0));
		}
	}
}
