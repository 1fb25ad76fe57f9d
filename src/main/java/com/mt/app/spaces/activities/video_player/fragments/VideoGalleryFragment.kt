/*
 * Pages through videos in a ViewPager2 whose positions are absolute in the full video set, while
 * mList holds only a window of it starting at offset, and pages before offset are placeholders
 * with no model. The adapter builds one VideoFullViewFragment per page, and those fragments report
 * resume, stop, playback and action bar changes back through FullViewActionListener so the gallery
 * can carry that state to the next page. When a page is selected, the callback loads 20 more
 * videos before or after the window through FilesController using apiParams and caps the window at
 * MAX_LIST_SIZE. State comes from the saved instance or the arguments, using the same keys that
 * onSaveInstanceState writes.
 */
package com.mt.app.spaces.activities.video_player.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.models.files.VideoModel
import java.lang.ref.WeakReference
import kotlin.math.max

class VideoGalleryFragment : Fragment(), VideoFullViewFragment.FullViewActionListener {

    /**
     * Index 0 of mList is pager position offset; count is the total reported by the server, and 0
     * means it is not known.
     */
    var mList: ArrayList<VideoModel>? = null
    var mPager: ViewPager2? = null
    /**
     * Last selected pager position, which onFragmentStop uses to leave the selected page running.
     */
    var selectedItem = 0
    var offset = 0
    var count = 0
    /**
     * Set before a load request and cleared on the UI thread when it finishes, so only one load
     * runs at a time.
     */
    var mUpdating = false

    private var apiParams: ApiParams? = null
    private var mCurrentItem = 0
    private var mFromNativePage = false
    /**
     * Held weakly, so get() can return null and every caller checks for that.
     */
    private var mCurrentFragment = WeakReference<VideoFullViewFragment?>(null)
    private var callback = WeakReference<VideoOnPageChangeCallback?>(null)

    // Pages before the loaded window (position < offset) have no video and get a negative id
    // derived from their position, so each placeholder page keeps its own id.
    private fun getItemId(position: Int): Long {
        if (position < offset) {
            // With offset 20, position 0 gives -1 and position 19 gives -20; containsItem reverses
            // this as -1 - id.
            return -1L - position
        }
        return mList!![position - offset].getOuterId().toLong()
    }

    private fun setTitle(position: Int) {
        if (activity != null) {
            // Shows the 1-based position, then the R.string.from text, then the total, falling
            // back to the window size while count is 0.
            requireActivity().setTitle("$position ${requireActivity().getString(R.string.from)} ${count.takeIf { it > 0 } ?: mList!!.size}")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.video_player, container, false)
        mPager = rootView.findViewById(R.id.pager)
        // Saved state takes priority over arguments; "pos" is an index within mList, not a pager
        // position.
        val argsData = savedInstanceState ?: arguments
        if (argsData != null) {
            val list = argsData.getParcelableArrayList<VideoModel>("urls")
            if (list != null) {
                setList(list)
            }
            offset = argsData.getInt("offset", 0)
            count = argsData.getInt("count", 0)
            mCurrentItem = argsData.getInt("pos", 0)
            apiParams = argsData.getParcelable("api_params")
            mFromNativePage = argsData.getBoolean("from_native_file", false)
        }
        // An out-of-range index falls back to 0, then adding offset gives the pager position, e.g.
        // pos 3 with offset 20 opens page 23.
        if (mCurrentItem >= mList?.size ?: 0 || mCurrentItem < 0) {
            mCurrentItem = 0
        }
        mCurrentItem += offset
        val pager = mPager
        if (pager != null) {
            pager.adapter = VideosAdapter()
            pager.setCurrentItem(mCurrentItem, false)
            val videoOnPageChangeCallback = VideoOnPageChangeCallback()
            pager.registerOnPageChangeCallback(videoOnPageChangeCallback)
            // setCurrentItem ran before the callback was registered, so the first selection was
            // missed; this post runs it once for the starting page so the title and preloading
            // happen.
            pager.post { mPager?.let { videoOnPageChangeCallback.onPageSelected(it.currentItem) } }
            callback = WeakReference(videoOnPageChangeCallback)
        }
        // Runs after layout; when the navigation bar is visible, landscape hides the system bars
        // and any other orientation shows them.
        rootView.post {
            val isNavigationBarVisible = Toolkit.isNavigationBarVisible(rootView)
            if (isNavigationBarVisible) {
                if (context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    WindowInsetsControllerCompat(requireActivity().window, rootView).hide(
                        WindowInsetsCompat.Type.navigationBars()
                                or WindowInsetsCompat.Type.statusBars())
                } else
                    WindowInsetsControllerCompat(requireActivity().window, rootView).show(
                        WindowInsetsCompat.Type.navigationBars()
                                or WindowInsetsCompat.Type.statusBars())
            }
        }

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The callback is unregistered while mPager still refers to the pager, before that
        // reference is cleared.
        callback.get()?.let { mPager?.unregisterOnPageChangeCallback(it) }
        mPager = null
    }

