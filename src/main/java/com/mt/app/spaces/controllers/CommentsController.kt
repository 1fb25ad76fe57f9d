/*
 * Loads, posts and removes comments for one commented object through the "api/comments" endpoint,
 * and reports comment counts to other screens through Observation. InitParam selects one of two
 * modes: LENTA addresses the object by object type and id, FILE by comment type and url. The mode
 * decides the load method, the request keys and which type id goes into every count post. Paged
 * loads run in loadFromNetwork after prepareParams fills offset and last id from the adapter. The
 * write calls (add, edit, delete, restore) refresh the shared cnt field from the reply through
 * updateCntOnAction.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.fragments.CommentsFragment
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.comments.CommentModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.attach.AttachModel
import org.json.JSONObject

/**
 * Passes ip to init at construction, so initParam is set before any method dereferences it with
 * !!.
 */
class CommentsController internal constructor(adapter: CommentsFragment.CommentsAdapter, ip: InitParam) : RecyclerController<CommentsController.InitParam, CommentsController.LoadParam>(adapter) {
    /**
     * Last count taken from a reply: the object's total for top-level lists, or level_cnt for a
     * sub-comment list. loadFromNetwork compares it with offset plus limit to decide when paging
     * stops.
     */
    private var cnt: Int = 0
    /**
     * Set only by FILE-mode loads, from the reply's "subscribed" value being greater than zero.
     */
    var isSubscribed = false
    var isSuspended = false
    /**
     * Written by the failure callback in loadFromNetwork so that the method can throw it once
     * execute() returns. It is cleared at the start of every load, so an old failure is never
     * rethrown.
     */
    protected var mNetworkException: LoadException? = null

    /**
     * The constructor only accepts a CommentsAdapter, so this cast narrows the base adapter back
     * to that type.
     */
    override val adapter: CommentsFragment.CommentsAdapter
        get() = super.adapter as CommentsFragment.CommentsAdapter

    /**
     * Builds a new playlist from the audio attachments of every loaded comment, in adapter order.
     * Each item is cast to CommentModel and its attachments list is asserted non-null, so any
     * other item or a null list throws.
     */
    val playlistFromMessageList: PlaylistModel
        get() {
            val newPl = PlaylistModel.empty
            adapter.applyToItems{ item ->
                val m = item as CommentModel

                for (a in m.attachments!!) {
                    // 6 is the audio attachment type
                    if (a.type == 6) {
                        newPl.addTrack((a as AttachModel.MusicAttachModel).audio!! as MusicTrackModel)
                    }
                }
            }
            return newPl
        }

    init {
        init(ip)
    }

    /**
     * Builds the base load request. LENTA sends Ot and Oid, while FILE sends Type and url, with
     * url asserted non-null. Root_id is added only for a non-null, non-zero rootId, so a rootId of
     * 0 requests top-level comments. Sort is added only when it is set.
     */
    private fun createApiParamsForLoad() : ApiParams {
        val p = ApiParams()

        if (initParam!!.type == InitParam.TYPE.LENTA) {
            p.put("Ot", initParam!!.objectType)
            p.put("Oid", initParam!!.objectId)
        } else if (initParam!!.type == InitParam.TYPE.FILE) {
            p.put("Type", initParam!!.commentType)
            p.put("url", initParam!!.url!!)
        }

        if (initParam!!.rootId != null && (initParam!!.rootId != 0)) {
            p.put("Root_id", initParam!!.rootId!!)
        }

        initParam!!.sort?.let {
            p.put("Sort", it)
        }

        return p
    }

    /**
     * LENTA maps to "readLast" and FILE to "getContainer". Any other type gives an empty method
     * name.
     */
    private fun getMethodForLoad() : String {
        return if (initParam!!.type == InitParam.TYPE.LENTA) {
            "readLast"
        } else if (initParam!!.type == InitParam.TYPE.FILE) {
            "getContainer"
        } else
            ""
    }

