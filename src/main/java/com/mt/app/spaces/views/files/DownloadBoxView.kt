/*
 * Inflates a download box and fills it from a DownloadBoxModel. The box shows either a
 * blocked-message warning, or a main download button with an optional collapsible list of extra
 * links and an optional open button. setModel chooses the link source in a fixed order: videoRes,
 * then bitrates, then the download, jad and purchase links. It hands that list to
 * setDownloadLinks, which makes the first link the main button and the rest extra buttons. A
 * download click runs DownloadCommand behind a WRITE_EXTERNAL_STORAGE permission check, and only
 * when the context implements PermissionProcessingActivity.
 */
package com.mt.app.spaces.views.files

import android.Manifest
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.mt.app.spaces.R
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.activities.main.commands.DownloadCommand
import com.mt.app.spaces.classes.PermissionUtils
import com.mt.app.spaces.interfaces.PermissionProcessingActivity
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.files.DownloadBoxModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.base.ButtonView

class DownloadBoxView : LinearLayout {
    private val mWarningText: TextView
    private val mMainDownloadButton: ButtonView
    private val mSeparator: TextView
    private val mOpenContainer: LinearLayout
    private val mMainContainer: RelativeLayout
    private val mOpenButton: ButtonView
    private val mRevealButton: ButtonView
    private val mAnotherLinks: LinearLayout
    /**
     * Expanded state of the extra-links list, flipped only by the reveal button's click handler.
     */
    private var mAnotherLinksShowed = false
    /**
     * Number of links from the last setDownloadLinks call, reset to 0 in the blocked branch;
     * haveLink reads it.
     */
    private var linksCnt = 0