    /**
     * Only the first fragment the adapter creates gets true, because createFragment clears the
     * flag.
     */
    private var continueTransition = true
    private var actionBarRevealed = true
    private var globalStop = false

    override fun actionBarHide() {
        actionBarRevealed = false
    }

    override fun actionBarReveal() {
        actionBarRevealed = true
    }

    override fun onVideoPlay() {
        globalStop = false
    }

    override fun onVideoStop() {
        globalStop = true
    }

    override fun onFragmentStop(fragment: VideoFullViewFragment, position: Int) {
        if (selectedItem != position) {
            // A page that is leaving records whether its video was not playing, so the next
            // resumed page starts in the same play or stop state.
            globalStop = !fragment.isPlayed()
            fragment.galleryStop()
        }
    }

    override fun onFragmentResume(fragment: VideoFullViewFragment, position: Int) {
        // True when the resumed page is already the current one, such as the starting page.
        val continueTransition = mCurrentItem == position
        mCurrentItem = position
        mCurrentFragment = WeakReference(fragment)
        fragment.galleryStart(!actionBarRevealed, globalStop, continueTransition)
    }

    val currentVideo: VideoModel?
        @JvmName("currentVideo") get() = getCurrentVideo()

    fun getCurrentVideo(): VideoModel? {
        val pager = mPager
        // Returns null for placeholder pages before offset and when the view does not exist.
        return if (pager != null && mList != null && pager.currentItem >= offset) {
            mList!![pager.currentItem - offset]
        } else {
            null
        }
    }

    fun getVideoUrl(): String? {
        // A missing video, a missing current fragment or an out-of-range resolution index all end
        // in null.
        try {
            val res = getCurrentVideo()!!.resolutions
            return res[mCurrentFragment.get()!!.mCurrentResolution].link
        } catch (_: Exception) {
        }
        return null
    }

