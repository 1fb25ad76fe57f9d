package com.mt.app.spaces.result_contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Starts the picker intent that Uploader built and hands back the picked result, or null when
 * nothing was picked. The result carries the launch intent's "code", which tells the caller what
 * kind of file was asked for, even when the picker itself returns no data.
 */
class UploadFileResultContract : ActivityResultContract<Intent, Intent?>() {
    private companion object {
        // Kept outside the instance so a contract registered again after recreation still sees it.
        var mCode = 0
    }

    override fun createIntent(context: Context, input: Intent): Intent {
        mCode = input.getIntExtra("code", 0)
        return input
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Intent? {
        if (resultCode != Activity.RESULT_OK) return null
        return (intent ?: Intent()).putExtra("code", mCode)
    }
}
