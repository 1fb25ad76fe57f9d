/*
 * Shows files and directories for picking, either as text rows or as grid cells with image
 * previews, and optionally lets the user select several files. getItemViewType packs directory and
 * grid flags into two bits, and getView decodes them to pick a layout and bind a model. Selection
 * lives in mSelectedSet: a ViewHolder toggles it when its checkbox is clicked, enforcing mLimit
 * and reporting to MultiCheckListener. While anything is selected, canBeClicked turns plain taps
 * into checkbox clicks. Checkboxes appear only when a listener is set, the item is a file and the
 * limit is not 1.
 */
package com.mt.app.spaces.adapters

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.files.pick.BaseFilePickModel
import com.mt.app.spaces.models.files.pick.FileDirPickModel
import com.mt.app.spaces.models.files.pick.FilePickModel
import com.mt.app.spaces.views.files.pick.FilePickCell

class FilePickAdapter(context: Context, models: ArrayList<out BaseFilePickModel>) : BaseModelsAdapter(context, models) {
    /**
     * Caches one item view's children and also serves as that view's checkbox click listener; item
     * is rebound in every getView call so a click acts on the row's current model.
     */
    class ViewHolder(private val adapter: FilePickAdapter) : View.OnClickListener {
        var view: View? = null
        var image: ImageView? = null
        var text: TextView? = null
        var count: TextView? = null
        var subtext: TextView? = null
        var checkbox: CheckBox? = null
        var item: BaseFilePickModel? = null
        override fun onClick(v: View) {
            val model = item
            // Only files count, and only once a MultiCheckListener is set; clicks on directories,
            // or with no listener, change nothing.
            if (model is FilePickModel && adapter.mMultiCheckListener != null) {
                if (!adapter.mSelectedSet.contains(model)) {
                    // mLimit -1 means no limit. With limit 3 and three files chosen, a fourth
                    // click unchecks the box it just ticked, shows a toast and returns without
                    // notifying the listener.
                    if (adapter.mLimit != -1 && adapter.mSelectedSet.size >= adapter.mLimit) {
                        checkbox!!.isChecked = false
                        SpacesApp.getInstance().showToast(R.string.limit_attachments_exceeded, Toast.LENGTH_SHORT)
                        return
                    }
                    // onEnabled fires on the first selection and onDisabled on removal of the
                    // last, so a listener sees selection mode start and end; onSelectionChanged
                    // follows every accepted toggle.
                    if (adapter.mSelectedSet.isEmpty()) adapter.mMultiCheckListener!!.onEnabled(adapter)
                    adapter.mSelectedSet.add(model)
                } else {
                    adapter.mSelectedSet.remove(model)
                    if (adapter.mSelectedSet.isEmpty()) adapter.mMultiCheckListener!!.onDisabled(adapter)
                }
                adapter.mMultiCheckListener!!.onSelectionChanged(adapter, adapter.mSelectedSet)
            }
        }

        override fun toString(): String {
            return "#" + hashCode()
        }

    }

    interface MultiCheckListener {
        fun onEnabled(adapter: FilePickAdapter?)
        fun onDisabled(adapter: FilePickAdapter?)
        fun onSelectionChanged(adapter: FilePickAdapter?, checkedSet: Set<FilePickModel?>?)
    }

    private var mMultiCheckListener: MultiCheckListener? = null
    /**
     * LinkedHashSet keeps files in the order they were chosen.
     */
    private val mSelectedSet: MutableSet<FilePickModel> = LinkedHashSet()
    /**
     * -1 means no limit; a limit of 1 also hides the checkboxes in getView.
     */
    private var mLimit = -1
    private val mBgDrawable: Drawable = ColorDrawable(-0x78000000)
    /**
     * Returns true when the tap should act normally. While something is selected, a tap on a view
     * carrying a ViewHolder is redirected to its checkbox and reported as consumed by returning
     * false.
     */
    fun canBeClicked(view: View): Boolean {
        return if (mSelectedSet.isEmpty()) true else {
            val holder = view.tag
            if (holder is ViewHolder) {
                holder.checkbox!!.performClick()
                return false
            }
            true
        }
    }

    fun clearChecked() {
        if (mSelectedSet.isNotEmpty()) {
            mSelectedSet.clear()
            // Rebinding makes getView redraw every visible checkbox unchecked.
            notifyDataSetChanged()
        }
    }

    /**
     * Returns the live set itself, so it reflects later toggles and clearChecked.
     */
    val checked: Set<FilePickModel>
        get() = mSelectedSet

