package com.mt.app.spaces.fragments

import android.content.Intent
import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.BillingActivity
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.views.AdsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class AdsOffFragmentTest : AppTest() {
    @Test
    fun adsAreTurnedOffForCoinsOnlyWhenTheBalanceCoversThePeriod() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        // a third record in the feed, after which the feed places its ad row
        val lenta = JSONObject(File("stubs/server/lenta.json").readText().replace("{host}", StartApp.server.host))
        val first = lenta.getJSONArray("objects").getJSONObject(0)
        lenta.getJSONArray("objects").put(JSONObject(first.toString()).put("id", first.getInt("id") + 100).put("sort_value", first.getInt("sort_value") - 100))
        StartApp.server.data.put("lenta", lenta)
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, LentaActivity::class.java).putExtra("top_click", true)
        val feed = Robolectric.buildActivity(LentaActivity::class.java, intent).setup().get()
        StartApp.settle()
        // scrolled down to the ad row, which follows the third record
        val list = views(feed.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter?.itemCount ?: 0 > 0 }
        val rows = list.adapter!!.itemCount
        list.scrollToPosition(5)
        StartApp.settle(300)
        // the ad row's remove button offers to turn ads off: the balance and the periods with their prices
        views(feed.window.decorView).filterIsInstance<AdsView>().single().findViewById<View>(R.id.remove).performClick()
        StartApp.settle()
        val dialog = (feed.supportFragmentManager.findFragmentByTag(AdsOffFragment::class.java.name) as AdsOffFragment).dialog!!
        val shown = StartApp.texts(dialog.window!!.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("3", "(+4)", "1 дн. (5 монет)", "7 дн. (20 монет)")))
        // "add money" opens the purchase screen
        dialog.findViewById<View>(R.id.add_money)!!.performClick()
        assertEquals(BillingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // a week costs more than the 7 coins held: the server's error shows and the ads stay
        dialog.findViewById<RadioButton>(7)!!.isChecked = true
        dialog.findViewById<View>(R.id.off_button)!!.performClick()
        StartApp.settle()
        assertEquals("Недостаточно монет на счёте", ShadowToast.getTextOfLatestToast())
        assertFalse(SpacesApp.getInstance().user!!.isReklamaOff)
        assertEquals(1, views(feed.window.decorView).filterIsInstance<AdsView>().size)
        // a day is paid from the bonus first, and the feed drops its ad row but keeps its records
        dialog.findViewById<RadioButton>(1)!!.isChecked = true
        dialog.findViewById<View>(R.id.off_button)!!.performClick()
        StartApp.settle()
        assertEquals(SpacesApp.s(R.string.ads_is_off), ShadowToast.getTextOfLatestToast())
        assertTrue(SpacesApp.getInstance().user!!.isReklamaOff)
        val tester = StartApp.server.data.getJSONArray("users").getJSONObject(0)
        assertEquals("2 0 1", "${tester.getJSONObject("cash").get("money")} ${tester.getJSONObject("cash").get("bonus")} ${tester.getJSONObject("attributes").get("reklama_off")}")
        assertEquals(0, views(feed.window.decorView).filterIsInstance<AdsView>().size)
        assertEquals(rows - 1, list.adapter!!.itemCount)
    }
}
