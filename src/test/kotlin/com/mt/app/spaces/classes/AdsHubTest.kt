package com.mt.app.spaces.classes

import android.view.ViewGroup
import android.widget.LinearLayout
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.views.AdsView
import com.yandex.mobile.ads.banner.BannerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class AdsHubTest : AppTest() {
    @Test
    fun feedBannerSlotsStayEmptyAndTheScreenRuns() {
        val activity = StartApp.launch().get()
        // as the feed screen and its list build them
        val hub = AdsHub(activity, AdsHub.TYPE.LENTA)
        val slots = (0..1).map { index -> AdsView(activity).also { it.setModel(AdsModel(index), hub) } }
        val list = activity.findViewById<ViewGroup>(android.R.id.content)
        slots.forEach { list.addView(it) }
        StartApp.settle(500)
        for (slot in slots) {
            val banner = slot.findViewById<LinearLayout>(R.id.ads_container).getChildAt(0) as BannerAdView
            assertEquals("R-M-stand-in-ad-unit-2", banner.adUnitId)
            assertEquals(0, banner.height)
        }
        assertNull(hub.getForShow(2))
        assertFalse(activity.isFinishing)
    }
}
