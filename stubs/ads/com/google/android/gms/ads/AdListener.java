// Stand-in for the ads SDK's AdListener (an ad service: not rebuilt). Called members only.
package com.google.android.gms.ads;

public class AdListener {
    /** The shown ad was closed. */
    public void onAdClosed() {}

    public void onAdFailedToLoad(int errorCode) {}
}
