/*
 * Models one lenta event: its author, a line of object text, and up to three content lists (items,
 * preview attachments and tile attachments). The data comes from server JSON through
 * setAttributes, or from a byte stream through unpack. pack writes it back in the same order so it
 * can be stored as a LentaObjectEntity. display inflates the card and keeps references to its item
 * layout and attachment wrappers, so that addItems can later append a page fetched through the
 * more link. The remove button posts objectDelete and swaps the card for a removed widget, whose
 * cancel button posts the same action with Cancel set.
 */
package com.mt.app.spaces.models.lenta

import android.content.Context
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.text.HtmlCompat
import androidx.core.util.ObjectsCompat
import androidx.core.view.ViewCompat

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.ByteBufferDesc
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.LentaConst
import com.mt.app.spaces.controllers.BlockedAuthorsController
import com.mt.app.spaces.controllers.LentaController
import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.app.AppLentaModel
import com.mt.app.spaces.models.author.AuthorAppModel
import com.mt.app.spaces.models.author.AuthorBlogModel
import com.mt.app.spaces.models.author.AuthorCommModel
import com.mt.app.spaces.models.author.AuthorDirModel
import com.mt.app.spaces.models.author.AuthorModel
import com.mt.app.spaces.models.author.AuthorSharedDirModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.comments.CommentModel
import com.mt.app.spaces.models.diary.DiaryListItemModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.forum.ForumListItemModel
import com.mt.app.spaces.room.LentaObjectEntity
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.containers.AttachmentsWrapper

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import pl.droidsonroids.gif.GifDrawable

/**
 * Parcelable through the companion CREATOR. A model may be displayed more than once; each display
 * call replaces the stored context and view references that addItems works on.
 */
class LentaObjectModel : BaseModel() {
    /**
     * Selects the author model built by setAttributes: 1, 2, 3 and 24 give AuthorDirModel, 10
     * AuthorCommModel, 11 AuthorUserModel, 39 AuthorSharedDirModel, 73 AuthorAppModel and 81
     * AuthorBlogModel. It is also passed with authorId to the filter-by-author action.
     */
    @ModelField(json = Contract.AUTHOR_TYPE)
    var authorType = 0
        private set

    /**
     * Stays -1 until set. For author type 39 it is also copied into the shared dir model's outer
     * id.
     */
    @ModelField(json = Contract.AUTHOR_ID)
    var authorId = -1
        private set

    /**
     * Stored, together with realAuthorId, in their own columns of the database entity, beside the
     * packed blob.
     */
    @ModelField(json = Contract.REAL_AUTHOR_TYPE)
    var realAuthorType = 0
        private set

    @ModelField(json = Contract.REAL_AUTHOR_ID)
    var realAuthorId = -1
        private set

    /**
     * Inserted into the HTML label of the block-author button in the removed widget.
     */
    @ModelField(json = Contract.REAL_AUTHOR_NAME)
    private var mRealAuthorName = ""

    /**
     * When present, setAttributes marks it cornered. For author type 73 it rebuilds the thumbnail
     * URL from the icon base URL plus the JSON "img" value and sets the size to AVATAR_SIZE.
     */
    @ModelField(json = "author_avatar")
    private var mAuthorAvatar: PreviewPictureModel? = null

    /**
     * A value of 1 selects the female form of the share, comment and add strings; any other value
     * selects the male form.
     */
    @ModelField(json = "author_gender")
    private var mAuthorGender = 0
    /**
     * Has no JSON mapping of its own. setAttributes builds it from the author_widget object
     * according to authorType, and unpack rebuilds it from a stored class name.
     */
    private var mAuthor: AuthorModel? = null

    /**
     * Event type. It decides how getItems parses items, which margins fillItems uses, what header
     * text display builds, and which items the attachments property collects.
     */
    @ModelField(json = "event_type")
    var type = 0
        private set

    /**
     * Appended verbatim to the header text, so it must already be human-readable.
     */
    @ModelField(json = "items_cnt")
    private var mItemsCnt = ""

    /**
     * Sent as Oid in the delete and cancel requests, used as the entity primary id, and used as
     * the fallback sort key in compareTo.
     */
    @ModelField(json = "id")
    override var outerId = -1

    /**
     * listId and listType are set only through setList and go only into the entity columns. pack
     * does not write them, so fromEntity restores them from those columns.
     */
    private var listId = 0
    var listType = 0

    @ModelField(json = "short_mode")
    private var mIsShort = false

    /**
     * Also forced to true by setAttributes when "share" is above zero. It changes the header only
     * for type 128.
     */
    @ModelField(json = "share")
    private var mIsShare = false

    /**
     * Chooses the in_collection string over in_dir in the header.
     */
    @ModelField(json = "collection")
    private var mIsCollection = false

    /**
     * Passed through Toolkit.processTextWithInvisibleLinks and shown link-colored at the end of
     * the header.
     */
    @ModelField(json = "object")
    private var mObject: String? = null

    /**
     * -1 means no sort value. compareTo then falls back to the outer id.
     */
    @ModelField(json = "sort_value")
    private var mSortValue = -1

    @ModelField(json = "date")
    private var mDate: String? = null

    /**
     * The element classes depend on type, as built by getItems: attachment models,
     * DiaryListItemModel, ForumListItemModel, CommentModel or AppLentaModel.
     */
    @ModelField
    private var mItems: MutableList<BaseModel?>

    /**
     * The preview and tile lists are filled only for types 2048, 4096, 16384, 131072 and 1048576.
     * They are shown through the two AttachmentsWrapper views.
     */
    private var mPreviewItems: MutableList<AttachModel?>
    private var mTileItems: MutableList<AttachModel?>

    /**
     * When non-null, the removed widget shows the block-author button. A delete response that
     * carries this link replaces it.
     */
    @ModelField(json = "author_block_link")
    private var mAuthorBlockLink: LinkModel? = null

    /**
     * While non-null and the card is not expanded, display shows the more button.
     */
    @ModelField(json = "more_items_link")
    private var mMoreLink: LinkModel? = null

    /**
     * When true, display adds no filter-by-author icon.
     */
    var isNoFilter: Boolean = false

    /**
     * The context and the four view fields below are set by display and read by addItems to update
     * the card already on screen. They stay null until display runs.
     */
    private var mContext: Context? = null
    private var mItemsLayout: LinearLayout? = null
    private var mPreviewWrapper: AttachmentsWrapper? = null
    private var mTileWrapper: AttachmentsWrapper? = null
    private var mMoreLinkView: ButtonView? = null
    /**
     * Set when the more button is clicked, so a later display of the same model hides the button.
     */
    private var expanded = false

