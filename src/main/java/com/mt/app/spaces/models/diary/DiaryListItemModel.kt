/*
 * Holds one diary entry for a list screen, filled from a JSON object or restored from a binary
 * stream, and keeps its like and dislike state in step with events from elsewhere in the app.
 * setAttributes reads the author, flags, links and share data and passes the two attachment
 * widgets to fillContent; expand later fetches the full text and runs fillContent again. display
 * builds the row view, creates the picture and video list compilers and subscribes to like events.
 * onShowContent then gives attachments those compilers, list parameters and an action bar
 * snapshot, and every like or dislike change pushes a fresh snapshot into the main attachments.
 */
package com.mt.app.spaces.models.diary

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.util.ObjectsCompat
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.infos.ActionBarInfo
import com.mt.app.spaces.interfaces.ListCompiler
import com.mt.app.spaces.models.BlockInfoModel
import com.mt.app.spaces.models.ShareModel
import com.mt.app.spaces.models.author.AuthorModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.diary.DiaryListItemView
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the listener for Observation like events; onAction filters them by type and outerId, so
 * only events for this entry change its counters.
 */
open class DiaryListItemModel : BaseModel, Observation.OnActionListener {

    @ModelField(json = Contract.ID)
    override var outerId = 0

    @ModelField(json = Contract.TYPE)
    var type = 0
        private set

    @ModelField(json = Contract.AUTHOR)
    var author: AuthorModel? = null
        private set

    @ModelField(json = Contract.HEADER)
    var header = ""
        private set

    @ModelField(json = Contract.SUBJECT)
    var subject = ""
        private set

    @ModelField(json = Contract.CHANNEL_NAME)
    var channelName: String? = ""
        private set

    @ModelField(json = Contract.VIEWS)
    var views = 0
        private set

    @ModelField(json = Contract.LIKES)
    var likes = 0
        private set

    @ModelField(json = Contract.DISLIKES)
    var dislikes = 0
        private set

    @ModelField(json = Contract.SHARES)
    var shares = 0
        private set

    @ModelField(json = Contract.COMMENTS_STRING)
    var commentsString: String? = null
        private set

    @ModelField(json = Contract.COMMENTS)
    var comments = 0
        private set

    @ModelField(json = Contract.USER_BLOCKED_INFO)
    var isUserBlockInfo = false
        private set

    @ModelField
    var isOwner = false
        private set

    @ModelField
    var isShare = false
        private set

    @ModelField
    var shareModel: ShareModel? = null
        private set

    var isOutAuthored = false

    @ModelField(json = Contract.URL)
    private var link = ""

    /**
     * Attachments from MainAttachWidget and ElseAttachWidget. init makes both empty lists and
     * fillContent replaces them; pack, unpack, onShowContent and updateAttachParentActionBarInfo
     * dereference them with !!, so they are expected to stay non-null.
     */
    private var mMainAttaches: MutableList<AttachModel>?= null
    private var mElseAttaches: MutableList<AttachModel>?= null

    var expanded = false
    var isExternalPlaylist = false

    var wasShared = false
        private set

    var shareUrl: String? = null
        private set

    var commName: String? = ""
        private set

    @ModelField(json = Contract.BLOCKED_INFO)
    var blockInfo: BlockInfoModel? = null
        private set

    @ModelField(json = Contract.URL_FOR_SHARE)
    var urlForShare: String? = ""
        private set

    @ModelField(json = Contract.HAVE_MORE_TEXT)
    private var _mHaveMoreText = false

    @ModelField(json = Contract.LIKED)
    private var _mLiked = false

    @ModelField(json = Contract.DISLIKED)
    private var _mDisliked = false

    @ModelField(json = Contract.ADULT)
    private var _mAdult = 0

    /**
     * Filled from outside this class; compile, getAttachments and onShowContent read it after the
     * main attachments, but pack does not write it.
     */
    var activeAttaches: MutableList<AttachModel>? = null

    @ModelField(json = Contract.VIEW_TOKEN)
    var viewToken: String? = ""
        private set

    var bookmarksUrl: String? = null
        private set

    /**
     * Created in display; until then onShowContent hands a null picture compiler to picture
     * attachments and sets no compiler on videos.
     */
    private var pictureListCompiler: PictureListCompiler? = null
    private var videoListCompiler: VideoListCompiler? = null

