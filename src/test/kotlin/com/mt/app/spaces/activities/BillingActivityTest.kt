package com.mt.app.spaces.activities

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.StartApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

class BillingActivityTest : AppTest() {
    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    private fun purchase(sku: String, token: String) =
        Purchase(JSONObject().put("productId", sku).put("purchaseToken", token).put("purchaseState", 1).toString(), "")

    private fun open(): BillingActivity {
        // as the "add money" button of the balance opens it
        val intent = Intent(RuntimeEnvironment.getApplication(), BillingActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return Robolectric.buildActivity(BillingActivity::class.java, intent).setup().get().also { StartApp.settle(1000) }
    }

    private fun money() = StartApp.server.data.getJSONArray("users").getJSONObject(0).getJSONObject("cash").getInt("money")

    private fun unverified() = SpacesApp.getInstance().sharedPreferences.getString("unverified_purchases", "")

    @Before
    fun resetApp() = StartApp.resetPicasso()

    @Test
    fun aPurchaseHandedOverIsConsumedVerifiedAndCredited() {
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        val before = money()
        val screen = open()
        // no store here: no products are offered and nothing is bought
        assertEquals(0, screen.findViewById<LinearLayout>(R.id.payments)!!.childCount)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.verify_warning)!!.visibility)
        // the store hands over a purchase of ten coins
        screen.onPurchasesUpdated(ok, mutableListOf(purchase("coins10", "token-1")))
        StartApp.settle()
        assertEquals(SpacesApp.s(R.string.payment_success), ShadowToast.getTextOfLatestToast())
        assertEquals(before + 10, money())
        assertEquals("[]", unverified())
    }

    @Test
    fun aPurchaseThatFailsVerificationIsKeptUntilRetry() {
        StartApp.pointAppAtServer()
        val before = money()
        // without a session the server refuses to verify: the purchase stays stored
        open().onPurchasesUpdated(ok, mutableListOf(purchase("coins50", "token-2")))
        StartApp.settle()
        assertEquals(before, money())
        assertEquals("token-2", org.json.JSONArray(unverified()).getJSONObject(0).getString("token"))
        // the screen warns of it when opened again, and Retry verifies it once the user is logged in
        StartApp.logIn("tester", "tester-pass")
        val screen = open()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.verify_warning)!!.visibility)
        screen.findViewById<View>(R.id.retry)!!.performClick()
        StartApp.settle()
        assertEquals(SpacesApp.s(R.string.payment_verify_success), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.verify_warning)!!.visibility)
        assertEquals(before + 50, money())
        assertEquals("[]", unverified())
    }
}
