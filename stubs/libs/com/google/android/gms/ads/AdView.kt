// Stand-in for this ad SDK, which no registry serves in a usable version. The ad service is not
// part of the build: initialising only reports completion, the banner stays hidden and every load
// reports that no ad came.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) = listener.onInitializationComplete()
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

/**
 * The adaptive height is chosen by the ad service, so both sizes carry only the width.
 */
class AdSize(val width: Int, val height: Int) {
    companion object {
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 0)

        fun getCurrentOrientationInlineAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 0)
    }
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(private val code: Int, private val message: String, private val domain: String) {
    fun getCode() = code
    fun getMessage() = message
    fun getDomain() = domain
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null

    init {
        visibility = GONE
    }

    fun loadAd(adRequest: AdRequest) {
        adListener?.onAdFailedToLoad(LoadAdError(NO_FILL, "no ad service in this build", "ads"))
    }

    // Nothing is loaded or shown, so there is nothing to pause, resume or free.
    fun pause() {}
    fun resume() {}
    fun destroy() {}

    companion object {
        private const val NO_FILL = 3
    }
}
