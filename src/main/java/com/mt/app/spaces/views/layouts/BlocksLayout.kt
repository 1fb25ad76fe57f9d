/*
 * Arranges a list of attachment views into blocks with fixed gaps, sizing each block from its
 * width-to-height ratio. setAttachmentsList creates the children, decides how many lead as main
 * blocks and how the rest are spread over lines, and picks a template. onMeasure then writes each
 * child's computed pixel size into its LayoutParams, and onLayout reads those sizes back to place
 * the children in the same order. Main blocks come first, either one block alone or a first block
 * with the others beside it in a column or below it in a row, followed by lines of the remaining
 * blocks. Both passes are redone only for new specs, a new list or a main block that reports a
 * change.
 */
package com.mt.app.spaces.views.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.interfaces.BlockView
import com.mt.app.spaces.models.files.attach.AttachModel
import kotlin.math.ceil

class BlocksLayout(context: Context) : ViewGroup(context) {
    /**
     * TEMP_VERTICAL or TEMP_HORIZONTAL, chosen by setTemplate; with two blocks it stacks them or
     * puts them side by side, with more it puts the blocks after the first in a row below it or in
     * a column beside it.
     */
    private var mTemplate = TEMP_HORIZONTAL
    /**
     * Number of children after the main blocks; these are placed in lines.
     */
    private var mOtherCount = 0
    /**
     * Number of lines plus one: index 0 of mCountInLines is never filled and every loop over lines
     * starts at 1.
     */
    private var mLinesCount = 0
    /**
     * Number of leading children placed as main blocks: the only child, three children of upload
     * type 7, or otherwise zero.
     */
    private var mMainCount = 0
    /**
     * Blocks per line, indexed from 1 and sized mLinesCount.
     */
    private var mCountInLines = IntArray(0)
    /**
     * Cap on a main block's height: the longer display side less HEIGHT_MARGIN, set once in init.
     */
    private val mMaxHeight: Int
    /**
     * Last specs seen by onMeasure, compared on each call to decide whether children must be
     * measured again.
     */
    private var mCurrentWidthMeasureSpec = 0
    private var mCurrentHeightMeasureSpec = 0
    /**
     * Size last passed to setMeasuredDimension; it is reported again when nothing changed.
     */
    private var mWidth = 0
    private var mHeight = 0
    // Set by setAttachmentsList, so that the new children are measured and laid out even when the
    // specs and the frame stay the same.
    private var mNewList = false

    // Width of the first block so that it and the column of the remaining blocks fill the given width
    private fun calculateMainSubBlockWidth(width: Int, margin: Int, r: DoubleArray): Int {
        // Solves for the first block width w0 so that its height w0/r[0] equals the column height,
        // where each other block has width x = width - margin - w0 and height x/r[i], with k gaps;
        // t is the product of r[1..], s the sum of the products of all ratios but one, and x =
        // t*(width-(1+k*r[0])*margin)/s. Example r = [0.5, 1, 1], width 300, margin 8: t 1, k 1, s
        // 2, x = 288/2 = 144, result 300-144-8 = 148, and 148/0.5 = 296 = 144+8+144.
        var t = 1.0
        for (i in 1 until r.size) t *= r[i]
        val k = (r.size - 2).toDouble()
        var s = 0.0
        for (r_i in r.indices) {
            var s_i = 1.0
            for (r_j in r.indices) {
                if (r_i != r_j) {
                    s_i *= r[r_j]
                }
            }
            s += s_i
        }
        return (width - t * (width - (1 + k * r[0]) * margin) / s - margin).toInt()
    }

    /**
     * Sum of all ratios; blocks of one line share a height h, so their widths h*r add up to h
     * times this sum.
     */
    private fun calculateRSum(r: DoubleArray): Double {
        var sum = 0.0
        for (i in r) sum += i
        return sum
    }

    /**
     * Sum skipping the first ratio, for the blocks that share a row under the first main block.
     */
    private fun calculateRSumExceptFirst(r: DoubleArray): Double {
        var sum = 0.0
        for (i in 1 until r.size) sum += r[i]
        return sum
    }

    /**
     * Blocks per line: MAX_INLINE_VIDEO for upload types 25 and 82, MAX_INLINE for any other type.
     */
    private fun getMaxInlineCnt(type: Int): Int {
        return if (type != 25 && type != 82) MAX_INLINE else MAX_INLINE_VIDEO
    }

