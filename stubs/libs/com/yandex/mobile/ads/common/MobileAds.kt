// Stand-in for this banner ad SDK's common classes, which no registry serves. The ad service is
// not part of the build: initialising only reports completion, and no request brings an ad.
package com.yandex.mobile.ads.common

import android.content.Context

object MobileAds {
    fun initialize(context: Context, listener: InitializationListener) = listener.onInitializationCompleted()
}

fun interface InitializationListener {
    fun onInitializationCompleted()
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdRequestError(val code: Int, val description: String)

class ImpressionData