    @ModelField(json = "view_token")
    var viewToken: String = ""
        private set

    /**
     * Weak so the model does not keep a dead card alive. After the ViewStub inflates it is
     * replaced, so a second lookup on the same card must go through this reference.
     */
    private var mRemovedWidgetRef = WeakReference<RelativeLayout?>(null)
    /**
     * Set after a successful delete so that redisplaying the model shows the removed widget at
     * once. A successful cancel clears it.
     */
    var isRemoved: Boolean = false
        private set

    /**
     * These texts come from the delete response through optString, which yields an empty string
     * for a missing key. Empty values hide the matching buttons.
     */
    private var mDeleteSubscrText: String? = null
    private var sureDeleteText: String? = null
    private var settingsUrl: String? = null
    private var settingsLabel: String? = null

    /**
     * Held weakly, so the caller must keep its own strong reference or onRemove is skipped.
     */
    private var mRemoveListener: WeakReference<RemoveListener?>? = null

    /**
     * Returns the removed-state widget, inflating it from its ViewStub on the first call for a
     * card and reusing the weak reference on later calls. It throws InflateException when neither
     * the stub nor a live reference is found. Every call rebinds the cancel, delete-subscription,
     * block-author and settings buttons from the model's current fields, so the texts from the
     * latest delete response take effect.
     */
    @Throws(InflateException::class)
    private fun getRemovedView(mLayout: ViewGroup, standardWidget: LinearLayout, deleteSubscrText: String?): View {
        val stub = mLayout.findViewById<ViewStub>(R.id.removed_widget_stub)
        val layout: RelativeLayout?
        if (stub != null) {
            stub.inflate()
            layout = mLayout.findViewById<RelativeLayout>(R.id.removed_widget)
            mRemovedWidgetRef = WeakReference<RelativeLayout?>(layout)
        } else
            layout = mRemovedWidgetRef.get()
        if (layout == null)
            throw InflateException()
        else {
            val cancelLink = mLayout.findViewById<ButtonView>(R.id.cancel_remove)
            cancelLink.setTextColor(R.color.button_view_gray)
            cancelLink.makeBold()
            // Posts objectDelete with Cancel=1. Only on success does it show the standard widget
            // again and clear isRemoved, on the UI thread; a failure is ignored, so the card stays
            // in the removed state.
            cancelLink.setOnClickListener {
                val params = ApiParams()
                params.put("Oid", outerId)
                params.put("CK", SpacesApp.getInstance().ck)
                params.put("Cancel", 1)
                ApiQuery.post(ApiQuery.getAction("api/lenta"), "objectDelete", params)
                        .onSuccess { _, _ ->
                            SpacesApp.runUI {
                                standardWidget.setVisibility(View.VISIBLE)
                                layout.setVisibility(View.GONE)
                                isRemoved = false
                            }
                        }
                        .onFailure { _, _ -> }
                        .execute()
            }
            val deleteAuthor = mLayout.findViewById<ButtonView>(R.id.remove_author)
            // Shown only when the delete response supplied a text. The click first asks for
            // confirmation with sureDeleteText and then has LentaController drop the subscription.
            if (!TextUtils.isEmpty(deleteSubscrText)) {
                deleteAuthor.text = deleteSubscrText
                deleteAuthor.setTextColor(R.color.lenta_record_removed_list)
                deleteAuthor.setOnClickListenerWithChoice(sureDeleteText) { LentaController.deleteSubscribe(this) }
            } else
                deleteAuthor.setVisibility(View.GONE)
            // Не показывать объекты автора в ленте
            val blockAuthor = mLayout.findViewById<ButtonView>(R.id.block_user_author)
            if (mAuthorBlockLink != null) {
                // The label is HTML built from a string resource with the real author's name. The
                // click asks for confirmation before handing the model to
                // BlockedAuthorsController.
                blockAuthor.text = HtmlCompat.fromHtml(SpacesApp.s(R.string.dont_show_author_in_lenta, mRealAuthorName), 0)
                blockAuthor.setTextColor(R.color.lenta_record_removed_list)
                blockAuthor.setOnClickListenerWithChoice(SpacesApp.s(R.string.sure_block_author)) { BlockedAuthorsController.add(this) }
            } else
                blockAuthor.setVisibility(View.GONE)
            // Настроить объекты ленты
            val settings = mLayout.findViewById<ButtonView>(R.id.settings)
            // Shown only when the response gave a settings URL. The click redirects there through
            // MainActivity.
            if (!TextUtils.isEmpty(settingsUrl)) {
                settings.text = settingsLabel
                settings.setTextColor(R.color.lenta_record_removed_list)
                settings.setOnClickListener(View.OnClickListener { MainActivity.redirectOnClick(null, settingsUrl!!) })
            } else
                settings.setVisibility(View.GONE)
            return layout
        }
    }

    /**
     * Appends views for mItems to mItemsLayout. A count of 0 adds every item; a count n above 0
     * adds only the last n, which is how addItems renders a freshly appended page. For example,
     * with 5 items and count 2, the items at indices 3 and 4 are added.
     */
    private fun fillItems(context: Context, mItemsLayout: LinearLayout, count: Int) {
        mItemsLayout.setOrientation(LinearLayout.VERTICAL)
        val a = if (count > 0)
            mItems.subList(mItems.size - count, mItems.size)
        else
            mItems
        for (i in a.indices) {
            val it = a.get(i)
            val music = it is AttachModel.MusicAttachModel
            if (music) (it as AttachModel.MusicAttachModel).setExternalPlaylist(true)
            // When a new batch starts with a music or file row and rows already exist, the earlier
            // last row gets the pressed-state background, because it is no longer last. Within a
            // batch, every such row except the last gets that background.
            if ((music || it is AttachModel.FileAttachModel) && i == 0 && mItemsLayout.getChildCount() > 0) mItemsLayout.getChildAt(mItemsLayout.getChildCount() - 1).setBackground(SpacesApp.d(R.drawable.button_view_state))
            val view = it?.display(context)
            if (view != null) {
                // A view returned by display may still sit in an old parent. addView throws
                // IllegalStateException for a child that already has a parent, so it is detached
                // first.
                Toolkit.deleteViewFromParent(view)
                if ((music || it is AttachModel.FileAttachModel) && i < a.size - 1) view.setBackground(SpacesApp.d(R.drawable.button_view_state))
                // Types 2048, 16384, 4096, 131072 and 1048576 get a 4dp bottom margin. Types
                // 32768, 65536, 524288, 262144, 512 and 1024 get 4dp on the sides and bottom. Any
                // other type reuses the container's own layout params.
                if (listOf(2048, 16384, 4096, 131072, 1048576).contains(type)) {
                    val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    lp.setMargins(0, 0, 0, Toolkit.dp(4f))
                    mItemsLayout.addView(view, lp)
                } else if (listOf(32768, 65536, 524288, 262144, 512, 1024).contains(type)) {
                    val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    lp.setMargins(Toolkit.dpToPx(4), 0, Toolkit.dpToPx(4), Toolkit.dpToPx(4))
                    mItemsLayout.addView(view, lp)
                } else {
                    mItemsLayout.addView(view, mItemsLayout.getLayoutParams())
                }
            }
        }
        // Only types 4096 and 131072 also pad the whole container.
        if (listOf(4096, 131072).contains(type)) mItemsLayout.setPadding(Toolkit.dp(4f), 0, Toolkit.dp(4f), Toolkit.dp(4f))
    }

