package com.mt.app.spaces.result_contracts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.mt.app.spaces.activities.TalkControlActivity
import com.mt.app.spaces.activities.mail_dialog.fragments.TalkControlFragment

/**
 * Starts the talk control screen with the given extras ("contact", "info", "add_talker"). The
 * result is true when the talk was left and deleted there.
 */
class TalkControlResultContract : ActivityResultContract<Bundle, Boolean>() {
    override fun createIntent(context: Context, input: Bundle): Intent {
        return Intent(context, TalkControlActivity::class.java).putExtras(input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        return resultCode == TalkControlFragment.RESULT_DELETE
    }
}
