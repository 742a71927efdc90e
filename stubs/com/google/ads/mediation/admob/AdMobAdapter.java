/*
 * Stand-in for the ad SDK's mediation adapter class (ads are a service that is not rebuilt here).
 * Only its class is used, as the key of an extras bundle.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