    /**
     * Weak, so this model does not keep a discarded row view alive; onAction updates the view only
     * while it still exists.
     */
    private var mViewRef = WeakReference<DiaryListItemView>(null)

    /**
     * Any positive adult value counts: 2 gives true, 0 gives false.
     */
    val isAdult: Boolean
        get() = _mAdult > 0

    /**
     * Lists this entry's pictures for a viewer: main attachments first, then activeAttaches, with
     * else attachments left out. compile and viewerReturn walk the same lists in the same order,
     * so a position in the compiled list maps back to the same attachment.
     */
    inner class PictureListCompiler : ListCompiler<PictureModel> {
        override fun compile(): ArrayList<PictureModel> {
            val mItems = ArrayList<PictureModel>()
            mMainAttaches?.let {
                for(attach in it) if (attach.uploadType == 7)
                    mItems.add((attach as AttachModel.PictureAttachModel).picture!!)
            }
            activeAttaches?.let {
                for(attach in it) if (attach.uploadType == 7)
                    mItems.add((attach as AttachModel.PictureAttachModel).picture!!)
            }
            return mItems
        }

        /**
         * Finds the picture at position, in the order compile produced, and calls reenterCore on
         * its wrapper with counter, which counts the pictures passed before the match.
         */
        override fun viewerReturn(activity: AppCompatActivity, position: Int) {
            val c = Toolkit.Counter()
            var counter = 0
            mMainAttaches?.let {
                for(attach in it) if (attach.uploadType == 7) {
                    if (c.get() == position) {
                        val attachmentsWrapper = (attach as AttachModel.PictureAttachModel).attachmentsWrapper
                        attachmentsWrapper?.reenterCore(activity, counter)
                        c.incr()
                        break
                    }
                    c.incr()
                    counter++
                }
            }
            // Skips activeAttaches when the check on c.get() - 1 shows the match was already found
            // among the main attachments.
            if (activeAttaches != null && c.get() - 1 != position)
                for(attach in activeAttaches!!) if (attach.uploadType == 7) {
                    if (c.get() == position) {
                        val attachmentsWrapper = (attach as AttachModel.PictureAttachModel).attachmentsWrapper
                        attachmentsWrapper?.reenterCore(activity, counter)
                        c.incr()
                        break
                    }
                    c.incr()
                    counter++
                }
        }
    }

    /**
     * Same walk as PictureListCompiler, but for uploadType 25 attachments cast to
     * VideoAttachModel, again with main attachments first and then activeAttaches.
     */
    inner class VideoListCompiler : ListCompiler<VideoModel> {
        override fun compile(): ArrayList<VideoModel> {
            val mItems = ArrayList<VideoModel>()
            mMainAttaches?.let {
                for(attach in it) if (attach.uploadType == 25)
                    mItems.add((attach as AttachModel.VideoAttachModel).video!!)
            }
            activeAttaches?.let {
                for(attach in it) if (attach.uploadType == 25)
                    mItems.add((attach as AttachModel.VideoAttachModel).video!!)
            }
            return mItems
        }

        override fun viewerReturn(activity: AppCompatActivity, position: Int) {
            val c = Toolkit.Counter()
            var counter = 0
            mMainAttaches?.let {
                for(attach in it) if (attach.uploadType == 25) {
                    if (c.get() == position) {
                        val attachmentsWrapper = (attach as AttachModel.VideoAttachModel).attachmentsWrapper
                        attachmentsWrapper?.reenterCore(activity, counter)
                        c.incr()
                        break
                    }
                    c.incr()
                    counter++
                }
            }
            if (activeAttaches != null && c.get() - 1 != position)
                for(attach in activeAttaches!!) if (attach.uploadType == 25) {
                    if (c.get() == position) {
                        val attachmentsWrapper = (attach as AttachModel.VideoAttachModel).attachmentsWrapper
                        attachmentsWrapper?.reenterCore(activity, counter)
                        c.incr()
                        break
                    }
                    c.incr()
                    counter++
                }
        }
    }

    constructor() : super()

