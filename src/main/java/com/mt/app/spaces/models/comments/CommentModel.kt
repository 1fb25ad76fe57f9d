/*
 * Holds one comment: it is filled from server JSON by setAttributes and saved to or restored from
 * a binary stream by pack and unpack, which must read and write fields in the same order. The
 * model draws itself through CommentView and builds a one-line preview that ends with an italic
 * summary of its attachments. It tracks the current user's vote locally and offers copy-link and
 * complain actions. A top-level comment can hold one nested reply CommentModel, which is built
 * with isReply set so it never parses a reply of its own.
 */
package com.mt.app.spaces.models.comments

import android.content.Context
import android.graphics.Typeface
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.widget.LinearLayout

import androidx.core.util.ObjectsCompat

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.CommonController
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.author.AuthorModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.attach.ExternalAttachModel
import com.mt.app.spaces.views.comments.CommentView
import com.mt.app.spaces.views.containers.AttachmentsWrapper

import org.json.JSONException
import org.json.JSONObject

/**
 * Comment model on top of BaseMessageModel; the no-argument constructor serves unpack, while the
 * JSON constructor sets the reply flag before parsing.
 */
class CommentModel : BaseMessageModel {
    /**
     * Stays -1 until an id is loaded; compareTo treats -1 as "no id" and then orders by hashCode
     * instead.
     */
    @ModelField(json = "comment_id")
    override var outerId = -1

    /**
     * Exposed as type and passed with outerId to ComplainController.spamComplain.
     */
    @ModelField(json = "comment_type")
    private var mType: Int = 0

    override val type: Int
        get() = mType

    @ModelField(json = "user")
    var author: AuthorModel? = null
        private set

    /**
     * May hold null; text maps null to "", and preparedText is computed from this field once and
     * then cached.
     */
    @ModelField(json = "text")
    private var mText: String? = ""

    override val text: String
        get() = mText ?: ""

    @ModelField(json = "date")
    var date: String? = ""
        private set

    /**
     * Asserts non-null; init and the field default both use "", so it only throws if null is
     * stored through unpack or the setter paths.
     */
    override val dateString: String
        get() = date!!

    @ModelField(json = "user_blocked")
    var isUserBlocked: Boolean = false
        private set

    @ModelField(json = "hidden")
    var isHidden: Boolean = false
        private set

    /**
     * Holds 1 for a like, -1 for a dislike and 0 for no vote, as read by isLiked and isDisliked;
     * setAttributes takes it from the "vote" key of the nested "voting" object.
     */
    @ModelField(json = "vote")
    private var mVote = 0

    /**
     * like, dislike and deleteVote change this sum locally, so it reflects the user's vote without
     * reloading the comment.
     */
    @ModelField(json = "voting_sum")
    var votingCounter: Int = 0
        private set

    @ModelField(json = "user_female")
    private var mUserIsFemale: Boolean = false

    @ModelField(json = "system_comment")
    var isSystem: Boolean = false
        private set

    @ModelField(json = "hidden_by_user_name")
    var hiddenBy: String? = ""
        private set

    @ModelField(json = "avatar")
    var authorAvatar: PreviewPictureModel? = null
        private set

    @ModelField(json = "url")
    var uRL: String? = null
        private set

    /**
     * Defaults to -1; in this class it is only carried through pack and unpack.
     */
    @ModelField(json = "reply_comment_id")
    private var mReplyId: Int = -1

    @ModelField(json = "reply_user_name")
    var replyUserName: String? = null
        private set

    @ModelField(json = "ctime_unix")
    var ctimeUnix: Long = 0
        private set

    @ModelField(json = "reply_comment_text")
    var replyText: String? = null
        private set

