/*
 * Text tile for a music attachment. It shows the local file's decoded name, else the last path
 * segment of the preview URI, else the title of the linked audio item.
 */
package com.mt.app.spaces.views.files.attach

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.RelativeLayout
import android.widget.TextView
import com.mt.app.spaces.models.files.attach.AttachModel
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class MusicAttachEditView(context: Context) : AttachEditView(context) {

    private var mPreviewText: TextView? = null

    override fun generateEditPreview(view: RelativeLayout) {
        val textView = TextView(context)
        textView.gravity = Gravity.CENTER
        textView.ellipsize = TextUtils.TruncateAt.MARQUEE
        textView.layoutParams = LayoutParams(-1, -1)
        mPreviewText = textView
        view.addView(textView)
        setPreview()
    }

    override fun setPreview() {
        if (mPreviewText == null) {
            return
        }
        val attachModel: AttachModel.MusicAttachModel = this.mModel as AttachModel.MusicAttachModel
        val loadFile = attachModel.getLoadFile()
        // Declared nullable so that the audio item's title can be assigned to it.
        var str: String? = ""
        if (loadFile != null) {
            str = loadFile.name
            try {
                // Percent-decodes the name, for example "song%201.mp3" becomes "song 1.mp3"; the
                // undecoded name is kept if this throws.
                str = URLDecoder.decode(str, "UTF-8")
            } catch (_: UnsupportedEncodingException) {
            }
        } else {
            if (attachModel.previewUri != null) {
                str = attachModel.previewUri.toString()
                // Keeps only the text after the last '/' of the URI string.
                str = File(str).name
            } else if (attachModel.audio != null) {
                val audioItem = attachModel.audio
                str = audioItem!!.getTitle()
            }
        }
        mPreviewText!!.text = str
    }
}