    /**
     * Resets the model to an empty entry with outerId -1 and fresh empty attachment lists;
     * commentsString becomes an empty string while commName and channelName become null. _mAdult,
     * viewToken, bookmarksUrl, shareUrl, wasShared, expanded, isExternalPlaylist and isOutAuthored
     * keep their current values.
     */
    override fun init() {
        super.init()
        outerId = -1
        type = 0
        author = null
        header = ""
        link = ""
        subject = ""
        commName = null
        channelName = null
        blockInfo = null
        isUserBlockInfo = false
        mMainAttaches = ArrayList()
        mElseAttaches = ArrayList()
        activeAttaches = ArrayList()
        views = 0
        likes = 0
        dislikes = 0
        shares = 0
        comments = 0
        commentsString = ""
        _mHaveMoreText = false
        _mLiked = false
        _mDisliked = false
        shareModel = null
        isShare = false
        isOwner = false
        urlForShare = ""
    }

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Reads the fields handled here on top of super.setAttributes, all inside one try: a
     * JSONException from any get call, such as a missing key or a wrong type, stops the remaining
     * steps and is only logged, so values already set stay and the model is still returned. The
     * flag steps only ever turn a flag on; a 0 in the JSON leaves the earlier value.
     */
    override fun setAttributes(json: JSONObject): DiaryListItemModel {
        super.setAttributes(json)
        try {
            //Автор
            if (json.has("commWidget")) {
                // With a commWidget, the widget's name goes to commName, its commLink becomes the
                // author's site link, and the AUTHOR value, if present, is read as a plain string
                // for the author's name.
                commName = json.getJSONObject("commWidget").getString("name")
                author = AuthorUserModel()
                (author as AuthorUserModel).setSiteLink(json.getJSONObject("commWidget").getString("commLink"))
                if (json.has(Contract.AUTHOR))
                    (author as AuthorUserModel).setName(json.getString(Contract.AUTHOR))
            }else if (json.has(Contract.AUTHOR)) {
                // Without commWidget, AUTHOR has to be a JSON object; a plain string there throws
                // and ends parsing.
                author = AuthorUserModel()
                (author as AuthorUserModel).setAttributes(json.getJSONObject(Contract.AUTHOR))
            }
            // Runs before the flag checks, so a JSONException from the attachment widgets also
            // skips the flags, channel, links and share widget.
            fillContent(json)
            //Больше текста
            if (json.has(Contract.HAVE_MORE_TEXT) && json.optInt(Contract.HAVE_MORE_TEXT, 0) > 0)
                _mHaveMoreText = true
            //Лайкнутость
            if (json.has(Contract.LIKED) && json.optInt(Contract.LIKED, 0) > 0)
                _mLiked = true
            //Дизлайкнутость
            if(json.has(Contract.DISLIKED) && json.optInt(Contract.DISLIKED, 0) > 0)
                _mDisliked = true
            if (json.has(Contract.USER_BLOCKED_INFO) && json.optInt(Contract.USER_BLOCKED_INFO, 0) > 0)
                isUserBlockInfo = true
            if (json.has(Contract.IS_OWNER) && json.optInt(Contract.IS_OWNER, 0) > 0)
                isOwner = true
            //Канал
            if(json.has(Contract.CHANNEL_NAME))
                // CHANNEL_NAME must be an object with a text field; channelName gets that text.
                channelName = json.getJSONObject(Contract.CHANNEL_NAME).getString("text")
            // A missing bookmark_link or share_link throws, while a missing was_shared counts as
            // not shared.
            if(json.has("links")) {
                val linksJson = json.getJSONObject("links")
                bookmarksUrl = linksJson.getString("bookmark_link")
                shareUrl = linksJson.getString("share_link")
                wasShared = linksJson.optInt("was_shared", 0) > 0
            }
            // Any share_object_widget marks the entry as a share and parses it into shareModel;
            // isShare keeps its value when the key is absent.
            if(json.has(Contract.SHARE_WIDGET)){
                val shareJson = json.getJSONObject(Contract.SHARE_WIDGET)
                isShare = true
                shareModel = ShareModel().setAttributes(shareJson)
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "DIARY TOPIC MODEL $e")
        }
        return this
    }

