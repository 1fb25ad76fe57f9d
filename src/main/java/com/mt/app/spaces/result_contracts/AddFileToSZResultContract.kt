package com.mt.app.spaces.result_contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.mt.app.spaces.activities.SharedZoneActivity

/**
 * Opens the shared zone to put a file in it, with the given extras ("add_info", "list_id"). The
 * result is true when the file was added.
 */
class AddFileToSZResultContract : ActivityResultContract<Bundle, Boolean>() {
    override fun createIntent(context: Context, input: Bundle): Intent {
        return Intent(context, SharedZoneActivity::class.java).putExtras(input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        return resultCode == Activity.RESULT_OK
    }
}
