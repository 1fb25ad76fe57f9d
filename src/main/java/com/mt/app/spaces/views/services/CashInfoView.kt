/*
 * Inflates a panel that shows a money value and a bonus value, with a button that opens
 * BillingActivity. The button listener is attached once in init, and setModel only rewrites the
 * two texts.
 */
package com.mt.app.spaces.views.services

import android.content.Intent
import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.BillingActivity
import com.mt.app.spaces.models.services.CashInfoModel
import com.mt.app.spaces.views.base.ButtonView

class CashInfoView(context: Context) : LinearLayout(context) {
    private val moneyScore: TextView
    private val bonusScore: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.cash_info_view, this, true)
        moneyScore = findViewById(R.id.money_score)
        bonusScore = findViewById(R.id.bonus_score)
        val addMoneyButton = findViewById<ButtonView>(R.id.add_money)
        addMoneyButton.setTextColor(R.color.button_view)
        addMoneyButton.setOnClickListener(OnClickListener {
            val context = addMoneyButton.context
            val intent = Intent(addMoneyButton.context, BillingActivity::class.java)
            // The view's context need not be an Activity, and starting an activity from a
            // non-Activity context without this flag throws.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        })
    }

    fun setModel(model: CashInfoModel) {
        moneyScore.text = model.money
        // For example, a bonus of "50" is shown as "(+50)".
        bonusScore.text = "(+" + model.bonus + ")"
    }
}