    /**
     * Replaces an attachment list only when its widget key is present and not null, so a missing
     * key keeps the previous list. A widget given as an empty string yields an empty list; any
     * other value must be a JSON object, which Toolkit parses into the new list.
     */
    private fun fillContent(json: JSONObject) {
        if (json.has("MainAttachWidget") && !json.isNull("MainAttachWidget")) {
            mMainAttaches = ArrayList()
            if ("" != json.getString("MainAttachWidget")) Toolkit.getAttachmentsFromMainWidget(json.getJSONObject("MainAttachWidget"), mMainAttaches!!)
        }
        if (json.has("ElseAttachWidget") && !json.isNull("ElseAttachWidget")) {
                mElseAttaches = ArrayList()
                if ("" != json.getString("ElseAttachWidget"))
                    Toolkit.getAttachmentsFromElseWidget(
                        json.getJSONObject("ElseAttachWidget"),
                        mElseAttaches!!
                    )
            }
    }

    /**
     * Posts getFullSubject to api/diary for outerId with Visit 1. On success it swaps in the full
     * subject, marks the entry expanded, rebuilds the attachments from the full_subject object and
     * then runs onSuccess; on failure nothing changes and onSuccess is not run.
     */
    fun expand(onSuccess: Command) {
        val params = ApiParams()
        params.put("Id", outerId)
        params.put("Visit", 1)
        ApiQuery.post(ApiQuery.getAction("api/diary"), "getFullSubject", params)
            .onSuccess({ code: Int, obj: JSONObject ->
                val sub = obj.getJSONObject("full_subject");
                // A missing full_subject or subject key throws inside the callback before
                // onSuccess runs.
                subject = sub.getString("subject");
                expanded = true;
                // fillContent creates new attachment lists, so the new attachments have none of
                // the settings onShowContent gave the old ones.
                fillContent(sub);
                onSuccess.execute();
            })
            .onFailure({ code, error -> })
            .execute()
    }

    /**
     * Builds a fresh row view on each call, with new list compilers, and subscribes the model to
     * the four like events so onAction can update the counters and this view later.
     */
    override fun display(context: Context): View {
        pictureListCompiler = PictureListCompiler()
        videoListCompiler = VideoListCompiler()
        // 32: liked, 33: disliked, 34: like removed, 35: dislike removed
        Observation.getInstance().addListener(this, Observation.ACTION_LIKE)
        Observation.getInstance().addListener(this, Observation.ACTION_DISLIKE)
        Observation.getInstance().addListener(this, Observation.ACTION_DELETE_LIKE)
        Observation.getInstance().addListener(this, Observation.ACTION_DELETE_DISLIKE)
        val view = DiaryListItemView(context)
        view.setModel(this)
        // Only the latest view is kept, and weakly, so onAction skips view updates once that view
        // is collected.
        mViewRef = WeakReference(view)
        return view
    }

