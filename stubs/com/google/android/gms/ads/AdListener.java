/*
 * Stand-in for the ad SDK's listener (ads are a service that is not rebuilt here).
 */
package com.google.android.gms.ads;

/**
 * Only onAdClosed exists here; the SDK's listener also has callbacks for loading and failing to
 * load.
 */
public abstract class AdListener {
	public void onAdClosed() {
	}
}