    private fun getRatios(start: Int, count: Int): DoubleArray {
        // Every child from start to start+count-1 must implement BlockView, as the cast throws
        // otherwise; ratios land in the array from index 0.
        val res = DoubleArray(count)
        var c = 0
        var i = start
        while (i < start + count) {
            val v = getChildAt(i) as BlockView
            res[c] = v.ratio
            i++
            c++
        }
        return res
    }

    private fun isMostLessOne(r: DoubleArray): Boolean {
        // An empty array keeps the product at 1 and gives false.
        var p = 1.0
        for (i in r) p *= i
        return p < 1.0
    }

    private fun setTemplate() {
        val childCount = childCount
        val r = getRatios(0, childCount)
        // Two blocks go side by side when either is taller than wide, and are stacked when both
        // are at least square.
        if (childCount == 2) {
            mTemplate = if (r[0] < 1 || r[1] < 1) TEMP_HORIZONTAL else TEMP_VERTICAL
            return
        }
        // With more blocks, side by side needs the first block taller than wide and the product of
        // all ratios below 1. An empty list is stacked.
        mTemplate = if (r.isNotEmpty() && r[0] < 1 && isMostLessOne(r)) TEMP_HORIZONTAL else TEMP_VERTICAL
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        // Keeps every child on this class's LayoutParams, since measure and layout cast to it to
        // store and read sizes.
        return p is LayoutParams
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return LayoutParams()
    }

