/*
 * Backs a list view with an ArrayList of BaseModel and keeps two lookups, by outerId and by
 * hashCode, that are rebuilt only inside notifyDataSetChanged. Both addItem methods change the
 * list and then notify, so the lookups and registered listeners stay in step. setItems only swaps
 * the list, so a caller must call notifyDataSetChanged afterwards before getItemById,
 * getItemByHash or hasId see the new items.
 */
package com.mt.app.spaces.adapters

import android.content.Context
import android.util.Log
import android.util.SparseArray
import android.widget.BaseAdapter

import com.mt.app.spaces.models.base.BaseModel

abstract class BaseModelsAdapter(val context: Context, private var mItems: ArrayList<out BaseModel>) : BaseAdapter() {
    private val mListeners: MutableList<OnDataSetChangedListener?> = ArrayList()
    /**
     * Keyed by outerId; if two items share an id, the later one in the list wins because put
     * overwrites.
     */
    private val mIds = SparseArray<BaseModel>()
    private val mHashes = SparseArray<BaseModel>()

    /**
     * Always returns true; an index outside 0..size makes ArrayList.add throw before anything is
     * notified.
     */
    fun addItem(i: Int, item: BaseModel): Boolean {
        (mItems as ArrayList<BaseModel>).add(i, item)
        notifyDataSetChanged()
        return true
    }

    fun addItem(item: BaseModel): Boolean {
        val flag = (mItems as ArrayList<BaseModel>).add(item)
        if (flag)
            notifyDataSetChanged()
        return flag
    }

    fun addOnDataSetChangedListener(listener: OnDataSetChangedListener?) {
        if (listener != null)
            mListeners.add(listener)
    }

    override fun getCount(): Int {
        return mItems.size
    }

    override fun getItem(position: Int): BaseModel? {
        return if (position < 0 || mItems.isEmpty() || mItems.size <= position) null else mItems[position]
    }

    fun getItemByHash(hash: Int): BaseModel? {
        return mHashes[hash]
    }

    fun getItemById(id: Int): BaseModel? {
        return mIds[id]
    }

    override fun getItemId(listPosition: Int): Long {
        val m = getItem(listPosition)
        // Throws when the position has no item, since getItem gives null there; the id is the
        // model's outerId, which hasStableIds relies on.
        return m?.outerId!!.toLong()
    }

    fun hasId(id: Int): Boolean {
        return mIds[id] != null
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
        Log.i("ADAPTER", "notifyDataSetChanged " + this.javaClass.name)
        mIds.clear()
        mHashes.clear()
        for (model in mItems) {
            mIds.put(model.outerId, model)
            mHashes.put(model.hashCode(), model)
        }
        for (listener in mListeners) listener?.onDataSetChanged()
    }

    fun setItems(items: ArrayList<out BaseModel>) {
        mItems = items
    }

    interface OnDataSetChangedListener {
        fun onDataSetChanged()
    }
}