    /**
     * Writes the model in a fixed order that unpack reads back step for step, so adding, removing
     * or reordering a field here needs the same change in unpack. Optional objects get a boolean
     * presence flag first, and each attachment list is written as a count followed by its items.
     * activeAttaches, expanded, isExternalPlaylist and isOutAuthored are not written.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): DiaryListItemModel {
        super.pack(stream, constructor)
        stream.writeInt32(outerId)
        stream.writeInt32(type)
        if (author == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            // The concrete author class name is stored so unpack can recreate the same subclass by
            // reflection.
            stream.writeString(author!!.javaClass.name)
            author!!.pack(stream)
        }
        stream.writeString(header)
        stream.writeString(link)
        stream.writeString(subject)
        stream.writeString(channelName)
        stream.writeInt32(views)
        stream.writeInt32(likes)
        stream.writeInt32(dislikes)
        stream.writeInt32(shares)
        stream.writeInt32(comments)
        stream.writeBool(_mHaveMoreText)
        stream.writeBool(_mLiked)
        stream.writeBool(_mDisliked)
        stream.writeInt32(_mAdult)
        stream.writeString(commentsString)
        if (blockInfo == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            blockInfo!!.pack(stream)
        }
        stream.writeBool(isUserBlockInfo)
        stream.writeString(commName)
        stream.writeString(bookmarksUrl)
        stream.writeString(shareUrl)
        stream.writeBool(wasShared)
        stream.writeString(urlForShare)
        // Both lists are dereferenced with !!, so packing a model whose lists are null throws
        // NullPointerException.
        stream.writeInt32(mMainAttaches!!.size)
        for (model in mMainAttaches!!) {
            model.pack(stream, 0)
        }
        stream.writeInt32(mElseAttaches!!.size)
        for (model in mElseAttaches!!) {
            model.pack(stream, 0)
        }
        if(shareModel == null){
            stream.writeBool(false)
        }else {
            stream.writeBool(true)
            shareModel!!.pack(stream);
        }
        stream.writeBool(isShare)
        stream.writeBool(isOwner)
        stream.writeString(viewToken)
        return this
    }

    /**
     * Reads the fields in exactly the order pack wrote them, passing the exception flag to every
     * read call.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): DiaryListItemModel {
        super.unpack(stream, readConstructor, exception)
        outerId = stream.readInt32(exception)
        type = stream.readInt32(exception)
        val has_author = stream.readBool(exception)
        if (has_author) {
            try {
                // The stored class must be loadable by name, extend BaseModel and have a
                // no-argument constructor; any failure is logged and author keeps its previous
                // value.
                val mAuthorCls = java.lang.Class.forName(stream.readString(exception)).asSubclass(BaseModel::class.java)
                val mAuthor = mAuthorCls.getDeclaredConstructor().newInstance()
                author = mAuthor.unpack(stream, true, exception) as AuthorModel
            } catch (e: Exception) {
                Log.e("ERROR", e.toString())
            }
        }
        header = stream.readString(exception)
        link = stream.readString(exception)
        subject = stream.readString(exception)
        channelName = stream.readString(exception)
        views = stream.readInt32(exception)
        likes = stream.readInt32(exception)
        dislikes = stream.readInt32(exception)
        shares = stream.readInt32(exception)
        comments = stream.readInt32(exception)
        _mHaveMoreText = stream.readBool(exception)
        _mLiked = stream.readBool(exception)
        _mDisliked = stream.readBool(exception)
        _mAdult = stream.readInt32(exception)
        commentsString = stream.readString(exception)
        // Optional objects are read only when their presence flag is true; otherwise the field
        // keeps its current value.
        if (stream.readBool(exception)) blockInfo = BlockInfoModel().unpack(stream, true, exception)
        isUserBlockInfo = stream.readBool(exception)
        commName = stream.readString(exception)
        bookmarksUrl = stream.readString(exception)
        shareUrl = stream.readString(exception)
        wasShared = stream.readBool(exception)
        urlForShare = stream.readString(exception)
        // Attachments are appended to the existing lists, so those lists must be non-null and
        // their old items stay: a model holding 2 main attachments that reads a count of 3 ends
        // with 5. An item that factUnpack does not return as an AttachModel is not added.
        var c = stream.readInt32(exception)
        for (i in 0 until c) {
            val model =  AttachModel.factUnpack(stream, exception)
            if(model is AttachModel) mMainAttaches!!.add(model);
        }
        c = stream.readInt32(exception);
        for (i in 0 until c) {
            val model =  AttachModel.factUnpack(stream, exception)
            if(model is AttachModel) mElseAttaches!!.add(model);
        }
        if(stream.readBool(exception)) shareModel = ShareModel().unpack(stream, true, exception)
        isShare = stream.readBool(exception)
        isOwner = stream.readBool(exception)
        viewToken = stream.readString(exception)
        return this
    }

    /**
     * Returns a new list holding main, else and active attachments in that order; changing the
     * returned list leaves the model's lists alone, though the items themselves are shared.
     */
    fun getAttachments(): MutableList<AttachModel> {
        val result = ArrayList<AttachModel>()
        mMainAttaches?.let{ result.addAll(it) }
        mElseAttaches?.let{ result.addAll(it) }
        activeAttaches?.let{ result.addAll(it) }
        return result
    }

    fun getMainAttaches(): MutableList<AttachModel>? {
        return mMainAttaches
    }

    fun getElseAttaches(): MutableList<AttachModel>? {
        return mElseAttaches
    }

    fun getURL(): String {
        return link
    }

    fun haveMoreText(): Boolean { return _mHaveMoreText }

    /**
     * Changes the counters without notifying the row view; it acts only on an existing like, so a
     * second call leaves likes unchanged.
     */
    fun deleteLike() {
        if (_mLiked) {
            _mLiked = false
            likes--
            updateAttachParentActionBarInfo()
        }
    }

