/*
 * Fills a recycler list with synced contacts read only from the local database, never from the
 * network. New contacts come first, then the rest, with section rows between them. Every live
 * controller registers itself in a shared weak-reference queue, so the static helpers can push
 * header text, empty text, refreshes and logout teardown to all of them. Each helper drops entries
 * whose controller was collected. Database work runs on the database handler and adapter changes
 * are posted to the UI thread. Sync start, progress and completion events from Observation switch
 * the adapter's paging flag and remove the status header.
 */
package com.mt.app.spaces.controllers

import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.sync_contacts.SyncContactModel
import com.mt.app.spaces.models.sync_contacts.SyncInfoModel
import com.mt.app.spaces.models.sync_contacts.SyncItem

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue

class SyncContactsController(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out SortedModel>) : RecyclerController<SyncContactsController.InitParam, SyncContactsController.LoadParam>(adapter), Observation.OnActionListener {
    companion object{
        private const val TAG = "SyncContactsController"
        /**
         * Weak references let controllers be garbage collected without unregistering, and each
         * static helper prunes cleared references as it walks the queue. The concurrent queue
         * allows iteration while other threads add entries.
         */
        private val sInstances = ConcurrentLinkedQueue<WeakReference<SyncContactsController>>()

        @JvmStatic
        fun getById(nid: Int): SyncContactModel? {
            // The Int id is widened to Long for the DAO lookup, and the result is null when no row
            // matches.
            val byId = SpacesApp.base().syncContactDao().getById(nid.toLong())
            return byId?.let { SyncContactModel.fromEntity(byId) }
        }

        /**
         * setHeader moves its own work to the UI thread, so this only queues text for live
         * controllers and can be called from any thread.
         */
        fun notifyStatus(string: CharSequence) {
            val it: MutableIterator<WeakReference<SyncContactsController>> = sInstances.iterator()
            while (it.hasNext()) {
                val item = it.next().get()
                if (item != null) {
                    item.setHeader(string)
                } else {
                    it.remove()
                }
            }
        }

        @JvmStatic
        fun notifyDataSetChanged() {
            val it: MutableIterator<WeakReference<SyncContactsController>> = sInstances.iterator()
            while (it.hasNext()) {
                val item = it.next().get()
                if (item != null) {
                    // update reloads on the controller's own database handler, so this returns
                    // before any list has changed.
                    item.update()
                } else {
                    it.remove()
                }
            }
        }

        /**
         * Unlike the other helpers, this changes each adapter directly on the calling thread and
         * marks the controller empty.
         */
        fun setEmptyText(string:CharSequence?){
            val it: MutableIterator<WeakReference<SyncContactsController>> = sInstances.iterator()
            while (it.hasNext()) {
                val item = it.next().get()
                if (item != null) {
                    item.adapter.setEmptyText(string)
                    item.adapter.showEmptyView()
                    item.isEmpty = true
                } else {
                    it.remove()
                }
            }
        }
        /**
         * Requires sDbHandler to be set, otherwise the !! throws; deleting the rows runs later on
         * that handler's thread, which then hands each controller's teardown to the UI thread.
         */
        @JvmStatic
        fun onLogout() {
            sDbHandler!!.post {
                SpacesApp.base().syncContactDao().deleteAll()

                val it: MutableIterator<WeakReference<SyncContactsController>> = sInstances.iterator()
                while (it.hasNext()) {
                    val p = it.next().get()
                    if (p != null) {
                        // Clearing the adapter and destroying the controller are both queued for
                        // the UI thread rather than run here on the database thread.
                        p.clearCacheOnController()
                        SpacesApp.runUI { p.destroy() }
                    } else {
                        it.remove()
                    }
                }
                // Every controller has now been handed to destroy, so the registry is emptied;
                // controllers created later register again in their init.
                sInstances.clear()
            }
        }
        fun updateSeen(seenIds: Set<Int>) {
            // An empty set skips both the database write and the ACTION_SYNC_SEEN broadcast.
            if (!seenIds.isEmpty()) {
                sDbHandler!!.post {
                    SpacesApp.base().syncContactDao().updateSeen(seenIds)
                    Observation.getInstance().post(Observation.ACTION_SYNC_SEEN)
                }
            }
        }
    }

    /**
     * The same two instances are reused on every reload, so list.contains in update matches them
     * against what the adapter already holds.
     */
    private val mNewInfo: SyncInfoModel = SyncInfoModel(SpacesApp.s(R.string.new_contacts),false)
    private val mOldInfo: SyncInfoModel = SyncInfoModel(SpacesApp.s(R.string.other_contacts),true)
    /**
     * Created lazily by setHeader and removed on ACTION_SYNC_COMPLETE; null means no header is in
     * the adapter.
     */
    private var header: TextView? = null
    private var isEmpty: Boolean = false

