package com.mt.app.spaces.result_contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.mt.app.spaces.activities.RestoreNickActivity

/**
 * Starts nick restoring and hands back the extras of its result (the restored "ACCOUNT_NAME" and
 * "ACCOUNT_PASS"), or null when it was left without one.
 */
class RestoreNickResultContract : ActivityResultContract<Unit, Bundle?>() {
    override fun createIntent(context: Context, input: Unit): Intent {
        return Intent(context, RestoreNickActivity::class.java)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Bundle? {
        return if (resultCode == Activity.RESULT_OK) intent?.extras else null
    }
}