    /**
     * Switches to liked: adds one like and, if the entry was disliked, removes that dislike.
     * Example: likes 4, dislikes 2 and disliked become likes 5, dislikes 1 and liked only. Does
     * nothing when already liked.
     */
    fun like() {
        if (!_mLiked) {
            likes++
            _mLiked = true
            if (_mDisliked) {
                dislikes--
                _mDisliked = false
            }
            updateAttachParentActionBarInfo()
        }
    }

    /**
     * Mirror of like: adds one dislike, removes an existing like, then refreshes the attachments'
     * action bar data.
     */
    fun dislike() {
        if (!_mDisliked) {
            dislikes++
            _mDisliked = true
            if (_mLiked) {
                likes--
                _mLiked = false
            }
            updateAttachParentActionBarInfo()
        }
    }

    fun deleteDislike() {
        if (_mDisliked) {
            _mDisliked = false
            dislikes--
            updateAttachParentActionBarInfo()
        }
    }

    fun liked(): Boolean {
        return _mLiked
    }

    fun disliked(): Boolean {
        return _mDisliked
    }

    /**
     * Handles the events subscribed in display. args[0] must be an Int type and args[1] an Int id,
     * and events for another entry are ignored. Each change runs through SpacesApp.runUI, and the
     * same guards as in like, dislike, deleteLike and deleteDislike turn a repeated event into a
     * no-op, so the counters move once per change.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        val type = args[0] as Int
        val known_id = args[1] as Int
        if (type == this.type && known_id == outerId) {
            when (id) {
                // liked
                Observation.ACTION_LIKE -> SpacesApp.runUI {
                    if (!_mLiked) {
                        likes++
                        _mLiked = true
                        if (_mDisliked) {
                            dislikes--
                            _mDisliked = false
                        }
                        // The view callback runs only while the weakly held view still exists;
                        // counters and attachment data update either way.
                        val view = mViewRef.get()
                        view?.onLike(this@DiaryListItemModel)
                        updateAttachParentActionBarInfo()
                    }
                }
                // disliked
                Observation.ACTION_DISLIKE -> SpacesApp.runUI {
                    if (!_mDisliked) {
                        dislikes++
                        _mDisliked = true
                        if (_mLiked) {
                            likes--
                            _mLiked = false
                        }
                        val view = mViewRef.get()
                        view?.onDislike(this@DiaryListItemModel)
                        updateAttachParentActionBarInfo()
                    }
                }
                // like removed
                Observation.ACTION_DELETE_LIKE -> SpacesApp.runUI {
                    if (_mLiked) {
                        _mLiked = false
                        likes--
                        val view = mViewRef.get()
                        view?.onDeleteLike(this@DiaryListItemModel)
                        updateAttachParentActionBarInfo()
                    }
                }
                // dislike removed
                Observation.ACTION_DELETE_DISLIKE -> SpacesApp.runUI {
                    if (_mDisliked) {
                        _mDisliked = false
                        dislikes--
                        val view = mViewRef.get()
                        view?.onDeleteDislike(this@DiaryListItemModel)
                        updateAttachParentActionBarInfo()
                    }
                }
            }
        }
    }

    /**
     * Builds a Bundle of the entry's current counters, flags and links for ActionBarInfo. The
     * values are copied when it is called, so the snapshot has to be rebuilt after each like or
     * dislike change, which updateAttachParentActionBarInfo does.
     */
    private fun getParentActionBarInfo(): ActionBarInfo {
        val bundle = Bundle()
        bundle.putInt("object_type", type)
        bundle.putInt("object_id", outerId)
        bundle.putString("object_url", urlForShare)
        bundle.putString("comment_url", link)
        bundle.putString("share_url", shareUrl)
        bundle.putBoolean("was_shared", wasShared)
        bundle.putInt("comments_cnt", comments)
        bundle.putInt("dislikes", dislikes)
        bundle.putBoolean("disliked", _mDisliked)
        bundle.putInt("likes", likes)
        bundle.putBoolean("liked", _mLiked)
        // Dislikes are never hidden for diary entries.
        bundle.putBoolean("hide_dislike", false)
        return ActionBarInfo(bundle)
    }

    /**
     * Gives each main attachment its own new snapshot; else and active attachments are not
     * updated, and a null main list throws.
     */
    private fun updateAttachParentActionBarInfo() {
        for(model in mMainAttaches!!) model.setParentActionBarInfo(getParentActionBarInfo())
    }

