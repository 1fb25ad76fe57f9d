/*
 * Combines a text ButtonView and a checkbox into one row whose checked state flips when the button
 * is clicked. The checkbox id serves as the row's identifier. Checking a row changes the button
 * text color and passes the same state to any registered sub-buttons. onClick receives the new
 * state after each toggle.
 */
package com.mt.app.spaces.views.base

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatCheckBox
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import java.lang.ref.WeakReference

class RightRadioButton : FrameLayout
{
	// Held weakly, so a sub-button that has been garbage collected is skipped rather than kept
	// alive by this row.
	private val subButtons = ArrayList<WeakReference<RightRadioButton>>()
	var name = ""
	var isSubButton = false
	private var iconUntinted = false
	var onClick : ((Boolean) -> Unit)? = null
	private val button : ButtonView
	private val checkbox: AppCompatCheckBox

	constructor(context: Context, id: Int, icon: Drawable?, text: String, iconUntinted: Boolean = false) : super(context)
	{
		LayoutInflater.from(getContext()).inflate(R.layout.right_radio_button, this, true)
		button = findViewById(R.id.button)
		checkbox = findViewById(R.id.checkbox)
		this.iconUntinted = iconUntinted
		init(id, icon, text)
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
	{
		LayoutInflater.from(getContext()).inflate(R.layout.right_radio_button, this, true)
		button = findViewById(R.id.button)
		checkbox = findViewById(R.id.checkbox)
		init(0, null, "")
	}

	fun addSubButton(button: RightRadioButton)
	{
		subButtons.add(WeakReference(button))
		button.isSubButton = true
	}
	
	fun bold()
	{
		button.boldText()
	}

	private fun init(id: Int, icon: Drawable?, text: String)
	{
		button.text = text
		button.setTextColorUno(R.color.action_bar_foreground)
		button.setIcon(icon)
		button.setRightPadding(Toolkit.dpToPx(32))
		button.setOnClickListener {
			setChecked(!isChecked)
			onClick?.invoke(isChecked)
		}
		// The checkbox ignores touches and focus, so only the button's click changes the state and
		// fires onClick.
		checkbox.isClickable = false
		checkbox.isFocusable = false
		checkbox.id = id
	}

	val checkId : Int
		get() = checkbox.id

	var isChecked : Boolean
		get() = checkbox.isChecked
		// Renamed for the JVM because a setter named setChecked(boolean) would clash with the
		// setChecked function below.
		@JvmName("check") set(value) = setChecked(value)

	fun setChecked(value: Boolean)
	{
		checkbox.isChecked = value
		if (checkbox.isChecked)
		{
			if (iconUntinted)
			{
				button.setOnlyTextColorUno(R.color.colorBlack, true)
			}
			else
			{
				button.setTextColorUno(R.color.colorBlack)
			}
		}
		else
		{
			button.setTextColorUno(R.color.action_bar_foreground)
		}

		for (subBt in subButtons)
		{
			val button = subBt.get() ?: continue
			// Sub-buttons receive the requested value, not this checkbox's resulting state, and
			// each one passes it on to its own sub-buttons.
			button.setChecked(value)
		}
	}

	fun squaredCheckBox()
	{
		checkbox.setButtonDrawable(SpacesApp.d(R.drawable.checkbox_standard))
	}
}
