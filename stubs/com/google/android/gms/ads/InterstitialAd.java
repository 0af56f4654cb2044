// Stand-in for Google Mobile Ads' InterstitialAd (ads library not served here): never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    /** Always false: the stand-in serves no ads. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
