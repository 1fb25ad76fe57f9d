/*
 * Builds a pool of banner views for a feed or shared-zone screen, loads them one at a time and
 * hands them out by position. loadBannerAd starts one view and registers a listener that, on its
 * first load or failure, calls loadBannerAd for the next index. This chain walks the range until
 * lastIndex or the list end clears that queue's adsLoading flag. For shared-zone types the pool
 * has two halves: szSetTrigger decides which half getForShow serves, and szPrepare flips it and
 * reloads the other half. pause, resume and destroy pass lifecycle calls on to the views.
 */
package com.mt.app.spaces.classes

import android.content.Context
import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.ReklamaController
import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

class AdsHub(context: Context, private val mType: Int) {
    private val mYandexAdsList: MutableList<BannerAdView> = ArrayList()
    private val mAdMobAdsList: MutableList<AdView> = ArrayList()
    private val inRussia = true
    private var szSetTrigger = true
    /**
     * One flag per load queue. Slot 0 covers the first half of the pool (or the whole list for
     * LENTA), and slot 1 covers the second half.
     */
    private val adsLoading = arrayListOf(false, false)

    object TYPE {
        const val LENTA = 1
        const val SHARED_ZONE = 2
        const val SHARED_ZONE_SHORT = 3
        const val SHARED_ZONE_SEARCH = 4
    }

    private inner class YandexSpacAdListener(val loadQueue: Int, val index: Int, val next: Boolean, val lastIndex: Int? = null) : BannerAdEventListener {
        /**
         * Makes each listener advance the chain at most once, even if the load or failure callback
         * fires again for the same view.
         */
        var firstLoad = true

        override fun onAdLoaded() {
            if(firstLoad) {
                // A loaded banner hands over to the next index with next = true, so the queue's
                // own busy flag does not stop it.
                loadBannerAd(loadQueue, index + 1, true, lastIndex)
                firstLoad = false
            }
        }
        override fun onAdFailedToLoad(adRequestError: AdRequestError) {
            val errorDescription = String.format(
                "code: %d, description: %s",
                adRequestError.code,
                adRequestError.description
            )

            Log.e(
                "ERROR",
                "The previous yandex banner ad failed to load with error: $errorDescription. Attempting to load the next banner ad in the items list."
            )

            if(firstLoad) {
                loadBannerAd(loadQueue, index + 1, true, lastIndex)
                firstLoad = false
            }
        }
        override fun onImpression(impressionData: ImpressionData?) { }
        override fun onAdClicked() { }
        override fun onLeftApplication() { }
        override fun onReturnedToApplication() { }
    }

    private inner class AdMobSpacAdListener(val loadQueue: Int, val index: Int, val next: Boolean, val lastIndex: Int? = null) : AdListener() {
        var firstLoad = true

        override fun onAdFailedToLoad(loadAdError: LoadAdError ) {
            val errorDescription = String.format("domain: %s, code: %d, message: %s",
                loadAdError.getDomain(),
                loadAdError.getCode(),
                loadAdError.getMessage())

            Log.e(
                "ERROR",
                "The previous google banner ad failed to load with error: $errorDescription. Attempting to load the next banner ad in the items list."
            )

            if(firstLoad) {
                loadBannerAd(loadQueue, index + 1, true, lastIndex)
                firstLoad = false
            }
        }
        override fun onAdLoaded() {
            super.onAdLoaded()

            if(firstLoad) {
                loadBannerAd(loadQueue, index + 1, true, lastIndex)
                firstLoad = false
            }
        }
    }

    private fun createAdMobAdsView(context: Context, type: Int): AdView {
        val adView = AdView(context)
        adView.adSize = getAdSize(context)
        adView.adUnitId = TYPE_TO_AD_MOB_UNIT_ID[type]!!

        return adView
    }

