/*
 * Models one diary item in a list: id, type, author, header, read URL, subject, time, channel
 * name, main attachments and comment count. init sets the id to -1 and every other field to an
 * empty or zero value. setAttributes first lets the base class fill the annotated fields, then
 * derives the author from commWidget or userWidget, rebuilds the attachments from MainAttachWidget
 * and reads the channel name from a nested object. header and subject are exposed as non-null
 * strings, and display builds a DiaryShortListView bound to this model.
 */
package com.mt.app.spaces.models.diary

import android.content.Context
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.author.AuthorModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.diary.DiaryShortListView
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

/**
 * Модель отдельного объекта дневника для списка
 */
class DiaryShortListModel : BaseModel() {

    /**
     * Bound to the JSON key nid; init sets it to -1 until a value is read.
     */
    @ModelField(json = Contract.ID)
    override var outerId = 0

    @ModelField(json = Contract.TYPE)
    var type: Int = 0
        private set

    @ModelField(json = Contract.AUTHOR)
    var author: AuthorModel? = null
        private set
    /**
     * Has no JSON key; only setAttributes sets it, and only when commWidget is present.
     */
    var commName: String? = null
        private set

    @ModelField(json = Contract.HEADER)
    var mHeader: String? = null
        private set
    /**
     * Falls back to an empty string when the stored header is null.
     */
    val header: String
        get() = mHeader ?: ""

    @ModelField(json = Contract.URL)
    var url: String? = null
        private set

    @ModelField(json = Contract.SUBJECT)
    var mSubject: String? = null
        private set
    val subject: String
        get() = mSubject ?: ""

    @ModelField(json = Contract.TIME)
    var time: String? = null
        private set

    @ModelField(json = Contract.CHANNEL_NAME)
    var channelName: String? = null
        private set

    var mainAttaches: MutableList<AttachModel>? = null
        private set

    @ModelField(json = Contract.COMMENTS)
    var comments: Int = 0
        private set


    override fun init() {
        super.init()
        setOuterId(-1)
        type = 0
        author = null
        mHeader = ""
        url = ""
        mSubject = ""
        time = ""
        channelName = ""
        mainAttaches = ArrayList()
        comments = 0
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun setAttributes(json: JSONObject): DiaryShortListModel {
        super.setAttributes(json)
        try {
            // commWidget wins over userWidget; in that case the author gets only a site link, and
            // the community's name goes to commName. If commLink is missing, getString throws
            // after author has already been replaced by a blank AuthorUserModel, and the steps
            // below are skipped.
            if (json.has("commWidget")) {
                commName = json.getJSONObject("commWidget").getString("name")
                author = AuthorUserModel()
                (author as AuthorUserModel).setSiteLink(json.getJSONObject("commWidget").getString("commLink"))
            } else if (json.has("userWidget")) {
                // A fresh AuthorUserModel parsed from userWidget replaces whatever the annotated
                // author field held.
                author = AuthorUserModel()
                (author as AuthorUserModel).setAttributes(json.getJSONObject("userWidget"))
            }
            // The list is reset only when the key is present and not null; otherwise the list from
            // init or an earlier call stays.
            if (json.has("MainAttachWidget") && !json.isNull("MainAttachWidget")) {
                mainAttaches = ArrayList()
                // An empty string value leaves the new list empty instead of trying to parse it as
                // an object.
                if (!TextUtils.isEmpty(json.getString("MainAttachWidget"))) {
                    Toolkit.getAttachmentsFromMainWidget(
                        json.getJSONObject("MainAttachWidget"),
                        mainAttaches!!
                    )
                }
            }
            // channel_name arrives as an object, and its text field overrides channelName.
            if (json.has("channel_name")) {
                channelName = json.getJSONObject("channel_name").getString("text")
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "DIARY TOPIC MODEL $e")
        }
        return this
    }

    object Contract : BaseModel.Contract() {
        const val TYPE = "type"
        const val TIME = "time"
        const val HEADER = "header"
        const val SUBJECT = "subject"
        const val URL = "readUrl"
        const val AUTHOR = "userWidget"
        const val CHANNEL_NAME = "channel_name"
        const val ID = "nid"
        const val COMMENTS = "comments"
    }

    override fun display(context: Context): View =
        DiaryShortListView(context).apply { setModel(this@DiaryShortListModel) }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
