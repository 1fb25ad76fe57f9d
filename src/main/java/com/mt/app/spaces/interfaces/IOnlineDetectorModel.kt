package com.mt.app.spaces.interfaces

/**
 * A model whose user's online state OnlineStatusDetector polls and writes back.
 */
interface IOnlineDetectorModel {
    val userId: Int

    fun setOnline(online: Boolean)

    fun setLastTime(lastTime: Int)
}
