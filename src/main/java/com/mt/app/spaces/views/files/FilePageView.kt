/*
 * Renders one file's page from a FilePageModel. setModel fills the header, preview, messages,
 * player, description, moderation, download, neighbour navigation, folder, shared-zone, action bar
 * and track metadata, and hides each section whose data is absent. Both constructors inflate the
 * same layout and cache its child views for setModel to fill. For a video player, setModel starts
 * a fetch of the surrounding videos; the fetch callback writes mVideos, mOffset, mCnt and
 * mVideosLoaded, and the player's click handler reads them, deferring a tap through
 * mOpenShowerOnLoad until the list arrives. onHide and onOpen, from AttachModel.HideProcessor,
 * refresh the first child of the preview and player containers.
 */
package com.mt.app.spaces.views.files

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.TextViewCompat

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.FileActivity
import com.mt.app.spaces.activities.SharedZoneActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.controllers.SharedZoneController
import com.mt.app.spaces.fragments.ComplainFragment
import com.mt.app.spaces.models.files.FilePageModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.ActionBarView
import com.mt.app.spaces.views.FilePreviewView
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.author.AuthorUserView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RoundCountView
import com.mt.app.spaces.views.base.UpdateDrawableTextView
import com.mt.app.spaces.views.files.dir.DirInlineView

import java.io.IOException

/**
 * Passes itself as the AttachModel.HideProcessor argument to model.getItemActions in the complain
 * button handler; the two callbacks differ only in the flag given to VideoAttachmentView.hidden.
 */
class FilePageView : LinearLayout, AttachModel.HideProcessor {
    private lateinit var mHeaderIcon: AppCompatImageView
    private lateinit var mHeaderTitleView: TextView
    private lateinit var mAdultView: RoundCountView
    private lateinit var mAdultBigView: RoundCountView
    private lateinit var mHeaderContainer: LinearLayout
    private lateinit var mComplainButton: ButtonView
    private lateinit var mPreviewSegment: LinearLayout
    private lateinit var mPreviewContainer: RelativeLayout
    private lateinit var mPlayerContainer: RelativeLayout
    private lateinit var mMessagesContainer: LinearLayout
    private lateinit var mSliderContainer: LinearLayout
    /**
     * Internal rather than private, so other code in the module can reach the slider buttons;
     * their click listeners are replaced on every setModel call that has a slider model.
     */
    internal lateinit var mBackButton: ButtonView
    private lateinit var mSliderCountView: TextView
    internal lateinit var mForwardButton: ButtonView
    private lateinit var mCheckedView: AuthorUserView
    private lateinit var mDownloadBox: DownloadBoxView
    private lateinit var mOwnerView: AuthorUserView
    private lateinit var mAddTimeView: TextView
    private lateinit var mDirCaptionView: TextView
    private lateinit var mDirView: DirInlineView
    private lateinit var mSZLayout: LinearLayout
    private lateinit var mActionBar: ActionBarView
    private lateinit var mTitleView: TextView
    private lateinit var mTitleContainer: LinearLayout
    private lateinit var mArtistView: TextView
    private lateinit var mArtistContainer: LinearLayout
    private lateinit var mAlbumView: TextView
    private lateinit var mAlbumContainer: LinearLayout
    private lateinit var mDescrView: UpdateDrawableTextView
    private lateinit var mCompatView: UpdateDrawableTextView

    /**
     * Becomes true when the getVideos callback runs; until then a player tap only shows a progress
     * dialog and sets mOpenShowerOnLoad. Only ever set to true here.
     */
    private var mVideosLoaded = false
    /**
     * Videos returned by FilesController.getVideos; an empty list is treated the same as a list
     * that lacks the current video.
     */
    private lateinit var mVideos: ArrayList<VideoModel>
    /**
     * Offset and count returned with mVideos and passed unchanged to showVideo; the fallback paths
     * pass 0 and 1 instead, describing a one-video list.
     */
    private var mOffset = 0
    private var mCnt = 0
    /**
     * Records a tap that came before the video list; the getVideos callback then opens the viewer
     * itself and clears the flag.
     */
    private var mOpenShowerOnLoad = false