    inner class VideoOnPageChangeCallback : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        override fun onPageSelected(position: Int) {
            if (mPager == null) return
            setTitle(position + 1)
            selectedItem = position
            if (apiParams != null && !mUpdating) {
                // Loads backwards when the selection is within 8 pages of the window start.
                // Example: offset 30 and position 35 give 5 < 8, so newOffset is 10 and positions
                // 10 to 29 are requested; after prepending, only the first 40 items are kept, and
                // positions stay valid because they are absolute.
                if (offset != 0 && position - offset < 8) {
                    mUpdating = true
                    val newOffset = max(offset - 20, 0)
                    FilesController.getVideos(apiParams!!, newOffset, offset - newOffset) { videosResult, _, count ->
                        SpacesApp.runUI {
                            offset = newOffset
                            this@VideoGalleryFragment.count = count
                            videosResult.addAll(mList!!)
                            if (videosResult.size > MAX_LIST_SIZE)
                                setList(ArrayList(videosResult.subList(0, MAX_LIST_SIZE)))
                            else
                                setList(videosResult)
                            mUpdating = false
                        }
                    }
                } else if (offset + mList!!.size < count) {
                    // With offset 0 and 40 items, this fires from position 32 onward, since 32 - 0
                    // > 40 - 8 - 1.
                    if (position - offset > mList!!.size - PRELOAD_EDGE - 1) {
                        mUpdating = true
                        FilesController.getVideos(apiParams!!, offset + mList!!.size, 20) { videosResult, _, count ->
                            SpacesApp.runUI {
                                // First pager position of the appended items.
                                val prev = offset + mList!!.size
                                mList!!.addAll(videosResult)
                                // Trimming from the front moves offset forward by the same amount,
                                // so the dropped pages become placeholders and the item count
                                // still grows; for example, 40 + 20 items gives delta 20, offset
                                // grows by 20 and the last 40 items are kept.
                                if (mList!!.size > MAX_LIST_SIZE) {
                                    val delta = mList!!.size - MAX_LIST_SIZE
                                    offset += delta
                                    setList(ArrayList(mList!!.subList(delta, mList!!.size)))
                                }
                                this@VideoGalleryFragment.count = count
                                mPager?.adapter?.notifyItemRangeInserted(prev, videosResult.size)
                                mUpdating = false
                            }
                        }
                    }
                }
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList("urls", mList)
        outState.putInt("offset", offset)
        outState.putInt("count", count)
        // Stored relative to offset so onCreateView can validate it against the restored list.
        outState.putInt("pos", (mPager?.currentItem ?: mCurrentItem) - offset)
        outState.putParcelable("api_params", apiParams)
        outState.putBoolean("from_native_file", mFromNativePage)
    }

    override fun onResume() {
        super.onResume()
        activity?.invalidateOptionsMenu()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The pager exists here because onCreateView sets it before returning.
        setTitle(mPager!!.currentItem + 1)
    }

    fun resize(configuration: Configuration) {
        if (mPager == null) return
        mCurrentFragment.get()?.resize(configuration)
    }

    fun pause() {
        if (mPager == null) return
        mCurrentFragment.get()?.onPause()
        mCurrentFragment.get()?.pause()
    }

    fun setList(list: ArrayList<VideoModel>) {
        // Callers change offset before calling this because item ids and the item count depend on
        // it.
        mList = list
        mPager?.adapter?.notifyDataSetChanged()
    }

    companion object {
        const val PRELOAD_EDGE = 8
        const val MAX_LIST_SIZE = 40
    }

    override fun nextVideo() {
        // Moves forward only when the current page is not the last one.
        if ((mPager?.adapter?.itemCount ?: 0) - 1 > mPager!!.currentItem) {
            mPager!!.currentItem = mPager!!.currentItem + 1
        }
    }

    override fun prevVideo() {
        if (mPager!!.currentItem > 0) {
            mPager!!.currentItem = mPager!!.currentItem - 1
        }
    }

    private inner class VideosAdapter : FragmentStateAdapter(this@VideoGalleryFragment) {
        override fun createFragment(position: Int): Fragment {
            // The flag is read and then cleared, so only the first created page continues the
            // transition.
            val continueTransition = this@VideoGalleryFragment.continueTransition
            this@VideoGalleryFragment.continueTransition = false
            // Placeholder pages before offset get a null model.
            val model = if (position < offset) null else mList!![position - offset]
            val fragment: VideoFullViewFragment = VideoFullViewFragment.create(
                model,
                this@VideoGalleryFragment,
                continueTransition,
                !actionBarRevealed,
                mFromNativePage
            )
            fragment.position = position
            return fragment
        }

        override fun getItemCount(): Int {
            // Placeholders before offset are counted, so pager positions match positions in the
            // full set.
            return mList!!.size + offset
        }

        override fun getItemId(position: Int): Long {
            return this@VideoGalleryFragment.getItemId(position)
        }

        /**
         * Placeholder ids count while their page is still before offset. Fragments whose id is
         * not found otherwise are treated as removed by FragmentStateAdapter and are discarded.
         */
        override fun containsItem(itemId: Long): Boolean {
            if (itemId < 0 && -1L - itemId < offset) {
                return true
            }
            // Linear search over at most MAX_LIST_SIZE loaded videos, matched by outer id.
            return mList!!.any { it.getOuterId().toLong() == itemId }
        }
    }
}