    class InitParam : RecyclerController.InitParam()

    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset){
    }

    init {
        sInstances.add(WeakReference(this))
        // Everything comes from the local database, so paging starts switched off until ACTION_SYNC_START
        // or 15 turns it on.
        adapter.setNoMoreData(true)
        // Observation event ids handled in onAction
        Observation.getInstance().addListener(this,Observation.ACTION_SYNC_START)
        Observation.getInstance().addListener(this,Observation.ACTION_SYNC_COMPLETE)
        Observation.getInstance().addListener(this,Observation.ACTION_SYNC_PROGRESS)
        header = null
    }

    override fun loadFromDB(loadParam: LoadParam): List<SyncItem> {
        var list = mutableListOf<SyncItem>()
        // Unless a user is present, synchronized and phone-confirmed, the list holds a single
        // SyncInfoModel(true) row instead of contacts. loadParam is only logged.
        if (!(SpacesApp.instance.user != null && SpacesApp.instance.user!!.isSynchronized && (SpacesApp.instance.user!!.isConfirmPhone))){
            list.add(SyncInfoModel(true))
        }else {
            Log.d(TAG, "loadFromCache: $loadParam")
            list = loadFromCacheAndItems()
            Log.d(TAG, "loadFromCache: " + list.size)
        }

        return list
    }
    /**
     * Example: 2 new and 3 old contacts give mNewInfo, the 2 new, mOldInfo, then the 3 old, for 7
     * items. With no new contacts the old ones appear with no section row at all. With neither,
     * the list is empty.
     */
    private fun loadFromCacheAndItems():MutableList<SyncItem>{
        val mCacheData1: MutableList<SyncContactModel> = SpacesApp.base().syncContactDao().getNew().map { SyncContactModel.fromEntity(it) }.toMutableList()

        val mCacheData2: MutableList<SyncContactModel> = SpacesApp.base().syncContactDao().getOld().map { SyncContactModel.fromEntity(it) }.toMutableList()

        val items = mutableListOf<SyncItem>()

        if (mCacheData1.isNotEmpty()){
            items.add(mNewInfo)
            items.addAll(mCacheData1)
        }

        if (mCacheData2.isNotEmpty()) {
            if (mCacheData1.isNotEmpty())
                items.add(mOldInfo)
            items.addAll(mCacheData2)
        }

        return items
    }
    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<SyncItem> {
        return ControllerList()
    }

    override fun saveItemsToDB(items: Collection<SortedModel>) {
    }

    override fun createDefaultLoadParams(): LoadParam {
        // loadFromDB ignores limit and offset and always loads every row, so zeros are enough.
        return LoadParam(0, 0)
    }

    override fun prepareParams(loadParam: LoadParam) {
    }

    override fun isNetworkEnabled(): Boolean {
        return false
    }
    private fun clearCacheOnController() {
        // Posted rather than run directly because onLogout calls this from the database thread.
        mUiHandler.post { adapter.clear() }
    }

    /**
     * The header view is built once per controller at position 0. Later calls only replace its
     * text and tell the adapter that header 0 changed.
     */
    private fun setHeader(string: CharSequence) {
        SpacesApp.runUI {
            if (header == null) {
                val refview = TextView(SpacesApp.instance)
                header = refview
                refview.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                refview.gravity = Gravity.CENTER
                refview.setTextColor(SpacesApp.c(R.color.header_text))
                adapter.addHeader(refview, 0)
            }
            header!!.text = string
            adapter.changeHeader(0)
        }
    }

    override fun destroy() {
        // Stops listening after the base teardown so no later sync event touches a destroyed
        // controller.
        super.destroy()
        Observation.getInstance().removeListener(this)
    }
    /**
     * Reads on the database thread, then on the UI thread drops adapter items missing from the
     * fresh list and adds the whole fresh list. How items already present are merged is left to
     * the adapter's addAll.
     */
    private fun update(){
        mDbHandler.post {
            val list = loadFromCacheAndItems()
            mUiHandler.post {
                adapter.removeItems { !list.contains(it) }
                adapter.addAll(list)
                adapter.notifyDataSetChanged()
            }
        }
    }
    /**
     * Each branch makes its adapter changes inside SpacesApp.runUI.
     */
    public override fun onAction(id: Int, vararg args: Any?) {
        when(id) {
            Observation.ACTION_SYNC_START -> {
                SpacesApp.runUI {
                    adapter.setNoMoreData(false)

                }
            }
            // Completion closes paging and removes the status header, so the next setHeader builds
            // a new view.
            Observation.ACTION_SYNC_COMPLETE -> {
                SpacesApp.runUI {
                    adapter.setNoMoreData(true)
                    if (header != null) {
                        adapter.removeHeader(header!!)
                        header = null
                    }
                }
            }
            // Progress reopens paging only when the adapter already holds items, so an empty list
            // keeps its no-more-data state.
            Observation.ACTION_SYNC_PROGRESS -> SpacesApp.runUI {
                if (adapter.size() != 0) {
                    adapter.setNoMoreData(false)
                }
            }
        }
    }

}