    private fun createYandexAdsView(context: Context, type: Int): BannerAdView {
        val adView = BannerAdView(context)
        // Full screen width with the height of a 320x100 banner.
        adView.setAdSize(AdSize.flexibleSize(AdSize.FULL_SCREEN.width, AdSize.BANNER_320x100.height))
        // If the unit ids have not been filled in yet, the view is created without an ad unit id.
        if(yandexInitialized())
            adView.adUnitId = TYPE_TO_YANDEX_UNIT_ID[type]!!

        return adView
    }

    private fun getAdSize(context: Context): com.google.android.gms.ads.AdSize {
        // The screen width in dp is used as the ad width.
        val display = SpacesApp.getInstance().resources.displayMetrics
        val density = display.density

        val adWidthPixels = display.widthPixels
        // For example, 1080 px at density 2.75 gives a width of 392 dp.
        val adWidth = (adWidthPixels.toFloat() / density).toInt()

        // Uses mType rather than the type passed to createAdMobAdsView: short and search types get
        // an anchored adaptive size, and the others get an inline adaptive size.
        return if (mType == TYPE.SHARED_ZONE_SHORT || mType == TYPE.SHARED_ZONE_SEARCH)
            com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
        else
            com.google.android.gms.ads.AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, adWidth)
    }

    // loads the banners of one queue one after another, each listener starts the next one
    private fun loadBannerAd(loadQueue: Int, index: Int, next: Boolean, lastIndex: Int? = null) {
        val adView = if(inRussia) mYandexAdsList else mAdMobAdsList

        // end of the queue reached: it is no longer loading
        if(index >= (lastIndex ?: adView.size))
            adsLoading[loadQueue] = false
        else {
            // a queue that is already loading is only continued by its own listeners
            if(adsLoading[loadQueue] && !next)
                return

            // Set before the load starts, so a later outside call with next = false returns early
            // at the check above until this chain reaches its end.
            adsLoading[loadQueue] = true

            if(inRussia) {
                with(adView[index] as BannerAdView) {
                    bannerAdEventListener = YandexSpacAdListener(loadQueue, index, next, lastIndex)
                    loadAd(AdRequest.Builder().build())
                }
            } else {
                with(adView[index] as AdView) {
                    adListener = AdMobSpacAdListener(loadQueue, index, next, lastIndex)

                    loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
                }
            }
        }
    }

    // for the shared zone types the second half of the views is used while szSetTrigger is set
    fun getForShow(index: Int): View? {
        val preloadCntNull = 0
        // For SHARED_ZONE with the trigger set, getForShow(1) returns view 5; with the trigger
        // cleared it returns view 1. LENTA always uses offset 0.
        val preloadCnt = ((mType == TYPE.SHARED_ZONE || mType == TYPE.SHARED_ZONE_SHORT || mType == TYPE.SHARED_ZONE_SEARCH) && szSetTrigger).let {
            if (it) TYPE_TO_PRELOAD_CNT[mType]!! else preloadCntNull
        }

        val showIndex = preloadCnt + index

        // Also returns null when no views were created, for example when ads are off for the user.
        if (showIndex >= (if (inRussia) mYandexAdsList else mAdMobAdsList).size)
            return null

        val forShow = (if(inRussia) mYandexAdsList else mAdMobAdsList)[showIndex] as View
        // The same pooled view can be returned again for the same index, so it is first passed
        // through Toolkit.deleteViewFromParent.
        Toolkit.deleteViewFromParent(forShow)

        return forShow
    }

    init {
        // When the signed-in user has ads turned off, no views are created. getForShow then always
        // returns null, and pause, resume and destroy have nothing to act on.
        if (AppAccountManager.getInstance().isAuth && SpacesApp.getInstance().user!!.isReklamaOff) { }
        else if (mType == TYPE.LENTA || mType == TYPE.SHARED_ZONE || mType == TYPE.SHARED_ZONE_SHORT || mType == TYPE.SHARED_ZONE_SEARCH) {
            val tripleOrDouble = if (mType == TYPE.SHARED_ZONE || mType == TYPE.SHARED_ZONE_SHORT || mType == TYPE.SHARED_ZONE_SEARCH) 2 else
                1

            // SHARED_ZONE creates 4 * 2 = 8 views, and LENTA creates 2 * 1 = 2.
            val preloadCnt = TYPE_TO_PRELOAD_CNT[mType]!! * tripleOrDouble

            for(i in 0 until preloadCnt) {
                if(inRussia)
                    mYandexAdsList.add(createYandexAdsView(context, mType))
                else
                    mAdMobAdsList.add(createAdMobAdsView(context, mType))
            }

            // Shared-zone types start by loading only indices 0 to 3 on queue 0, while LENTA loads
            // its whole list.
            loadBannerAd(0, 0, false,
                if (mType == TYPE.SHARED_ZONE || mType == TYPE.SHARED_ZONE_SHORT || mType == TYPE.SHARED_ZONE_SEARCH)
                    TYPE_TO_PRELOAD_CNT[mType] else null)
        } else
            Log.e("ERROR", "BAD ADS TYPE")
    }

    fun pause() {
        // Only the AdMob views are paused and resumed here; the Yandex views are only destroyed
        // in destroy.
        for(adView in mAdMobAdsList)
            adView.pause()
    }

    fun resume() {
        for(adView in mAdMobAdsList)
            adView.resume()
    }

    fun destroy() {
        for(adView in mAdMobAdsList)
            adView.destroy()
        for(adView in mYandexAdsList)
            adView.destroy()
    }

    // switches to the other preload queue and starts loading it
    fun szPrepare() {
        // Flipped before loading, so the half loaded below is the one getForShow does not serve
        // after this call.
        szSetTrigger = !szSetTrigger

        if (AppAccountManager.getInstance().isAuth
            && SpacesApp.getInstance().user!!.isReklamaOff) { }
        else {
            // With a count of 4: when the trigger is set, queue 0 reloads views 0 to 3 while views
            // 4 to 7 are shown; otherwise queue 1 reloads views 4 to 7.
            if (szSetTrigger) {
                loadBannerAd(0, 0, false, TYPE_TO_PRELOAD_CNT[mType]!!)
            } else
                loadBannerAd(1, TYPE_TO_PRELOAD_CNT[mType]!!, false,
                    TYPE_TO_PRELOAD_CNT[mType]!! * 2)
        }
    }

    companion object {
        /**
         * The number of views in one half of the pool; init doubles it for shared-zone types.
         */
        val TYPE_TO_PRELOAD_CNT: Map<Int, Int> = hashMapOf(
            TYPE.LENTA to 2,
            TYPE.SHARED_ZONE to 4,
            TYPE.SHARED_ZONE_SHORT to 4,
            TYPE.SHARED_ZONE_SEARCH to 4
        )

        val TYPE_TO_AD_MOB_UNIT_ID: Map<Int, String> = hashMapOf(
            TYPE.LENTA to "ca-app-pub-0000000000000000/0000000001",
            TYPE.SHARED_ZONE to "ca-app-pub-0000000000000000/0000000002",
            TYPE.SHARED_ZONE_SHORT to "ca-app-pub-0000000000000000/0000000002",
            TYPE.SHARED_ZONE_SEARCH to "ca-app-pub-0000000000000000/0000000003"
        )

        /**
         * Filled in when ReklamaController.getYandexId calls back from the companion init. Until
         * then yandexInitialized() is false, and new Yandex views get no unit id.
         */
        lateinit var TYPE_TO_YANDEX_UNIT_ID: Map<Int, String>
        fun yandexInitialized() = ::TYPE_TO_YANDEX_UNIT_ID.isInitialized

        init {
            ReklamaController.getYandexId { id ->
                TYPE_TO_YANDEX_UNIT_ID = hashMapOf(
                    TYPE.LENTA to "R-M-${id}-2",
                    TYPE.SHARED_ZONE to "R-M-${id}-1",
                    TYPE.SHARED_ZONE_SHORT to "R-M-${id}-1",
                    TYPE.SHARED_ZONE_SEARCH to "R-M-${id}-3"
                )
            }
        }
    }
}