    /**
     * Compares ids, type, author, texts, counters, like flags, adult value, comments text, both
     * attachment lists and shareModel. link, urlForShare, blockInfo, isOwner, isShare and
     * activeAttaches are not compared, so a change only there reads as the same content. Any
     * object that is not a DiaryListItemModel is different.
     */
    override fun areContentsTheSame(o: Any): Boolean {
        if (o is DiaryListItemModel) {
            val model = o
            return outerId == model.outerId && type == model.type &&
                    ObjectsCompat.equals(author, model.author) &&
                    ObjectsCompat.equals(header, model.header) &&
                    ObjectsCompat.equals(subject, model.subject) &&
                    ObjectsCompat.equals(channelName, model.channelName) &&
                    views == model.views && likes == model.likes && dislikes == model.dislikes&&
                    shares == model.shares && comments == model.comments&&
                    _mLiked == model._mLiked && _mDisliked == model._mDisliked &&
                    _mAdult == model._mAdult &&
                    commentsString == model.commentsString &&
                    Toolkit.listEquals(mMainAttaches, model.mMainAttaches) &&
                    Toolkit.listEquals(mElseAttaches, model.mElseAttaches) &&
                    ObjectsCompat.equals(shareModel, model.shareModel)
        }
        return false
    }

    /**
     * Prepares attachments for display. Active pictures and videos get the list compilers; main
     * attachments also get their own list parameters, the action bar snapshot and the external
     * playlist flag; else attachments get only that flag. Before display has created the
     * compilers, pictures get a null compiler and videos get none.
     */
    fun onShowContent() {
        // upload/attach type 7 is a picture, 25 is a video
        if (activeAttaches!!.size > 0) {
            // The video branch sets a compiler only when one exists, since the video
            // setListCompiler call is passed a non-null value with !!.
            for (attach in activeAttaches!!) {
                if (attach.uploadType == 7) {
                    (attach as AttachModel.PictureAttachModel).setListCompiler(pictureListCompiler)
                } else if (attach.uploadType == 25 && videoListCompiler != null) {
                    (attach as AttachModel.VideoAttachModel).setListCompiler(videoListCompiler!!)
                }
            }
        }
        if (getMainAttaches()!!.size > 0) {
            for (attach in getMainAttaches()!!) {
                // Each main attachment gets its own parameters: Lt 10, this entry's outerId as Li
                // and the attachment's outerId as Lii.
                val mListParams = ApiParams()
                mListParams.put("Lt", 10)
                mListParams.put("Li", outerId)
                mListParams.put("Lii", attach.outerId)
                attach.setListParams(mListParams)
                attach.setParentActionBarInfo(getParentActionBarInfo())
                attach.setExternalPlaylist(isExternalPlaylist)
                if (attach.type == 7) {
                    (attach as AttachModel.PictureAttachModel).setListCompiler(pictureListCompiler)
                } else if (attach.type == 25 && videoListCompiler != null) {
                    (attach as AttachModel.VideoAttachModel).setListCompiler(videoListCompiler!!)
                }
            }
        }
        if (getElseAttaches()!!.size > 0) {
            for (attach in getElseAttaches()!!) {
                attach.setExternalPlaylist(isExternalPlaylist)
            }
        }
    }

    object Contract : BaseModel.Contract() {
        const val ID = "nid"
        const val HEADER = "header"
        const val AUTHOR = "userWidget"
        const val SUBJECT = "subject"
        const val CHANNEL_NAME = "channel_name"
        const val VIEWS = "views"
        const val LIKES = "likes"
        const val DISLIKES = "dislikes"
        const val SHARES = "shares"
        const val COMMENTS = "comments"
        const val COMMENTS_STRING = "commentsCoNaN"
        const val TYPE = "type"
        const val HAVE_MORE_TEXT = "haveMoreText"
        const val LIKED = "liked"
        const val DISLIKED = "disliked"
        const val ADULT = "adult"
        const val URL = "readUrl"
        const val URL_FOR_SHARE = "urlForShare"
        const val BLOCKED_INFO = "blockedInfo"
        const val USER_BLOCKED_INFO = "userBlockedInfo"
        const val IS_OWNER = "is_owner"
        const val VIEW_TOKEN = "view_token"
        const val SHARE_WIDGET = "share_object_widget"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<DiaryListItemModel>()
    }
}