    /**
     * Both constructors perform the same inflation and view lookups, so any change to one must be
     * repeated in the other.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.download_box, this, true)
        mWarningText = findViewById(R.id.warning_text)
        mWarningText.movementMethod = LinkMovementMethod.getInstance()

        mMainDownloadButton = findViewById(R.id.main_download)
        mMainDownloadButton.setTextColor(R.color.button_view)

        mOpenContainer = findViewById(R.id.main_open_container)
        mMainContainer = findViewById(R.id.main_container)
        mOpenButton = findViewById(R.id.main_open)
        mOpenButton.setTextColor(R.color.button_view)
        mOpenButton.background = SpacDrawableUtils.getCorneredRectStroke(
                R.color.button_view, 2, 1)

        mRevealButton = findViewById(R.id.main_reveal)
        mRevealButton.setTextColor(R.color.grey_to_black)
        mAnotherLinks = findViewById(R.id.another_links)

        mSeparator = findViewById(R.id.separator)
        mSeparator.background = SpacDrawableUtils.getCorneredRectStroke(
                R.color.separator, 0, 1)

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.download_box, this, true)
        mWarningText = findViewById(R.id.warning_text)
        mWarningText.movementMethod = LinkMovementMethod.getInstance()

        mMainDownloadButton = findViewById(R.id.main_download)
        mMainDownloadButton.setTextColor(R.color.button_view)

        mOpenContainer = findViewById(R.id.main_open_container)
        mMainContainer = findViewById(R.id.main_container)
        mOpenButton = findViewById(R.id.main_open)
        mOpenButton.setTextColor(R.color.button_view)
        mOpenButton.background = SpacDrawableUtils.getCorneredRectStroke(
                R.color.button_view, 2, 1)

        mRevealButton = findViewById(R.id.main_reveal)
        mRevealButton.setTextColor(R.color.grey_to_black)

        mAnotherLinks = findViewById(R.id.another_links)

        mSeparator = findViewById(R.id.separator)
        mSeparator.background = SpacDrawableUtils.getCorneredRectStroke(
                R.color.separator, 0, 1)
    }

    /**
     * Clears earlier extra buttons first, so repeated setModel calls do not pile them up. With an
     * empty list, only the extras are cleared and linksCnt becomes 0; the main button keeps its
     * previous text and listener.
     */
    private fun setDownloadLinks(links: ArrayList<out LinkModel?>) {
        mAnotherLinks.removeAllViews()

        var isFirst = true
        linksCnt = links.size

        for (linkModel in links) {
            if (isFirst) {
                // A null entry in first position throws here because of the non-null assertion.
                mMainDownloadButton.setText(linkModel!!.text)
                // The listener captures this linkModel, so the click downloads that link's uRL,
                // with 2 as the permission request code.
                mMainDownloadButton.setOnClickListener {
                    if (context is PermissionProcessingActivity) {
                        PermissionUtils.doWithPermissionCheck(context as PermissionProcessingActivity,
                                2,
                                listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                DownloadCommand(context as AppCompatActivity,
                                        Uri.parse(linkModel.uRL)))
                    }
                }

                // With more than one link, the separator is shown and the reveal button is given
                // wrap-content width, pinned to the right of the main download button's row.
                if (links.size > 1) {
                    mSeparator.visibility = View.VISIBLE

                    val params = RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                    params.addRule(RelativeLayout.ALIGN_TOP, R.id.main_download)
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.main_download)
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    mRevealButton.layoutParams = params

                    // Each click swaps the arrow icon and shows or hides the extra links, keeping
                    // mAnotherLinksShowed in step with the visibility.
                    mRevealButton.setOnClickListener {
                        if (mAnotherLinksShowed) {
                            mRevealButton.setIcon(R.drawable.ic_arrow_down)
                            mAnotherLinks.visibility = View.GONE
                            mAnotherLinksShowed = false
                        } else {
                            mRevealButton.setIcon(R.drawable.ic_arrow_up)
                            mAnotherLinks.visibility = View.VISIBLE
                            mAnotherLinksShowed = true
                        }
                    }
                } else {
                    mSeparator.visibility = View.GONE

                    // With a single link, the reveal button keeps the same alignment rules but
                    // gets zero width, so it takes no space.
                    val params = RelativeLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                    params.addRule(RelativeLayout.ALIGN_TOP, R.id.main_download)
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.main_download)
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    mRevealButton.layoutParams = params
                }

                isFirst = false
            } else {
                // Extra links must be non-null and have text, or the assertions throw.
                val buttonView = ButtonView(context, R.drawable.ic_download, linkModel!!.text!!)
                buttonView.setTextColor(R.color.grey_to_black)
                buttonView.setOnClickListener {
                    if (context is PermissionProcessingActivity) {
                        PermissionUtils.doWithPermissionCheck(context as PermissionProcessingActivity,
                                2,
                                listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                DownloadCommand(context as AppCompatActivity,
                                        Uri.parse(linkModel.uRL)))
                    }
                }

                mAnotherLinks.addView(buttonView)
            }
        }
    }

    /**
     * True once links have been set and the box is not in the blocked state.
     */
    fun haveLink(): Boolean = linksCnt != 0

    /**
     * When links may be shown, the warning is hidden and the main container is shown. Otherwise
     * the warning text replaces everything and the link state is cleared.
     */
    fun setModel(model: DownloadBoxModel) {
        if (model.showLinks()) {
            mWarningText.visibility = View.GONE
            mMainContainer.visibility = View.VISIBLE

            // videoRes and bitrates must be non-null, and the first non-empty one wins. For
            // example, with both empty and only downloadLink and purchaseLink present, the list is
            // download then purchase: download becomes the main button and purchase goes into the
            // extras.
            if (model.videoRes!!.isNotEmpty()) {
                setDownloadLinks(model.videoRes!!)
            } else if (model.bitrates!!.isNotEmpty()) {
                setDownloadLinks(model.bitrates!!)
            } else {
                val linksList = ArrayList<LinkModel?>()

                if (model.downloadLink != null) {
                    linksList.add(model.downloadLink)
                }
                if (model.downloadJadLink != null) {
                    linksList.add(model.downloadJadLink)
                }

                if (model.purchaseLink != null) {
                    linksList.add(model.purchaseLink)
                }

                setDownloadLinks(linksList)
            }

            // The open button appears only for a non-empty openURL, and its listener is replaced
            // on every call.
            if (!TextUtils.isEmpty(model.openURL)) {
                mOpenContainer.visibility = View.VISIBLE

                mOpenButton.setOnClickListener { v ->
                    MainActivity.redirectOnClick(v, model.openURL!!)
                }
            } else {
                mOpenContainer.visibility = View.GONE
            }

        } else {
            mWarningText.text = model.blockedMessage
            mWarningText.visibility = View.VISIBLE
            // Clearing the extras and zeroing linksCnt makes haveLink return false while the box
            // is blocked.
            mAnotherLinks.removeAllViews()
            linksCnt = 0
            mMainContainer.visibility = View.GONE
        }
    }
}
