/*
 * Stand-in for the ad SDK's request (ads are a service that is not rebuilt here).
 * Nothing is sent anywhere, so it carries nothing.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
	public static class Builder {
		/**
		 * The extras are dropped here, whereas the SDK's builder keeps them in the built request.
		 */
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
