/* Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves: it loads and shows no ads. */
package com.google.android.gms.ads;

/** Never called: no ad loads. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
