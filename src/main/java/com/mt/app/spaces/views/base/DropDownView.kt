/*
 * Shows a titled button with the current choice and, below it, a container of RightRadioButton
 * options that the button opens and closes. fill sets the title, picks the initial value by index
 * and adds one option per CheckBoxModel. Clicking an option stores its value in currentValue,
 * relabels the main button, collapses the list and unchecks the other options. Both constructors
 * repeat the same setup.
 */
package com.mt.app.spaces.views.base

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.CheckBoxModel

class DropDownView : LinearLayout
{
	private val mTitleText : TextView
	private val mAnotherContainer : LinearLayout
	private val mCurrent: ButtonView
	// Tracks the visibility of mAnotherContainer so that a click on the main button can toggle it.
	private var mAnotherLinksShowed = false
	// Holds the CheckBoxModel.value of the selected option, not its index.
	var currentValue = 0

	constructor(context: Context) : super(context)
	{
		LayoutInflater.from(getContext()).inflate(R.layout.drop_down_view, this, true)
		mTitleText = findViewById(R.id.title)
		mAnotherContainer = findViewById(R.id.another)
		mCurrent = findViewById(R.id.current)
		mCurrent.setOnlyTextColor(R.color.blue_to_blue)
		mCurrent.setOnClickListener {
			if (mAnotherLinksShowed)
			{
				mAnotherContainer.visibility = GONE
				mAnotherLinksShowed = false
			}
			else
			{
				mAnotherContainer.visibility = VISIBLE
				mAnotherLinksShowed = true
			}
		}
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
	{
		LayoutInflater.from(getContext()).inflate(R.layout.drop_down_view, this, true)
		mTitleText = findViewById(R.id.title)
		mAnotherContainer = findViewById(R.id.another)
		mCurrent = findViewById(R.id.current)
		mCurrent.setOnlyTextColor(R.color.blue_to_blue)
		mCurrent.setOnClickListener {
			if (mAnotherLinksShowed)
			{
				mAnotherContainer.visibility = GONE
				mAnotherLinksShowed = false
			}
			else
			{
				mAnotherContainer.visibility = VISIBLE
				mAnotherLinksShowed = true
			}
		}
	}

	private fun fillMainButton(box: CheckBoxModel)
	{
		mCurrent.text = box.title

		val icon = box.icon
		if (icon != null)
		{
			mCurrent.setIcon(icon)
		}
	}

	fun fill(title: String, boxes: List<CheckBoxModel>, currentValueIndex: Int = 0)
	{
		mTitleText.text = title
		// currentValueIndex must be a valid index, so an empty list throws here.
		currentValue = boxes[currentValueIndex].value
		fillMainButton(boxes[currentValueIndex])

		for (box in boxes)
		{
			// The box value becomes the option's checkbox id, which the click handler compares
			// against checkId.
			val button = RightRadioButton(context, box.value, if (box.icon != null) box.icon else null, box.title)
			button.onClick = { b ->
				mAnotherContainer.visibility = GONE
				mAnotherLinksShowed = false
				currentValue = box.value
				fillMainButton(box)
				val a = mAnotherContainer.childCount

				for (ii in 0 .. a)
				{
					// The range runs up to childCount inclusive; getChildAt gives null for that
					// last index, and the safe cast skips it just as it skips children that are
					// not radio buttons.
					val butt = mAnotherContainer.getChildAt(ii) as? RightRadioButton ?: continue

					if (butt.checkId != box.value)
					{
						butt.setChecked(false)
					}
				}
			}

			// Only the option whose value equals the initial currentValue starts out checked.
			if (box.value == currentValue) button.setChecked(true)
			button.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
			mAnotherContainer.addView(button)
		}
	}

	fun titleColor(color: Int)
	{
		mTitleText.setTextColor(SpacesApp.c(color))
	}
}
