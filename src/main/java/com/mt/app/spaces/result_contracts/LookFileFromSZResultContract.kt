package com.mt.app.spaces.result_contracts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.mt.app.spaces.activities.FileActivity

/**
 * Opens a shared zone file with the given extras ("file", "location_items"). When a folder of
 * the file's location was clicked there, its id is handed back; otherwise null.
 */
class LookFileFromSZResultContract : ActivityResultContract<Bundle, Int?>() {
    override fun createIntent(context: Context, input: Bundle): Intent {
        return Intent(context, FileActivity::class.java).putExtras(input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Int? {
        if (resultCode != FileActivity.RESULT_LOCATION_BACK || intent == null) return null
        return intent.getIntExtra("dir_id", 0)
    }
}
