// Stand-in for the ads SDK's AdSize (an ad service: not rebuilt). Called members only.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
