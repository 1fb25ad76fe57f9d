/*
 * Shows a picker as a tab host: one emoji tab set up at once, then one tab per sticker category
 * loaded on a pool thread from StickerCategoryModel.categories. The view is its own content
 * factory, so a tab's tag decides in createTabContent whether it gets the emoji pager or a sticker
 * grid. A sticker tag's numeric suffix indexes mStickersCategories. Picks from either kind of tab
 * go to the same key click listener, taken from the constructor argument or from the context when
 * it implements that interface.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TabHost
import android.widget.TabWidget

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.EmojiPagerAdapter
import com.mt.app.spaces.classes.Emoji
import com.mt.app.spaces.classes.EmojiCategory
import com.mt.app.spaces.classes.ThreadPool
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.text.StickerCategoryModel
import com.mt.app.spaces.models.text.StickerModel

import org.json.JSONArray
import org.json.JSONException

class EmojiView : TabHost, TabHost.TabContentFactory {


    private var mFrame: FrameLayout? = null

    private var mTabs: TabWidget? = null

    private var mLinear: LinearLayout? = null

    private var mProgressBar: ProgressBar? = null

    /**
     * Filled on the first build of the emoji tab; createTabContent adds Emoji.getAll() only while
     * the list is empty, so rebuilding the tab does not duplicate entries.
     */
    @Volatile
    private var mEmojiCollection: MutableList<EmojiCategory> = ArrayList()

    /**
     * Written by the pool thread and read on the main thread; a category's position in this list
     * is the number in its tab's tag, so entries are only appended.
     */
    @Volatile
    private var mStickersCategories: MutableList<StickerCategoryModel> = ArrayList()

    /**
     * Carries tab additions from the background loader back to the UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Stays null with the first two constructors when the context does not implement the listener,
     * yet the emoji tab dereferences it with !!.
     */
    private var mKeyClickListener: EmojiPagerAdapter.KeyClickListener? = null

    constructor(context: Context) : super(context) {
        if (context is EmojiPagerAdapter.KeyClickListener) mKeyClickListener = context
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (context is EmojiPagerAdapter.KeyClickListener) mKeyClickListener = context
        init()
    }

    constructor(context: Context, keyClickListener: EmojiPagerAdapter.KeyClickListener?) : super(context) {
        mKeyClickListener = keyClickListener
        init()
    }

    private fun createIndicator(): ViewGroup = FrameLayout(context).apply {
        setBackgroundResource(R.drawable.emoji_tab)
    }

    private fun createIndicatorImage(): ImageView = AppCompatImageView(context).apply {
        // Square icon of TAB_IMAGE_SIZE centred in the indicator frame, with 8 px above and below.
        layoutParams = FrameLayout.LayoutParams(TAB_IMAGE_SIZE, TAB_IMAGE_SIZE).apply {
            setMargins(0, 8, 0, 8)
            gravity = Gravity.CENTER
        }
    }

    private fun init() {
        // TabHost.setup() looks up the ids tabcontent and tabs, so both children must exist before
        // setup() runs; weight 1 lets the content take all the height the tab strip leaves.
        mFrame = FrameLayout(context).apply { id = android.R.id.tabcontent }.run {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                weight = 1f
            }
            this
        }
        mTabs = TabWidget(context).apply { id = android.R.id.tabs }.run {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                weight = 0f
            }
            this
        }
        mProgressBar = ProgressBar(context).apply {
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
        }
        mLinear = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(mFrame)
            addView(mTabs)
        }
        // The progress bar is added first, so the layout added after it is drawn on top of it.
        addView(mProgressBar)
        addView(mLinear)

        // Must run before any addTab call.
        setup()

        // The fixed tag TAB_EMOJI is what createTabContent matches to build the emoji pager.
        val emojiSpec = newTabSpec(TAB_EMOJI)
        createIndicator().apply {
            addView(createIndicatorImage().apply { setImageResource(R.drawable.ic_emoji) })
        }.run {
            emojiSpec.setIndicator(this)
        }
        emojiSpec.setContent(this)
        addTab(emojiSpec)

        // Sticker categories are loaded in the background; each tab is added on the main thread
        ThreadPool.post(object : Runnable {
            private var categories: JSONArray? = null
            override fun run() {
                // Nothing is loaded when no category array is available.
                categories = StickerCategoryModel.categories ?: return
                val length = categories!!.length()
                for (i in 0 until length) {
                    // An entry that throws JSONException while being read is skipped before it is
                    // stored, so the tags of later categories stay aligned with the list.
                    try {
                        val json = categories!!.getJSONObject(i)
                        val category = StickerCategoryModel(json)
                        // The tag is TAB_STICKER plus the list size before this category is
                        // stored, e.g. "sticker0" for the first one, so it equals the category's
                        // index once added below.
                        val spec = newTabSpec(TAB_STICKER + mStickersCategories.size)
                        var indicatorImageView: ImageView? = null
                        // A category with no stickers gets no indicator and is never added as a
                        // tab, though it still takes an index in mStickersCategories.
                        if (category.stickers!!.isNotEmpty()) {
                            indicatorImageView = createIndicatorImage()
                            createIndicator().apply {
                                addView(indicatorImageView)
                            }.run {
                                spec.setIndicator(this)
                            }
                        }
                        // Stored before setContent, which may build the tab's content at once
                        mStickersCategories.add(category)
                        spec.setContent(this@EmojiView)
                        val path = category.stickers!!.firstOrNull()?.path
                        mHandler.post {
                            // Only a category with an indicator and a first sticker path becomes a
                            // tab; the first sticker's picture serves as the tab icon.
                            if (indicatorImageView != null && path != null) {
                                SpacesApp.loadPictureInView(path, indicatorImageView)
                                addTab(spec)
                            }
                        }
                        System.gc()
                    } catch (ignored: JSONException) {
                    }
                }
            }
        })
    }

    /**
     * TabHost calls this with a tab's tag when that tab's content is needed.
     */
    override fun createTabContent(tag: String): View {
        return if (TAB_EMOJI == tag) {
            if (mEmojiCollection.isEmpty()) mEmojiCollection.addAll(Emoji.getAll()) // there are no, so we can add all
            LayoutInflater.from(context).inflate(R.layout.emoji_view, mFrame, false).apply {
                findViewById<SpacViewPager>(R.id.emoticons_pager).run {
                    // Keeps three pages on each side of the current one alive.
                    offscreenPageLimit = 3

                    adapter = EmojiPagerAdapter(context, mEmojiCollection, mKeyClickListener!!)
                    // Links the tab strip in the inflated layout to this pager, so the strip
                    // follows the page.
                    this@apply.findViewById<PagerSlidingTabStrip>(R.id.pager_tabs).setViewPager(this)
                }
            }
        } else GridView(context).apply {
            setBackgroundColor(Color.WHITE)
            columnWidth = STICKER_SIZE
            numColumns = GridView.AUTO_FIT
            horizontalSpacing = 8
            verticalSpacing = 8
            setPadding(8, 8, 8, 8)

            // Removing the prefix leaves the index, e.g. "sticker2" becomes "2" and selects
            // mStickersCategories[2].
            val indexString = tag.replace(TAB_STICKER, "")
            adapter = StickersAdapter(context, mStickersCategories[indexString.toInt()].stickers!!, mKeyClickListener)
        }
    }

    /**
     * Lists one category's stickers as fixed-size images in the sticker grid.
     */
    private class StickersAdapter(

        private val mContext: Context,

        private val mItems: List<StickerModel>,

        private val mKeyClickListener: EmojiPagerAdapter.KeyClickListener?
    ) : BaseAdapter() {

        override fun getCount(): Int = mItems.size

        override fun getItem(position: Int): StickerModel = mItems[position]

        /**
         * Every item reports id 0.
         */
        override fun getItemId(position: Int): Long = 0

        /**
         * Builds a new image view for every position; convertView is not reused.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val item = getItem(position)
            return AppCompatImageView(mContext).apply {
                layoutParams = AbsListView.LayoutParams(STICKER_SIZE, STICKER_SIZE)
                setOnClickListener {
                    // A tap sends the sticker name as ":name " with a trailing space, so a sticker
                    // named smile sends ":smile ".
                    mKeyClickListener!!.keyClickedIndex(":${item.name} ")
                }
            }.run {
                // The "/t/" segment of the picture path is collapsed to "/", e.g. "a/t/b.png"
                // loads "a/b.png".
                SpacesApp.loadPictureInView(item.path.replace("/t/", "/"), this)
                this
            }
        }
    }

    companion object {

        private const val TAB_EMOJI = "emoji"

        private const val TAB_STICKER = "sticker"

        /**
         * Serves both as the grid column width and as each sticker cell's width and height.
         */
        val STICKER_SIZE = Toolkit.dp(40f)

        private val TAB_IMAGE_SIZE = Toolkit.dp(32f)
    }
}
