/*
 * Stand-in for a second ad network's helper (ads are a service that is not rebuilt here).
 * It loads nothing.
 */
package com.blurphoto;

import android.content.Context;

public class AdUtils {
	public static void loadFBInterstitialAd2(Context context, String placementId) {
	}
}