    @ModelField(json = "sub_comments")
    var subComments: SubCommentsModel? = null
        private set
    var isLight: Boolean = false
    /**
     * These lists start empty and init replaces them with new empty lists; pack, unpack,
     * setAttributes and setExternalPlaylist dereference them with !!, so they must not be set to
     * null through the attachment setters.
     */
    private var mAttaches: MutableList<AttachModel>? = ArrayList()
    private var mReplyAttaches: MutableList<AttachModel>? = ArrayList()
    private var mExternalAttaches: MutableList<ExternalAttachModel>? = ArrayList()
    /**
     * Cache for preparedText; setPreparedText overwrites it and init clears it so the next read
     * recomputes it.
     */
    private var mPreparedText: CharSequence? = null
    /**
     * Set by setReply from the "reply_widget" JSON object or by unpack; stays null for replies
     * themselves.
     */
    private var mReply: CommentModel? = null

    /**
     * Asserts a reply exists, so it must only be called on a comment that has one.
     */
    override fun getReply(): CommentModel = mReply!!

    var isRemoved: Boolean = false

    var commentUrl: String? = null
        private set
    var complainUrl: String? = null
        private set
    var hideUrl: String? = null
        private set
    var revealUrl: String? = null
        private set
    var blockUrl: String? = null
        private set
    var deleteUrl: String? = null
        private set
    /**
     * Marks this model as the nested reply of another comment; both setReply overloads return
     * early when it is set, so a reply never gets its own reply.
     */
    private var mIsReply = false
    override var isShared: Boolean = false

    val replyAttachments: List<AttachModel>?
        get() = mReplyAttaches

    /**
     * Builds a new wrapper on each call with a transparent background and wrap_content size,
     * showing only the reply attachments and an empty second list.
     */
    fun getReplyAttachmentsView(context: Context?): AttachmentsWrapper {
        val wrapper = AttachmentsWrapper(context)
        wrapper.setCustomBackground(R.drawable.button_view_state_transparent)
        wrapper.setList(replyAttachments, ArrayList())
        wrapper.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        return wrapper
    }

    override var externalAttachmentList: MutableList<ExternalAttachModel>?
        get() = mExternalAttaches
        set(value) {
            mExternalAttaches = value
        }

    /**
     * Content check for list diffing: id, block and hidden flags, avatar, author, text,
     * attachments and sub-comments are compared, while vote, voting sum and date are not part of
     * the check.
     */
    override fun areContentsTheSame(other: Any): Boolean {
        if (other !is CommentModel) return false
        return outerId == other.outerId
                && isUserBlocked == other.isUserBlocked
                && isHidden == other.isHidden
                && ObjectsCompat.equals(authorAvatar, other.authorAvatar)
                && ObjectsCompat.equals(author, other.author)
                && text == other.text
                && ((attachments == null && other.attachments == null) || attachments == other.attachments)
                && ObjectsCompat.equals(subComments, other.subComments)
    }

    /**
     * Orders comments by id: ascending by default, descending when the account is logged in and
     * the user's sortOrder is 1. Example: ids 5 and 9 give 5.compareTo(9) = -1 (5 first); with
     * sortOrder 1 the result is 9.compareTo(5) = 1 (9 first). If either id is -1 the hash codes
     * decide, and any non-comment compares as 0.
     */
    override fun compareTo(another: SortedModel?): Int {
        if (another is CommentModel) {
            if (outerId != -1 && another.outerId != -1) {
                // Asserts that a logged-in account always has a user object.
                if (AppAccountManager.getInstance().isAuth && SpacesApp.getInstance().user!!.sortOrder == 1) {
                    return another.outerId.compareTo(outerId)
                }
                return outerId.compareTo(another.outerId)
            }
            return hashCode().compareTo(another.hashCode())
        }
        return 0
    }

    /**
     * Removes the current vote from the sum. Example: liked with sum 10 gives sum 9 and mVote 0;
     * with no vote nothing changes.
     */
    fun deleteVote() {
        if (mVote == 0) return
        votingCounter -= mVote
        mVote = 0
    }

    /**
     * Switches to a dislike, first undoing a like. Example: liked with sum 10 becomes 9 after
     * deleteVote, then 8; with no vote 10 becomes 9; an existing dislike is left as is.
     */
    fun dislike() {
        if (mVote == -1) return
        if (isLiked) {
            deleteVote()
        }
        mVote = -1
        votingCounter--
    }