    // Bit 0 marks a directory, bit 1 marks a grid cell
    override fun getItemViewType(position: Int): Int {
        // model!! below throws if the position has no item. Example: a FileDirPickModel with type
        // 3 gives 1 or 2 = 3, which getView reads as a directory grid cell; a file with type 5
        // gives 0, a file row.
        val model = getItem(position) as BaseFilePickModel?
        val viewType = if (model !is FilePickModel && model is FileDirPickModel) 1 else 0
        return when (model!!.type) {
            1, 2, 5, 6 -> viewType or 0
            3, 7, 24, 25 -> viewType or 2
            else -> viewType
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val type = getItemViewType(position)
        val isFile = type and 1 == 0
        // kind is bit 1 shifted down: 0 for a text row, 1 for a FilePickCell grid cell.
        val kind = type and 2 shr 1
        var view: View
        val holder: ViewHolder
        // Recycled views keep their ViewHolder in the tag, so only new views are inflated and
        // wired.
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            holder = ViewHolder(this)
            if (kind != 0) {
                if (kind != 1) {
                    view = inflater.inflate(R.layout.filepick_row, parent, false)
                    holder.view = view
                    holder.subtext = view.findViewById<TextView>(R.id.subtext)
                } else {
                    view = FilePickCell(context)
                    holder.view = view
                }
            } else {
                view = inflater.inflate(R.layout.filepick_row, parent, false)
                holder.view = view
                holder.subtext = view.findViewById<TextView>(R.id.subtext)
            }
            // The image and check views must exist in both the row layout and FilePickCell, since
            // they are dereferenced with !! right away.
            holder.image = view.findViewById<ImageView>(R.id.image)
            holder.image!!.scaleType = ImageView.ScaleType.CENTER_CROP
            holder.text = view.findViewById<TextView>(R.id.text)
            holder.count = view.findViewById<TextView>(R.id.count)
            holder.checkbox = view.findViewById<CheckBox>(R.id.check)
            holder.checkbox!!.setBackgroundColor(-0x77000001)
            holder.checkbox!!.setOnClickListener(holder)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val model = getItem(position) as BaseFilePickModel?
        if (isFile) {
            val fModel = model as FilePickModel?
            if (kind == 0) {
                holder.text!!.text = fModel!!.name + if (TextUtils.isEmpty(fModel.ext)) "" else "." + fModel.ext
                holder.image!!.visibility = View.GONE
                holder.count!!.text = fModel.weight
                holder.subtext!!.visibility = View.GONE
            } else {
                (view as FilePickCell).setInfoVisibility(false)
                val uriStr = fModel!!.previewUri.toString()
                if (!TextUtils.isEmpty(uriStr)) {
                    // The image tag holds the URI last requested for this ImageView. A recycled
                    // view showing the same URI skips the reload; otherwise the view first shows
                    // the placeholder so the old picture does not linger.
                    if (uriStr != holder.image!!.tag) {
                        holder.image!!.setImageDrawable(sEmpty)
                        holder.image!!.tag = uriStr
                        SpacesApp.Companion.loadAttachInView(uriStr, holder.image!!)
                    }
                } else holder.image!!.apply { tag = null; setImageDrawable(sEmpty) }
                // File grid cells hide their info and get mBgDrawable; directory cells clear the
                // background below.
                view.setBackground(mBgDrawable)
            }
        } else {
            val dModel = model as FileDirPickModel
            holder.text!!.text = dModel.name
            // A directory whose outerId is -1 gets no count.
            holder.count!!.visibility = if (dModel.getOuterId() == -1) View.GONE else View.VISIBLE
            holder.count!!.text = dModel.count.toString()
            val cover = dModel.cover
            // The directory cover's preview is preferred; iconUrl is the fallback.
            val coverUri = cover?.previewUri?.toString() ?: dModel.iconUrl
            if (kind != 0 && !TextUtils.isEmpty(coverUri)) {
                if (coverUri != holder.image!!.tag) {
                    holder.image!!.setImageDrawable(sEmpty)
                    holder.image!!.tag = coverUri
                    SpacesApp.Companion.loadAttachInView(coverUri, holder.image!!)
                }
            } else holder.image!!.apply { tag = null; setImageResource(if (kind == 0) R.drawable.ic_folder_small else R.drawable.ic_folder_large) }
            if (kind == 0) {
                if (!TextUtils.isEmpty(dModel.subTitle)) {
                    holder.subtext!!.visibility = View.VISIBLE
                    holder.subtext!!.text = dModel.subTitle
                } else holder.subtext!!.visibility = View.GONE
            } else {
                (view as FilePickCell).setInfoVisibility(true)
                view.setBackground(null)
            }
        }
        // Set after binding so the checkbox handler toggles this position's model.
        holder.item = model
        // The checked state is reset from mSelectedSet on every bind, since a recycled checkbox
        // may still show another item's state.
        if (mMultiCheckListener == null || !isFile || mLimit == 1) holder.checkbox!!.visibility = View.GONE else {
            holder.checkbox!!.visibility = View.VISIBLE
            holder.checkbox!!.isChecked = mSelectedSet.contains(model)
        }
        return view
    }

    override fun getViewTypeCount(): Int {
        // Two flag bits give view types 0 through 3.
        return 4
    }

    fun setLimit(limit: Int) {
        mLimit = limit
    }

    fun setMultiCheckListener(multiCheckListener: MultiCheckListener?) {
        mMultiCheckListener = multiCheckListener
    }

    companion object {
        private const val TYPE_FILEPICK = 0
        private const val TYPE_DIRFILEPICK = 1
        private const val MODE_LINE = 0
        private const val MODE_GRID = 1
        /**
         * Placeholder drawable shared by all instances, loaded once when the companion
         * initialises.
         */
        private val sEmpty: Drawable = SpacesApp.Companion.d(R.drawable.no_image)
    }

}
