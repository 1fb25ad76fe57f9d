/*
 * Shows the in-app coin packages sold through the Play Billing client and sends each purchase to a
 * server check. onCreate finds the views, sets up the retry handler and opens the billing
 * connection. Once setup succeeds, the SKU query fills the payments list with one PaymentView per
 * coin package. A PaymentView calls back into launchFlow, and the result arrives in
 * onPurchasesUpdated, where coin purchases are consumed and passed to ServicesController. The
 * warning layout is the shared state: it appears when unverified purchases exist or when a
 * verification callback runs, and a successful retry hides it.
 */
package com.mt.app.spaces.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.ServicesController
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.services.PaymentView
import java.io.IOException
import pl.droidsonroids.gif.GifDrawable

class BillingActivity : AppActivity(), PurchasesUpdatedListener,
    PaymentView.BillingClientContainer {

    /**
     * The prefix is shared by the requested SKU ids, the filter on query results and the check
     * before consuming, so all three stay in step.
     */
    object PURCHASE_TYPE {

        const val COINS_PREFIX = "coins"

    }

    private var mWarnLayout: LinearLayout? = null
    private var mBillingClient: BillingClient? = null
    private var mPaymentsView: LinearLayout? = null
    private var mRetryButton: ButtonView? = null


    /**
     * Asks Play for the details of the coin SKUs and rebuilds the payments list on the UI thread,
     * cheapest package first.
     */
    private fun getPurchases() {

        val skuDetailsParams =
            SkuDetailsParams.newBuilder()
                .setSkusList(purchaseSkus())
                .setType(BillingClient.SkuType.INAPP)

        mBillingClient!!.querySkuDetailsAsync(skuDetailsParams.build()) { billingResult, skuDetailsList ->

            SpacesApp.runUI {

                // The list is cleared before adding so a repeated query never shows a package
                // twice; after a failed query the list stays empty.
                mPaymentsView!!.removeAllViews()

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                    skuDetailsList

                        .sortedBy {
                            // Ordering by micros puts, for example, 990000 before 4990000, so
                            // packages are listed by ascending price.
                            it.priceAmountMicros
                        }

                        .forEach {

                            val sku = it.sku

                            if (sku.startsWith(PURCHASE_TYPE.COINS_PREFIX))
                                mPaymentsView!!.addView(PaymentView(this@BillingActivity, it, this@BillingActivity))

                        }

                }

            }

        }

    }


    /**
     * Each SKU that starts with the coins prefix is consumed so it can be bought again, then sent
     * to the server check with the purchase token; other SKUs are skipped.
     */
    private fun handlePurchase(purchase: Purchase) {

        purchase.skus.forEach {

            if (it.startsWith(PURCHASE_TYPE.COINS_PREFIX)) {

                val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                val consumeListener = ConsumeResponseListener { billingResult, purchaseToken -> }

                mBillingClient!!.consumeAsync(consumeParams, consumeListener)


                ServicesController.verifyOnServer(it, purchase.purchaseToken) {

                    SpacesApp.runUI {

                        mWarnLayout!!.visibility = View.VISIBLE

                    }

                }

            }

        }

    }

    /**
     * This activity is the purchases listener, so finished billing flows arrive in
     * onPurchasesUpdated; pending purchases are enabled on the client.
     */
    private fun initBillingClient() {


        mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()

        mBillingClient?.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    getPurchases()

                }

            }

            override fun onBillingServiceDisconnected() {

                // Reconnects with the same listener, so a later successful setup queries the
                // packages again.
                mBillingClient!!.startConnection(this)

            }

        })


    }

    /**
     * Builds six ids by appending each amount to the prefix: 10 gives coins10, and so on up to
     * coins1000.
     */
    private fun purchaseSkus(): List<String> {

        val arr = ArrayList<String>()
        listOf(10, 50, 100, 200, 500, 1000).forEach {
            arr.add(PURCHASE_TYPE.COINS_PREFIX + it)
        }

        return arr

    }

    /**
     * A null params object is ignored; otherwise the flow is started from this activity.
     */
    override fun launchFlow(params: BillingFlowParams?) {

        params?.let {
            mBillingClient!!.launchBillingFlow(this, it)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)

        mPaymentsView = findViewById(R.id.payments)
        mWarnLayout = findViewById(R.id.verify_warning)

        val button = findViewById(R.id.retry) as ButtonView
        button.setOnlyTextColorUno(R.color.warn_text)

        // Shows a spinner gif on the button while the retry runs; if the asset cannot be read, the
        // icon stays as it was.
        button.setOnClickListener {

            try {

                (it as ButtonView).setIcon(
                    GifDrawable(
                        SpacesApp.getInstance().assets,
                        "spinner2.gif"))

            } catch (e: IOException) {

                e.printStackTrace()
            }

            // The first callback hides the warning and shows the success toast, and the second
            // only shows the failure toast; both restore the repeat icon on the UI thread.
            ServicesController.retryVerification({

                SpacesApp.runUI {

                    mWarnLayout?.visibility = View.GONE

                    mRetryButton?.setIcon(
                        SpacesApp.d(R.drawable.ic_audioplayer_repeat))

                    SpacesApp.getInstance().showToast(
                        SpacesApp.s(R.string.payment_verify_success), Toast.LENGTH_SHORT)

                }

            }) {

                SpacesApp.runUI {

                    mRetryButton?.setIcon(
                        SpacesApp.d(R.drawable.ic_audioplayer_repeat))

                    SpacesApp.getInstance().showToast(
                        SpacesApp.s(R.string.payment_verify_fail), Toast.LENGTH_SHORT)

                }

            }

        }

        mRetryButton = button

        // The connection is opened only after the views are found, because the query callback
        // writes into mPaymentsView.
        initBillingClient()

        if (ServicesController.haveUnverifiedPurchases()) {

            mWarnLayout?.visibility = View.VISIBLE

        }

    }

    override fun onDestroy() {
        super.onDestroy()

        mBillingClient?.let {

            it.endConnection()
            mBillingClient = null

        }

    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {

        // Only successful results are consumed. A cancelled result that still carries purchases
        // has its SKUs sent to the server check without consuming, and any other code is only
        // logged.
        when {

            billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    && purchases != null -> {

                purchases.forEach {

                    handlePurchase(it)

                }

            }

            billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED
                    && purchases != null -> {

                purchases.forEach {

                    it.skus.forEach { sku ->

                        ServicesController.verifyOnServer(sku, it.purchaseToken) {

                            SpacesApp.runUI {

                                mWarnLayout!!.visibility = View.VISIBLE

                            }

                        }

                    }

                }

            }

            else -> {
                Log.d("Billing", "Other code ${billingResult.responseCode}")
            }


        }

    }

}