    /**
     * Creates a new CommentView bound to this model on every call; the view is not cached.
     */
    override fun display(context: Context): View {
        val view = CommentView(context)
        view.setModel(this)
        return view
    }

    override var attachments: MutableList<AttachModel>?
        get() = mAttaches
        set(value) {
            mAttaches = value
        }

    /**
     * Asserts an avatar is present; authorAvatar is null until it is set from JSON or read by
     * unpack.
     */
    override val avatarModel: PreviewPictureModel
        get() = authorAvatar!!

    /**
     * Runs Toolkit.processText on the raw text only on first access, or again after init clears
     * the cache.
     */
    override val preparedText: CharSequence
        get() {
            if (mPreparedText == null) {
                mPreparedText = Toolkit.processText(mText)
            }
            return mPreparedText!!
        }

    /**
     * Builds the one-line preview: prepared text, then inline formatting, then an italic
     * "[summary]" of the attachments when there are any, and stickers cleared last. Example: text
     * "hi" with two pictures gives "hi [2 …]" with only the bracketed part italic; with no text
     * the bracket starts at position 0 and no space is added.
     */
    override val singleLineText: SpannableStringBuilder get() {
        val sb = SpannableStringBuilder()
        sb.append(preparedText)
        Toolkit.formatInline(sb)
        val attText = getAttachmentsInfo()
        if (!TextUtils.isEmpty(attText)) {
            var start = sb.length
            // The space is added before the span start is moved past it, so the separator stays
            // upright and only the bracketed part is italic.
            if (start > 0) {
                sb.append(' ')
                start++
            }
            val style = StyleSpan(Typeface.ITALIC)
            sb.append('[').append(attText).append(']')
            sb.setSpan(style, start, sb.length, 0)
        }
        Toolkit.clearStickers(sb)
        return sb
    }

    /**
     * Resets every field to its default after super.init(); the attachment lists are new empty
     * lists because unpack and setAttributes append to them.
     */
    override fun init() {
        super.init()
        outerId = -1
        mType = 0
        author = null
        mText = ""
        date = ""
        isUserBlocked = false
        isHidden = false
        isSystem = false
        hiddenBy = ""
        votingCounter = 0
        mVote = 0
        mIsReply = false
        mPreparedText = null
        mReply = null
        mReplyId = -1
        replyUserName = null
        replyText = null
        commentUrl = null
        hideUrl = null
        complainUrl = null
        revealUrl = null
        blockUrl = null
        deleteUrl = null
        mUserIsFemale = false
        authorAvatar = null
        uRL = null
        ctimeUnix = 0
        isLight = false
        mAttaches = ArrayList()
        mReplyAttaches = ArrayList()
        mExternalAttaches = ArrayList()
    }

    val isLiked: Boolean
        get() = mVote == 1
    val isDisliked: Boolean
        get() = mVote == -1

    /**
     * Comments never report an error state; the setter ignores its value.
     */
    override var isError: Boolean
        get() = false
        set(error) {}

    /**
     * Always false; assigning it has no effect.
     */
    override var isReceived: Boolean
        get() = false
        set(received) {}

    override var isReply: Boolean
        get() = mIsReply
        set(value) {
            mIsReply = value
        }

    /**
     * Mirror of dislike: undoes a dislike first, then counts +1. Example: disliked with sum 8
     * gives 9 after deleteVote, then 10.
     */
    fun like() {
        if (mVote == 1) return
        if (isDisliked) {
            deleteVote()
        }
        mVote = 1
        votingCounter++
    }

    fun userIsFemale(): Boolean {
        return mUserIsFemale
    }

