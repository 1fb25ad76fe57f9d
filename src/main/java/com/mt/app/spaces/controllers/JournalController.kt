/*
 * Keeps journal lists in step with the server and a local record table. Each controller loads
 * pages of JournalModel records from the network or the database according to the sort, filter and
 * mode in its InitParam, and registers itself in a shared queue of weak references. The companion
 * functions post API calls on the network handler. On success they walk that queue under its lock,
 * drop cleared references, patch each live instance's items and its mCounts JSON, and ask the
 * JournalAdapter to redraw counters. Cache writes go through the database handler, or run directly
 * in add and in shut's success callback, and destroy takes an instance out of the queue.
 */
package com.mt.app.spaces.controllers

import android.util.Log
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.journal.fragments.JournalFragment
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.CheckBoxModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.journal.JournalModel
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.JvmStatic
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

/**
 * Controller for a RecyclerView of JournalModel items. InitParam picks which list is shown through
 * its sort, filter and mode, and LoadParam carries the limit and offset of each page.
 */
@Suppress("unused")
class JournalController(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>, ip: InitParam):
    RecyclerController<JournalController.InitParam, JournalController.LoadParam>(adapter)
{
    companion object {
        /**
         * Registry of live controllers, held weakly so an abandoned controller can still be
         * collected. Every walk over it takes its monitor and removes the cleared references it
         * meets, and companion functions reach instances only through this queue.
         */
        @Volatile
        @JvmField
        var sInstances: ConcurrentLinkedQueue<WeakReference<JournalController>> = ConcurrentLinkedQueue()
        /**
         * Page size for the default load parameters, and the upper bound on how many items shut
         * reloads after removing them from a mode 1 list.
         */
        var DEFAULT_LIMIT = 30

        /**
         * Marks a record as read and zeroes its answerCnt. For each live controller it then does
         * one of three things: a mode 1 list adds the record, a sort 2 list removes every item
         * with the same outerId, and any other list zeroes the answerCnt of the matching items. In
         * the last two cases key "2" drops by the number of items touched. Finally the two sort 2
         * cache rows for the record, one for filter 0 and one for its own filter, are deleted on
         * the database handler.
         */
        @JvmStatic
        fun readRecord(model: JournalModel) {
            model.answerCnt = 0
            synchronized(sInstances) {
                val it = sInstances.iterator()
                while (it.hasNext()) {
                    val instance = it.next().get()
                    if (instance == null) {
                        it.remove()
                        continue
                    }

                    // Mode 1 lists get the model added directly on the calling thread. The other
                    // two branches post their work to the instance's UI handler.
                    if (instance.getInitParam()!!.mode == 1) {
                        instance.addItem(model)
                    } else if (instance.getInitParam()!!.sort == 2) {
                        instance.mUiHandler.post {
                            var counter = 0
                            // Every item whose outerId matches is removed, so duplicates are all
                            // cleared and counter holds how many were taken out. For example, two
                            // matching copies lower both key "2" and the record's filter key by 2.
                            instance.adapter.applyToItems {
                                if (it != null && it.outerId == model.outerId) {
                                    instance.removeItem(it)
                                    counter++
                                }
                            }

                            if (instance.mCounts != null) {
                                // A JSONException from put is swallowed, so the counter redraw
                                // below still runs.
                                try {
                                    instance.mCounts!!.apply {
                                        put("2", optInt("2", 0) - counter)
                                        put("filter" + model.filter, optInt("filter" + model.filter, 0) - counter)
                                    }
                                } catch (e: JSONException) {}
                            }
                            (instance.adapter as JournalFragment.JournalAdapter).updateCounters()
                        }
                    } else {
                        // Outside sort 2 the item stays in the list. Only its answerCnt is cleared
                        // and its row refreshed, and only key "2" drops; the filter key is left as
                        // it is.
                        instance.mUiHandler.post {
                            var counter = 0
                            instance.adapter.applyToItems {
                                if (it is JournalModel && it.outerId == model.outerId) {
                                    it.answerCnt = 0
                                    (instance.adapter as JournalFragment.JournalAdapter).notifyItemChanged(model)
                                    counter++
                                }
                            }

                            if (instance.mCounts != null) {
                                try {
                                    instance.mCounts!!.apply {
                                        put("2", optInt("2", 0) - counter)
                                    }
                                } catch (e: JSONException) {}
                            }
                            (instance.adapter as JournalFragment.JournalAdapter).updateCounters()
                        }
                    }
                }
            }

            // sDbHandler must already be set before readRecord is called, since it is dereferenced
            // with !! here.
            sDbHandler!!.post {
                SpacesApp.base().journalRecordDao().delete(model.getEntity(2, 0))
                SpacesApp.base().journalRecordDao().delete(model.getEntity(2, model.filter))
            }
        }

        /**
         * Sends the shut request for a record and then reconciles every controller. The request
         * key depends on the model's current mode: "Off" for mode 0 and "On" otherwise. The mode
         * argument selects between two reconciliation paths. A positive new_id in the response
         * triggers onShut (outside mode 1), replaces the model's ids and flips its mode.
         */
        @JvmStatic
        fun shut(mode: Int, model: JournalModel, onShut: Command) {
            sNetworkHandler!!.post {
                val params = ApiParams().apply {
                    if (model.mode == 0) {
                        put("Off", model.outerId)
                    } else {
                        put("On", model.outerId)
                    }
                }
                ApiQuery.post(ApiQuery.getAction("api/journal"), "shut", params)
                    .onSuccess { _, response ->
                        val newId = response.optInt("new_id", 0)
                        if (mode == 1) {
                            // Several instances may share one mCounts object, as updateCounters
                            // hands the same object to all of them. This identity set makes sure
                            // each distinct JSONObject is adjusted only once. For example, with
                            // two lists sharing counts, key "2" rises by 1, not by 2.
                            val seen = Collections.newSetFromMap(IdentityHashMap<JSONObject, Boolean>())
                            synchronized(sInstances) {
                                val it = sInstances.iterator()
                                while (it.hasNext()) {
                                    val instance = it.next().get()
                                    if (instance == null) {
                                        it.remove()
                                        continue
                                    }

                                    if (instance.mCounts != null && seen.add(instance.mCounts!!)) {
                                        instance.mCounts!!.apply {
                                            put("2", optInt("2", 0) + 1)
                                            put("filter" + model.filter, optInt("filter" + model.filter, 0) + 1)
                                            put("shutuped", optInt("shutuped", 0) - 1)
                                        }
                                    }

                                    // A counter redraw is queued for every instance, including
                                    // those whose mCounts was skipped because it had already been
                                    // adjusted.
                                    SpacesApp.runUI { (instance.adapter as JournalFragment.JournalAdapter).updateCounters() }

                                    // In mode 1 lists every copy of the record is removed, then a
                                    // reload is requested with limit min(removed, DEFAULT_LIMIT)
                                    // and offset equal to the current content size. For example,
                                    // removing 1 item from a list of 30 loads 1 item from offset
                                    // 29. The first flag is cleared on that LoadParam.
                                    if (instance.getInitParam()!!.mode == 1) {
                                        SpacesApp.runUI {
                                            val counter = Toolkit.Counter()
                                            instance.adapter.applyToItems {
                                                if (it is JournalModel && it.outerId == model.outerId) {
                                                    instance.removeItem(it)
                                                    counter.incr()
                                                }
                                            }

                                            val limit = min(counter.get(), DEFAULT_LIMIT)
                                            val lp = LoadParam(limit, instance.adapter.getContentItemsCount())
                                            lp.first = false
                                            instance.loadData(lp)
                                        }
                                    }
                                }
                            }
                        } else {
                            // onShut runs inside the success callback, before the instances are
                            // walked, and only when the response carries a positive new_id.
                            if (newId > 0) {
                                onShut.execute()
                            }
                            val seen = Collections.newSetFromMap(IdentityHashMap<JSONObject, Boolean>())
                            synchronized(sInstances) {
                                val it = sInstances.iterator()
                                while (it.hasNext()) {
                                    val instance = it.next().get()
                                    if (instance == null) {
                                        it.remove()
                                        continue
                                    }

                                    if (instance.mCounts != null && seen.add(instance.mCounts!!)) {
                                        // count is +1 when the model is in mode 0 and -1
                                        // otherwise. Key "2" and the filter key move against it,
                                        // and "shutuped" moves with it only when new_id is
                                        // positive. For example, mode 0 with new_id 5 lowers "2"
                                        // by 1 and raises "shutuped" by 1.
                                        val count = if (model.mode == 0) 1 else -1
                                        instance.mCounts!!.apply {
                                            put("2", optInt("2", 0) - count)
                                            put("filter" + model.filter, optInt("filter" + model.filter, 0) - count)
                                            if (newId > 0) {
                                                put("shutuped", optInt("shutuped", 0) + count)
                                            }
                                        }
                                    }

                                    // Only non-mode-1 lists are touched here. The record is
                                    // removed from them only when the response gave no positive
                                    // new_id, but their counters are redrawn in either case.
                                    if (instance.getInitParam()!!.mode != 1) {
                                        SpacesApp.runUI {
                                            if (newId == 0 && instance.getInitParam()!!.mode != 1) {
                                                instance.removeItem(model)
                                            }

                                            (instance.adapter as JournalFragment.JournalAdapter).updateCounters()
                                        }
                                    }
                                }
                            }
                        }

                        // With a positive new_id, a model in mode 0 keeps its previous outerId as
                        // old id. Otherwise the old id becomes -1 and sortValue takes the new id.
                        // outerId is then replaced, all through SpacesApp.runUI.
                        if (newId > 0) {
                            SpacesApp.runUI {
                                if (model.mode == 0) {
                                    model.setOldId(model.outerId)
                                } else {
                                    model.setOldId(-1)
                                    model.sortValue = newId.toDouble()
                                }

                                model.outerId = newId
                            }
                        }

                        // In mode 1 the model is then added to every non-mode-1 list whose filter
                        // is 0 or equal to the model's filter.
                        if (mode == 1) {
                            synchronized(sInstances) {
                                val it = sInstances.iterator()
                                while (it.hasNext()) {
                                    val instance = it.next().get()
                                    if (instance == null) {
                                        it.remove()
                                        continue
                                    }

                                    if (instance.getInitParam()!!.mode == 1 ||
                                        (instance.getInitParam()!!.filter != 0 && instance.getInitParam()!!.filter != model.filter)) continue

                                    SpacesApp.runUI { instance.addItem(model) }
                                }
                            }
                        }

                        // The model's mode flips between 0 and 1 only after a positive new_id.
                        if (newId > 0) {
                            SpacesApp.runUI {
                                if (model.mode == 0) {
                                    model.mode = 1
                                } else {
                                    model.mode = 0
                                }
                            }
                        }

                        // Deletes the record's cached rows by outerId from the current user's
                        // journal table, whatever new_id was. This runs in the success callback
                        // rather than on the database handler.
                        SpacesApp.base().journalRecordDao().deleteRecordsByIds(SpacesApp.instance.user!!.journalTableNumber, listOf(model.outerId))
                    }
                    .execute()
            }
        }

        /**
         * Caches a new record and adds it to matching lists. Rows are inserted under sort 0 for
         * filter 0 and for the model's own filter, plus sort 2 rows when answerCnt is positive. If
         * the model's filter is 0, the same pair is inserted twice. These inserts run on the
         * calling thread.
         */
        @JvmStatic
        fun add(model: JournalModel) {
            for (f in listOf(0, model.filter)) {
                SpacesApp.base().journalRecordDao().insert(model.getEntity(0, f))
                if (model.answerCnt > 0) {
                    SpacesApp.base().journalRecordDao().insert(model.getEntity(2, f))
                }
            }
            synchronized(sInstances) {
                val it = sInstances.iterator()
                while (it.hasNext()) {
                    val instance = it.next().get()
                    if (instance == null) {
                        it.remove()
                        continue
                    }

                    // An instance is skipped in three cases: its mode differs from the model's,
                    // its filter is neither 0 nor the model's filter, or the model has no answers
                    // and the instance's sort is not 0. For example, a record with answerCnt 0
                    // reaches only sort 0 lists.
                    if (instance.getInitParam()!!.mode != model.mode ||
                        (instance.getInitParam()!!.filter != model.filter && instance.getInitParam()!!.filter != 0) ||
                        (model.answerCnt <= 0 && instance.getInitParam()!!.sort != 0)) continue

                    instance.mUiHandler.post {
                        instance.addItem(model)
                    }
                }
            }
        }

        /**
         * Posts a subscribe toggle for an object. on sets "On" to 1, otherwise "Off" is set to 1.
         * onSuccess runs in the request's success callback, and no local list or count is changed.
         */
        fun subscribe(objectType: Int, objectId: Int, on: Boolean, onSuccess: Runnable) {
            sNetworkHandler!!.post {
                val params = ApiParams().apply {
                    put("CK", SpacesApp.instance.ck)
                    put("Ot", objectType)
                    put("Oid", objectId)
                    if (on) {
                        put("On", 1)
                    } else {
                        put("Off", 1)
                    }
                }
                ApiQuery.post(ApiQuery.getAction("api/journal"), "subscribe", params)
                    .onSuccess { _, _ -> onSuccess.run() }
                    .execute()
            }
        }

        /**
         * Asks the server to clear new marks for one filter, or for all when filter is 0. On
         * success it updates each live list according to its sort and filter, then clears the
         * matching cache rows.
         */
        fun clearNew(filter: Int) {
            sNetworkHandler!!.post {
                val params = ApiParams().apply {
                    put("F", filter)
                    put("Ck", SpacesApp.instance.ck)
                }
                ApiQuery.post(ApiQuery.getAction("api/journal"), "clearNew", params)
                    .onSuccess { _, _ ->
                        synchronized(sInstances) {
                            val it = sInstances.iterator()
                            while (it.hasNext()) {
                                val instance = it.next().get()
                                if (instance == null) {
                                    it.remove()
                                    continue
                                }

                                // Lists whose sort is not 2 keep their items. Matching items only
                                // lose their answerCnt, and key "2" drops by how many were
                                // cleared.
                                if (instance.getInitParam()!!.sort != 2) {
                                    instance.mUiHandler.post {
                                        var counter = 0
                                        instance.adapter.applyToItems {
                                            if (it is JournalModel && it.answerCnt > 0 && (filter == 0 || it.filter == filter)) {
                                                it.answerCnt = 0
                                                counter++
                                            }
                                        }
                                        if (instance.mCounts != null) {
                                            try {
                                                instance.mCounts!!.put("2", instance.mCounts!!.optInt("2", 0) - counter)
                                            } catch (e: JSONException) {
                                            }
                                        }
                                        (instance.adapter as JournalFragment.JournalAdapter).updateCounters()
                                    }
                                    continue
                                }

                                // A sort 2 list with a different, nonzero filter is left alone. A
                                // sort 2 list with filter 0 drops only the items of the cleared
                                // filter, lowers key "2" by that number and sets that filter's key
                                // to 0.
                                if (filter != 0 && instance.getInitParam()!!.filter != filter) {
                                    if (instance.getInitParam()!!.filter == 0) {
                                        instance.mUiHandler.post {
                                            var counter = 0
                                            instance.adapter.applyToItems {
                                                if (it is JournalModel && it.answerCnt > 0 && it.filter == filter) {
                                                    instance.removeItem(it)
                                                    counter++
                                                }
                                            }
                                            if (instance.mCounts != null) {
                                                try {
                                                    instance.mCounts!!.apply {
                                                        put("2", optInt("2", 0) - counter)
                                                        put("filter" + filter, 0)
                                                    }
                                                } catch (e: JSONException) {
                                                }
                                            }
                                            (instance.adapter as JournalFragment.JournalAdapter).updateCounters()
                                        }
                                    }
                                    continue
                                }

                                // The remaining sort 2 lists, those whose filter matches or any
                                // when filter is 0, drop every item that has answers.
                                instance.mUiHandler.post {
                                    var counter = 0
                                    instance.adapter.applyToItems {
                                        if (it is JournalModel && it.answerCnt > 0) {
                                            instance.removeItem(it)
                                            counter++
                                        }
                                    }
                                    // Clearing everything zeroes key "2" and the keys filter1 to
                                    // filter4 outright instead of subtracting from them.
                                    if (filter == 0) {
                                        if (instance.mCounts != null) {
                                            try {
                                                instance.mCounts!!.apply {
                                                    put("2", 0)
                                                    for (f in listOf(1,2,3, 4)) {
                                                        put("filter" + f, 0)
                                                    }
                                                }
                                            } catch (e: JSONException) {
                                            }
                                        }
                                    } else {
                                        // Here the instance's sort is 2, since other sorts
                                        // continued earlier, so the filter key is lowered along
                                        // with "2". For example, 3 items removed under filter 2
                                        // lower both "2" and "filter2" by 3.
                                        val filterKey = if (instance.getInitParam()!!.sort == 2) {
                                            "filter" + filter
                                        } else {
                                            null
                                        }
                                        if (instance.mCounts != null) {
                                            try {
                                                instance.mCounts!!.apply {
                                                    put("2", optInt("2", 0) - counter)
                                                    filterKey?.let { put(it, optInt(it, 0) - counter) }
                                                }
                                            } catch (e: JSONException) {
                                            }
                                        }
                                    }
                                    (instance.adapter as JournalFragment.JournalAdapter).updateCounters()
                                }
                            }
                        }

                        // Cache rows are cleared on the database handler after the UI updates are
                        // posted, either for all filters or only for the given one.
                        if (filter == 0) {
                            sDbHandler!!.post { SpacesApp.base().journalRecordDao().clearNew(SpacesApp.instance.user!!.userId, SpacesApp.instance.user!!.journalTableNumber) }
                        } else {
                            sDbHandler!!.post { SpacesApp.base().journalRecordDao().clearNewFiltered(SpacesApp.instance.user!!.userId, SpacesApp.instance.user!!.journalTableNumber, filter) }
                        }
                    }
                    .execute()
            }
        }

        /**
         * Deletes all records on the server, or only those of one filter, then empties or trims
         * each matching list and clears the cache rows.
         */
        fun deleteAll(filter: Int) {
            sNetworkHandler!!.post {
                val params = ApiParams().apply {
                    put("F", filter)
                    put("Ck", SpacesApp.instance.ck)
                }
                ApiQuery.post(ApiQuery.getAction("api/journal"), "deleteAll", params)
                    .onSuccess { _, _ ->
                        synchronized(sInstances) {
                            val it = sInstances.iterator()
                            while (it.hasNext()) {
                                val instance = it.next().get()
                                if (instance == null) {
                                    it.remove()
                                    continue
                                }

                                // A list filtered to another nonzero filter is untouched. A filter
                                // 0 list removes only the deleted filter's items, and lowers key
                                // "2" by those among them that had answers.
                                if (filter != 0 && instance.getInitParam()!!.filter != filter) {
                                    if (instance.getInitParam()!!.filter == 0) {
                                        instance.mUiHandler.post {
                                            var counter = 0
                                            instance.adapter.applyToItems {
                                                if (it is JournalModel && it.filter == filter) {
                                                    instance.removeItem(it)
                                                    if (it.answerCnt > 0) {
                                                        counter++
                                                    }
                                                }
                                            }
                                            if (instance.mCounts != null) {
                                                try {
                                                    instance.mCounts!!.apply {
                                                        put("2", optInt("2", 0) - counter)
                                                    }
                                                } catch (e: JSONException) {
                                                }
                                            }
                                            (instance.adapter as JournalFragment.JournalAdapter).updateCounters()
                                        }
                                    }
                                    continue
                                }

                                // Items with answers are counted here, before the clear is posted,
                                // so key "2" drops by the number of answered items the list held.
                                var counter = Toolkit.Counter()
                                instance.adapter.applyToItems {
                                    if (it is JournalModel && it.answerCnt > 0) {
                                        counter.incr()
                                    }
                                }
                                instance.mUiHandler.post {
                                    instance.adapter.clear()
                                    if (instance.mCounts != null) {
                                        try {
                                            instance.mCounts!!.apply {
                                                put("2", optInt("2", 0) - counter.get())
                                            }
                                        } catch (e: JSONException) {
                                        }
                                    }
                                    (instance.adapter as JournalFragment.JournalAdapter).updateCounters()
                                }
                            }
                        }

                        // Cached rows for the user's journal table are removed as well, either all
                        // of them or only those of the filter.
                        if (filter == 0) {
                            sDbHandler!!.post { SpacesApp.base().journalRecordDao().deleteAll(SpacesApp.instance.user!!.userId, SpacesApp.instance.user!!.journalTableNumber) }
                        } else {
                            sDbHandler!!.post { SpacesApp.base().journalRecordDao().deleteAllFiltered(SpacesApp.instance.user!!.userId, SpacesApp.instance.user!!.journalTableNumber, filter) }
                        }
                    }
                    .execute()
            }
        }

        /**
         * Fetches journal settings. proMode is true only when pro_mode is present and positive,
         * and each entry of top_panel_checkboxes becomes a CheckBoxModel. A missing
         * top_panel_checkboxes array makes getJSONArray throw before command runs.
         */
        fun getSettings(command: (Boolean, ArrayList<CheckBoxModel>) -> Unit) {
            sNetworkHandler!!.post {
                val params = ApiParams().apply {
                    put("Ck", SpacesApp.instance.ck)
                }
                ApiQuery.post(ApiQuery.getAction("api/journal"), "getSettings", params)
                    .onSuccess { _, response ->
                        val proMode = response.has("pro_mode") && response.optInt("pro_mode", 0) > 0

                        val checkboxes = ArrayList<CheckBoxModel>()
                        response.getJSONArray("top_panel_checkboxes").apply {
                            for (i in 0 until length()) {
                                checkboxes.add(CheckBoxModel(getJSONObject(i)))
                            }
                        }

                        command(proMode, checkboxes)
                    }
                    .execute()
            }
        }

        /**
         * Hands one counts object to every live instance, so they all share it afterwards, and
         * queues a counter redraw for each. A null counts clears every instance's counts, so
         * getCount then returns 0.
         */
        @JvmStatic
        fun updateCounters(counts: JSONObject?) {
            synchronized(sInstances) {
                val it = sInstances.iterator()
                while (it.hasNext()) {
                    val instance = it.next().get()
                    if (instance == null) {
                        it.remove()
                        continue
                    }

                    instance.mCounts = counts
                    instance.mUiHandler.post { (instance.adapter as JournalFragment.JournalAdapter).updateCounters() }
                }
            }
        }
    }

    /**
     * Latest counts from the server, read under keys such as "main", "2", "shutuped" and "filter"
     * plus a number. Companion functions adjust it in place. It stays null until a network load or
     * updateCounters sets it.
     */
    var mCounts: JSONObject? = null
    /**
     * Set once a getRecords response carries a positive "empty"; nothing in this class resets it.
     */
    private var isEmpty = false
    /**
     * Carries a failure out of the onFailure callback of loadFromNetwork to its caller. It is
     * cleared at the start of each network load.
     */
    private var mNetworkException: LoadException? = null

    /**
     * Registration happens before init(ip), so companion functions can already reach the instance
     * while it initialises.
     */
    init {
        sInstances.add(WeakReference(this))
        init(ip)
    }

    /**
     * Unless the LoadParam was already prepared, the offset is set to the adapter's current size,
     * so the next page starts after the items shown. For example, 30 items give offset 30.
     */
    override fun prepareParams(loadParam: LoadParam) {
        if (!loadParam.prepared) {
            loadParam.offset = adapter.size()
        }
    }

    override fun createDefaultLoadParams():
            LoadParam = LoadParam(DEFAULT_LIMIT, 0)

    /**
     * Chooses the cache query from InitParam. Mode 1 reads the shutuped records; otherwise sort 2
     * reads unread records and any other sort reads plain records. In those last two cases filter
     * 0 selects the unfiltered query. All queries use the current user's id and journal table with
     * the page's offset and limit.
     */
    override fun loadFromDB(loadParam: LoadParam): List<JournalModel> {
        val records = if (getInitParam()!!.mode == 1) {
            SpacesApp.base().journalRecordDao().getShutupedRecords(SpacesApp.instance.user!!.userId.toLong(), SpacesApp.instance.user!!.journalTableNumber, loadParam.offset, loadParam.limit)
        } else if (getInitParam()!!.sort == 2) {
            if (getInitParam()!!.filter == 0) {
                SpacesApp.base().journalRecordDao().getUnreadRecords(SpacesApp.instance.user!!.userId.toLong(), SpacesApp.instance.user!!.journalTableNumber, loadParam.offset, loadParam.limit)
            } else {
                SpacesApp.base().journalRecordDao().getUnreadRecordsFiltered(SpacesApp.instance.user!!.userId.toLong(), SpacesApp.instance.user!!.journalTableNumber, getInitParam()!!.filter, loadParam.offset, loadParam.limit)
            }
        } else {
            if (getInitParam()!!.filter == 0) {
                SpacesApp.base().journalRecordDao().getRecords(SpacesApp.instance.user!!.userId.toLong(), SpacesApp.instance.user!!.journalTableNumber, loadParam.offset, loadParam.limit)
            } else {
                SpacesApp.base().journalRecordDao().getRecordsFiltered(SpacesApp.instance.user!!.userId.toLong(), SpacesApp.instance.user!!.journalTableNumber, getInitParam()!!.filter, loadParam.offset, loadParam.limit)
            }
        }

        return records.map { JournalModel.fromEntity(it) }
    }

    /**
     * Loads one page from the server, turns each widget into a JournalModel and stores the
     * response counts in mCounts. S and F are sent only when nonzero; M, L and O are always sent.
     * The models and any exception are read right after execute, so the callbacks are expected to
     * have run by then.
     */
    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<JournalModel> {
        val models = ControllerList<JournalModel>()
        mNetworkException = null

        val params = ApiParams().apply {
            if (getInitParam()!!.sort != 0) {
                put("S", getInitParam()!!.sort)
            }
            if (getInitParam()!!.filter != 0) {
                put("F", getInitParam()!!.filter)
            }
            put("M", getInitParam()!!.mode)
            put("L", loadParam.limit)
            put("O", loadParam.offset)
        }

        ApiQuery.post(ApiQuery.getAction("api/journal"), "getRecords", params)
            .onSuccess { _, data ->
                val widgets = data.getJSONArray("widgets")
                for (i in 0 until widgets.length()) {
                    models.add(JournalModel().apply { setAttributes(widgets.getJSONObject(i)) })
                }

                mCounts = data.getJSONObject("counts")
                val counts = mCounts!!

                val mainCount = counts.optInt("main", 0)
                // models.full is set false once this page reaches the "main" count. For example,
                // offset 30 and limit 30 against main 55 gives 60 ≥ 55.
                if (loadParam.offset + loadParam.limit >= mainCount) {
                    models.full = false
                }

                if (data.has("empty") && data.optInt("empty", 0) > 0) {
                    isEmpty = true
                }
            }
            .onFailure { code, data ->
                if (data != null) {
                    // A failure with a body shows its code string as a toast and becomes a
                    // LoadException. A failure without a body leaves the page empty and throws
                    // nothing.
                    SpacesApp.instance.showToast(ApiQuery.getCodeString(data), Toast.LENGTH_SHORT)
                    mNetworkException = LoadException(ApiQuery.getCodeString(data))
                }
            }
            .execute()

        if (mNetworkException != null) {
            throw mNetworkException as LoadException
        }

        return models
    }

    /**
     * Re-fetches the given items by id and returns the ones still valid. A null widget, or under
     * sort 2 a widget whose answerCnt is 0, marks that id as deleted. Code 20001, in either the
     * success or the failure callback, marks all requested ids as deleted. Deleted ids are purged
     * from the cache and the adapter on the database handler.
     */
    override fun refreshItems(loadParam: LoadParam, models: Set<SortedModel>): List<JournalModel> {
        val records = ArrayList<JournalModel>()
        val ids = ArrayList<Int>()
        for (model in models) {
            ids.add(model.outerId)
        }
        val params = ApiParams().apply {
            put("RiDs", ids)
            put("All", 1)
        }

        val deletedIds = LinkedList<Int>()
        ApiQuery.post(ApiQuery.getAction("api/journal"), "getRecordsWidgetsByIds", params)
            .onSuccess { _, data ->
                when (data.getInt("code")) {
                    0 -> {
                        val widgets = data.getJSONObject("widgets")
                        for (key in widgets.keys()) {
                            // A bad key or widget is logged and skipped, so the other widgets
                            // still come through.
                            try {
                                if (widgets.isNull(key)) {
                                    deletedIds.add(key.toInt())
                                } else {
                                    val record = JournalModel().apply { setAttributes(widgets.getJSONObject(key)) }
                                    if (getInitParam()!!.sort == 2 && record.answerCnt == 0) {
                                        deletedIds.add(key.toInt())
                                    } else {
                                        records.add(record)
                                    }
                                }
                            } catch (e: Throwable) {
                                Log.e("ERROR", e.toString())
                            }
                        }
                    }
                    20001 -> deletedIds.addAll(ids)
                }
            }
            .onFailure { code, data ->
                if (data?.getInt("code") == 20001) {
                    deletedIds.addAll(ids)
                }
            }
            .execute()

        if (deletedIds.isNotEmpty()) {
            mDbHandler.post { removeItemsFromCache(deletedIds) }
        }

        return records
    }

    override fun saveItemsToDB(items: Collection<SortedModel>) {
        // Non-journal models are dropped before saving, and the rows are saved under this list's
        // sort and filter.
        val journalModels = items.filter { it is JournalModel }.map { it as JournalModel }
        JournalModel.saveMany(journalModels, getInitParam()!!.sort, getInitParam()!!.filter)
    }

    /**
     * Deletes the item's rows by outerId on the database handler. A null item does nothing.
     */
    override fun removeItemFromCache(item: SortedModel?) {
        mDbHandler.post {
            item?.let {
                SpacesApp.base().journalRecordDao().deleteRecordsByIds(SpacesApp.instance.user!!.journalTableNumber, listOf(it.outerId))
            }
        }
    }

    /**
     * After the base teardown, this instance and any cleared references are unregistered, so
     * companion functions stop reaching it.
     */
    override fun destroy() {
        super.destroy()

        val it = sInstances.iterator()
        while (it.hasNext()) {
            val instance = it.next().get()
            if (instance == null || instance == this) {
                it.remove()
            }
        }
    }

    /**
     * Runs on the database handler. It removes rows for the ids, then posts removal of the
     * matching adapter items to the UI. The cast expects every adapter item to be a JournalModel.
     */
    private fun removeItemsFromCache(ids: List<Int>) {
        SpacesApp.base().journalRecordDao().deleteRecordsByIds(SpacesApp.instance.user!!.journalTableNumber, ids)
        mUiHandler.post { adapter.removeItems { ids.contains((it as JournalModel).outerId) } }
    }

    /**
     * Returns the count under key, or 0 when there are no counts or the key is absent.
     */
    fun getCount(key: String?): Int {
        var counter = 0
        mCounts?.let {
            counter = it.optInt(key, 0)
        }
        return counter
    }

    fun isEmpty() = isEmpty

    /**
     * Clears the no-more-data flag so loading can continue after a refresh.
     */
    fun onRefresh() {
        setNoMoreData(false)
    }

    /**
     * Defaults are sort 2, filter 0 and mode 0. toString renders them as, for example,
     * "S=2;F=0;M=0".
     */
    class InitParam : RecyclerController.InitParam {
        var sort = 2
        var filter = 0
        var mode = 0

        constructor() : super()

        constructor(sort: Int, filter: Int, mode: Int) : super() {
            this.sort = sort
            this.filter = filter
            this.mode = mode
        }

        override fun toString(): String {
            return "S=$sort;F=$filter;M=$mode"
        }
    }

    class LoadParam : RecyclerController.LoadParam {
        /**
         * Starts true and reset restores it. shut sets it to false on its back-fill load.
         */
        var first = true

        constructor(limit: Int, offset: Int) : super(limit, offset)

        override fun reset() {
            super.reset()
            first = true
        }
    }
}
