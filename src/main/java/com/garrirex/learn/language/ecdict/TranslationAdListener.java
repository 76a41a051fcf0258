package com.garrirex.learn.language.ecdict;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Shows the activity's ad view once an ad has loaded. Every other callback only defers to
 * AdListener.
 */
final class TranslationAdListener extends AdListener {
	/***
	 * Called when an ad failed to load.
	 * 
	 * @param errorCode
	 *            the error code of the failed request.
	 */
	@Override
	public final void onAdFailedToLoad(int errorCode) {
		super.onAdFailedToLoad(errorCode);
	}

	/***
	 * Called when an ad opens an overlay that covers the screen.
	 */
	@Override
	public final void onAdOpened() {
		super.onAdOpened();
	}

	/***
	 * Called when the user has left the application.
	 */
	@Override
	public final void onAdLeftApplication() {
		super.onAdLeftApplication();
	}

	/***
	 * Called when an overlay that covers the screen is closed.
	 */
	@Override
	public final void onAdClosed() {
		super.onAdClosed();
	}

	@Override
	public final void onAdLoaded() {
		super.onAdLoaded();
		// Guards against the field being null when the load completes.
		if (activity.adView != null) {
			activity.adView.setVisibility(View.VISIBLE);
		}
	}

	TranslationAdListener(TranslationActivity activity) {
		this.activity = activity;
	}

	final TranslationActivity activity;
}