    /**
     * Writes the fields in a fixed order that unpack reads back the same way. Each nullable object
     * is preceded by a presence boolean, and each list by its size. The author also writes its
     * class name so unpack can rebuild the same AuthorModel subclass.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): CommentModel {
        super.pack(stream, constructor)
        stream.writeInt32(outerId)
        stream.writeInt32(mType)
        stream.writeString(date)
        stream.writeString(mText)
        if (author == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            // The concrete class name is stored because author may be any AuthorModel subclass;
            // unpack loads it by reflection.
            stream.writeString(author!!.javaClass.name)
            author!!.pack(stream)
        }
        if (authorAvatar == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            authorAvatar!!.pack(stream)
        }
        stream.writeBool(isUserBlocked)
        stream.writeBool(isHidden)
        stream.writeString(hiddenBy)
        stream.writeBool(isSystem)
        stream.writeInt32(votingCounter)
        stream.writeString(replyUserName)
        stream.writeInt32(mReplyId)
        stream.writeInt64(ctimeUnix)
        stream.writeString(replyText)
        stream.writeBool(mIsReply)
        stream.writeBool(mUserIsFemale)
        stream.writeString(uRL)
        // The count goes first so unpack knows how many attachment records follow.
        stream.writeInt32(mAttaches!!.size)
        for (a in mAttaches!!) {
            a.pack(stream, 0)
        }
        stream.writeInt32(mReplyAttaches!!.size)
        for (a in mReplyAttaches!!) {
            a.pack(stream, 0)
        }
        stream.writeInt32(mExternalAttaches!!.size)
        for (a in mExternalAttaches!!) {
            a.pack(stream, 0)
        }
        if (mReply == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            // The nested reply is written recursively in this same layout, including its own
            // presence flag for a reply, which is false because replies do not get one.
            mReply!!.pack(stream)
        }
        stream.writeInt32(mVote)
        stream.writeString(commentUrl)
        stream.writeString(complainUrl)
        stream.writeString(hideUrl)
        stream.writeString(revealUrl)
        stream.writeString(blockUrl)
        stream.writeString(deleteUrl)
        stream.writeBool(isLight)
        return this
    }

    /**
     * Passes the flag to own and reply attachments only; external attachments are not touched.
     */
    fun setExternalPlaylist(isExternalPlaylist: Boolean) {
        for (attach in mAttaches!!) {
            attach.setExternalPlaylist(isExternalPlaylist)
        }
        for (attach in mReplyAttaches!!) {
            attach.setExternalPlaylist(isExternalPlaylist)
        }
    }

    /**
     * Only a top-level comment parses "reply_widget"; the reply is built with isReply true, so its
     * own setAttributes returns early here. A JSON error is logged and leaves mReply unchanged.
     */
    private fun setReply(attributes: JSONObject) {
        if (isReply) return
        try {
            if (attributes.has(CommentModel.Contract.REPLY)) {
                val replyAttr = attributes.getJSONObject(CommentModel.Contract.REPLY)
                mReply = CommentModel(replyAttr, true)
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "BAD REPLY $e")
        }
    }

    /**
     * Builds a comma-joined summary of the attachments; types other than the four counted ones are
     * ignored. Example: types 7, 7, 5 give counts [2, 0, 0, 1], so the result is "2 " plus the
     * image form for 2, then ", 1 " plus the file form for 1. With no counted attachments it
     * returns an empty string, so singleLineText adds no brackets.
     */
    private fun getAttachmentsInfo(): String {
        // Counts of pictures, videos, audio and files among the attachments
        val counts = intArrayOf(0, 0, 0, 0)
        if (attachments != null) {
            for (i in attachments!!) {
                when (i.type) {
                    7 -> ++counts[0]
                    25 -> ++counts[1]
                    6 -> ++counts[2]
                    5 -> ++counts[3]
                }
            }
        }
        // Pictures, audio and files get the word form that Toolkit.declination picks for the count
        // from three variants; video uses one fixed string.
        val info = ArrayList<String>(4)
        if (counts[0] > 0) {
            info.add(counts[0].toString() + " " + Toolkit.declination(
                counts[0],
                arrayOf(
                    SpacesApp.s(R.string.image),
                    SpacesApp.s(R.string.image_2),
                    SpacesApp.s(R.string.image_5)
                )
            ))
        }
        if (counts[1] > 0) {
            info.add(counts[1].toString() + " " + SpacesApp.s(R.string.video))
        }
        if (counts[2] > 0) {
            info.add(counts[2].toString() + " " + Toolkit.declination(
                counts[2], arrayOf(
                    SpacesApp.s(R.string.audio),
                    SpacesApp.s(R.string.audio_2),
                    SpacesApp.s(R.string.audio_5)
                )
            ))
        }
        if (counts[3] > 0) {
            info.add(counts[3].toString() + " " + Toolkit.declination(
                counts[3], arrayOf(
                    SpacesApp.s(R.string.file),
                    SpacesApp.s(R.string.file_2),
                    SpacesApp.s(R.string.file_5)
                )
            ))
        }
        return TextUtils.join(", ", info)
    }

