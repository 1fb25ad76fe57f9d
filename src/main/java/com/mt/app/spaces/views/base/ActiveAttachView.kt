/*
 * Renders a message body as a vertical stack of text views and attachment views. setText clears
 * the layout. When the text holds spaces/file script tags, setText splits it with
 * Toolkit.splitText, parses each tag's JSON into an AttachModel, and places the text before each
 * tag ahead of an AttachmentsWrapper that shows that attachment. The text color, external-playlist
 * flag and custom attachment background are read only while setText builds views, so their setters
 * must be called before setText. The parsed attachments are collected in a list that
 * getAttachments returns.
 */
package com.mt.app.spaces.views.base

import android.content.Context
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.Log
import android.widget.LinearLayout
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.containers.AttachmentsWrapper
import org.json.JSONException
import org.json.JSONObject

class ActiveAttachView : LinearLayout
{
	var mContext : Context
	// Zero means no color was set, so new text views keep their default color.
	private var textColor = 0
	private var mExternalPlaylist = false
	// Each setText call replaces this with a new list, and it holds only attachments whose JSON
	// parsed.
	private var mAttaches = mutableListOf<AttachModel>()
	var mCustomAttachBackground = 0

	@JvmOverloads
	constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle)
	{
		orientation = VERTICAL
		mContext = context
	}

	fun getAttachments() : MutableList<AttachModel>
	{
		// Returns the live list, which setText swaps for a new one, so a caller holding it keeps
		// the previous contents.
		return mAttaches
	}

	private fun addText(text : CharSequence)
	{
		val textView = UpdateDrawableTextView(mContext)
		// Both overloads create the view first because prepareTextForView takes it as an argument.
		addTextCommon(textView, Toolkit.prepareTextForView(text, textView))
	}

	private fun addText(text : String)
	{
		val textView = UpdateDrawableTextView(mContext)
		addTextCommon(textView, Toolkit.prepareTextForView(text, textView))
	}

	private fun addTextCommon(tv: UpdateDrawableTextView, text : CharSequence)
	{
		// Blank or whitespace-only text adds no view at all.
		if (TextUtils.isEmpty(text.trim().toString()))
		{
			return
		}

		if (textColor != 0)
		{
			tv.setTextColor(textColor)
		}

		tv.setMovementMethod(LinkMovementMethod.getInstance())
		tv.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
		tv.text = text
		addView(tv)
	}

	fun setCustomAttachBackground(background: Int)
	{
		mCustomAttachBackground = background
	}

	fun setExternalPlaylist(external: Boolean)
	{
		mExternalPlaylist = external
	}

	fun setText(textVal : String)
	{
		val text = textVal
		removeAllViews()
		mAttaches = ArrayList()

		if (text.contains("<script type=\"spaces/file\">"))
		{
			val closeTag = "</script>"
			val tagRemove = "<br/>"
			val tagRep = "<script type=\"spaces/file\">"
			val prepText = text.replace(tagRemove + tagRep.toRegex(), tagRep).replace(closeTag + tagRemove.toRegex(), closeTag)
			val parts = Toolkit.splitText(null, prepText, false)

			for (i in parts.attaches!!.indices)
			{
				var attach: AttachModel? = null

				try
				{
					// A malformed tag is logged and skipped, so its preceding text is still shown
					// but no attachment view follows it.
					val jso = JSONObject(parts.attaches!![i])
					val attachJ = jso.getJSONObject("attach")
					attach = Toolkit.getAttachmentFromMail(attachJ)
				}
				catch (e: JSONException)
				{
					Log.e("ERROR", "BAD ACTIVE ATTACH $e")
					attach = null
				}

				val subPreText = parts.subTexts[i].toString()
				val len = subPreText.length
				var st = 0
				var et = len - 1
				var notWs = false

				// Skip whitespace and control characters at both ends
				while (st <= et)
				{
					val index = if (notWs) et else st
					// Characters with code 32 or less count as whitespace, so "  hi\n" ends with
					// st = 2 and et = 3, giving "hi".
					val ws = subPreText[index].code <= 32

					if (!notWs)
					{
						if (!ws)
						{
							notWs = true
						}
						else
						{
							st++
						}
					}
					else
					{
						if (!ws)
						{
							break
						}
						else
						{
							et--
						}
					}
				}

				// If the part is all whitespace, st passes et and the range is empty, so no text
				// view is added; otherwise the untrimmed part is what gets shown.
				val subText = subPreText.subSequence(st, et + 1).toString()

				if (!TextUtils.isEmpty(subText))
				{
					addText(parts.subTexts[i])
				}

				if (attach != null)
				{
					attach.setExternalPlaylist(mExternalPlaylist)
					val attachesView = AttachmentsWrapper(mContext)

					if (mCustomAttachBackground != 0)
					{
						attachesView.setCustomBackground(mCustomAttachBackground)
					}

					attachesView.setList(mutableListOf(attach), ArrayList())
					val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
					lp.setMargins(0, 0, 0, 0)
					attachesView.layoutParams = lp
					addView(attachesView)
					mAttaches.add(attach)
				}
			}

			// There can be one more text part than there are attachments: the text after the last
			// tag, which the loop above never reaches.
			if (parts.subTexts.size > parts.attaches!!.size)
			{
				val lastText = parts.subTexts[parts.subTexts.size - 1]

				if (!TextUtils.isEmpty(lastText))
				{
					addText(lastText)
				}
			}
		}
		else
		{
			addText(text)
		}
	}

	fun setTextColor(newColor: Int)
	{
		textColor = newColor
	}
}