    /**
     * Requires a "cnt" key in the reply; getInt throws if it is missing. The first id in the count
     * post is objectType for LENTA and commentType for FILE, and the link argument is always null.
     * The sub-comment post happens only when the reply has level_cnt, and it uses the reply's own
     * root_id together with both button texts.
     */
    internal fun updateCntOnAction(response: JSONObject) {
        cnt = response.getInt("cnt")

        if(initParam!!.type == InitParam.TYPE.LENTA) {
            Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE, initParam!!.objectType, initParam!!.objectId, cnt, null)
        } else if(initParam!!.type == InitParam.TYPE.FILE) {
            Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE, initParam!!.commentType, initParam!!.objectId, cnt, null)
        }

        if (response.has("level_cnt")) {
            if(initParam!!.type == InitParam.TYPE.LENTA) {
                Observation.getInstance().post(Observation.SUB_COMMENT_COUNT_CHANGE,
                        response.getInt("root_id"), initParam!!.objectType, initParam!!.objectId,
                        response.getString("expandText"), response.getString("collapseText"))
            } else if(initParam!!.type == InitParam.TYPE.FILE) {
                Observation.getInstance().post(Observation.SUB_COMMENT_COUNT_CHANGE,
                        response.getInt("root_id"), initParam!!.commentType, initParam!!.objectId,
                        response.getString("expandText"), response.getString("collapseText"))
            }
        }
    }

    /**
     * Sends an "add" request with Ec set to msgId. Hc=1 hides the comment and Rc=1 reveals it. The
     * returned widget is appended as a new item, and the count is not refreshed.
     */
    fun changeState(msgId: Int, hide: Boolean) {
        val p = ApiParams()
        p.put("CK", SpacesApp.getInstance().ck)
        // Uses commentType when it is positive. Otherwise it maps objectType through
        // OBJECT_TYPE_TO_COMMENT_TYPE, and the !! throws if objectType has no entry. The same rule
        // recurs in the other write calls.
        if (initParam!!.commentType > 0) {
            p.put("Type", initParam!!.commentType)
        } else {
            p.put("Type", ObjectConst.OBJECT_TYPE_TO_COMMENT_TYPE[initParam!!.objectType]!!)
        }
        p.put("Id", initParam!!.objectId)
        p.put("Ec", msgId)
        if (hide)
            p.put("Hc", 1)
        else
            p.put("Rc", 1)

        ApiQuery.post(ApiQuery.getAction("api/comments"), "add", p)
                .onSuccess { code, response ->
                    var msgWidget = response.getJSONObject("widget")
                    val msg = CommentModel()
                    msg.setAttributes(msgWidget)

                    addItem(msg)
                }
                .execute()
    }

    /**
     * Returns the signed-in user's itemsPerPage, or DEFAULT_LIMIT when nobody is signed in. Only
     * FILE-mode loads use it.
     */
    fun commentsPerPage(): Int {
        if (AppAccountManager.getInstance().isAuth)
            return SpacesApp.getInstance().user!!.itemsPerPage
        return DEFAULT_LIMIT
    }

    /**
     * A new LoadParam starts with firstLoad true, so the first LENTA page uses
     * DEFAULT_LIMIT_FOR_FIRST instead of this limit.
     */
    override fun createDefaultLoadParams(): LoadParam {
        return LoadParam(DEFAULT_LIMIT, 0)
    }

    /**
     * A msgId of -1 makes edit leave out Ec, so the server receives a new comment rather than a
     * change to an existing one.
     */
    fun add(text: String, replyModel: CommentModel?, attachments: List<AttachModel>?, updateAdapter: OnCommentAdd?) {
        edit(-1, text, replyModel, attachments, updateAdapter)
    }

    /**
     * Deletes by comment id (Dc) with Force=1. The caller's command runs before the count is
     * refreshed from the reply.
     */
    fun delete(msgId: Long, onSuccess: Command) {
        val p = ApiParams()
        p.put("CK", SpacesApp.getInstance().ck)
        p.put("Id", initParam!!.objectId)
        p.put("Dc", msgId)
        // The key here is lowercase "type", unlike the "Type" key in add, edit and changeState.
        if (initParam!!.commentType > 0) {
            p.put("type", initParam!!.commentType)
        } else {
            p.put("type", ObjectConst.OBJECT_TYPE_TO_COMMENT_TYPE[initParam!!.objectType]!!)
        }
        p.put("Force", 1)
        ApiQuery.post(ApiQuery.getAction("api/comments"), "delete", p)
                .onSuccess { code, response ->
                    onSuccess.execute()
                    updateCntOnAction(response)
                }
                .execute()
    }

    /**
     * Deletes by url alone, with no Id or Dc. The reply is handled the same way as in the id-based
     * delete.
     */
    fun delete(deleteURL: String, onSuccess: Command) {
        val p = ApiParams()
        p.put("CK", SpacesApp.getInstance().ck)
        if (initParam!!.commentType > 0) {
            p.put("type", initParam!!.commentType)
        } else {
            p.put("type", ObjectConst.OBJECT_TYPE_TO_COMMENT_TYPE[initParam!!.objectType]!!)
        }
        p.put("url", deleteURL)
        ApiQuery.post(ApiQuery.getAction("api/comments"), "delete", p)
                .onSuccess { code, response ->
                    onSuccess.execute()
                    updateCntOnAction(response)
                }
                .execute()
    }

    /**
     * Each attachment is encoded as "outerId_type", so outerId 42 with type 6 becomes "42_6". The
     * LinkedHashSet keeps the attachment order and drops repeated pairs.
     */
    fun edit(msgId: Int, text: String, replyModel: CommentModel?, attachments: List<AttachModel>?, updateAdapter: OnCommentAdd?) {
        val photos = LinkedHashSet<String>()
        if (attachments != null) {
            for (a in attachments) {
                photos.add(a.outerId.toString() + "_" + a.type)
            }
        }

        val p = ApiParams()
        p.put("CK", SpacesApp.getInstance().ck)
        if (initParam!!.commentType > 0) {
            p.put("Type", initParam!!.commentType)
        } else {
            p.put("Type", ObjectConst.OBJECT_TYPE_TO_COMMENT_TYPE[initParam!!.objectType]!!)
        }
        p.put("Id", initParam!!.objectId)
        p.put("comment", text)
        p.put("Com", 1)
        // The "from" value is fixed to "lenta" even in FILE mode.
        p.put("from", "lenta")
        p.put("atT", photos)

        if (msgId != -1)
            p.put("Ec", msgId)

        // Cr carries the outerId of the comment being answered. It is sent only when a reply
        // target is given.
        if (replyModel != null) {
            p.put("Cr", replyModel.outerId)
        }

        ApiQuery.post(ApiQuery.getAction("api/comments"), "add", p)
                .onSuccess { code, response ->
                    var msgWidget = response.getJSONObject("widget")
                    val msg = CommentModel()
                    msg.setAttributes(msgWidget)

                    // When a callback is supplied it receives the new model and addItem is
                    // skipped. Either way, the count is refreshed afterwards.
                    updateAdapter?.onAdd(msg) ?: addItem(msg)
                    updateCntOnAction(response)
                }
                .onFailure { code, response ->
                    if (response != null) {
                        if (response.has("errors")) {
                            val error = response.getJSONObject("errors")

                            if (error.has("comment")) {
                                SpacesApp.getInstance().showToast(error.getString("comment"), 0)
                            }
                        } else {
                            SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), 0)
                        }
                    }
                }
                .execute()
    }

    /**
     * Lets every loaded comment release its attachment views. Each item must be a CommentModel, or
     * the cast throws.
     */
    fun destroyViews() {
        adapter.applyToItems{ (it as CommentModel).destroyAttachmentsView() }
    }

    /**
     * Here Id is the comment whose button texts are requested, not the commented object. The
     * processor only runs on success.
     */
    fun getSubCommentButtonTexts(commentId: Int, processor: (expandText: String, collapseText: String) -> Unit) {
        val p = ApiParams()
        if (initParam!!.commentType > 0) {
            p.put("Type", initParam!!.commentType)
        } else {
            p.put("Type", ObjectConst.OBJECT_TYPE_TO_COMMENT_TYPE[initParam!!.objectType]!!)
        }
        p.put("Id", commentId)

        ApiQuery.post(ApiQuery.getAction("api/comments"), "getSubCommentButtonTexts", p)
                .onSuccess { code, response ->
                    processor(response.getString("expandText"), response.getString("collapseText"))
                }
                .execute()
    }

    /**
     * Delegates with rootId 0 and no count callback, so the count goes out as an Observation post.
     */
    fun loadCommentsById(ids: List<Int>, processor: ((List<CommentModel>) -> Unit)?) {
        loadCommentsById(0, ids, processor, null);
    }

    /**
     * When processor is null, the loaded comments are appended to the adapter instead. When
     * countProcessor is null, the expand and collapse texts go out as SUB_COMMENT_COUNT_CHANGE.
     */
    fun loadCommentsById(rootId: Int, ids: List<Int>, processor: ((List<CommentModel>) -> Unit)?, countProcessor: ((String, String) -> Unit)?) {
        // Starts from the same keys as a paged load. A non-zero rootId writes Root_id again,
        // replacing any value taken from initParam. IdS limits the reply to the listed comments.
        val p = createApiParamsForLoad()
        if (rootId != 0) {
            p.put("Root_id", rootId)
        }
        p.put("IdS", ids)

        ApiQuery.post(ApiQuery.getAction("api/comments"), getMethodForLoad(), p)
                .onSuccess { code, response ->
                    val inner = response.getJSONObject("comments")
                    val list = inner.getJSONArray("comments_list")
                    if(processor != null) {
                        val msgList = ArrayList<CommentModel>()
                        for (i in 0 until list.length()) {
                            val mJson = list.getJSONObject(i)
                            val msg = CommentModel()
                            msg.setAttributes(mJson)
                            msgList.add(msg)
                        }
                        processor(msgList)
                    } else {
                        for (i in 0 until list.length()) {
                            val mJson = list.getJSONObject(i)
                            val msg = CommentModel()
                            msg.setAttributes(mJson)
                            addItem(msg)
                        }
                    }

                    // Only a top-level controller asked with rootId 0 takes this path. It stores
                    // the object's total, posts it and returns, so no sub-comment post is made.
                    if (initParam!!.rootId == null || initParam!!.rootId == 0) {
                        if (rootId == 0) {
                            // Reads commentsCnt from the inner object first, then the top-level
                            // comments_cnt, then 0.
                            cnt = inner.optInt("commentsCnt", response.optInt("comments_cnt", 0))

                            if (initParam!!.type == InitParam.TYPE.LENTA) {
                                Observation.getInstance()
                                        .post(Observation.COMMENT_COUNT_CHANGE,
                                                initParam!!.objectType, initParam!!.objectId,
                                                cnt, null)
                            } else if (initParam!!.type == InitParam.TYPE.FILE) {
                                Observation.getInstance()
                                        .post(Observation.COMMENT_COUNT_CHANGE,
                                                initParam!!.commentType, initParam!!.objectId,
                                                cnt, null)
                            }
                            return@onSuccess
                        }
                    }

                    // From here on the reply is treated as a sub-comment level. The
                    // SUB_COMMENT_COUNT_CHANGE post below carries initParam.rootId, not the rootId
                    // argument.
                    cnt = response.optInt("level_cnt", 0)
                    if (countProcessor != null) {
                        countProcessor(response.getString("expandText"), response.getString("collapseText"))
                    } else {
                        if (initParam!!.type == InitParam.TYPE.LENTA) {
                            Observation.getInstance().post(Observation.SUB_COMMENT_COUNT_CHANGE,
                                    initParam!!.rootId, initParam!!.objectType, initParam!!.objectId,
                                    response.getString("expandText"), response.getString("collapseText"))
                        } else if (initParam!!.type == InitParam.TYPE.FILE) {
                            Observation.getInstance().post(Observation.SUB_COMMENT_COUNT_CHANGE,
                                    initParam!!.rootId, initParam!!.commentType, initParam!!.objectId,
                                    response.getString("expandText"), response.getString("collapseText"))
                        }
                    }
                    // This local shadows the field, so the field keeps level_cnt while COMMENT_COUNT_CHANGE
                    // carries the object's total.
                    val cnt = inner.optInt("commentsCnt", response.optInt("comments_cnt", 0))

                    if (initParam!!.type == InitParam.TYPE.LENTA) {
                        Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE,
                                initParam!!.objectType, initParam!!.objectId,
                                cnt, null)
                    } else if (initParam!!.type == InitParam.TYPE.FILE) {
                        Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE,
                                initParam!!.commentType, initParam!!.objectId,
                                cnt, null)
                    }
                }
                .onFailure { code, response ->
                    if (response != null) {
                        // A reply code of 11 shows the forbidden_record string. Any other code
                        // shows the text from getCodeString.
                        val cwe = if (response.getInt("code") == 11) SpacesApp.s(R.string.forbidden_record) else ApiQuery.getCodeString(response)
                        // The error text and header change are applied to the adapter through
                        // runUI.
                        SpacesApp.runUI { adapter.setCwe(cwe, 2); adapter.hideHeader() }
                    }
                }
                .execute()
    }

    /**
     * Collects the comments inside the success callback and checks mNetworkException right after
     * execute(). A failure with a response therefore turns into a thrown LoadException. A failure
     * without a response yields an empty list instead.
     */
    @Throws(LoadException::class)
    override fun loadFromNetwork(o: LoadParam): ControllerList<CommentModel> {
        val list = ControllerList<CommentModel>()
        mNetworkException = null

        val p = createApiParamsForLoad()
        // FILE pages always use commentsPerPage. LENTA uses DEFAULT_LIMIT_FOR_FIRST (2) on the
        // first load and o.limit afterwards. The apply block returns o.limit unchanged and only
        // adds Last, the id prepareParams took from the adapter's first item.
        val limit = if (initParam!!.type == InitParam.TYPE.FILE) {
            commentsPerPage()
        } else {
            if (o.firstLoad) {
                DEFAULT_LIMIT_FOR_FIRST
            } else {
                o.limit.apply {
                    p.put("Last", o.lastCommentId)
                }
            }
        }

        p.put("L", limit)
        p.put("O", o.offset)

        ApiQuery.post(ApiQuery.getAction("api/comments"), getMethodForLoad(), p)
                .onSuccess { code, response ->
                    val inner = response.getJSONObject("comments")
                    var commentsArray = inner.getJSONArray("comments_list")

                    for (i in 0 until commentsArray.length()) {
                        val mJson = commentsArray.getJSONObject(i)
                        val msg = CommentModel()
                        msg.setAttributes(mJson)
                        list.add(msg)
                    }

                    // For a top-level list, paging ends when offset plus limit reaches root_cnt,
                    // or cnt when root_cnt is absent. Example: offset 10, limit 10 and cnt 18
                    // gives 20 >= 18, so isFull becomes false. If root_cnt were 25 instead, paging
                    // would continue.
                    if (initParam!!.rootId == null || initParam!!.rootId == 0) {
                        cnt = inner.optInt("commentsCnt", response.optInt("comments_cnt", 0))
                        val rootCnt = response.optInt("root_cnt", -1)
                        if (o.offset + limit >= if (rootCnt == -1) cnt else rootCnt) {
                            list.isFull = false
                        }
                    } else {
                        // In a sub-comment list, the "more" label counts what is left and is
                        // capped at 10. Example: level_cnt 27, offset 10 and 10 loaded gives
                        // min(7, 10) = 7.
                        cnt = response.optInt("level_cnt", 0)
                        if (o.offset + limit >= cnt)
                            list.isFull = false
                        adapter.setNeedMoreText(Toolkit.CoNaN(Math.min(cnt - o.offset - list.size, 10)
                                , R.string.more_comments, R.string.more_comments_2, R.string.more_comments_5))
                    }

                    // Stays null unless the reply has allCommentsLink. In that case its url goes
                    // out with the count post.
                    var allCommentsLink: String? = null
                    if(inner.has("allCommentsLink")) {
                        allCommentsLink = inner.getJSONObject("allCommentsLink").getString("url")
                    }

                    // Only top-level lists post the total. Sub-comment loads just update cnt and
                    // the "more" label.
                    if (initParam!!.rootId == null || initParam!!.rootId == 0) {
                        if (initParam!!.type == InitParam.TYPE.LENTA) {
                            Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE, initParam!!.objectType, initParam!!.objectId, cnt, allCommentsLink)
                        } else if (initParam!!.type == InitParam.TYPE.FILE) {
                            Observation.getInstance().post(Observation.COMMENT_COUNT_CHANGE, initParam!!.commentType, initParam!!.objectId, cnt, allCommentsLink)
                        }
                    }

                    // Shows a form_error only when the key exists and is not JSON null. Level 1 is
                    // passed to setCwe, whereas load failures pass 2.
                    if(response.has("form_error") && !response.isNull("form_error")) {
                        val formError = response.getString("form_error");

                        SpacesApp.runUI { adapter.setCwe(formError, 1) }
                    }

                    // getInt requires "subscribed" in every FILE-mode reply; a missing key throws
                    // inside the callback.
                    if (initParam!!.type == InitParam.TYPE.FILE) {
                        isSubscribed = response.getInt("subscribed") > 0
                    }
                }
                .onFailure { code, response ->
                    if (response != null) {
                        val cwe = if (response.getInt("code") == 11) SpacesApp.s(R.string.forbidden_record) else ApiQuery.getCodeString(response)
                        SpacesApp.runUI { adapter.setCwe(cwe, 2); adapter.hideHeader() }

                        // The thrown message always comes from getCodeString, even when code 11
                        // shows the forbidden text in the adapter.
                        mNetworkException = LoadException(ApiQuery.getCodeString(response))
                    }
                }
                .execute()

        if(mNetworkException != null) {
            throw mNetworkException!!
        }

        return list
    }

    /**
     * Skips params already marked prepared. The offset becomes the number of loaded items. A
     * non-empty adapter turns off firstLoad and records the outerId of item 0 as lastCommentId. An
     * empty adapter leaves both values as they were.
     */
    override fun prepareParams(o: LoadParam) {
        if (!o.prepared) {
            o.offset = adapter.size()
            if (o.offset > 0) {
                o.firstLoad = false
                o.lastCommentId = (adapter[0] as CommentModel).outerId
            }
        }
    }

    /**
     * Uses the "api/uobj" endpoint with a different key layout: Ot takes the resolved comment type
     * and Oid the comment id. The reply must contain "cnt" for the count refresh.
     */
    fun restore(msgId: Long, onSuccess: Command) {
        val p = ApiParams()
        p.put("CK", SpacesApp.getInstance().ck)
        if (initParam!!.commentType > 0) {
            p.put("Ot", initParam!!.commentType)
        } else {
            p.put("Ot", ObjectConst.OBJECT_TYPE_TO_COMMENT_TYPE[initParam!!.objectType]!!)
        }
        p.put("Oid", msgId)

        ApiQuery.post(ApiQuery.getAction("api/uobj"), "uobj/restore", p)
                .onSuccess { code, response ->
                    onSuccess.execute()
                    updateCntOnAction(response)
                }
                .execute()
    }

    /**
     * reset() turns firstLoad back on but keeps lastCommentId. The next prepareParams replaces
     * lastCommentId whenever the adapter is not empty.
     */
    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset) {
        var firstLoad = true
        var lastCommentId = -1

        override fun reset() {
            super.reset()
            firstLoad = true
        }
    }

    /**
     * Holds the addressing for one controller. Each constructor sets type, and that value selects
     * the request keys throughout the controller.
     */
    class InitParam : RecyclerController.InitParam {

        var rootId: Int? = null
        var objectType: Int = 0
        var objectId: Int = 0
        var type: Int = 0
        var commentType: Int = 0
        var url: String? = null
        var sort: Int? = null

        object TYPE {
            const val LENTA = 1
            const val FILE = 2
        }

        constructor(type: Int, id: Int) {
            // A rootId of 0 means the top-level list. Elsewhere null and 0 are treated alike.
            rootId = 0
            objectType = type
            objectId = id
            this.type = TYPE.LENTA
        }

        constructor(type: Int, id: Int, url: String) {
            rootId = 0
            commentType = type
            objectId = id
            this.url = url
            this.type = TYPE.FILE
        }

        /**
         * rootId is first set to 0 and then overwritten by the argument, which may be null. A null
         * argument is still handled as top level.
         */
        constructor(type: Int, id: Int, url: String, rootId: Int?, sort: Int?) {
            this.rootId = 0
            commentType = type
            objectId = id
            this.url = url
            this.type = TYPE.FILE
            this.rootId = rootId
            this.sort = sort
        }

        /**
         * Copies every addressing field and the rootId from the parent, and replaces only the sort
         * order.
         */
        constructor(parentParam: InitParam, sort: Int?) {
            rootId = 0
            commentType = parentParam.commentType
            objectType = parentParam.objectType
            objectId = parentParam.objectId
            url = parentParam.url
            type = parentParam.type
            this.rootId = parentParam.rootId
            this.sort = sort
        }

        /**
         * Includes only objectType and objectId. FILE-mode values such as commentType and url do
         * not appear.
         */
        override fun toString(): String {
            return "Ot=$objectType;Oid=$objectId"
        }
    }

    companion object {
        /**
         * These are mutable companion values, so a change affects every controller instance.
         */
        var DEFAULT_LIMIT = 10
        var DEFAULT_LIMIT_FOR_FIRST = 2
    }

    /**
     * As a fun interface it can be passed as a lambda to add or edit, in place of the default
     * addItem.
     */
    fun interface OnCommentAdd {
        fun onAdd(m: CommentModel)
    }
}
