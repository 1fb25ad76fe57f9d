package com.mt.app.spaces.fragments

import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.palette.SpectrumPalette
import com.mt.app.spaces.models.files.FilePageModel
import com.mt.app.spaces.views.FormatPanelView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ColorPickerFragmentTest : AppTest() {
    @Before
    fun resetApp() = StartApp.resetPicasso()

    @Test
    fun aPaletteColourReachesTheCommentFormsText() {
        val home = StartApp.launch().get()
        // a file page with comments, as FilesController hands it to FileActivity
        val file = FilePageModel(JSONObject("""{"nid": 1, "type": 5, "filename": "Отчёт", "fileext": "txt", "descr": "",
            "ctime": "вчера", "msgs": [], "owner": {"id": 101, "name": "tester"}}"""))
        file.commentType = 5
        file.readURL = "https://${StartApp.server.host}/files/view/1/"
        FileActivity.start(home, file, null)
        StartApp.settle(300)
        val activity = Robolectric.buildActivity(FileActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        StartApp.settle(1000)
        val form = activity.supportFragmentManager.findFragmentByTag("form")!!.requireView()
        val text = form.findViewById<EditText>(R.id.textarea)
        form.findViewById<View>(R.id.btnFormat).performClick()
        form.findViewById<FormatPanelView>(R.id.format_panel).getChildAt(4).performClick()
        StartApp.settle(300)

        val picker = activity.supportFragmentManager.findFragmentByTag(ColorPickerFragment::class.java.name) as DialogFragment
        val dialog = picker.requireDialog()
        val palette = dialog.findViewById<SpectrumPalette>(R.id.color_picker_palette)
        // the first swatch: the row of swatches is centred
        val cell = Toolkit.dpToPx(44)
        val used = minOf(28, (palette.width + Toolkit.dpToPx(8)) / cell) * cell - Toolkit.dpToPx(8)
        val x = (palette.width - used) / 2f + Toolkit.dpToPx(18)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            palette.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, Toolkit.dpToPx(18).toFloat(), 0))
        }
        assertEquals("#90CAF9", dialog.findViewById<EditText>(R.id.color_edit).text.toString())
        dialog.findViewById<View>(R.id.paste).performClick()
        StartApp.settle(300)
        assertEquals("[color=#90CAF9][/color]", text.text.toString())
    }

    @Test
    fun aTypedColourWithLowAlphaIsShownOpaque() {
        StartApp.launch()
        ColorPickerFragment.setupAndShow(FormatPanelView.TYPE_COLOR)
        StartApp.settle(300)
        val picker = SpacesApp.instance.currentActivity!!.supportFragmentManager.findFragmentByTag(ColorPickerFragment::class.java.name) as DialogFragment
        val dialog = picker.requireDialog()
        dialog.findViewById<EditText>(R.id.color_edit).setText("#0A112233")
        assertEquals(0xFF112233.toInt(), (dialog.findViewById<View>(R.id.color_field).background as ColorDrawable).color)
    }
}