    /**
     * Builds a new list on each read: act 1 copies the comment link and act 2 files a spam
     * complaint with this comment's type and outerId.
     */
    val itemActions: List<ItemAction>
        get() {
            val actions = ArrayList<ItemAction>()
            actions.add(ItemAction()
                .setAct(1)
                .setName(SpacesApp.s(R.string.copy_link))
                .setIcon(R.drawable.ic_link)
                .setTextColor(R.color.grey_to_black)
                .setRun {
                    // Asks CommonController for the copy URL, then copies commentUrl to the
                    // clipboard on the UI thread in the callback; both steps assert commentUrl,
                    // which setAttributes only sets when the links object has comment_link.
                    CommonController.getCopyUrl(
                        url = commentUrl!!,
                    ) {
                        SpacesApp.runUI { Toolkit.copyToClipboard(commentUrl!!) }
                    }
                })
            actions.add(ItemAction()
                .setAct(2)
                .setName(SpacesApp.s(R.string.complain))
                .setIcon(R.drawable.ic_complaint)
                .setTextColor(R.color.red_to_black)
                .setRun {
                    ComplainController.spamComplain(
                        type,
                        outerId
                    )
                })
            return actions
        }

    /**
     * Reads fields back in exactly the order pack writes them, passing the exception flag to every
     * read. Lists are appended to, so it should run on a new or freshly initialised model. The
     * author is rebuilt by loading the stored class name, calling its no-argument constructor and
     * unpacking into it; a failure there is logged and author stays null.
     */
    override fun unpack(
        stream: AbstractSerializedData,
        constructor: Boolean,
        exception: Boolean
    ): CommentModel {
        super.unpack(stream, constructor, exception)
        outerId = stream.readInt32(exception)
        mType = stream.readInt32(exception)
        date = stream.readString(exception)
        mText = stream.readString(exception)
        // The same variable is reused as the presence flag for the author, the avatar and the
        // nested reply.
        var authorPresent = stream.readBool(exception)
        if (authorPresent) try {
            author = Class.forName(stream.readString(exception)).asSubclass(
                BaseModel::class.java
            ).getDeclaredConstructor().newInstance()
                .unpack(stream, true, exception) as AuthorModel
        } catch (e: Exception) {
            Log.e("ERROR", e.toString())
        }
        authorPresent = stream.readBool(exception)
        if (authorPresent) {
            authorAvatar = PreviewPictureModel().unpack(stream, true, exception)
        }
        isUserBlocked = stream.readBool(exception)
        isHidden = stream.readBool(exception)
        hiddenBy = stream.readString(exception)
        isSystem = stream.readBool(exception)
        votingCounter = stream.readInt32(exception)
        replyUserName = stream.readString(exception)
        mReplyId = stream.readInt32(exception)
        ctimeUnix = stream.readInt64(exception)
        replyText = stream.readString(exception)
        isReply = stream.readBool(exception)
        mUserIsFemale = stream.readBool(exception)
        uRL = stream.readString(exception)
        // Every record is read even when factUnpack returns null, so the stream position stays in
        // step with the count; null results are just not added.
        var c = stream.readInt32(exception)
        for (i in 0 until c) {
            (AttachModel.factUnpack(stream, exception) as AttachModel?)?.let {
                mAttaches!!.add(it)
            }
        }
        c = stream.readInt32(exception)
        for (i in 0 until c) {
            (AttachModel.factUnpack(stream, exception) as AttachModel?)?.let {
                mReplyAttaches!!.add(it)
            }
        }
        c = stream.readInt32(exception)
        for (i in 0 until c) {
            ExternalAttachModel().unpack(stream, true, exception)?.let {
                mExternalAttaches!!.add(it)
            }
        }
        authorPresent = stream.readBool(exception)
        if (authorPresent) {
            // The reply is read into a new CommentModel; its isReply flag comes from its own
            // stream data.
            mReply = CommentModel().unpack(stream, true, exception)
        }
        mVote = stream.readInt32(exception)
        commentUrl = stream.readString(exception)
        complainUrl = stream.readString(exception)
        hideUrl = stream.readString(exception)
        revealUrl = stream.readString(exception)
        blockUrl = stream.readString(exception)
        deleteUrl = stream.readString(exception)
        isLight = stream.readBool(exception)
        return this
    }

