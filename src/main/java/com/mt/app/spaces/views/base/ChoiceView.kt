/*
 * Inflates a yes/no confirmation layout with a title, a question and two ButtonView buttons, and
 * lets the caller set their texts, click listeners and the question color.
 */
package com.mt.app.spaces.views.base

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R

class ChoiceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs)
{
	private val mYesButton: ButtonView
	private val mNoButton: ButtonView
	private val mQuestionView: TextView
	private val mTitleView: TextView

	init
	{
		LayoutInflater.from(getContext()).inflate(R.layout.choice_view, this, true)
		mQuestionView = findViewById(R.id.question)
		mTitleView = findViewById(R.id.title)
		mYesButton = findViewById(R.id.yes_button)
		// Yes and No start with different color resources; alertButton later overrides the Yes
		// color and adds a remove icon.
		mYesButton.setTextColor(R.color.button_view)
		mNoButton = findViewById(R.id.no_button)
		mNoButton.setTextColor(R.color.button_view_gray)
	}

	fun alertButton()
	{
		mYesButton.setTextColor(R.color.red_to_black)
		mYesButton.setIcon(R.drawable.ic_remove)
	}

	fun setNoAction(listener: OnClickListener?)
	{
		mNoButton.setOnClickListener(listener)
	}

	fun setNoText(text: String?)
	{
		mNoButton.text = text
	}

	fun setQuestion(text: CharSequence?)
	{
		mQuestionView.text = text
	}

	fun setTextColor(color: Int)
	{
		// Only the question text is recolored; the title and buttons keep their colors.
		mQuestionView.setTextColor(color)
	}

	fun setTitle(text: String?)
	{
		mTitleView.text = text
		// Setting a title also makes the title view visible.
		mTitleView.setVisibility(View.VISIBLE)
	}

	fun setYesAction(listener: OnClickListener?)
	{
		mYesButton.setOnClickListener(listener)
	}

	fun setYesText(text: String?)
	{
		mYesButton.text = text
	}
}
