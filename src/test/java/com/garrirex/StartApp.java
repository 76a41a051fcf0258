/*
 * Command-line entry point that runs the nested test Run in-process. It sets system properties,
 * passes an optional start word on and exits with 0 or 1 from the JUnit result. Run starts the app
 * through the splash into DashActivity, prints the card's texts and saves a PNG of the whole
 * window.
 */
package com.garrirex;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.util.PreferencesWrapper;
import com.hooge.learn.language.ecdict.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start command: runs the app under Robolectric as a phone would and prints the word card. */
public class StartApp {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// The first argument becomes the start word, which Run reads back from this property.
		if (args.length > 0) System.setProperty("start.word", args[0]);
		// Remote hosts stay unreached: anything not on loopback goes to a closed local port.
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", "9");
		}
		// Prints the stack trace of each failure; the exit status is 1 if any test failed.
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void start() throws Exception {
			String word = System.getProperty("start.word");
			// Saved before the app starts, so DashActivity opens on this word instead of the
			// default.
			if (word != null) new PreferencesWrapper(RuntimeEnvironment.getApplication(), null).saveString("search_word", word);
			DashActivity dash = AppTestSupport.startDash().get();
			System.out.println("started: " + dash.getClass().getName());
			print(dash.findViewById(R.id.content_layout));
			View root = dash.getWindow().getDecorView();
			// setup has already laid out the window, so the decor view has its real size. NATIVE
			// graphics mode makes the draw produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/start.png");
		}

		private static void print(View view) {
			// Depth-first: prints each non-empty TextView in view order; other leaf views are
			// skipped.
			if (view instanceof TextView) {
				CharSequence text = ((TextView) view).getText();
				if (text.length() > 0) System.out.println(text);
			} else if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
