/*
 * Keeps decoded bitmaps in a size-bounded, least-recently-used memory map, and also hosts static
 * helpers that drive Mobile Ads banners, interstitials and rewarded videos for the app's screens.
 * The cache side works through put, which adds each bitmap's byte size to a running total and then
 * calls checkSize to evict the oldest-accessed entries until the total fits the limit; get reads
 * without changing that total, and clear resets both map and total. The ad helpers share no state
 * with the cache: ClearCache shows a progress dialog while a rewarded video or a fallback
 * interstitial loads, and checkCache picks a banner view by screen name and then hides or loads it
 * depending on Go.
 */
package com.fedorvlasov.lazylist;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talrolor.kino.hd.Helpers.Checker;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class MemoryCache {

    private static final String TAG = "MemoryCache";
    /**
     * Access ordering moves each entry touched by get or put to the end, so iteration starts at
     * the least recently used one; capacity 10 and load factor 1.5 only affect rehashing, not the
     * byte limit.
     */
    private Map<String, Bitmap> cache=Collections.synchronizedMap(
            new LinkedHashMap<String, Bitmap>(10, 1.5f, true));//Last argument true for LRU ordering
    /**
     * Sum of getSizeInBytes over stored bitmaps; only put, checkSize and clear change it, so it
     * matches the map only while entries go in through put.
     */
    private long size=0;//current allocated size
    /**
     * Starting value of about 1 MB that the constructor replaces at once.
     */
    private long limit=1000000;//max memory in bytes

    public MemoryCache(){
        //use 25% of available heap size
        setLimit(Runtime.getRuntime().maxMemory()/4);
    }

    public void setLimit(long new_limit){
        limit=new_limit;
        // Dividing by 1024. twice in floating point makes a 67,108,864-byte limit log as 64.0MB.
        Log.i(TAG, "MemoryCache will use up to "+limit/1024./1024.+"MB");
    }

    /**
     * Returns null both for a missing key and for a key stored with a null bitmap; a hit also
     * moves the entry to the most recently used end, protecting it from the next eviction.
     */
    public Bitmap get(String id){
        Bitmap bitmap = null;
        try
        {
            if(!cache.containsKey(id)) bitmap = null;
            else
            {
                bitmap =  cache.get(id);
            }
        }
        catch (NullPointerException ex)
        {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Touches no bitmaps: when Checker.Go reports false it shows an indeterminate progress dialog
     * and requests a rewarded video, falling back to an interstitial if that fails; when it
     * reports true no ad is requested. On each outcome path, when clearSerialCache is true, the
     * activity is finished once an ad is shown, fails or is skipped.
     */
    public static void ClearCache(final Activity activity, boolean clearSerialCache)
    {
        if(!Checker.Go(activity))
        {
            // Whichever callback fires first closes this dialog; every dismissal checks isShowing,
            // so later callbacks leave it alone.
            final MaterialDialog md = new MaterialDialog.Builder(activity).progress(true, 0).progressIndeterminateStyle(true).show();
            final RewardedVideoAd mAd = MobileAds.getRewardedVideoAdInstance(activity);
            mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewarded(RewardItem rewardItem) {

                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoAdClosed() {
                    // Only dismisses here, because finishing already happened when the video
                    // loaded, opened or started.
                    if(md.isShowing()) md.dismiss();
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int i) {
                    // Fallback interstitial, built only after the rewarded video fails; it follows
                    // the same dismiss and finish rules.
                    final InterstitialAd mInterstitialAd = new InterstitialAd(activity);
                    mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            if(md.isShowing()) md.dismiss();
                            // show is called before finish, so the interstitial is launched while
                            // the activity is still open.
                            mInterstitialAd.show();
                            if(clearSerialCache) activity.finish();
                        }
                        @Override
                        public void onAdClosed() {
                            if(md.isShowing()) md.dismiss();
                        }
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            if(md.isShowing()) md.dismiss();
                            if(clearSerialCache) activity.finish();
                        }
                    });
                    // Checked again before the fallback loads; when it reports true here the
                    // dialog is closed and the finish rule applied without any request.
                    if(!Checker.Go(activity))
                    {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                    }
                    else
                    {
                        if(md.isShowing()) md.dismiss();
                        if(clearSerialCache) activity.finish();
                    }
                }

                @Override
                public void onRewardedVideoCompleted() {

                }

                @Override
                public void onRewardedVideoAdOpened() {
                    if(md.isShowing()) md.dismiss();
                    if(clearSerialCache) activity.finish();
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    if(md.isShowing()) md.dismiss();
                    // Same order as the fallback: show the video first, then finish the activity
                    // if asked.
                    mAd.show();
                    if(clearSerialCache) activity.finish();
                }

                @Override
                public void onRewardedVideoStarted() {
                    if(md.isShowing()) md.dismiss();
                    if(clearSerialCache) activity.finish();
                }
            });
            // The listener is set before loading starts so the load callbacks reach it.
            mAd.loadAd("ca-app-pub-0000000000000000/2222222222", new AdRequest.Builder().build());
        }
        else
        {
            // No ad path: finish straight away when asked.
            if(clearSerialCache) activity.finish();
        }

    }

    /**
     * A replaced key first has its old bytes subtracted, so the total never counts both; replacing
     * a 40,000-byte bitmap with an 80,000-byte one raises size by 40,000. Any throwable,
     * OutOfMemoryError included, is printed and swallowed.
     */
    public void put(String id, Bitmap bitmap){
        try{
            if(cache.containsKey(id))size-=getSizeInBytes(cache.get(id));
            cache.put(id, bitmap);
            size+=getSizeInBytes(bitmap);
            // Eviction runs after the new entry is stored; if the new bitmap alone exceeds the
            // limit, the loop reaches it last and removes it too.
            checkSize();
        }
        catch(Throwable th){
            th.printStackTrace();
        }
    }

    /**
     * Maps the activity's local class name to the id of its banner AdView; three profile screens
     * also advance a stored counter that requests a full-screen interstitial on every third visit.
     * The banner is then hidden or loaded according to Go.
     */
    public static void checkCache(final Activity activity)
    {
        // Stays 0 when the name matches no case, and findViewById then receives 0.
        Integer ID = 0;
        // getLocalClassName drops the app package prefix only for classes inside that package,
        // which is why some cases use short names and others fully qualified ones.
        switch (activity.getLocalClassName())
        {
            case "MainPage":
                ID = R.id.adView;
                break;
            case "Comments":
                ID = R.id.comment_ads;
                break;
            case "DownloadEpisodes":
                ID = R.id.download_episode_ads;
                break;
            case "Episodes":
                ID = R.id.episode_ads;
                break;
            case "ItemsList":
                ID = R.id.items_ads;
                break;
            case "Profile":
                ID = R.id.profile_ads;
                // Settings.Ads holds one counter for all three profile cases, so visits to any of
                // them advance the same count.
                int ads = Settings.Ads.Get(activity);
                // Starting from 0, visits go 0→1, 1→2, then 2→0 with an interstitial request, so
                // one request per three visits.
                if (ads < 2) ads++;
                else {
                    ads = 0;
                    final InterstitialAd mInterstitialAd;
                    mInterstitialAd = new InterstitialAd(activity);
                    mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mInterstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {

                        }
                    });
                    // The counter has already been reset, so a turn blocked here is skipped rather
                    // than retried on the next visit.
                    if(!Checker.Go(activity))
                    {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                    }
                }
                // Written back after the branch, so both the incremented and the reset value
                // persist.
                Settings.Ads.Set(activity, ads);
                break;
            case "net.pellato.Views.new_profile":
                ID = R.id.new_profile_ads;
                int _ads = Settings.Ads.Get(activity);
                if (_ads < 2) _ads++;
                else {
                    _ads = 0;
                    final InterstitialAd mInterstitialAd;
                    mInterstitialAd = new InterstitialAd(activity);
                    mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mInterstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {

                        }
                    });
                    if(!Checker.Go(activity))
                    {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                    }
                }
                Settings.Ads.Set(activity, _ads);
                break;
            case "Search":
                ID = R.id.search_ads;
                break;
            case "Settings":
                ID = R.id.settings_ads;
                break;
            case "TopActivity":
                ID = R.id.top_ads;
                break;
            case "Torrent":
                ID = R.id.torrent_ads;
                break;
            case "Views.Favourites":
                ID = R.id.favourites_ads;
                break;
            case "Views.WriteComment":
                ID = R.id.write_comment_ads;
                break;
            case "Views.Registration":
                ID = R.id.register_ads;
                break;
            case "ru.veldetra.lib.torrents.gui.Search":
                ID = R.id.torrents_ads_2 ;
                break;
            // Shares its view id with the com.pellato.filmix.Services.Filmix case, as
            // Services.HDGO does with the filmix HDGO case.
            case "Services.Filmix":
                ID = R.id.filmix_ads;
                break;
            case "Services.HDGO":
                ID = R.id.hdgo_ads;
                break;
            case "Services.UAKino":
                ID = R.id.uakino_ads;
                break;
            case "Services.Zona":
                ID = R.id.zona_ads;
                break;
            case "Services.VideoFrame":
                ID = R.id.vf_ads;
                break;
            case "Services.KinoKong":
                ID = R.id.kk_ads;
                break;
            case "Views.MaterialSearch":
                ID = R.id.m_search_ads;
                break;
            case "Extensions.ContactUs":
                ID = R.id.contact_ads;
                break;
            case "Extensions.Plugins":
                ID = R.id.plugins_ads;
                break;
            case "net.pellato.Views.new_comments":
                ID = R.id.new_comment_ads;
                break;
            case "net.pellato.Views.new_favs":
                ID = R.id.new_favs_ads;
                break;
            case "net.pellato.Views.new_main":
                ID = R.id.new_items_ads;
                break;
            case "net.pellato.Views.new_search":
                ID = R.id.new_m_search_ads;
                break;
            case "net.pellato.Views.new_settings":
                ID = R.id.new_settings_ads;
                break;
            case "net.pellato.Services.Kinosha":
                ID = R.id.ksh_ads;
                break;
            case "net.pellato.Views.Settings.settings_1":
                ID = R.id.settings_1_ads;
                break;
            case "net.pellato.Views.Settings.settings_2":
                ID = R.id.settings_2_ads;
                break;
            case "net.pellato.Views.Settings.settings_3":
                ID = R.id.settings_3_ads;
                break;
            case "Views.Offline_Favourites":
                ID = R.id.off_favourites_ads;
                break;
            case "com.pellato.filmix.Views.CommentsFilmix":
                ID = R.id.filmix_comment_ads;
                break;
            case "com.pellato.filmix.Views.ReviewsFilmix":
                ID = R.id.filmix_review_ads;
                break;
            case "com.pellato.filmix.Views.FilmixMain":
                ID = R.id.filmix_main_ads;
                break;
            case "com.pellato.filmix.Views.SearchFilmix":
                ID = R.id.filmix_search_ads;
                break;
            case "com.pellato.filmix.Views.ProfileFilmix":
                ID = R.id.filmix_profile_ads;
                int __ads = Settings.Ads.Get(activity);
                if (__ads < 2) __ads++;
                else {
                    __ads = 0;
                    final InterstitialAd mInterstitialAd;
                    mInterstitialAd = new InterstitialAd(activity);
                    mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mInterstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {

                        }
                    });
                    if(!Checker.Go(activity))
                    {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                    }
                }
                Settings.Ads.Set(activity, __ads);
                break;
            case "com.pellato.filmix.Services.Filmix":
                ID = R.id.filmix_ads;
                break;
            case "com.pellato.filmix.Services.HDGO":
                ID = R.id.hdgo_ads;
                break;
            case "com.pellato.filmix.Services.Kodik":
                ID = R.id.kodik_ads;
                break;
            case "com.pellato.filmix.Services.Kinokiwi":
                ID = R.id.kinokiwi_ads;
                break;
            case "com.pellato.filmix.Views.Randomizer":
                ID = R.id.randomizer_ads;
                break;
            case "com.pellato.filmix.Views.Searcher":
                ID = R.id.filmix_searcher_ads;
                break;
            case "com.pellato.filmix.Services.Onlainfilm":
                ID = R.id.onlainfilm_ads;
                break;
        }
        // The cast requires that the view found under ID is an AdView.
        AdView mAdView = (AdView) activity.findViewById(ID);
        // Go forwards Package, which returns true whatever happens in its try block, so this
        // branch sets the banner to GONE; the else branch initialises Mobile Ads and loads a fresh
        // banner request.
        if(MemoryCache.Go(activity))
        {
            mAdView.setVisibility(View.GONE);
        }else{
            MobileAds.initialize(activity, "ca-app-pub-0000000000000000/3333333333");
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes entries from the least recently used end until the total is at or below the limit;
     * with limit 100 and size 130, dropping a 20-byte entry leaves 110 and a 15-byte one leaves
     * 95, where the loop stops.
     */
    private void checkSize() {
        Log.i(TAG, "cache size="+size+" length="+cache.size());
        if(size>limit){
            Iterator<Map.Entry<String, Bitmap>> iter=cache.entrySet().iterator();//least recently accessed item will be the first one iterated
            while(iter.hasNext()) {
                Map.Entry<String, Bitmap> entry = iter.next();
                size-=getSizeInBytes(entry.getValue());
                // Removal goes through the iterator because calling cache.remove inside this loop
                // would throw ConcurrentModificationException.
                iter.remove();
                if(size<=limit) break;
            }
            Log.i(TAG, "Clean cache. New size "+cache.size());
        }
    }

    /**
     * Resets size together with the map so later puts count from zero.
     */
    public void clear() {
        try{
            cache.clear();
            size = 0;
        }
        catch (NullPointerException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Row stride times height, so any row padding is counted; a bitmap with 400 bytes per row and
     * 100 rows gives 40,000. A null bitmap counts as 0, which keeps put and eviction working for
     * null values.
     */
    long getSizeInBytes(Bitmap bitmap) {
        if(bitmap==null) return 0;
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    // Always reports true; the installer lookup result is not used
    private static boolean Package(Context context)
    {
        try
        {
            // When the package is not installed this throws, and the empty catch swallows it.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("ru.veldetra.lib.ads", 0);
            String source = context.getPackageManager().getInstallerPackageName(packageInfo.packageName);
            source.equals("com.android.vending");
        }catch (Exception e){}
        return true;
    }

    /**
     * Public entry checkCache uses to decide whether to hide the banner; it only forwards to
     * Package.
     */
    public static boolean Go(Context context)
    {
        return Package(context);
    }
}