    /**
     * The superclass fills its fields first; then this method reads links, author, flags, vote and
     * attachments inside one try, so a JSONException skips the remaining steps of that block.
     * setReply runs afterwards in any case. The avatar, if already set at this point, is marked as
     * cornered.
     */
    override fun setAttributes(attributes: JSONObject): CommentModel {
        super.setAttributes(attributes)
        authorAvatar?.setCornered(true)
        try {
            if (attributes.has(CommentModel.Contract.LINKS) && !attributes.isNull(CommentModel.Contract.LINKS)) {
                val links = attributes.getJSONObject(CommentModel.Contract.LINKS)
                // Each link is optional; a missing key leaves the current URL, which is null after
                // init.
                if (links.has(CommentModel.Contract.COMMENT_LINK)) commentUrl =
                    links.getString(CommentModel.Contract.COMMENT_LINK)
                if (links.has(CommentModel.Contract.COMPLAIN_LINK)) complainUrl =
                    links.getString(CommentModel.Contract.COMPLAIN_LINK)
                if (links.has(CommentModel.Contract.HIDE_LINK)) hideUrl =
                    links.getString(CommentModel.Contract.HIDE_LINK)
                if (links.has(CommentModel.Contract.SHOW_LINK)) revealUrl =
                    links.getString(CommentModel.Contract.SHOW_LINK)
                if (links.has(CommentModel.Contract.BLOCK_LINK)) blockUrl =
                    links.getString(CommentModel.Contract.BLOCK_LINK)
                if (links.has(CommentModel.Contract.DELETE_LINK)) deleteUrl =
                    links.getString(CommentModel.Contract.DELETE_LINK)
            }
            if (attributes.has(CommentModel.Contract.AUTHOR) && !attributes.isNull(
                    CommentModel.Contract.AUTHOR
                )
            ) {
                // The author from JSON is always built as an AuthorUserModel.
                author = AuthorUserModel()
                author!!.setAttributes(attributes.getJSONObject(CommentModel.Contract.AUTHOR))
            }
            // Flags are numeric: a value above 0 sets true, while 0 or a missing key leaves the
            // current value, so these steps never reset a flag to false.
            if (attributes.has(CommentModel.Contract.USER_BLOCKED) && attributes.optInt(
                    CommentModel.Contract.USER_BLOCKED,
                    0
                ) > 0
            ) {
                isUserBlocked = true
            }
            if (attributes.has(CommentModel.Contract.USER_IS_FEMALE) && attributes.optInt(
                    CommentModel.Contract.USER_IS_FEMALE,
                    0
                ) > 0
            ) {
                mUserIsFemale = true
            }
            if (attributes.has(CommentModel.Contract.HIDDEN) && attributes.optInt(
                    CommentModel.Contract.HIDDEN,
                    0
                ) > 0
            ) {
                isHidden = true
            }
            if (attributes.has(CommentModel.Contract.SYSTEM) && attributes.optInt(
                    CommentModel.Contract.SYSTEM,
                    0
                ) > 0
            ) {
                isSystem = true
            }
            // The vote is nested in a "voting" object; if the object lacks "vote", getInt throws
            // and the rest of the try block is skipped.
            if (attributes.has("voting") && !attributes.isNull("voting")) {
                val vote = attributes.getJSONObject("voting")
                mVote = vote.getInt(CommentModel.Contract.VOTE)
            }
            // Parsed attachments are appended to the existing list rather than replacing it.
            if (attributes.has(CommentModel.Contract.ATTACHES) && !attributes.isNull(CommentModel.Contract.ATTACHES)) {
                Toolkit.getAttachmentsFromMail(
                    attributes.getJSONObject(CommentModel.Contract.ATTACHES),
                    mAttaches!!
                )
            }
            // Unlike ATTACHES, this key holds an array; each element is parsed into a temporary
            // list that is appended when not empty.
            if (attributes.has(CommentModel.Contract.REPLY_ATTACHES) && !attributes.isNull(CommentModel.Contract.REPLY_ATTACHES)) {
                val attaches = attributes.getJSONArray(CommentModel.Contract.REPLY_ATTACHES)
                for (i in 0 until attaches.length()) {
                    val a = attaches.getJSONObject(i)
                    val list = ArrayList<AttachModel>()
                    Toolkit.getAttachmentsFromMail(a, list)
                    if (list.isNotEmpty()) {
                        mReplyAttaches!!.addAll(list)
                    }
                }
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "COMMENT MODEL $e")
        }
        setReply(attributes)
        return this
    }

