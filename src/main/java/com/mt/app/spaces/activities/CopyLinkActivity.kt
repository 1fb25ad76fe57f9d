/*
 * Copies shared text from the intent to the clipboard with a confirmation message, reports action
 * 430 to CommonController, and closes without showing any layout.
 */
package com.mt.app.spaces.activities

import android.content.Intent
import android.os.Bundle
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.CommonController

class CopyLinkActivity : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent != null) {
            val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)
            if (text != null) SpacesApp.runUI { Toolkit.copyToClipboard(text, SpacesApp.s(R.string.link_copied)) }
            CommonController.onAction(430)
        }

        // Called whether or not an intent or text was present, so the activity always finishes
        // right away.
        finish()

    }

}
