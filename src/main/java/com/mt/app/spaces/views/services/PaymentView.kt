/*
 * Renders one Play Billing product from its SkuDetails as a title and a price button. A tap
 * anywhere on the root layout builds BillingFlowParams from the stored SkuDetails and hands them
 * to the BillingClientContainer. Launching the purchase flow is left to the container.
 */
package com.mt.app.spaces.views.services

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.views.base.ButtonView

class PaymentView(
        context: Context?,
        private val skuDetails: SkuDetails,
        container: BillingClientContainer
) : LinearLayout(context) {
    /**
     * Implemented by the host that owns the billing client; it receives the built params on each
     * tap.
     */
    interface BillingClientContainer {
        fun launchFlow(flowParams: BillingFlowParams?)
    }

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.payment_view, this, true)
        val title = findViewById<TextView>(R.id.title)
        // Removes the app label wrapped in parentheses from the product title, so "Title (Label)"
        // becomes "Title " with the trailing space kept.
        title.text = skuDetails.title.replace(
                "(" + SpacesApp.getInstance().applicationInfo
                        .loadLabel(SpacesApp.getInstance().packageManager) + ")", ""
        )
        val buyButton = findViewById<ButtonView>(R.id.buy_button)
        buyButton.boldText()
        buyButton.text = skuDetails.price
        // The listener sits on the root layout, so the whole row starts the purchase, not just the
        // price button.
        findViewById<RelativeLayout>(R.id.root).setOnClickListener {
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            container.launchFlow(flowParams)
        }
    }
}