    /**
     * Turns each JSON object in a into a model chosen by type and appends it to mItems. For a type
     * not listed, every element is skipped. A non-object element throws JSONException, which ends
     * the loop with the earlier items kept; setAttributes and addItems catch and log it.
     */
    @Throws(JSONException::class)
    private fun getItems(a: JSONArray) {
        for (i in 0..<a.length()) {
            when (type) {
                2048, 4096, 16384, 131072, 1048576 -> {
                    val j = a.getJSONObject(i)
                    // The attachment factory is called with its second flag set, unlike in the
                    // preview and tile parsers. Null results are dropped.
                    val attachModel = Toolkit.getAttachmentFromMail(j, true)
                    if (attachModel != null) {
                        attachModel.setExternalPlaylist(true)
                        // Lt 22 is set for every attachment. Li and Lii, the dir id and outer id,
                        // are added only for pictures and videos.
                        val params = ApiParams()
                        params.put("Lt", 22)
                        if (attachModel is AttachModel.PictureAttachModel) {
                            params.put("Li", attachModel.picture!!.dirId)
                            params.put("Lii", attachModel.picture!!.getOuterId())
                        } else if (attachModel is AttachModel.VideoAttachModel) {
                            params.put("Li", attachModel.video!!.dirId)
                            params.put("Lii", attachModel.video!!.getOuterId())
                        }
                        attachModel.setListParams(params)
                        mItems.add(attachModel as BaseModel?)
                    }
                }

                128 -> {
                    val diaryListItemModel = DiaryListItemModel()
                    val o = a.getJSONObject(i)
                    diaryListItemModel.setAttributes(o)
                    // Reads mAuthor, so setAttributes must build the author before it parses
                    // items.
                    if (mAuthor is AuthorUserModel) diaryListItemModel.isOutAuthored = true
                    diaryListItemModel.isExternalPlaylist = true
                    mItems.add(diaryListItemModel)
                }

                256 -> {
                    val forumListItemModel = ForumListItemModel()
                    val o = a.getJSONObject(i)
                    forumListItemModel.setAttributes(o)
                    forumListItemModel.isExternalPlaylist = true
                    mItems.add(forumListItemModel)
                }

                512, 1024, 32768, 65536, 262144, 524288 -> {
                    val commentModel = CommentModel()
                    commentModel.isLight = true
                    val o = a.getJSONObject(i)
                    commentModel.setAttributes(o)
                    commentModel.setExternalPlaylist(true)
                    mItems.add(commentModel)
                }

                // Type 134217728 builds an AppLentaModel and does not mark it as an external
                // playlist.
                134217728 -> {
                    val app = AppLentaModel()
                    val o = a.getJSONObject(i)
                    app.setAttributes(o)
                    mItems.add(app)
                }
            }
        }
    }

    /**
     * Fills mPreviewItems from the same five attachment types, calling the factory without the
     * extra flag. It adds Sn=1 to the list params, which is the only param difference from the
     * tile parser. For any other type the array is ignored.
     */
    @Throws(JSONException::class)
    private fun getPreviewItems(a: JSONArray) {
        var b: Boolean
        for (i in 0..<a.length()) {
            b = when (type) {
                2048, 4096, 16384, 131072, 1048576 -> true
                else -> false
            }
            if (b) {
                val j = a.getJSONObject(i)
                val attachModel = Toolkit.getAttachmentFromMail(j)
                if (attachModel != null) {
                    attachModel.setExternalPlaylist(true)
                    val params = ApiParams()
                    params.put("Lt", 22)
                    params.put("Sn", 1)
                    if (attachModel is AttachModel.PictureAttachModel) {
                        params.put("Li", attachModel.picture!!.dirId)
                        params.put("Lii", attachModel.picture!!.getOuterId())
                    } else if (attachModel is AttachModel.VideoAttachModel) {
                        params.put("Li", attachModel.video!!.dirId)
                        params.put("Lii", attachModel.video!!.getOuterId())
                    }
                    attachModel.setListParams(params)
                    mPreviewItems.add(attachModel)
                }
            }
        }
    }

    /**
     * Fills mTileItems like the preview parser but without Sn. It checks picture and video for
     * null, so an attachment missing them keeps only Lt in its params.
     */
    @Throws(JSONException::class)
    private fun getTileItems(a: JSONArray) {
        var b: Boolean
        for (i in 0..<a.length()) {
            b = when (type) {
                2048, 4096, 16384, 131072, 1048576 -> true
                else -> false
            }
            if (b) {
                val j = a.getJSONObject(i)
                val attachModel = Toolkit.getAttachmentFromMail(j)
                if (attachModel != null) {
                    attachModel.setExternalPlaylist(true)
                    val params = ApiParams()
                    params.put("Lt", 22)
                    if (attachModel is AttachModel.PictureAttachModel) {
                        if (attachModel.picture != null) {
                            params.put("Li", attachModel.picture!!.dirId)
                            params.put("Lii", attachModel.picture!!.getOuterId())
                        }
                    } else if (attachModel is AttachModel.VideoAttachModel) {
                        if (attachModel.video != null) {
                            params.put("Li", attachModel.video!!.dirId)
                            params.put("Lii", attachModel.video!!.getOuterId())
                        }
                    }
                    attachModel.setListParams(params)
                    mTileItems.add(attachModel)
                }
            }
        }
    }