    /**
     * Inflates file_page with attach set to true, so the inflated views become children of this
     * LinearLayout, then caches each child. The attrs constructor repeats every step, so a change
     * to the layout ids must be made in both.
     */
    constructor(context: Context?) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.file_page, this, true)
        mHeaderIcon = findViewById(R.id.header_icon)
        mHeaderTitleView = findViewById(R.id.header_title)
        // Uniform auto-sizing lets a long file name shrink to fit the header; applied only on API
        // 26 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) TextViewCompat.setAutoSizeTextTypeWithDefaults(mHeaderTitleView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        mAdultView = findViewById(R.id.adult)
        mAdultBigView = findViewById(R.id.adult_big)
        mHeaderContainer = findViewById(R.id.header_title_container)
        // ButtonView.setTextColor takes a color resource id here, while the plain TextView below
        // needs a resolved ColorStateList.
        mComplainButton = findViewById<ButtonView>(R.id.complain).apply { setTextColor(R.color.button_view_gray) }
        mPreviewSegment = findViewById(R.id.preview_segment)
        mPreviewContainer = findViewById(R.id.preview_container)
        mPlayerContainer = findViewById(R.id.player_container)
        mMessagesContainer = findViewById(R.id.messages_container)
        mSliderContainer = findViewById(R.id.slider_container)
        mBackButton = findViewById<ButtonView>(R.id.slider_prev).apply { setTextColor(R.color.button_view_gray) }
        mSliderCountView = findViewById<TextView>(R.id.slider_count).apply { setTextColor(AppCompatResources.getColorStateList(SpacesApp.instance, R.color.button_view_gray)) }
        mForwardButton = findViewById<ButtonView>(R.id.slider_next).apply { setTextColor(R.color.button_view_gray) }
        mCheckedView = findViewById(R.id.checked_widget)
        mDownloadBox = findViewById(R.id.download_box)
        mOwnerView = findViewById(R.id.owner)
        mAddTimeView = findViewById(R.id.add_time)
        mDirCaptionView = findViewById(R.id.dir_caption)
        mDirView = findViewById(R.id.dir)
        mSZLayout = findViewById(R.id.sz_widget)
        mActionBar = findViewById(R.id.file_action_bar)
        mTitleView = findViewById(R.id.title)
        mTitleContainer = findViewById(R.id.title_container)
        mArtistView = findViewById(R.id.artist)
        mArtistContainer = findViewById(R.id.artist_container)
        mAlbumView = findViewById(R.id.album)
        mAlbumContainer = findViewById(R.id.album_container)
        // LinkMovementMethod makes clickable spans in the prepared description and compatibility
        // text respond to taps.
        mDescrView = findViewById<UpdateDrawableTextView>(R.id.descr).apply { movementMethod = LinkMovementMethod.getInstance() }
        mCompatView = findViewById<UpdateDrawableTextView>(R.id.compat).apply { movementMethod = LinkMovementMethod.getInstance() }
        // Starts empty so the click handler can call isEmpty before any fetch has returned.
        mVideos = ArrayList()
    }

    /**
     * Same steps as the constructor above, apart from passing attrs on to LinearLayout.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.file_page, this, true)
        mHeaderIcon = findViewById(R.id.header_icon)
        mHeaderTitleView = findViewById(R.id.header_title)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) TextViewCompat.setAutoSizeTextTypeWithDefaults(mHeaderTitleView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        mAdultView = findViewById(R.id.adult)
        mAdultBigView = findViewById(R.id.adult_big)
        mHeaderContainer = findViewById(R.id.header_title_container)
        mComplainButton = findViewById<ButtonView>(R.id.complain).apply { setTextColor(R.color.button_view_gray) }
        mPreviewSegment = findViewById(R.id.preview_segment)
        mPreviewContainer = findViewById(R.id.preview_container)
        mPlayerContainer = findViewById(R.id.player_container)
        mMessagesContainer = findViewById(R.id.messages_container)
        mSliderContainer = findViewById(R.id.slider_container)
        mBackButton = findViewById<ButtonView>(R.id.slider_prev).apply { setTextColor(R.color.button_view_gray) }
        mSliderCountView = findViewById<TextView>(R.id.slider_count).apply { setTextColor(AppCompatResources.getColorStateList(SpacesApp.instance, R.color.button_view_gray)) }
        mForwardButton = findViewById<ButtonView>(R.id.slider_next).apply { setTextColor(R.color.button_view_gray) }
        mCheckedView = findViewById(R.id.checked_widget)
        mDownloadBox = findViewById(R.id.download_box)
        mOwnerView = findViewById(R.id.owner)
        mAddTimeView = findViewById(R.id.add_time)
        mDirCaptionView = findViewById(R.id.dir_caption)
        mDirView = findViewById(R.id.dir)
        mSZLayout = findViewById(R.id.sz_widget)
        mActionBar = findViewById(R.id.file_action_bar)
        mTitleView = findViewById(R.id.title)
        mTitleContainer = findViewById(R.id.title_container)
        mArtistView = findViewById(R.id.artist)
        mArtistContainer = findViewById(R.id.artist_container)
        mAlbumView = findViewById(R.id.album)
        mAlbumContainer = findViewById(R.id.album_container)
        mDescrView = findViewById<UpdateDrawableTextView>(R.id.descr).apply { movementMethod = LinkMovementMethod.getInstance() }
        mCompatView = findViewById<UpdateDrawableTextView>(R.id.compat).apply { movementMethod = LinkMovementMethod.getInstance() }
        mVideos = ArrayList()
    }

    /**
     * Redraws the preview picture and marks an inline video player as hidden. Only child 0 is
     * checked, which is the single view setModel adds to each container.
     */
    override fun onHide() {
        var fpv = mPreviewContainer.getChildAt(0)
        if(fpv is FilePreviewView) {
            fpv.updatePicture()
        }
        fpv = mPlayerContainer.getChildAt(0)
        if(fpv is VideoAttachmentView) {
            fpv.hidden(true)
            fpv.invalidateImage()
        }
    }

    /**
     * Same refresh as onHide, but passes false so the video player is marked visible again.
     */
    override fun onOpen() {
        var fpv = mPreviewContainer.getChildAt(0)
        if(fpv is FilePreviewView) {
            fpv.updatePicture()
        }
        fpv = mPlayerContainer.getChildAt(0)
        if(fpv is VideoAttachmentView) {
            fpv.hidden(false)
            fpv.invalidateImage()
        }
    }

    /**
     * Binds each section in one pass. Containers are cleared and refilled, or hidden, on each
     * call, so the view can be rebound to another file. model.messages, model.ownerModel,
     * model.sZDirs and model.ext are dereferenced with !! and must be non-null.
     */
    fun setModel(model: FilePageModel) {
        // An IOException while loading the icon is only logged, and the header keeps its previous
        // drawable.
        try { mHeaderIcon.setImageDrawable(model.iconDrawable) } catch (ignore: IOException) { ignore.printStackTrace() }
        // Colours the dot and extension. For name "song" and ext "mp3" the text "song.mp3" has
        // length 8, so the span runs from 8 - 3 - 1 = 4 to 8 and covers ".mp3".
        mHeaderTitleView.text = SpannableStringBuilder(model.name).append(".").append(model.ext).apply { setSpan(ForegroundColorSpan(SpacesApp.c(R.color.channel)), length - model.ext!!.length - 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        if(model.isAdult) {
            // Posted so the check runs after layout, when widths are known. If the small badge's
            // right edge lies beyond the container's width, the large badge is shown instead.
            mHeaderTitleView.post {
                if(mHeaderContainer.width < mAdultView.right) {
                    mAdultView.visibility = View.GONE
                    mAdultBigView.visibility = View.VISIBLE
                } else {
                    mAdultBigView.visibility = View.GONE
                    mAdultView.visibility = View.VISIBLE
                }
            }
        } else {
            mAdultView.visibility = View.GONE
            mAdultBigView.visibility = View.GONE
        }
        // With a preview model, the button opens a dialog of the model's item actions. Otherwise
        // it fetches complaint reasons for the file type and then shows the complaint form with
        // empty ApiParams.
        mComplainButton.setOnClickListener {
            if(model.previewModel != null) {
                val itemActions = model.getItemActions(this)
                val menuAdapter = model.getMenuAdapter(it.context, itemActions)
                val builder = AlertDialog.Builder(it.context, R.style.Theme_Spaces_Dialog)
                // The bounds check ignores adapter positions outside itemActions, and an action
                // whose run is null does nothing.
                builder.setAdapter(menuAdapter) { _, i -> if(i >= 0 && i < itemActions.size) itemActions[i].run?.run() }
                builder.show()
            } else {
                ComplainController.getReasons(model.type) { reasons ->
                    ComplainFragment.setupAndShow(model.type, model.outerId, reasons, ApiParams())
                }
            }
        }
        // Cleared on each call so a rebound view never keeps the previous file's preview.
        mPreviewContainer.removeAllViews()
        // When extType is 25 the preview stays hidden even if a preview model exists; the
        // placeholder check below uses the same condition.
        if(model.extType != 25 && model.previewModel != null) {
            mPreviewContainer.addView(model.previewModel!!.display(context))
            mPreviewContainer.visibility = View.VISIBLE
        } else {
            mPreviewContainer.visibility = View.GONE
        }
        // Old messages are removed only when new ones exist; with an empty list the old children
        // stay attached but hidden.
        if(model.messages!!.isNotEmpty()) {
            mMessagesContainer.removeAllViews()
            model.messages!!.forEach { mMessagesContainer.addView(it.display(context)) }
            mMessagesContainer.visibility = View.VISIBLE
        } else {
            mMessagesContainer.visibility = View.GONE
        }
        if(model.playerModel != null) {
            mPlayerContainer.removeAllViews()
            if(model.playerModel is AttachModel.MusicAttachModel) (model.playerModel as AttachModel.MusicAttachModel).setViewType(2)
            if(model.playerModel is AttachModel.VideoAttachModel) {
                // A video player is fixed at 300 by 300 dp and centred, with a transparent
                // background and 10 dp padding. display must return a VideoAttachmentView for a
                // video model, or the cast below throws.
                val lp = RelativeLayout.LayoutParams(
                        Toolkit.dpToPx(300),
                        Toolkit.dpToPx(300)).apply { addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE) }
                val playerView = model.playerModel!!.display(context) as VideoAttachmentView
                playerView.nativeVideo()
                playerView.layoutParams = lp
                mPlayerContainer.background = ColorDrawable(SpacesApp.c(R.color.transparent))
                mPlayerContainer.setPadding(Toolkit.dpToPx(10), Toolkit.dpToPx(10), Toolkit.dpToPx(10), Toolkit.dpToPx(10))
                mPlayerContainer.addView(playerView)
                // Prefetches the neighbouring videos only when the slider has apiParams; without
                // them no fetch runs and taps open the single video.
                if(model.sliderModel != null && model.sliderModel!!.apiParams != null) {
                    FilesController.getVideos(model.sliderModel!!.apiParams, model.sliderModel!!.index) { videos, offset, cnt ->
                        mVideosLoaded = true
                        mVideos = videos
                        mOffset = offset
                        mCnt = cnt
                        // Serves a tap that came before the response. The viewer opens with the
                        // fetched list if it holds the video, or else with a one-item list at
                        // offset 0 and count 1. The progress dialog shown by that tap is then
                        // dismissed.
                        if(mOpenShowerOnLoad) {
                            val loadedVideo = (model.playerModel as AttachModel.VideoAttachModel).video!!
                            SpacesApp.runUI {
                                if(mVideos.isEmpty() || mVideos.indexOf(loadedVideo) < 0)
                                    (context as? AppActivity)?.showVideo(ArrayList(), loadedVideo, true, 0, 1, model.sliderModel!!.apiParams)
                                else
                                    (context as? AppActivity)?.showVideo(mVideos, loadedVideo, true, mOffset, mCnt, model.sliderModel!!.apiParams)
                            }
                            (context as? AppActivity)?.hideProgressDialog()
                            // Cleared so that later taps, which now find mVideosLoaded true, open
                            // the viewer directly.
                            mOpenShowerOnLoad = false
                        }
                    }
                }
                // Checks run in order. Without slider params, it opens the single video with null
                // params. Before the list is loaded, it defers the open. If the video is missing
                // from the list, it opens a one-video list with the params. Otherwise it opens the
                // full list at mOffset of mCnt.
                playerView.setOnClickListener {
                    val currentVideo = (model.playerModel as AttachModel.VideoAttachModel).video!!
                    if(model.sliderModel == null || model.sliderModel!!.apiParams == null) {
                        SpacesApp.runUI {
                            (context as? AppActivity)?.showVideo(ArrayList(), currentVideo, true, 0, 1, null)
                        }
                        return@setOnClickListener
                    }
                    // Before the list arrives, a tap only shows a progress dialog and leaves the
                    // open to the getVideos callback above.
                    if(!mVideosLoaded) {
                        if(model.sliderModel!!.apiParams != null) {
                            (context as? AppActivity)?.showProgressDialog()
                            mOpenShowerOnLoad = true
                        }
                        return@setOnClickListener
                    }
                    // indexOf relies on VideoModel equality; a video not found still opens, as a
                    // one-item list.
                    if(mVideos.isEmpty() || mVideos.indexOf(currentVideo) < 0) {
                        SpacesApp.runUI {
                            (context as? AppActivity)?.showVideo(ArrayList(), currentVideo, true, 0, 1, model.sliderModel!!.apiParams)
                        }
                        return@setOnClickListener
                    }
                    SpacesApp.runUI {
                        (context as? AppActivity)?.showVideo(mVideos, currentVideo, true, mOffset, mCnt, model.sliderModel!!.apiParams)
                    }
                }
            } else {
                mPlayerContainer.addView(model.playerModel!!.display(context))
            }
            mPlayerContainer.visibility = View.VISIBLE
        } else {
            mPlayerContainer.visibility = View.GONE
        }
        // Gravity is reset to LEFT because the placeholder branch below may have centred this view
        // on an earlier call.
        if(!TextUtils.isEmpty(model.descr)) {
            mDescrView.apply {
                text = Toolkit.prepareTextForView(model.descr!!, this)
                gravity = Gravity.LEFT
                visibility = View.VISIBLE
            }
        } else {
            mDescrView.visibility = View.GONE
        }
        if(!TextUtils.isEmpty(model.compat)) {
            mCompatView.apply {
                text = Toolkit.prepareTextForView(model.compat!!, this)
                visibility = View.VISIBLE
            }
        } else {
            mCompatView.visibility = View.GONE
        }
        // With no description, compatibility text, player or shown preview, the description view
        // is reused for a centred grey placeholder. The preview test matches the one that hid
        // mPreviewContainer.
        if(TextUtils.isEmpty(model.descr) && TextUtils.isEmpty(model.compat) && model.playerModel == null && (model.extType == 25 || model.previewModel == null)) {
            mDescrView.apply {
                text = SpacesApp.s(R.string.descr_is_missing)
                gravity = Gravity.CENTER
                setTextColor(SpacesApp.c(R.color.inactive))
                visibility = View.VISIBLE
            }
        }
        if(model.checkedUser != null) {
            // Sets a black prefix label on the model's checkedUser itself before binding,
            // replacing any prefix from an earlier bind.
            model.checkedUser!!.authorPrefix = SpannableStringBuilder(SpacesApp.s(R.string.checked_prefix)).apply {
                setSpan(ForegroundColorSpan(SpacesApp.c(R.color.colorBlack)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            mCheckedView.setModel(model.checkedUser!!)
            mCheckedView.visibility = View.VISIBLE
        } else {
            mCheckedView.visibility = View.GONE
        }
        if(model.downloadBox != null) {
            mDownloadBox.setModel(model.downloadBox!!)
            // Hidden only when the model asks for links but the bound box has none; setModel must
            // run first so haveLink reflects this model.
            if(!model.downloadBox!!.showLinks() || mDownloadBox.haveLink())
                mDownloadBox.visibility = View.VISIBLE
            else
                mDownloadBox.visibility = View.GONE
        } else {
            mDownloadBox.visibility = View.GONE
        }
        if(model.sliderModel != null) {
            mSliderCountView.text = model.sliderModel!!.countString
            // The button is disabled and swipe is cancelled while the neighbour page loads, so
            // repeated taps or swipes do not start a second navigation. Both are restored on the
            // UI thread after the new page is started, or when the page is not given. prevURL must
            // be non-null whenever sliderModel is set.
            mBackButton.setOnClickListener {
                mBackButton.isEnabled = false
                (context as? FileActivity)?.cancelSwipe = true
                // On success, a new FileActivity is started for the neighbour page, and newModel
                // must be non-null; the failure callback only restores the button and swipe.
                FilesController.getFilePage(model.type, model.sliderModel!!.prevURL!!, { newModel ->
                    FileActivity.start(context, newModel!!, null)
                    SpacesApp.runUI {
                        mBackButton.isEnabled = true
                        (context as? FileActivity)?.cancelSwipe = false
                    }
                }, {
                    SpacesApp.runUI {
                        mBackButton.isEnabled = true
                        (context as? FileActivity)?.cancelSwipe = false
                    }
                })
            }
            mForwardButton.setOnClickListener {
                mForwardButton.isEnabled = false
                (context as? FileActivity)?.cancelSwipe = true
                // Same flow as the back button, using nextURL, which must likewise be non-null
                // whenever sliderModel is set.
                FilesController.getFilePage(model.type, model.sliderModel!!.nextURL!!, { newModel ->
                    FileActivity.start(context, newModel!!, null)
                    SpacesApp.runUI {
                        mForwardButton.isEnabled = true
                        (context as? FileActivity)?.cancelSwipe = false
                    }
                }, {
                    SpacesApp.runUI {
                        mForwardButton.isEnabled = true
                        (context as? FileActivity)?.cancelSwipe = false
                    }
                })
            }
            mSliderContainer.visibility = View.VISIBLE
        } else {
            mSliderContainer.visibility = View.GONE
        }
        // The add time appears in parentheses, built as " (" + cTime + ")".
        mOwnerView.setModel(model.ownerModel!!)
        mAddTimeView.text = SpannableStringBuilder(" (").append(model.cTime).append(")")
        if(!TextUtils.isEmpty(model.dirCaption)) {
            // Adds a trailing colon so the caption reads as a label for the folder link that
            // follows.
            mDirCaptionView.text = model.dirCaption + ":"
            mDirCaptionView.visibility = View.VISIBLE
        } else {
            mDirCaptionView.visibility = View.GONE
        }
        if(model.dirModel != null) {
            // Sets iconSize on the model object itself before DirInlineView binds it.
            model.dirModel!!.apply { iconSize = 14 }
            mDirView.setModel(model.dirModel!!)
            mDirView.visibility = View.VISIBLE
        } else {
            mDirView.visibility = View.GONE
        }
        // With existing zones, the row shows a caption, the zone links, and remove and edit
        // buttons; each button is visible only when its URL exists. With no zones but an addSZURL,
        // it shows an add button. Otherwise the row is hidden.
        if(model.sZDirs!!.isNotEmpty()) {
            mSZLayout.removeAllViews()
            val szCaptionView = TextView(context).apply {
                text = SpacesApp.s(R.string.shared_zone_by)
                setTextColor(SpacesApp.c(R.color.inactive))
                setPadding(0, 0, Toolkit.dpToPx(4), 0)
            }
            val locationItems = ArrayList<LocationView.LocationItem>()
            model.sZDirs!!.forEach {
                // Each zone becomes a LocationItem with id 0 and the zone's text and URL.
                locationItems.add(LocationView.LocationItem(
                        0, it.text, it.uRL))
            }
            val innerWidget = LocationView(context, szCaptionView, locationItems, 2)
            mSZLayout.addView(innerWidget)
            mSZLayout.addView(ButtonView(context, R.drawable.ic_remove, "").apply {
                setTextColor(R.color.grey_to_black)
                background = ColorDrawable(SpacesApp.c(R.color.transparent))
                // The click listener is attached only in the visible branch, so a hidden button
                // has none; unshareURL.uRL must be non-null whenever unshareURL is set.
                visibility = if(model.unshareURL == null) GONE else {
                    setOnClickListener { MainActivity.redirectOnClick(it, model.unshareURL!!.uRL!!) }
                    VISIBLE
                }
            })
            mSZLayout.addView(ButtonView(context, R.drawable.ic_edit, "").apply {
                setTextColor(R.color.grey_to_black)
                background = ColorDrawable(SpacesApp.c(R.color.transparent))
                visibility = if(model.changeSZURL == null) GONE else {
                    setOnClickListener { MainActivity.redirectOnClick(it, model.changeSZURL!!.uRL!!) }
                    VISIBLE
                }
            })
            mSZLayout.visibility = View.VISIBLE
        } else {
            if(model.addSZURL != null) {
                // Rebuilds the row from scratch, with the same caption text as the branch above.
                mSZLayout.removeAllViews()
                val label = TextView(context).apply {
                    text = SpacesApp.s(R.string.shared_zone_by)
                    setTextColor(SpacesApp.c(R.color.inactive))
                    setPadding(0, 0, Toolkit.dpToPx(4), 0)
                }
                mSZLayout.addView(label)
                val addSZButton = ButtonView(context, null, SpacesApp.s(R.string.add), true).apply {
                    setBackground(R.drawable.button_view_state_transparent)
                    val fModel = model
                    // Asks the controller whether the file can be added, then starts
                    // SharedZoneActivity on the UI thread with the result as the "add_info" extra.
                    setOnClickListener { button ->
                        SharedZoneController.checkFileForAdd(fModel.type, fModel.outerId, 0) { addInfo ->
                            SpacesApp.runUI {
                                button.context.startActivity(Intent(button.context, SharedZoneActivity::class.java).apply { putExtra("add_info", addInfo) })
                            }
                        }
                    }
                    setTextSize(R.dimen.subtitle_text_size)
                    setTextColor(R.color.button_view)
                    makeThinner()
                }
                mSZLayout.addView(addSZButton)
            } else {
                mSZLayout.visibility = View.GONE
            }
        }
        // Needs both action bar models; readURL must then be non-null.
        if(model.actionBarModel != null && model.actionBarInfoModel != null) {
            mActionBar.setInfo(model.readURL!!, model.actionBarModel!!, model.actionBarInfoModel!!)
            mActionBar.visibility = View.VISIBLE
        } else {
            mActionBar.visibility = View.GONE
        }
        // Artist, title and album follow one pattern. The text is link-coloured and opens its URL
        // through redirectOnClick only when that URL is non-empty; otherwise it is black and taps
        // do nothing. Listeners are replaced on each bind, so they never keep an earlier file's
        // URL.
        if(!TextUtils.isEmpty(model.artist)) {
            mArtistView.apply {
                text = model.artist
                if(!TextUtils.isEmpty(model.artistURL))
                    setTextColor(SpacesApp.c(R.color.link))
                else
                    setTextColor(SpacesApp.c(R.color.colorBlack))
                setOnClickListener {
                    if(!TextUtils.isEmpty(model.artistURL)) MainActivity.redirectOnClick(it, model.artistURL!!)
                }
            }
            mArtistContainer.visibility = View.VISIBLE
        } else {
            mArtistContainer.visibility = View.GONE
        }
        if(!TextUtils.isEmpty(model.title)) {
            mTitleView.apply {
                text = model.title
                if(!TextUtils.isEmpty(model.trackURL))
                    setTextColor(SpacesApp.c(R.color.link))
                else
                    setTextColor(SpacesApp.c(R.color.colorBlack))
                setOnClickListener {
                    if(!TextUtils.isEmpty(model.trackURL)) MainActivity.redirectOnClick(it, model.trackURL!!)
                }
            }
            mTitleContainer.visibility = View.VISIBLE
        } else {
            mTitleContainer.visibility = View.GONE
        }
        if(!TextUtils.isEmpty(model.album)) {
            mAlbumView.apply {
                text = model.album
                if(!TextUtils.isEmpty(model.albumURL))
                    setTextColor(SpacesApp.c(R.color.link))
                else
                    setTextColor(SpacesApp.c(R.color.colorBlack))
                setOnClickListener {
                    if(!TextUtils.isEmpty(model.albumURL)) MainActivity.redirectOnClick(it, model.albumURL!!)
                }
            }
            mAlbumContainer.visibility = VISIBLE
        } else {
            mAlbumContainer.visibility = GONE
        }
        // The 10 dp top padding is kept only while at least one of these five sections is visible;
        // when all are gone it is removed so no empty gap remains.
        if(mPreviewContainer.visibility == GONE && mMessagesContainer.visibility == GONE && mArtistContainer.visibility == GONE && mTitleContainer.visibility == GONE && mAlbumContainer.visibility == GONE) {
            mPreviewSegment.setPadding(0, 0, 0, 0)
        } else {
            mPreviewSegment.setPadding(0, Toolkit.dpToPx(10), 0, 0)
        }
    }
}
