// Stand-in for the ads SDK's InterstitialAd (an ad service: not rebuilt). No ad ever loads, so
// isLoaded() answers false and callers go on at once. Called members only.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void loadAd(AdRequest adRequest) {}

    /** Whether an ad is loaded: never here. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void show() {}

    public void setAdListener(AdListener adListener) {}
}
