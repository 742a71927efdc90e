/*
 * Stand-in for the ad SDK's full-screen ad (ads are a service that is not rebuilt here).
 * After loadAd it counts as loaded; show() shows nothing and closes at once, so the
 * caller's onAdClosed runs as it would after a real ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Counts as loaded at once with no callback, whereas the SDK loads over the network and
	 * reports through the listener later.
	 */
	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * The SDK calls onAdClosed only when the user dismisses the ad; here it runs before show()
	 * returns.
	 */
	public void show() {
		loaded = false;
		if (adListener != null) {
			adListener.onAdClosed();
		}
	}
}