    override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        return LayoutParams(p)
    }

    override fun onLayout(changed: Boolean, sl: Int, st: Int, sr: Int, sb: Int) {
        // Positions are recomputed only when the frame changed, a new list was set or a main block
        // reports a change.
        var changed1 = changed
        var isChanged = false
        // Only the main blocks are asked about changes.
        for (idx in 0 until mMainCount) {
            val view = getChildAt(idx)
            if (view is BlockView && (view as BlockView).changed()) {
                isChanged = true
                break
            }
        }
        if (changed1 || isChanged || mNewList) {
            mNewList = false
            val childCount = childCount
            // lw and lh are the running left and top offsets for the next block, each moved past
            // the previous block's edge plus MARGIN.
            var lw = 0
            var lh = 0
            var i = 0
            while (i < mMainCount) {
                val view = getChildAt(i)
                val lp = view.layoutParams as LayoutParams
                var l = 0
                var t = 0
                var r = 0
                var b = 0
                // These branches must match those of onMeasure, as they place blocks at the sizes
                // stored there.
                when (childCount) {
                    1 -> {
                        r = lp.mWidth
                        b = lp.mHeight
                    }
                    2 -> when (mTemplate) {
                        TEMP_VERTICAL -> {
                            t = lh
                            r = lp.mWidth
                            b = lh + lp.mHeight
                            // No gap is added after the last child.
                            lh = b + if (i < childCount - 1) MARGIN else 0
                        }
                        TEMP_HORIZONTAL -> {
                            l = lw
                            r = lw + lp.mWidth
                            b = lp.mHeight
                            lw = r + if (i < childCount - 1) MARGIN else 0
                        }
                    }
                    else -> when (mTemplate) {
                        // The first block takes the top-left corner; the rest follow in a row
                        // starting MARGIN below it.
                        TEMP_VERTICAL -> if (i == 0) {
                            r = lp.mWidth
                            b = lp.mHeight
                            lh = b + MARGIN
                        } else {
                            l = lw
                            t = lh
                            r = lw + lp.mWidth
                            b = lh + lp.mHeight
                            lw = r + if (i < childCount - 1) MARGIN else 0
                        }
                        // The first block takes the left edge; the rest stack in a column starting
                        // MARGIN to its right.
                        TEMP_HORIZONTAL -> if (i == 0) {
                            r = lp.mWidth
                            b = lp.mHeight
                            lw = r + MARGIN
                        } else {
                            l = lw
                            t = lh
                            r = lw + lp.mWidth
                            b = lh + lp.mHeight
                            lh = b + if (i < childCount - 1) MARGIN else 0
                        }
                    }
                }
                // After the last main block, the lines start MARGIN below its bottom.
                if (mOtherCount > 0 && i + 1 >= mMainCount) lh = b + MARGIN
                view.layout(l, t, r, b)
                ++i
            }
            // Lines continue with the child index i where the main blocks stopped, so children are
            // consumed in the order setAttachmentsList added them.
            for (l in 1 until mLinesCount) {
                var cl = 0
                for (k in 0 until mCountInLines[l]) {
                    val v = getChildAt(i++)
                    val l1 = (v.layoutParams as LayoutParams).mWidth
                    val l2 = (v.layoutParams as LayoutParams).mHeight
                    val currentRight = cl + l1
                    val currentBottom = lh + l2
                    v.layout(cl, lh, currentRight, currentBottom)
                    cl = currentRight + if (k < mCountInLines[l] - 1) MARGIN else 0
                    // After the last block in a line the top moves below it, with a gap only if
                    // another line follows.
                    if (k + 1 >= mCountInLines[l]) lh = currentBottom + if (l + 1 < mLinesCount) MARGIN else 0
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var needRedraw = false
        // Same change check as onLayout, so a main block reporting a change triggers both passes.
        for (idx in 0 until mMainCount) {
            val view = getChildAt(idx)
            if (view is BlockView && (view as BlockView).changed()) {
                needRedraw = true
                break
            }
        }
        // Children are measured again only when the specs change, a new list was set or a main
        // block reports a change. Otherwise the last computed size is reported unchanged.
        if (mCurrentWidthMeasureSpec != widthMeasureSpec || mCurrentHeightMeasureSpec != heightMeasureSpec || needRedraw || mNewList) {
            mCurrentWidthMeasureSpec = widthMeasureSpec
            mCurrentHeightMeasureSpec = heightMeasureSpec
            mWidth = 0
            mHeight = mWidth
            // The available size starts as the spec sizes; the single-block and main-block
            // branches replace it with what they use.
            mWidth = MeasureSpec.getSize(widthMeasureSpec)
            mHeight = MeasureSpec.getSize(heightMeasureSpec)
            val childCount = childCount
            val w = getRatios(0, childCount)
            // Total gap between the blocks after the first: with 3 main blocks, one MARGIN.
            val margin = if (childCount > 2) (MARGIN * (mMainCount - 2)).toDouble() else 0.0
            var currentOddWidth = 0
            var heightAcc = 0
            var wMax = 0
            var childWidth = 0
            var childHeight = 0
            var sBlocksWidth = 0.0
            var main = false
            var idx = 0
            while (idx < mMainCount) {
                val child = getChildAt(idx)
                // Without object sizes, a block may use the whole available size.
                var maxWidth: Double = mWidth.toDouble()
                var maxHeight: Double = mHeight.toDouble()
                val lp = child.layoutParams as LayoutParams
                var ratio = 1.0
                if (child is BlockView) {
                    val blockView = child as BlockView
                    ratio = blockView.ratio
                    if (blockView.objectWidth != 0.0) {
                        // objectWidth and objectHeight are in site units and are converted through
                        // dp to pixels; zero leaves the cap at the available size.
                        maxWidth = Toolkit.dpToPx(Toolkit.siteUnitsToDp(blockView.objectWidth.toInt())).toDouble()
                    }
                    if (blockView.objectHeight != 0.0) {
                        maxHeight = Toolkit.dpToPx(Toolkit.siteUnitsToDp(blockView.objectHeight.toInt())).toDouble()
                    }
                }
                when (childCount) {
                    // The block is as wide as allowed, capped by its object width, and its height
                    // follows from the ratio; above mMaxHeight the height is clamped to the
                    // smaller of object height and mMaxHeight and the width recomputed. Example:
                    // width 1000, ratio 0.5 gives height 2000; with a cap of 1400 it becomes 1400
                    // high and 700 wide.
                    1 -> {
                        childWidth = mWidth
                        if (maxWidth < childWidth) {
                            childWidth = maxWidth.toInt()
                        }
                        lp.mWidth = childWidth
                        childHeight = (childWidth / ratio).toInt()
                        lp.mHeight = childHeight
                        if (childHeight > mMaxHeight) {
                            childHeight = if (maxHeight < mMaxHeight) maxHeight.toInt() else mMaxHeight
                            lp.mHeight = childHeight
                            childWidth = (childHeight * ratio).toInt()
                            lp.mWidth = childWidth
                        }
                        mWidth = childWidth
                        mHeight = childHeight
                    }
                    2 -> when (mTemplate) {
                        TEMP_VERTICAL -> {
                            childWidth = mWidth
                            if (maxWidth < childWidth) {
                                childWidth = maxWidth.toInt()
                            }
                            lp.mWidth = childWidth
                            childHeight = (childWidth / ratio).toInt()
                            lp.mHeight = childHeight
                            if (idx == 0) mHeight = 0
                            mHeight += childHeight + MARGIN
                        }
                        TEMP_HORIZONTAL -> {
                            // Both blocks share one height so their widths h*r[0] and h*r[1] sum
                            // to the width.
                            childHeight = (mWidth / (w[0] + w[1])).toInt()
                            lp.mHeight = childHeight
                            childWidth = (childHeight * ratio).toInt()
                            lp.mWidth = childWidth
                            // The block height becomes the total only when the spec gave a height
                            // of zero.
                            if (mHeight == 0) mHeight = childHeight
                        }
                        else -> {
                            childWidth = 0
                            childHeight = 0
                        }
                    }
                    else -> when (mTemplate) {
                        TEMP_VERTICAL -> if (idx == 0) {
                            childWidth = mWidth
                            // Small main blocks are scaled up to two thirds of the available width
                            main = maxWidth < childWidth / 1.5
                            // Example: available 900 and object width 300 gives 300 < 600, factor
                            // 2 and width 600; an object width of 700 stays 700.
                            if (main) sBlocksWidth = childWidth / (1.5 * maxWidth)
                            if (maxWidth < childWidth) {
                                childWidth = ((if (main) sBlocksWidth else 1.0) * maxWidth).toInt()
                            }
                            lp.mWidth = childWidth
                            childHeight = (childWidth / ratio).toInt()
                            lp.mHeight = childHeight
                            if (childHeight > mMaxHeight) {
                                childHeight = if (maxHeight < mMaxHeight) maxHeight.toInt() else mMaxHeight
                                lp.mHeight = childHeight
                                childWidth = (childHeight * ratio).toInt()
                                lp.mWidth = childWidth
                            }
                            mWidth = childWidth
                            mHeight = childHeight
                        } else {
                            var blockWidth = mWidth
                            if (maxWidth < blockWidth) {
                                // The factor found for the first block also scales each later
                                // block's own object width.
                                blockWidth = ((if (main) sBlocksWidth else 1.0) * maxWidth).toInt()
                            }
                            // Row blocks share one height so their widths sum to the width less
                            // the gaps. Example: width 300, other ratios 1 and 2, margin 8: height
                            // 292/3 = 97, widths 97 and 194.
                            childHeight = ((blockWidth - margin) / calculateRSumExceptFirst(w)).toInt()
                            lp.mHeight = childHeight
                            childWidth = (childHeight * ratio).toInt()
                            lp.mWidth = childWidth
                            // The row height is added once, with the second block.
                            if (idx == 1) mHeight += childHeight
                        }
                        TEMP_HORIZONTAL -> if (idx == 0) {
                            var blockWidth = mWidth
                            main = maxWidth < blockWidth / 1.5
                            if (main) sBlocksWidth = blockWidth / (1.5 * maxWidth)
                            if (maxWidth < blockWidth) {
                                blockWidth = ((if (main) sBlocksWidth else 1.0) * maxWidth).toInt()
                            }
                            // The first block takes the width at which its height matches the
                            // column beside it.
                            childWidth = calculateMainSubBlockWidth(blockWidth, MARGIN, w)
                            lp.mWidth = childWidth
                            childHeight = (childWidth / ratio).toInt()
                            lp.mHeight = childHeight
                            mHeight = childHeight
                        } else {
                            var blockWidth = mWidth
                            if (maxWidth < blockWidth) {
                                blockWidth = ((if (main) sBlocksWidth else 1.0) * maxWidth).toInt()
                            }
                            // Column blocks fill the width right of the first block and its gap.
                            childWidth = blockWidth - MARGIN - currentOddWidth
                            lp.mWidth = childWidth
                            // The last column block takes the height left over, so rounding in the
                            // others cannot make the column differ from the first block's height.
                            // With idx 2 it gets mHeight less one MARGIN and the height of block
                            // 1.
                            if (idx + 1 >= mMainCount) {
                                childHeight = mHeight - ((idx - 1) * MARGIN + heightAcc)
                                lp.mHeight = childHeight
                            } else {
                                childHeight = (childWidth / ratio).toInt()
                                lp.mHeight = childHeight
                            }
                        }
                        else -> {
                            childWidth = 0
                            childHeight = 0
                        }
                    }
                }
                // Widest block, used as the total width for the vertical template.
                if (wMax < childWidth) {
                    wMax = childWidth
                }
                // currentOddWidth keeps the first block's width for the column; heightAcc sums the
                // heights of the later blocks.
                if (idx == 0) {
                    currentOddWidth = childWidth
                } else {
                    heightAcc += childHeight
                }
                // Exact specs make each child take the size stored in its LayoutParams.
                val vWSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY)
                val vHSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
                child.measure(vWSpec, vHSpec)
                idx++
            }
            if (mTemplate == TEMP_VERTICAL && mMainCount > 0) {
                mWidth = wMax
            }
            if (mMainCount == 0) mHeight = 0
            // Each line adds a gap and the height of its first block, as all blocks in a line
            // share one height.
            for (l in 1 until mLinesCount) {
                mHeight += MARGIN
                val r = getRatios(idx, mCountInLines[l])
                // Gaps are subtracted only for lines of more than two blocks.
                val margin2 = if (mCountInLines[l] > 2) ((mCountInLines[l] - 1) * MARGIN).toDouble() else 0.0
                for (k in 0 until mCountInLines[l]) {
                    val v = getChildAt(idx)
                    val lp = v.layoutParams as LayoutParams
                    val ratio = if (v is BlockView) (v as BlockView).ratio else 1.0
                    // A lone block in a line gets height width/(2r), so its width is half the
                    // total. Example: width 300 and three ratios of 1 give (300-16)/3 = 94 each.
                    childHeight = ((mWidth - margin2) /
                            (calculateRSum(r) * if (mCountInLines[l] == 1) 2.0 else 1.0)).toInt()
                    lp.mHeight = childHeight
                    childWidth = (childHeight * ratio).toInt()
                    lp.mWidth = childWidth
                    if (k == 0) mHeight += childHeight
                    v.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY))
                    idx++
                }
            }
            setMeasuredDimension(mWidth, mHeight)
        } else {
            setMeasuredDimension(mWidth, mHeight)
        }
    }

    fun setAttachmentsList(mList: List<AttachModel>) {
        var type = 0
        // Old children are dropped; each model supplies a fresh view with default LayoutParams.
        removeAllViews()
        for (model in mList) {
            val view: View = model.forceMainView(context)
            view.layoutParams = LayoutParams()
            addView(view)
            // type ends as the upload type of the last model and decides line sizes for the whole
            // list; an empty list leaves 0.
            type = model.uploadType
        }
        mMainCount = childCount
        // Main blocks exist only for one attachment or for three of upload type 7; otherwise every
        // child goes into lines.
        if (childCount != 1 && !(type == 7 && childCount == 3)) {
            mMainCount = 0
        }
        mOtherCount = childCount - mMainCount
        // Lines of an earlier list must not outlive it.
        mLinesCount = 0
        if (mOtherCount > 0) {
            // One more than the lines needed, as index 0 is left empty. Example: 5 blocks of a
            // non-video type at 3 per line give 2 + 1 = 3.
            mLinesCount = ceil((mOtherCount / getMaxInlineCnt(type).toFloat()).toDouble()).toInt() + 1
            mCountInLines = IntArray(mLinesCount)
            // Spread the remaining blocks over the lines one by one
            var currentLine = 1
            for (i in 0 until mOtherCount) {
                if (type == 25 || type == 82) {
                    ++mCountInLines[currentLine]
                } else {
                    ++mCountInLines[mLinesCount - currentLine]
                }
                ++currentLine
                if (currentLine == mLinesCount) {
                    currentLine = 1
                }
            }
        }
        // The template is chosen after the children exist, as it reads their ratios.
        setTemplate()
        mNewList = true
    }

    companion object {
        private const val TEMP_VERTICAL = 0
        private const val TEMP_HORIZONTAL = 1
        private const val MAX_INLINE = 3
        private const val MAX_INLINE_VIDEO = 2
        /**
         * Space subtracted from the longer display side to get mMaxHeight.
         */
        private val HEIGHT_MARGIN = Toolkit.dp(200f)
        /**
         * Gap in pixels between blocks and between lines.
         */
        private const val MARGIN = 8
    }

    init {
        mMaxHeight = Math.max(Toolkit.getDisplaySize().x, Toolkit.getDisplaySize().y) - HEIGHT_MARGIN
    }

    class LayoutParams : ViewGroup.LayoutParams {
        /**
         * Pixel size computed in onMeasure and read by onLayout in place of the base width and
         * height.
         */
        var mWidth = 1
        var mHeight = 1

        constructor() : this(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        constructor(width: Int) : this(width, ViewGroup.LayoutParams.MATCH_PARENT) {}

        constructor(width: Int, height: Int) : super(width, height)

        constructor(context: Context, attrs: AttributeSet) : super(context, attrs){}

        constructor(p: ViewGroup.LayoutParams) : super(p) {
            // Computed sizes are copied only from this class's params; others leave them at 1 by
            // 1.
            if (p is LayoutParams) {
                mWidth = (p as LayoutParams).mWidth
                mHeight = (p as LayoutParams).mHeight
            }
        }
    }
}
