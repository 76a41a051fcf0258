// Stand-in for Google Play services' NativeExpressAdView: a native ad view that shows nothing; a load reports onAdLoaded at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends AdView {

	public NativeExpressAdView(Context context) {
		super(context);
	}

	public NativeExpressAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
