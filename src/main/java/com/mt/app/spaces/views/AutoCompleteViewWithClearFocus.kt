/*
 * Auto-complete text field that drops focus when the back key reaches it before the input method
 * does.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

class AutoCompleteViewWithClearFocus : AppCompatAutoCompleteTextView {
	constructor(context: Context) : super(context)
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

	override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
		if (event.keyCode == KeyEvent.KEYCODE_BACK) {
			clearFocus()
		}
		// The event still goes to the default handling, so the usual back-key behaviour of the
		// keyboard is kept.
		return super.onKeyPreIme(keyCode, event)
	}
}
