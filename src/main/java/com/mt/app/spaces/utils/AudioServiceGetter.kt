/*
 * Picks the audio service implementation by platform level: below API 30 it uses AudioServiceLT30,
 * otherwise AudioService, both for the live instance and for the class to start. AudioBinder hands
 * out either one as IAudioService.
 */
package com.mt.app.spaces.utils

import android.app.Service
import android.os.Binder
import android.os.Build

import com.mt.app.spaces.interfaces.IAudioService
import com.mt.app.spaces.services.AudioService
import com.mt.app.spaces.services.AudioServiceLT30

object AudioServiceGetter {
    abstract class AudioBinder : Binder() {
        abstract fun getService(): IAudioService
    }

    fun get(): IAudioService? {
        return if (Build.VERSION.SDK_INT<30) AudioServiceLT30.instance as IAudioService? else AudioService.instance as IAudioService?
    }


    fun getServiceClass(): Class<out Service>{
        return if (Build.VERSION.SDK_INT<30) AudioServiceLT30::class.java else AudioService::class.java
    }

}
