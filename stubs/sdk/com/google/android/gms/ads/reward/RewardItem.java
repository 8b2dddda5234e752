/* Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves: it loads and shows no ads. */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
