/*
 * Shows a rewarded video ad behind a non-cancelable loading dialog, thanking the user when a
 * reward is granted. If the video fails to load, it loads an interstitial ad instead, and the
 * dialog is closed once that ad loads or fails. The listener is attached before loadAd so every
 * callback is caught.
 */
package ru.talrolor.kino.hd.Extensions;

import android.content.Context;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import ru.talrolor.kino.hd.R;

public class Reward {

    /**
     * Shared across calls; each Show replaces it and its listener, so only the latest request's
     * callbacks act.
     */
    private static RewardedVideoAd mAd;

    public static void Show(final Context c)
    {
        final MaterialDialog dialog = new MaterialDialog.Builder(c)
                .progressIndeterminateStyle(true).progress(true, 0).content(R.string.getting_ads).cancelable(false).build();
        dialog.show();

        // Uses the rewarded ad instance from the Mobile Ads library for the given context.
        mAd = MobileAds.getRewardedVideoAdInstance(c);
        mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // The ad is shown as soon as it loads, then the blocking dialog is removed.
                mAd.show();
                dialog.dismiss();
            }

            @Override
            public void onRewardedVideoAdOpened() {}

            @Override
            public void onRewardedVideoStarted() {}

            @Override
            public void onRewardedVideoAdClosed() {}

            @Override
            public void onRewarded(RewardItem reward) {
                Toast.makeText(c, R.string.thanks_for_help, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {}

            // Fallback: the interstitial is loaded only after the rewarded video fails, and it
            // gives no reward message.
            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                final InterstitialAd mInterstitialAd = new InterstitialAd(c);
                mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        dialog.dismiss();
                        mInterstitialAd.show();
                    }

                    @Override
                    public void onAdClosed() { dialog.dismiss(); }

                    @Override
                    public void onAdFailedToLoad(int errorCode) { dialog.dismiss(); }
                });

                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }

            @Override
            public void onRewardedVideoCompleted() {}
        });
        mAd.loadAd("ca-app-pub-0000000000000000/1111111111",new AdRequest.Builder().build());
    }
}
