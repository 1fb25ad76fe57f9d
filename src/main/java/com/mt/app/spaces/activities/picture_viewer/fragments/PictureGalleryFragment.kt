/*
 * Shows a swipeable picture viewer in which each page is a PictureFullViewFragment, and loads the
 * list in windows. A pager position equals offset plus an index into mList, and positions below
 * offset are placeholder pages with no model. When a page is selected, the callback fetches the
 * previous or next batch through FilesController and then moves offset and trims mList, so offset
 * + mList.size always matches what the adapter reports. Page fragments report resume and stop
 * here, which lets action-bar and control visibility carry over from one page to the next.
 */
package com.mt.app.spaces.activities.picture_viewer.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.MediaSharedElementCallback
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.models.files.PictureModel
import java.lang.ref.WeakReference

@SuppressLint("NotifyDataSetChanged")
class PictureGalleryFragment : Fragment(),
    PictureFullViewFragment.ActionBarStateListener,
    PictureFullViewFragment.MoveProcessor
{
    private var mSharedElementCallback: MediaSharedElementCallback? = null
    // Absolute pager position, offset included; it is saved without the offset and restored by
    // adding the offset back.
    var currentItem = 0
        private set
    // Held weakly so a page the pager has destroyed is not kept alive; set only in
    // onFragmentResume.
    private var mCurrentFragment = WeakReference<PictureFullViewFragment?>(null)
    // Carries the controls' visibility from a page that stops to the next page that resumes.
    private var showControls = true
    private var continueTransition = true
    private var mFromNativePage = false
    private var actionBarRevealed = true
    // Total picture count reported by the server; 0 means unknown, and then the title and haveNext
    // fall back to mList.size.
    var count = 0
    private var apiParams: ApiParams? = null
    // Stops a second fetch from starting while one is still running; cleared inside each fetch's
    // UI callback.
    var mUpdating = false
    private var mPager: ViewPager2? = null

    // Number of placeholder pages before mList[0], which is also the server index of mList[0].
    var offset = 0
    var mList: ArrayList<PictureModel> = ArrayList()

    @SuppressLint("SetTextI18n")
    private fun setTitle(i: Int) {
        val hostActivity = activity ?: return
        // For example, count 120 shows "5 <from> 120", while count 0 with 60 loaded shows "5
        // <from> 60".
        val total = count
        hostActivity.title = "$i ${hostActivity.getString(R.string.from)} ${if (total > 0) {
            total
        } else {
            mList.size
        }}"
    }

    override fun actionBarHide() {
        actionBarRevealed = false
    }

    override fun actionBarReveal() {
        actionBarRevealed = true
    }

    fun getCurrentFragment(): PictureFullViewFragment? {
        return mCurrentFragment.get()
    }

    val currentPicture: PictureModel
        @JvmName("currentPicture") get() = getCurrentPicture()

    fun getCurrentPicture(): PictureModel {
        // Precondition: the pager must be on a loaded page, because a placeholder gives a negative
        // index.
        return mList[mPager!!.currentItem - offset]
    }

    override fun haveNext(position: Int): Boolean {
        return position < maxOf(count, mList.size) - 1
    }

    override fun havePrev(position: Int): Boolean {
        return position > 0
    }

    override fun next() {
        mPager?.setCurrentItem(mPager!!.currentItem + 1)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.picture_viewer, container, false)
        mPager = root.findViewById(R.id.pager)

        // Saved state wins over arguments. Its "pos" is relative, like the argument, so adding
        // offset below works for both.
        val args = savedInstanceState ?: arguments
        args?.run {
            getParcelableArrayList<PictureModel>("urls")?.also { setList(it) }
            offset = getInt("offset")
            count = getInt("count")
            currentItem = getInt("pos")
            apiParams = getParcelable("api_params")
            mFromNativePage = getBoolean("from_native_file")
            // Defaults to true, so the first page created runs the enter transition unless told
            // otherwise.
            continueTransition = getBoolean("continue_transition", true)
        }
        currentItem += offset


        mPager?.also {
            it.adapter = PicturesAdapter()
            it.setCurrentItem(currentItem, false)
            it.registerOnPageChangeCallback(PictureOnPageChangeCallback())
        }
        return root
    }

    override fun onFragmentResume(fragment: PictureFullViewFragment) {
        mCurrentFragment = WeakReference(fragment)
        fragment.start(!actionBarRevealed)
        if (showControls) {
            fragment.showControls()
            fragment.runHideTimer()
        }
    }

    override fun onFragmentStop(fragment: PictureFullViewFragment, position: Int) {
        fragment.stop()
        showControls = fragment.isShowControls()
    }

    override fun onResume() {
        super.onResume()

        activity?.apply {
            invalidateOptionsMenu()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList("urls", mList)
        outState.putInt("offset", offset)
        outState.putInt("count", count)
        outState.putInt("pos", currentItem - offset)
        outState.putParcelable("api_params", apiParams)
        outState.putBoolean("from_native_file", mFromNativePage)
        outState.putBoolean("continue_transition", continueTransition)
    }

    fun onTransitionFinished(onEnd: Command?) {
        mCurrentFragment.get()?.run {
            fullImage?.visibility = View.GONE
            preview?.also {
                it.visibility = View.VISIBLE
                mSharedElementCallback!!.setSharedElementViews(it)
            }
            // Requires setSETCallback to have been called and onEnd to be non-null, because both
            // are force-unwrapped.
            onTransitionFinished(onEnd!!)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(mPager!!.currentItem+1)
    }

    fun pause() {
        mPager?.run {
            mCurrentFragment.get()?.onPause()
        }
    }

    override fun prev() {
        mPager?.setCurrentItem(mPager!!.currentItem - 1)
    }

    fun setList(list: ArrayList<PictureModel>) {
        mList = list
        mPager?.also {
            it.adapter?.apply {
                notifyDataSetChanged()
            }
        }
    }

    fun setSETCallback(
        sharedElementCallback: MediaSharedElementCallback
    ) {
        mSharedElementCallback = sharedElementCallback
    }

    private inner class PicturesAdapter() : FragmentStateAdapter(this@PictureGalleryFragment) {

        /**
         * Placeholder ids are negative and never match an outerId here, so this returns false for
         * them.
         */
        override fun containsItem(itemId: Long) =
            mList.any { it.outerId.toLong() == itemId }

        override fun createFragment(position: Int): Fragment {
            // Only the first fragment ever created gets the transition flag, because it is
            // consumed here.
            val first = continueTransition
            continueTransition = false
            val model = if (position < offset) {
                null
            } else {
                mList[position - offset]
            }
            val fragment = PictureFullViewFragment.create(
                model,
                this@PictureGalleryFragment,
                first,
                !actionBarRevealed,
                mFromNativePage
            ).apply {
                setMoveProcessor(WeakReference(this@PictureGalleryFragment))
                setPosition(position)
                sharedElementEnterTransition = this@PictureGalleryFragment.sharedElementEnterTransition
            }
            return fragment
        }

        override fun getItemCount() =
            mList.size + offset

        /**
         * Ids come from outerId so saved page state follows a picture when the list shifts;
         * placeholders get distinct negative ids.
         */
        override fun getItemId(position: Int): Long {
            if (position < offset) {
                return -1L - position
            }
            return mList[position - offset].outerId.toLong()
        }
    }

    inner class PictureOnPageChangeCallback : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            // Block swiping backwards past the first loaded picture
            mPager?.isUserInputEnabled = positionOffset >= 0.0 ||
                    (positionOffset < 0.0 && position != offset)
        }

        override fun onPageSelected(position: Int) {
            setTitle(position + 1)
            currentItem = position
            if (apiParams == null || mUpdating) {
                return
            }
            when {
                (offset != 0 && position - offset < 8) -> {
                    mUpdating = true
                    val newOffset = maxOf(offset - 30, 0)
                    FilesController.getPictures(
                        apiParams!!, newOffset, this@PictureGalleryFragment.offset - newOffset
                    ) { list, _, count ->
                        SpacesApp.runUI {
                            this@PictureGalleryFragment.offset = newOffset
                            this@PictureGalleryFragment.count = count
                            // Prepends the fetched pictures. Only the first 40 are kept, so with
                            // 30 fetched plus 60 held, the pager shrinks to 20 + 40 = 60
                            // positions.
                            list.addAll(mList)
                            if (list.size > 40) {
                                setList(ArrayList(list.subList(0, 40)))
                            } else {
                                setList(list)
                            }
                            mUpdating = false
                        }
                    }
                }
                (offset + mList.size < this@PictureGalleryFragment.count
                        && position - offset > (mList.size - PRELOAD_EDGE - 1))-> {
                    mUpdating = true
                    FilesController.getPictures(
                        apiParams!!,
                        offset + mList.size,
                        30
                    ) { list, _, count ->
                        SpacesApp.runUI {
                            // Item count taken before appending, so that the insert notification
                            // starts at the old end.
                            val itemCount = mList.size + offset
                            mList.addAll(list)
                            // Trims from the front and raises offset by the same amount, so the
                            // total positions stay put. For example, 60 + 30 = 90 gives diff 30,
                            // offset 30, and 60 kept, which is still 90 positions.
                            if (mList.size > MAX_LIST_SIZE) {
                                val diff = mList.size - MAX_LIST_SIZE
                                offset += diff
                                setList(ArrayList(mList.subList(diff, mList.size)))
                            }
                            this@PictureGalleryFragment.count = count
                            mPager?.adapter?.notifyItemRangeInserted(itemCount, list.size)
                            mUpdating = false
                        }
                    }
                }
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    companion object {
        /**
         * Upper bound on held pictures for forward loads; backward loads cap at 40 instead.
         */
        const val MAX_LIST_SIZE = 60
        /**
         * How close to the loaded end, in pages, a selection must be to start a forward fetch.
         */
        const val PRELOAD_EDGE = 8
    }
}
