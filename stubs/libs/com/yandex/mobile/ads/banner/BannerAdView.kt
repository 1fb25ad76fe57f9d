// Stand-in for this banner ad SDK's banner classes, which no registry serves. The banner stays
// hidden and every load reports that no ad came.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

class AdSize(val width: Int, val height: Int) {
    companion object {
        val FULL_SCREEN = AdSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val BANNER_320x100 = AdSize(320, 100)

        fun flexibleSize(width: Int, height: Int) = AdSize(width, height)
    }
}

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(adRequestError: AdRequestError)
    fun onImpression(impressionData: ImpressionData?)
    fun onAdClicked()
    fun onLeftApplication()
    fun onReturnedToApplication()
}

class BannerAdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var bannerAdEventListener: BannerAdEventListener? = null

    init {
        visibility = GONE
    }

    // Nothing is ever shown, so the size is not kept.
    fun setAdSize(adSize: AdSize) {}

    fun loadAd(adRequest: AdRequest) {
        bannerAdEventListener?.onAdFailedToLoad(AdRequestError(NO_AD, "no ad service in this build"))
    }

    // No ad was ever loaded, so there is nothing to release.
    fun destroy() {}

    companion object {
        private const val NO_AD = 4
    }
}
