/*
 * Lists local device media of one type as folders and files that the user can pick from.
 * parseBundle reads the fragment arguments, falling back to saved state. The loader then asks
 * LocalImagesController for the media, by URL for type 5 and by folder id for every other type.
 * Tapping a folder opens another instance of this fragment in a new WrapActivity with the same
 * keys, and tapping a file returns it when a result is wanted. The scroll position is captured on
 * pause and on save, then restored on resume.
 */
package com.mt.app.spaces.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.loader.content.Loader
import com.jonasasx.list.views.HeaderFooterAbsListView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.classes.AsyncResult
import com.mt.app.spaces.controllers.LocalImagesController
import com.mt.app.spaces.loaders.FilesLoader
import com.mt.app.spaces.models.files.pick.BaseFilePickModel
import com.mt.app.spaces.models.files.pick.FileDirPickModel
import com.mt.app.spaces.models.files.pick.FilePickModel

class LocalMediaPickerFragment : MediaPickerFragment() {
    override val isLocal: Boolean
        get() = true

    /**
     * The fragment arguments, when present, win over saved state. Keys match those written in
     * onListItemClick, so nested pickers read them back.
     */
    override fun parseBundle(savedInstanceState: Bundle?) {
        val extras = arguments ?: savedInstanceState

        // Without an "id" key the root id stays -1, the same value onListItemClick treats as a
        // back entry.
        mRootDirId = -1
        if (extras != null) {
            mRootDirId = extras.getInt("id", mRootDirId)
            mRootUrl = extras.getString("url")
            mNeedReturn = extras.getBoolean("ret", mNeedReturn)
            mType = extras.getInt("type", mType)
            // Types 7 and 25 use mode 1, all others mode 0
            mMode = (if (mType == 7 || mType == 25) 1 else 0).toByte()
            mLimit = extras.getInt("limit", -1)
        }
    }

    /**
     * mIndex is the first visible list position and mTop is that row's top offset, which is the
     * pair setSelectionFromTop needs.
     */
    private var mIndex = 0
    private var mTop = 0

    private fun detectPositions() {
        mIndex = listView.firstVisiblePosition
        val v = listView.getChildAt(0)
        // With an empty list there is no child, so the offset falls back to 0.
        mTop = v?.top ?: 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        detectPositions()
        outState.putInt("pos", mIndex)
        outState.putInt("top", mTop)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            // Only read back here; onResume applies them once the list exists.
            mIndex = savedInstanceState.getInt("pos", 0)
            mTop = savedInstanceState.getInt("top", 0)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<AsyncResult<ArrayList<out BaseFilePickModel>>> {
        val loader = object : FilesLoader(SpacesApp.context(activity)) {
            // Each read returns mPage and then increments it, so the single check in
            // loadInBackground advances the counter once per load. With mPage at 0 or 1 the media
            // is fetched; from 2 upward an empty list is returned.
            override val page: Int
                get() = mPage++

            override fun loadInBackground(): AsyncResult<ArrayList<out BaseFilePickModel>> {
                val data = AsyncResult<ArrayList<out BaseFilePickModel>>()
                data.data = ArrayList()
                // Local media is delivered in a single load; later pages stay empty
                if (page < 2) {
                    if (mType == 5) {
                        LocalImagesController.getInstance().getMedia(mType.toByte(), mRootUrl) {
                            // A null callback result leaves the empty list in place rather than
                            // failing the load.
                            if (it != null) {
                                data.setAll(it)
                            }
                        }
                    } else {
                        LocalImagesController.getInstance().getMedia(mType.toByte(), mRootDirId.toLong()) {
                            if (it != null) {
                                data.setAll(it)
                            }
                        }
                    }
                }
                return data
            }

            override fun onAfterCreate(model: BaseFilePickModel) {}
        }
        // Starts loading immediately instead of waiting for the loader manager to request it.
        loader.forceLoad()
        return loader
    }

    override fun onPause() {
        super.onPause()
        // Saving here lets onResume put the list back where it was after returning from a nested
        // folder.
        detectPositions()
    }

    override fun onResume() {
        super.onResume()
        // Skips restoring when the saved position is -1.
        if (mIndex != -1) {
            (listView as HeaderFooterAbsListView).setSelectionFromTop(mIndex, mTop)
        }
    }

    override fun onListItemClick(l: AdapterView<*>?, v: View, position: Int, id: Long) {
        val item = mAdapter?.getItem(position)
        if (item is FileDirPickModel) {
            val extras = Bundle()
            val model: FileDirPickModel = item
            // A folder with id -1 and no URL acts as a back entry: the current screen closes
            // instead of a nested picker opening.
            if (model.outerId == -1 && TextUtils.isEmpty(model.url)) {
                (activity as WrapActivity).goBack()
                return
            }
            // The keys match parseBundle, so the nested picker inherits the type, limit and return
            // flag. The URL is written only when non-empty, so the child reads null otherwise.
            extras.putInt("id", model.outerId)
            if (!TextUtils.isEmpty(model.url)) {
                extras.putString("url", model.url)
            }
            extras.putBoolean("ret", mNeedReturn)
            extras.putInt("type", mType)
            extras.putInt("limit", mLimit)
            WrapActivity.start(requireActivity(), extras, LocalMediaPickerFragment::class.java, false)

        } else if (mNeedReturn && item is FilePickModel) {
            // The file is returned as a one-element list, and only when the adapter allows a click
            // on this row view.
            if (mAdapter != null && mAdapter!!.canBeClicked(v)) {
                returnMultiple(arrayListOf(item))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.more)
        item.setIcon(R.drawable.ic_action_navigation_more_horiz)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item takes this path, finishing the activity with "action" set to true and
        // the current type.
        val intent = Intent()
        intent.putExtra("action", true)
        intent.putExtra("type", mType)
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
        return true
    }

    override fun onClear() {
        super.onClear()
        // Clearing also flushes the controller's cached images, videos and music.
        LocalImagesController.getInstance().flushImages()
        LocalImagesController.getInstance().flushVideos()
        LocalImagesController.getInstance().flushMusic()
    }
}