    /**
     * Replaces the cached text, so preparedText returns this value without calling processText.
     */
    override fun setPreparedText(text: CharSequence?): BaseMessageModel {
        mPreparedText = text
        return this
    }

    /**
     * Stores a clone so this comment does not share the given instance, and marks the clone as a
     * reply; null clears the reply. Does nothing on a reply.
     */
    private fun setReply(replyModel: CommentModel?): CommentModel {
        if (this.isReply) return this
        if (replyModel != null) {
            val model = replyModel.cloneOrNull() as CommentModel?
            mReply = model
            if (null != model) {
                model.mIsReply = true
            }
        } else {
            mReply = null
        }
        return this
    }

    object Contract : BaseModel.Contract() {
        const val TYPE: String = "comment_type"

        const val AUTHOR: String = "user"

        const val DATE: String = "date"

        const val TEXT: String = "text"

        const val USER_BLOCKED: String = "user_blocked"

        const val USER_IS_FEMALE: String = "user_female"

        const val HIDDEN: String = "hidden"

        const val SYSTEM: String = "system_comment"

        const val HIDDEN_BY: String = "hidden_by_user_name"

        const val ID: String = "comment_id"

        const val VOTE: String = "vote"

        const val REPLY: String = "reply_widget"

        const val AUTHOR_AVATAR: String = "avatar"

        const val LINKS: String = "links"

        const val ATTACHES: String = "attaches_widgets"

        const val REPLY_ATTACHES: String = "reply_comment_attaches"

        const val COMMENT_LINK: String = "comment_link"

        const val COMPLAIN_LINK: String = "complain_link"

        const val HIDE_LINK: String = "hide_link"

        const val SHOW_LINK: String = "show_link"

        const val BLOCK_LINK: String = "block_link"

        const val DELETE_LINK: String = "delete_link"

        const val URL: String = "url"

        const val REPLY_USER_NAME: String = "reply_user_name"

        const val REPLY_ID: String = "reply_comment_id"

        const val VOTING_COUNTER: String = "voting_sum"

        const val REPLY_TEXT: String = "reply_comment_text"

        const val CTIME_UNIX: String = "ctime_unix"

        const val SUB_COMMENTS: String = "sub_comments"
    }

    constructor() : super()

    /**
     * isReply is set before setAttributes so setReply already sees the flag when it checks.
     */
    constructor(attributes: JSONObject, isReply: Boolean) : super() {
        this.isReply = isReply
        setAttributes(attributes)
    }

    companion object {
        /**
         * Parcelable creator for this model, obtained from PJModel.parcelableCreator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
