/*
 * Models an external attachment whose fields are filled from JSON through the ModelField
 * annotations, after which setAttributes pulls an md5 checksum out of the save-to-files link. pack
 * and unpack write and read the same eight strings in one fixed order, so the two methods must
 * always change together. inflateView builds one view on its first call: a clickable name, the
 * size in parentheses, and a "save to" line with one clickable target per non-empty save link. It
 * caches that view in mView, and later calls detach it from its old parent and return it again.
 */
package com.mt.app.spaces.models.files.attach

import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.mail.MessageModel

import org.json.JSONObject

class ExternalAttachModel : BaseModel {
    /**
     * Built only on the first inflateView call, so later changes to the fields are not shown in
     * the returned view.
     */
    private var mView: ViewGroup? = null

    @ModelField(json = Contract.LINK) var link: String? = null
    @ModelField var message: MessageModel? = null
    @ModelField(json = Contract.NAME) var name: String? = null
    @ModelField(json = Contract.SIZE) var size: String? = null
    /**
     * Filled by setAttributes from saveToFilesLink rather than read straight from a JSON key.
     */
    @ModelField var md5: String? = null
    @ModelField(json = Contract.SAVE_TO_FILES_LINK) var saveToFilesLink: String? = null
    @ModelField(json = Contract.SAVE_TO_MUSIC_LINK) var saveToMusicLink: String? = null
    @ModelField(json = Contract.SAVE_TO_PHOTOS_LINK) var saveToPhotosLink: String? = null
    @ModelField(json = Contract.SAVE_TO_VIDEO_LINK) var saveToVideoLink: String? = null

    object Contract : BaseModel.Contract() {
        const val LINK = "link"
        const val MESSAGE = "message"
        const val NAME = "name"
        const val SIZE = "size"
        const val MD5 = "md5sum"
        const val SAVE_TO_FILES_LINK = "save_to_files_link"
        const val SAVE_TO_MUSIC_LINK = "save_to_music_link"
        const val SAVE_TO_PHOTOS_LINK = "save_to_photos_link"
        const val SAVE_TO_VIDEO_LINK = "save_to_video_link"
    }

    companion object {
        @Suppress("unused", "MemberVisibilityCanBePrivate")
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ExternalAttachModel>()
    }

    constructor() : super()

    /**
     * The !! makes a null parcel throw before the base constructor runs.
     */
    constructor(parcel: Parcel?) : super(parcel!!)

    /**
     * Starts every string field except message as empty, so the view code and TextUtils.isEmpty
     * checks see "" until real data arrives.
     */
    override fun init() {
        super.init()

        link = ""
        name = ""
        size = ""
        md5 = ""
        saveToFilesLink = ""
        saveToMusicLink = ""
        saveToPhotosLink = ""
        saveToVideoLink = ""
    }

    constructor(attributes: String?) : super(attributes)