    /**
     * Returns null when there is nothing to draw: no author, no object text, and all three lists
     * empty. Otherwise it builds the author header, the item layout, and the two attachment
     * wrappers, in that order, followed by the more button. It then restores the removed state if
     * needed and wires the remove button. The views it creates are stored in fields so that
     * addItems can update them later.
     */
    override fun display(context: Context, parent: ViewGroup?): View? {
        if (mAuthor == null && mObject == null && mItems.size == 0 && mPreviewItems.size == 0 && mTileItems.size == 0) return null
        mContext = context
        val view: ViewGroup
        // Inflating with the parent and attachToRoot false gives the root layout params from that
        // parent without adding it. Without a parent, the root is inflated as a RelativeLayout.
        view = if (parent != null)
            LayoutInflater.from(context).inflate(R.layout.lenta_object_view, parent, false) as ViewGroup
        else
            LayoutInflater.from(context).inflate(R.layout.lenta_object_view, null) as RelativeLayout
        Toolkit.deleteViewFromParent(view)
        if (mAuthor != null) {
            var avatar: CorneredImageView? = null
            if (mAuthorAvatar != null) {
                avatar = view.findViewById<CorneredImageView>(R.id.author_avatar)
                avatar.setWidth(Toolkit.dp(mAuthorAvatar!!.width))
                avatar.setHeight(Toolkit.dp(mAuthorAvatar!!.height))
                SpacesApp.loadPictureInView(mAuthorAvatar!!.thumbURL!!, avatar)
            }
            val authorWidget = view.findViewById<RelativeLayout>(R.id.author_widget)
            // start marks the end of the prefix drawn in the channel color. linkSpanStart marks
            // where the link-colored object text begins, and -1 means there is none.
            val beautifulString = SpannableStringBuilder("")
            var start = 0
            var linkSpanStart = -1
            // For any other type the text stays empty, so start is 0 and both spans cover nothing.
            if (listOf(2048, 16384, 4096, 131072, 128, 512, 1024, 262144, 32768, 65536, 524288, 1048576).contains(type)) {
                // Dir and shared-dir authors get only the items count, and only when it is
                // non-empty.
                if (!(mAuthor is AuthorDirModel) && !(mAuthor is AuthorSharedDirModel)) {
                    if (mIsShare && type == 128) {
                        if (mAuthorGender == 1)
                            beautifulString.append(SpacesApp.s(R.string.share_female))
                        else
                            beautifulString.append(SpacesApp.s(R.string.share_male))
                        start = beautifulString.length
                    } else {
                        // For example, a female comment author gives "comment_female" plus the
                        // mapped object word, all in the channel color. The span " " plus the
                        // processed object text after it is link-colored.
                        if (listOf(512, 1024, 262144, 32768, 65536, 524288).contains(type)) {
                            if (mAuthorGender == 1)
                                beautifulString.append(SpacesApp.s(R.string.comment_female))
                            else
                                beautifulString.append(SpacesApp.s(R.string.comment_male))
                            beautifulString.append(" ").append(LentaConst.EVENT_TYPE_TO_OBJECT.get(type))
                            start = beautifulString.length
                            beautifulString.append(" ").append(Toolkit.processTextWithInvisibleLinks(mObject))
                            linkSpanStart = start
                        } else if (type != 128) {
                            if (mAuthor is AuthorUserModel) {
                                if (mAuthorGender == 1) beautifulString.append(SpacesApp.s(R.string.add_female))
                                else beautifulString.append(SpacesApp.s(R.string.add_male))
                                beautifulString.append(" ")
                            }
                            beautifulString.append(mItemsCnt).append(" ")
                            if (mObject == null)
                                start = beautifulString.length
                            else {
                                if (mIsCollection) beautifulString.append(SpacesApp.s(R.string.in_collection))
                                else beautifulString.append(SpacesApp.s(R.string.in_dir))
                                start = beautifulString.length
                                beautifulString.append(" ").append(Toolkit.processTextWithInvisibleLinks(mObject))
                                linkSpanStart = start
                            }
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(mItemsCnt)) beautifulString.append(mItemsCnt)
                }
            }
            val beautifulLine = SpannableString(beautifulString)
            beautifulLine.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.channel)), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (linkSpanStart != -1) beautifulLine.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.link)), linkSpanStart, beautifulString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Assigned before mAuthor.display is called, so the author view is created with this
            // line already set.
            mAuthor!!.authorAdditional = beautifulLine
            val authorParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            authorParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            authorParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            val authorV = mAuthor!!.display(context)
            // The generated id lets the date row and the filter icon be positioned relative to the
            // author view through BELOW and RIGHT_OF.
            val authorID = ViewCompat.generateViewId()
            authorV!!.setId(authorID)
            authorWidget.addView(authorV, authorParams)
            val date = LinearLayout(context)
            date.setOrientation(LinearLayout.HORIZONTAL)
            val d = TextView(context)
            d.setText(mDate)
            d.setTextColor(SpacesApp.c(R.color.channel))
            date.addView(d)
            val paramsDate = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            paramsDate.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            paramsDate.addRule(RelativeLayout.BELOW, authorID)
            authorWidget.addView(date, paramsDate)

            if (!isNoFilter) {
                val filterByAuthor = AppCompatImageView(context)
                filterByAuthor.setImageDrawable(SpacesApp.d(R.drawable.ic_filter))
                filterByAuthor.contentDescription = SpacesApp.s(R.string.filter_by_author)
                filterByAuthor.setPadding(Toolkit.dpToPx(4), 0, Toolkit.dpToPx(4), Toolkit.dpToPx(4))
                // The click acts only when the current activity is a LentaActivity. It switches
                // that activity to this author's type and id.
                filterByAuthor.setOnClickListener(View.OnClickListener {
                    val activity = SpacesApp.getInstance().currentActivity
                    if (activity is LentaActivity)
                        activity.changeWithAuthor(authorType, authorId)
                })
                filterByAuthor.setLayoutParams(RelativeLayout.LayoutParams(Toolkit.dpToPx(28), Toolkit.dpToPx(28)))
                val paramsFilterByAuthor = RelativeLayout.LayoutParams(Toolkit.dpToPx(28), Toolkit.dpToPx(28))
                paramsFilterByAuthor.addRule(RelativeLayout.RIGHT_OF, authorID)
                paramsFilterByAuthor.addRule(RelativeLayout.ALIGN_BASELINE, authorID)
                authorWidget.addView(filterByAuthor, paramsFilterByAuthor)
                // Move the filter button under the author when there is no room beside it
                authorV.post(Runnable {
                    // This runs after layout, so the icon's measured width is known. A width under
                    // 28dp means it was squeezed beside the author view.
                    if (filterByAuthor.width < Toolkit.dpToPx(28)) {
                        Toolkit.deleteViewFromParent(filterByAuthor)
                        filterByAuthor.setLayoutParams(RelativeLayout.LayoutParams(Toolkit.dpToPx(28), Toolkit.dpToPx(28)))
                        date.addView(filterByAuthor)
                    }
                })
            }
        }

        val linearLayout = view.findViewById<LinearLayout>(R.id.lenta_objects)
        // The content area is cleared before the item layout, the preview wrapper and the tile
        // wrapper are added to it in that order.
        linearLayout.removeAllViews()
        if (mItems.size > 0) {
            val items = LinearLayout(context)
            items.setLayoutParams(linearLayout.getLayoutParams())
            // Stored so that addItems can append more rows to the same layout.
            mItemsLayout = items
            fillItems(context, mItemsLayout!!, 0)
            linearLayout.addView(mItemsLayout)
        }
        // Both wrappers are created and added even when their lists are empty (they are just
        // GONE), so the fields always point at views in the current card.
        mPreviewWrapper = AttachmentsWrapper(context)
        mPreviewWrapper!!.setLayoutParams(linearLayout.getLayoutParams())
        mPreviewWrapper!!.setPadding(Toolkit.dp(4f), 0, Toolkit.dp(4f), Toolkit.dp(4f))
        mPreviewWrapper!!.setVisibility(if (!mPreviewItems.isEmpty()) View.VISIBLE else View.GONE)
        if (!mPreviewItems.isEmpty()) mPreviewWrapper!!.setList(mPreviewItems as List<AttachModel>, ArrayList())
        linearLayout.addView(mPreviewWrapper)
        mTileWrapper = AttachmentsWrapper(context)
        mTileWrapper!!.setLayoutParams(linearLayout.getLayoutParams())
        mTileWrapper!!.setPadding(Toolkit.dp(4f), 0, Toolkit.dp(4f), Toolkit.dp(4f))
        mTileWrapper!!.setVisibility(if (!mTileItems.isEmpty()) View.VISIBLE else View.GONE)
        if (!mTileItems.isEmpty()) mTileWrapper!!.setList(mTileItems as List<AttachModel>, ArrayList())
        linearLayout.addView(mTileWrapper, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        mMoreLinkView = view.findViewById<ButtonView>(R.id.more_link)
        if (mMoreLink != null && !expanded) {
            mMoreLinkView!!.setVisibility(View.VISIBLE)
            mMoreLinkView!!.setBackground(R.drawable.action_bar_button_view_state_last)
            mMoreLinkView!!.setTextColor(R.color.action_bar)
            mMoreLinkView!!.text = mMoreLink!!.text
            mMoreLinkView!!.setOnClickListener(View.OnClickListener { v: View? ->
                try {
                    (v as ButtonView?)!!.setIcon(GifDrawable(SpacesApp.getInstance().getAssets(), "spinner2.gif"))
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // The offset is the number of entries already loaded across all three lists; for
                // example, 4 items, 0 previews and 6 tiles give 10. The model itself is passed to
                // the controller.
                LentaController.getItems(outerId, mItems.size + mPreviewItems.size + mTileItems.size, this)
                // Set at click time, so a redisplay hides the button even before the next page
                // arrives.
                expanded = true
            })
        } else mMoreLinkView!!.setVisibility(View.GONE)
        val standardWidget = view.findViewById<LinearLayout>(R.id.standard_widget)
        // A model already deleted shows the removed widget instead of its content as soon as it is
        // displayed.
        if (isRemoved) {
            standardWidget.setVisibility(View.GONE)
            try {
                getRemovedView(view, standardWidget, mDeleteSubscrText).setVisibility(View.VISIBLE)
            } catch (e: InflateException) {
                Log.e("ERROR", "error getting removed widget 1 $e")
            }
        }
        // Posts objectDelete without Cancel. On success it stores the response texts and any
        // non-null block link, deletes the object from every local list in the user's lenta table,
        // and then, on the UI thread, notifies the listener, shows the removed widget and marks
        // the model removed. A failure changes nothing.
        view.findViewById<ImageView>(R.id.remove).setOnClickListener(View.OnClickListener {
            val params = ApiParams()
            params.put("Oid", getOuterId())
            params.put("CK", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/lenta"), "objectDelete", params)
                    .onSuccess { _, response ->
                        mDeleteSubscrText = response.optString("delete_subscr_message")
                        sureDeleteText = response.optString("sure_delete_subscr_message")
                        settingsUrl = response.optString("settings_url")
                        settingsLabel = response.optString("settings_message")
                        // The block link is replaced only when the key is present and not null;
                        // otherwise the value parsed earlier from the feed stays.
                        if (response.has(Contract.AUTHOR_BLOCK_LINK) && !response.isNull(Contract.AUTHOR_BLOCK_LINK)) {
                            val authorBlockLink = LinkModel()
                            authorBlockLink.setAttributes(response.getJSONObject(Contract.AUTHOR_BLOCK_LINK))
                            mAuthorBlockLink = authorBlockLink
                        }
                        SpacesApp.base().lentaObjectDao().deleteInAllList(getOuterId(), SpacesApp.getInstance().user!!.lentaTableNumber.toLong())
                        SpacesApp.runUI {
                            if (mRemoveListener != null) {
                                val removeListener = mRemoveListener!!.get()
                                removeListener?.onRemove()
                            }
                            standardWidget.setVisibility(View.GONE)
                            try {
                                getRemovedView(view, standardWidget, mDeleteSubscrText).setVisibility(View.VISIBLE)
                            } catch (e: InflateException) {
                                Log.e("ERROR", "error getting removed widget 2 $e")
                            }
                            isRemoved = true
                        }
                    }
                    .onFailure { _, _ -> }
                    .execute()
        })
        return view
    }

    /**
     * Builds a new list on each read. For diary, forum and comment types it gathers each item's
     * own attachments; for the five attachment types it takes the items themselves. Preview and
     * tile items are appended in every case.
     */
    val attachments: MutableList<AttachModel?>
        get() {
            val a: MutableList<AttachModel?> = ArrayList<AttachModel?>()
            when (type) {
                128 -> for (it in mItems) {
                    if (it is DiaryListItemModel) a.addAll(it.getAttachments())
                }

                256 -> for (it in mItems) {
                    if (it is ForumListItemModel) a.addAll(it.getAttachments())
                }

                512, 1024, 32768, 65536, 262144, 524288 -> for (it in mItems) {
                    if (it is CommentModel) a.addAll(it.attachments!!)
                }

                2048, 4096, 16384, 131072, 1048576 -> for (it in mItems) {
                    if (it is AttachModel) a.add(it)
                }
            }
            a.addAll(mPreviewItems)
            a.addAll(mTileItems)
            return a
        }

    /**
     * For type 128 with items, this is the view token of the first item, which getItems always
     * creates as a DiaryListItemModel for that type. A null token or any other case gives an empty
     * string.
     */
    val diaryToken: String
        get() = if (type == 128 && !mItems.isEmpty()) {
            (mItems[0] as DiaryListItemModel).viewToken ?: ""
        } else ""

    /**
     * No parent is given, so the card root is inflated without parent-derived layout params.
     */
    override fun display(context: Context): View? {
        return display(context, null)
    }

    /**
     * Unlike the null check in display, this ignores the author and the object text.
     */
    val isEmpty: Boolean
        get() = mItems.size == 0 && mPreviewItems.size == 0 && mTileItems.size == 0

    /**
     * Appends a page fetched through the more link. The first array goes to the preview list if it
     * already has entries, otherwise to mItems if that has entries; when both are empty the first
     * array is not parsed. Tiles are always parsed. Parsing happens on the calling thread, while
     * view updates are posted to the UI thread and run only when display has created the target
     * views and the new array is non-empty.
     */
    fun addItems(newPreviewItems: JSONArray, newTileItems: JSONArray) {
        SpacesApp.runUI { mMoreLinkView?.setVisibility(View.GONE) }
        try {
            if (mPreviewItems.size > 0) {
                getPreviewItems(newPreviewItems)
                if (mPreviewWrapper != null && newPreviewItems.length() > 0)
                    SpacesApp.runUI { mPreviewWrapper!!.setList(mPreviewItems as List<AttachModel>, ArrayList()) }
            } else if (mItems.size > 0) {
                getItems(newPreviewItems)
                if (mContext != null && mItemsLayout != null && newPreviewItems.length() > 0)
                    // Passing the new array's length makes fillItems render only the tail that
                    // getItems just appended.
                    SpacesApp.runUI { fillItems(mContext!!, mItemsLayout!!, newPreviewItems.length()) }
            }
            getTileItems(newTileItems)
            if (mTileWrapper != null && newTileItems.length() > 0)
                SpacesApp.runUI { mTileWrapper!!.setList(mTileItems as List<AttachModel>, ArrayList()) }
        } catch (e: JSONException) {
            Log.e("ERROR", "ADD LENTA ITEMS $e")
        }
    }

    /**
     * The three list properties have no initializers, so they are assigned here. The block runs
     * after the property initializers declared above it.
     */
    init {
        mItems = ArrayList<BaseModel?>()
        mPreviewItems = ArrayList<AttachModel?>()
        mTileItems = ArrayList<AttachModel?>()
    }

    /**
     * Reads fields in exactly the order pack writes them; any change to one must be mirrored in
     * the other. Optional parts are preceded by a boolean flag. The author and each item are
     * preceded by a class name and re-created through their no-arg constructors. The lists are
     * appended to, not replaced.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): LentaObjectModel {
        super.unpack(stream, readConstructor, exception)

        authorType = stream.readInt32(exception)
        authorId = stream.readInt32(exception)
        realAuthorType = stream.readInt32(exception)
        realAuthorId = stream.readInt32(exception)
        mRealAuthorName = stream.readString(exception)

        if (stream.readBool(exception)) {
            mAuthorAvatar = PreviewPictureModel().unpack(stream, true, exception)
        }

        val hasAuthor = stream.readBool(exception)
        // A class that cannot be loaded or constructed is logged, and the author stays as it was.
        if (hasAuthor) try {
            val cl = Class.forName(stream.readString(exception)).asSubclass(BaseModel::class.java)
            val authorModel = cl.getDeclaredConstructor().newInstance()
            mAuthor = authorModel.unpack(stream, true, exception) as AuthorModel
        } catch (e: Exception) {
            Log.e("ERROR", "" + e)
        }

        type = stream.readInt32(exception)
        outerId = stream.readInt32(exception)
        mIsShort = stream.readBool(exception)
        mObject = stream.readString(exception)
        mDate = stream.readString(exception)
        mIsShare = stream.readBool(exception)
        mIsCollection = stream.readBool(exception)
        mAuthorGender = stream.readInt32(exception)
        mItemsCnt = stream.readString(exception)
        mSortValue = stream.readInt32(exception)
        viewToken = stream.readString(exception)

        if (stream.readBool(exception)) {
            mMoreLink = LinkModel().unpack(stream, true, exception)
        }

        if (stream.readBool(exception)) {
            mAuthorBlockLink = LinkModel().unpack(stream, true, exception)
        }

        // Each item is written as a class name followed by its packed data. Items whose creation
        // fails are logged and left out.
        var count = stream.readInt32(exception)
        for (i in 0..<count) {
            try {
                val cl = Class.forName(stream.readString(exception)).asSubclass(BaseModel::class.java)
                val model = cl.getDeclaredConstructor().newInstance()
                mItems.add(model.unpack(stream, true, exception) as BaseModel?)
            } catch (e: Exception) {
                Log.e("ERROR", "" + e)
            }
        }
        count = stream.readInt32(exception)
        for (i in 0..<count) {
            // Preview and tile entries are read through AttachModel.factUnpack. Null results are
            // dropped, so a list can end up shorter than its count.
            val model: BaseModel? = AttachModel.factUnpack(stream, exception)
            if (model != null) mPreviewItems.add(model as AttachModel?)
        }
        count = stream.readInt32(exception)
        for (i in 0..<count) {
            val model: BaseModel? = AttachModel.factUnpack(stream, exception)
            if (model != null) mTileItems.add(model as AttachModel?)
        }
        return this
    }

    /**
     * Writes the model in the order unpack reads it. Optional members get a true or false flag
     * first. The author and each item get their runtime class name, so unpack can re-create the
     * same subclass. Every element of the three lists must be non-null.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): LentaObjectModel {
        super.pack(stream, constructor)

        stream.writeInt32(authorType)
        stream.writeInt32(authorId)
        stream.writeInt32(realAuthorType)
        stream.writeInt32(realAuthorId)

        stream.writeString(mRealAuthorName)

        if (mAuthorAvatar == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            mAuthorAvatar!!.pack(stream)
        }

        if (mAuthor == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            stream.writeString(mAuthor!!.javaClass.name)
            mAuthor!!.pack(stream)
        }

        stream.writeInt32(type)
        stream.writeInt32(outerId)
        stream.writeBool(mIsShort)
        stream.writeString(mObject)
        stream.writeString(mDate)
        stream.writeBool(mIsShare)
        stream.writeBool(mIsCollection)
        stream.writeInt32(mAuthorGender)
        stream.writeString(mItemsCnt)
        stream.writeInt32(mSortValue)
        stream.writeString(viewToken)

        if (mMoreLink == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            mMoreLink!!.pack(stream, 0)
        }

        if (mAuthorBlockLink == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            mAuthorBlockLink!!.pack(stream, 0)
        }

        stream.writeInt32(mItems.size)
        for (it in mItems) {
            stream.writeString(it!!.javaClass.name)
            it.pack(stream, 0)
        }
        stream.writeInt32(mPreviewItems.size)
        for (it in mPreviewItems) it!!.pack(stream, 0)
        stream.writeInt32(mTileItems.size)
        for (it in mTileItems) it!!.pack(stream, 0)

        return this
    }

    /**
     * The getter reads mSortValue. The setter only forwards to the base class and leaves
     * mSortValue unchanged, so the value seen here changes only through setSortValue or unpack.
     */
    override var sortValue: Double
        get() = mSortValue.toDouble()
        set(value) {
            super.sortValue = value
        }

    fun setSortValue(sortValue: Int) {
        this.mSortValue = sortValue
    }

    /**
     * Runs the base mapping of the annotated fields first, because the steps below read
     * authorType, the parsed avatar, and type. The author is built before the lists are parsed,
     * since getItems checks its class for type 128. List parsing appends to the existing lists. A
     * JSONException at any step is logged, and whatever was set before it stays.
     */
    override fun setAttributes(json: JSONObject): LentaObjectModel {
        super.setAttributes(json)
        try {
            if (mAuthorAvatar != null) {
                mAuthorAvatar!!.setCornered(true)
                if (authorType == 73) {
                    if (json.has(Contract.AUTHOR_AVATAR)) {
                        mAuthorAvatar!!.thumbURL = InfoModel.getInstance().iconUrl!! + json.getJSONObject(Contract.AUTHOR_AVATAR).getString("img")
                        mAuthorAvatar!!.width = AVATAR_SIZE
                        mAuthorAvatar!!.height = AVATAR_SIZE
                    }
                }
            }
            // These only ever set the flags to true; a zero or missing key leaves the earlier
            // value.
            if (json.has(Contract.IS_SHARE) && json.optInt(Contract.IS_SHARE, 0) > 0) mIsShare = true
            if (json.has(Contract.IS_COLLECTION) && json.optInt(Contract.IS_COLLECTION, 0) > 0) mIsCollection = true

            if (json.has(Contract.AUTHOR)) {
                val a = json.getJSONObject(Contract.AUTHOR)
                // An author type not listed here leaves mAuthor unchanged.
                when (authorType) {
                    1, 2, 3 -> {
                        val dirModel = AuthorDirModel()
                        dirModel.setAttributes(a)
                        mAuthor = dirModel
                    }
                    10 -> {
                        val userModel = AuthorCommModel()
                        userModel.setAttributes(a)
                        mAuthor = userModel
                    }
                    11 -> {
                        val userModel = AuthorUserModel()
                        userModel.setAttributes(a)
                        mAuthor = userModel
                    }

                    24 -> {
                        val dirModel = AuthorDirModel()
                        dirModel.setAttributes(a)
                        mAuthor = dirModel
                    }
                    39 -> {
                        val dirModel = AuthorSharedDirModel()
                        dirModel.setAttributes(a)
                        dirModel.setOuterId(authorId)
                        mAuthor = dirModel
                    }
                    73 -> {
                        val appModel = AuthorAppModel()
                        appModel.setAttributes(a)
                        mAuthor = appModel
                    }

                    81 -> {
                        val blogModel = AuthorBlogModel()
                        blogModel.setAttributes(a)
                        mAuthor = blogModel
                    }
                }
            }
            if (json.has(Contract.ITEMS)) {
                val a = json.getJSONArray(Contract.ITEMS)
                getItems(a)
            }
            if (json.has(Contract.PREVIEW_ITEMS)) {
                val a = json.getJSONArray(Contract.PREVIEW_ITEMS)
                getPreviewItems(a)
            }
            if (json.has(Contract.TILE_ITEMS)) {
                val a = json.getJSONArray(Contract.TILE_ITEMS)
                getTileItems(a)
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "LENTA OBJECT MODEL $e")
        }
        return this
    }

    /**
     * Only stores the values; they reach the database through the entity getter.
     */
    fun setList(type: Int, id: Int) {
        this.listType = type
        this.listId = id
    }

    fun setRemoveListener(listener: RemoveListener) {
        mRemoveListener = WeakReference(listener)
    }

    /**
     * Resets the packed fields to their defaults and gives each list a fresh instance. The avatar,
     * date, list id and type, isNoFilter, expanded, isRemoved and the view references are not
     * touched here.
     */
    override fun init() {
        super.init()
        authorType = 0
        authorId = -1
        realAuthorType = 0
        realAuthorId = -1
        mRealAuthorName = ""
        mAuthorGender = 0
        mAuthor = null
        type = 0
        mItemsCnt = ""
        setOuterId(-1)
        mSortValue = -1
        mIsShort = false
        mIsShare = false
        mIsCollection = false
        mObject = null
        mItems = ArrayList<BaseModel?>()
        mPreviewItems = ArrayList<AttachModel?>()
        mTileItems = ArrayList<AttachModel?>()
        mMoreLink = null
        mAuthorBlockLink = null
        viewToken = ""
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Two models match when the id, type, date, avatar, author and all three lists are equal. A
     * null object text and an empty one count as equal; for example, null and "" match, while "a"
     * and "b" do not.
     */
    override fun areContentsTheSame(o: Any): Boolean {
        if (o !is LentaObjectModel) return false
        return getOuterId() == o.getOuterId() && type == o.type && ObjectsCompat.equals(mDate, o.mDate)
                && ObjectsCompat.equals(mAuthorAvatar, o.mAuthorAvatar)
                && ObjectsCompat.equals(mAuthor, o.mAuthor) && Toolkit.listEquals(mItems, o.mItems)
                && Toolkit.listEquals(mTileItems, o.mTileItems)
                && Toolkit.listEquals(mPreviewItems, o.mPreviewItems)
                && (TextUtils.isEmpty(mObject) && TextUtils.isEmpty(o.mObject) || TextUtils.equals(mObject, o.mObject))
    }

    // Objects with a greater sort value (or id) come first
    override fun compareTo(another: SortedModel?): Int {
        // For example, sort values 10 and 7 give 7.compareTo(10) = -1, so the model with 10 sorts
        // first. When either side has -1, the outer ids are compared the same way. If neither pair
        // is usable, the result is 0.
        if (another is LentaObjectModel) {
            if (mSortValue != -1 && another.mSortValue != -1) {
                return another.mSortValue.compareTo(mSortValue)
            }
            if (getOuterId() != -1 && another.getOuterId() != -1) {
                return another.getOuterId().compareTo(getOuterId())
            }
            hashCode()
            another.hashCode()
            return 0
        }
        // Against an ad that has a sort value, the ad's value is truncated to an int and compared
        // the same descending way. A tie returns -1, so this model goes first; for example, an ad
        // at 5.7 and this model at 5 both give 5 and return -1. Without a sort value on either
        // side, the result is 0.
        if (another is AdsModel && mSortValue != -1) {
            if (another.sortValue != -1.0) {
                val compare = another.sortValue.toInt().compareTo(mSortValue)
                return if (compare != 0) compare else -1
            }
        }
        return 0
    }

    /**
     * Any exception from building or inserting the entity is logged and reported as false.
     */
    override fun save(): Boolean {
        try {
            SpacesApp.base().lentaObjectDao().insert(entity)
            return true
        } catch (e: Exception) {
            Log.e("ERROR", "LENTA OBJECT SAVE ERROR $e")
            return false
        }
    }

    /**
     * Builds a new entity on each read and requires a logged-in user for the table number and user
     * id. The model is packed into a pooled buffer sized by getObjectSize, and that buffer is
     * returned to the pool in finally. If packing fails, the entity comes back without its data.
     */
    val entity: LentaObjectEntity
        get() {
            val entity = LentaObjectEntity()
            entity.id = getOuterId().toLong()
            entity.tableNumber = SpacesApp.getInstance().user!!.lentaTableNumber
            entity.userId = SpacesApp.getInstance().user!!.userId.toLong()
            entity.authorId = authorId.toLong()
            entity.authorType = authorType
            entity.realAuthorId = this.realAuthorId.toLong()
            entity.realAuthorType = this.realAuthorType
            entity.listId = listId
            entity.listType = listType
            entity.sortValue = sortValue.toInt()
            val data = BaseModel.buffersStorage.getFreeBuffer(getObjectSize())
            try {
                this.pack(data!!)
                entity.data = data.array()
            } catch (e: Exception) {
                Log.e("ERROR", "ERROR, WHILE MAKE LENTA OBJECT ENTITY $e")
            } finally {
                BaseModel.buffersStorage.reuseFreeBuffer(data)
            }
            return entity
        }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<LentaObjectModel>()
        /**
         * Width and height given to the avatars of type 73 authors in setAttributes.
         */
        var AVATAR_SIZE: Int = 40

        // создание модели объекта из entity (БД)
        fun fromEntity(entity: LentaObjectEntity): LentaObjectModel {
            // The columns are applied first, and then unpack reads the blob. unpack overwrites the
            // ids, types, outer id and sort value with the packed values, so only listId and
            // listType come solely from the columns.
            val model = LentaObjectModel()
            model.setOuterId(entity.id.toInt())
            model.authorId = entity.authorId.toInt()
            model.authorType = entity.authorType
            model.realAuthorId = entity.realAuthorId.toInt()
            model.realAuthorType = entity.realAuthorType
            model.setList(entity.listType, entity.listId)
            model.setSortValue(entity.sortValue)
            model.unpack(ByteBufferDesc(entity.data))
            return model
        }

        /**
         * Builds every entity before one batched insert, so each element must be non-null and a
         * user must be logged in. Only a failure of the insert is caught and reported as false.
         */
        fun saveMany(objects: MutableList<LentaObjectModel?>): Boolean {
            val a: MutableList<LentaObjectEntity> = ArrayList<LentaObjectEntity>()
            for (m in objects)
                a.add(m!!.entity)
            try {
                SpacesApp.base().lentaObjectDao().insert(a)
                return true
            } catch (e: Exception) {
                Log.e("ERROR", "LENTA OBJECT SAVE MANY ERROR $e")
                return false
            }
        }
    }

    /**
     * JSON keys read by this model. AUTHOR maps to "author_widget", which holds the author object
     * used by setAttributes.
     */
    object Contract : BaseModel.Contract() {
        const val AUTHOR: String = "author_widget"
        const val ID: String = "id"
        const val EVENT_TYPE: String = "event_type"
        const val ITEMS_CNT: String = "items_cnt"
        const val IS_SHARE: String = "share"
        const val IS_COLLECTION: String = "collection"
        const val OBJECT: String = "object"
        const val ITEMS: String = "items"
        const val PREVIEW_ITEMS: String = "preview_items"
        const val TILE_ITEMS: String = "tile_items"
        const val AUTHOR_TYPE: String = "author_type"
        const val AUTHOR_ID: String = "author_id"
        const val REAL_AUTHOR_TYPE: String = "real_author_type"
        const val REAL_AUTHOR_ID: String = "real_author_id"
        const val REAL_AUTHOR_NAME: String = "real_author_name"
        const val AUTHOR_AVATAR: String = "author_avatar"
        const val AUTHOR_GENDER: String = "author_gender"
        const val AUTHOR_BLOCK_LINK: String = "author_block_link"
        const val SORT_VALUE: String = "sort_value"
        const val DATE: String = "date"
        const val SHORT_MODE: String = "short_mode"
        const val MORE_LINK: String = "more_items_link"
        const val VIEW_TOKEN: String = "view_token"
    }

    /**
     * Called on the UI thread after a successful delete, before the card switches to its removed
     * widget.
     */
    interface RemoveListener {
        fun onRemove()
    }
}