    constructor(attributes: JSONObject?): super(attributes)

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)

        // The md5 checksum is taken from the save-to-files link
        if (saveToFilesLink != null) {
            // For example, "...?md5sum=0123456789abcdef0123456789abcdef&x=1" gives the
            // 32-character group. If there is no match, replaceFirst returns the whole link
            // unchanged, and md5 then holds the link itself.
            md5 = saveToFilesLink!!.replaceFirst(".*?md5sum=([a-f0-9]{32}).*".toRegex(), "$1")
        }

        return this
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun unpack(
        stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean
    ): ExternalAttachModel {
        super.unpack(stream, readConstructor, exception)
        // Reads the fields in the order pack writes them (link, name, md5, size, files, photos,
        // music, video), which differs from the declaration order.
        link = stream.readString(exception)
        name = stream.readString(exception)
        md5 = stream.readString(exception)
        size = stream.readString(exception)
        saveToFilesLink = stream.readString(exception)
        saveToPhotosLink = stream.readString(exception)
        saveToMusicLink = stream.readString(exception)
        saveToVideoLink = stream.readString(exception)

        return this
    }

    /**
     * The write order must stay identical to the read order in unpack, or every later field would
     * be read into the wrong property.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): ExternalAttachModel {
        super.pack(stream, constructor)
        stream.writeString(link)
        stream.writeString(name)
        stream.writeString(md5)
        stream.writeString(size)
        stream.writeString(saveToFilesLink)
        stream.writeString(saveToPhotosLink)
        stream.writeString(saveToMusicLink)
        stream.writeString(saveToVideoLink)
        return this
    }

    /**
     * attachmentsWrapper only supplies layout params, because attachToRoot is false. The caller
     * adds the returned view to a parent itself.
     */
    fun inflateView(layoutInflater: LayoutInflater, attachmentsWrapper: ViewGroup?) : View? {
        if (mView == null) {
            mView = layoutInflater.inflate(
                R.layout.external_attachment,
                attachmentsWrapper,
                false
            ) as ViewGroup

            // This local shadows the name property, which is why the text below is read as
            // this.name.
            val name = mView!!.findViewById<TextView>(R.id.name)

            val clickableSpanBuilder = SpannableStringBuilder()
            clickableSpanBuilder.append(this.name)
            // One span covers the whole name. The click resolves link!! at click time, so it
            // throws if link was set to null after inflation.
            clickableSpanBuilder.setSpan(
                object : ClickableSpan() {
                    override fun onClick(view: View) {
                        MainActivity.redirectOnClick(view, link!!)
                    }
                },
                0, clickableSpanBuilder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            name.text = clickableSpanBuilder
            // Clicks on ClickableSpans only work with LinkMovementMethod. Setting a movement
            // method makes the TextView focusable, so focus is switched off again below.
            name.movementMethod = LinkMovementMethod.getInstance()
            name.isFocusable = false
            name.isFocusableInTouchMode = false

            val size = mView!!.findViewById<TextView>(R.id.size)
            // For example, size "2 MB" is shown as "(2 MB)".
            size.text = "(${this.size})"

            // Parallel to linkIds: index i pairs a link with its label, and this order sets the
            // display order.
            val links = arrayOf(
                saveToFilesLink,
                saveToPhotosLink,
                saveToVideoLink,
                saveToMusicLink
            )

            val linkIds = intArrayOf(
                R.string.files,
                R.string.photos,
                R.string.video,
                R.string.music
            )

            val saveLinksSpan = SpannableStringBuilder()
            saveLinksSpan.append(SpacesApp.s(R.string.save_to)).append(' ')
            // Marks the end of the "save to " prefix, so the code can later tell whether any
            // target was appended.
            val prefixLength = saveLinksSpan.length
            val or = " " + SpacesApp.s(R.string.or) + " "
            for (i in links.indices) {
                // Null or empty links are skipped, so only the available targets appear.
                if (!TextUtils.isEmpty(links[i])) {
                    val start = saveLinksSpan.length
                    saveLinksSpan.append(SpacesApp.s(linkIds[i]))
                    val end = saveLinksSpan.length
                    saveLinksSpan.setSpan(object : ClickableSpan() {
                        override fun onClick(view: View) {
                            // The lambda captures the array and the index. The entry was checked
                            // as non-empty when the span was built.
                            MainActivity.redirectOnClick(view, links[i]!!)
                        }
                    }, start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // A separator follows every target, and the last one is trimmed after the
                    // loop.
                    saveLinksSpan.append(or)
                }
            }
            // Drop the trailing separator
            if (saveLinksSpan.length > prefixLength) {
                // With only files and music present, the text is "save to Files or Music or " and
                // the final " or " is cut. With no targets, only the prefix remains.
                saveLinksSpan.delete(saveLinksSpan.length - or.length, saveLinksSpan.length)
            }
            val saveToText = mView!!.findViewById<TextView>(R.id.saveTo)
            saveToText.text = saveLinksSpan
            saveToText.movementMethod = LinkMovementMethod.getInstance()
            saveToText.isFocusable = false
            saveToText.isFocusableInTouchMode = false
        } else {
            // Reuse the cached view after detaching it from its previous parent
            (mView!!.parent as ViewGroup).removeView(mView)
        }

        return mView
    }
}
