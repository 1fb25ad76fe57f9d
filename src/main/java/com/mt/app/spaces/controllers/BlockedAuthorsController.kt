/*
 * Loads the user's blocked feed authors page by page from the "api/lenta" endpoint into a recycler
 * adapter, and provides static operations to block and unblock an author. Each controller adds a
 * weak reference of itself to a shared queue when it is built and removes it on destroy.
 * Unblocking walks that queue and, on each live controller's UI handler, removes the matching rows
 * and loads replacements. Blocking posts a database cleanup and a network request to shared
 * handlers, then flags every LentaController as having blocked authors.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.lenta.fragments.LentaFragment
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.lenta.LentaObjectModel
import com.mt.app.spaces.models.lenta.subscription.LentaSubscriptionModel
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.min
import org.json.JSONObject

/**
 * Registration into sInstances happens before init(ip), so static delete can reach the controller
 * once it exists.
 */
class BlockedAuthorsController(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>, ip: InitParam) : RecyclerController<BlockedAuthorsController.InitParam, BlockedAuthorsController.LoadParam>(adapter) {
    /**
     * Written by the failure callback of the current load and rethrown after execute() returns;
     * each load clears it first so an earlier error is not thrown again.
     */
    private var mNetworkException: LoadException? = null

    init {
        sInstances.add(WeakReference(this))
        init(ip)
    }

    /**
     * The first page is DEFAULT_LIMIT items starting at offset 0.
     */
    override fun createDefaultLoadParams(): LoadParam {
        return LoadParam(DEFAULT_LIMIT, 0)
    }

    public override fun destroy() {
        super.destroy()
        // The same pass also prunes references whose controller has already been collected.
        val i = sInstances.iterator()
        while (i.hasNext()) {
            val ctrl = i.next().get()
            if (ctrl == null || ctrl == this) {
                i.remove()
            }
        }
    }

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<LentaSubscriptionModel> {
        val list: ControllerList<LentaSubscriptionModel> = ControllerList()
        mNetworkException = null
        val p = ApiParams()
        p.put("L", loadParam.limit)
        p.put("O", loadParam.offset)
        ApiQuery.post(ApiQuery.getAction("api/lenta"), "getBlockedAuthors", p)
            .onSuccess { _: Int, result: JSONObject ->
                val items = result.getJSONArray("authors")
                val count = items.length()
                for (i in 0 until count) {
                    val type = items.getJSONObject(i)
                        .getInt("author_type")
                    // Entries whose author_type makes getModelByType return null are skipped, so
                    // the list can hold fewer than count items.
                    val authorModel = LentaSubscriptionModel.getModelByType(type)
                    if (authorModel != null) {
                        authorModel.attributes = items.getJSONObject(i)
                        authorModel.isInBlockedList = true
                        list.add(authorModel)
                    }
                }
                val ccC = result.getInt("cnt")
                // With offset 20, limit 10 and cnt 25, 30 >= 25 sets full to false; with cnt 40
                // full keeps the value it was created with.
                if (loadParam.offset + loadParam.limit >= ccC) {
                    list.full = false
                }
            }
            .onFailure { _: Int, result: JSONObject? ->
                if (result != null) {
                    SpacesApp.getInstance().showToast(ApiQuery.getCodeString(result), Toast.LENGTH_SHORT)
                    mNetworkException = LoadException(ApiQuery.getCodeString(result))
                }
            }
            .execute()
        if (mNetworkException != null) {
            throw mNetworkException!!
        }
        return list
    }

    fun onRefresh() {
        // This only clears the no-more-data flag; it neither empties the adapter nor starts a
        // load.
        setNoMoreData(false)
    }

    override fun prepareParams(loadParam: LoadParam) {
        // Unless the caller already prepared the params, the next page starts after the rows
        // already shown: with 10 rows, the offset becomes 10.
        if (!loadParam.prepared) {
            loadParam.offset = adapter.size()
        }
    }

    class InitParam : RecyclerController.InitParam()
    class LoadParam(dbLimit: Int, dbOffset: Int) : RecyclerController.LoadParam(dbLimit, dbOffset) {
        /**
         * reset() sets this back to true and delete sets it to false for its refill loads; the
         * shown code reads it nowhere else.
         */
        var first: Boolean = true
        override fun reset() {
            super.reset()
            first = true
        }
    }

    companion object {
        /**
         * The queue holds weak references, so a controller that is never destroyed can still be
         * collected. A ConcurrentLinkedQueue iterator permits remove() during iteration without a
         * ConcurrentModificationException.
         */
        private val sInstances = ConcurrentLinkedQueue<WeakReference<BlockedAuthorsController?>>()
        var DEFAULT_LIMIT: Int = 10
        @JvmStatic
        fun add(model: LentaObjectModel) {
            // Each step runs only if its shared handler exists, and the work is posted rather than
            // run on the caller's thread.
            if (sDbHandler != null) {
                sDbHandler!!.post {
                    SpacesApp.base()
                        .lentaObjectDao()
                        .deleteAuthorObjects(model.realAuthorType, model.realAuthorId.toLong())
                }
            }
            if (sNetworkHandler != null) {
                sNetworkHandler!!.post {
                    val p = ApiParams()
                    p.put("Aid", model.realAuthorId)
                    p.put("At", model.realAuthorType)
                    p.put("CK", SpacesApp.getInstance().ck)
                    ApiQuery.post(ApiQuery.getAction("api/lenta"), "authorBlock", p)
                        .onSuccess { _: Int, _: JSONObject? -> LentaController.onBlockAuthorUser(model) }
                        .execute()
                }
            }

            // This runs immediately, without waiting for the posted block request to succeed.
            LentaController.applyToAllControllers { ctrl: LentaController ->
                ctrl.haveBlockedAuthors = true
                if (ctrl.adapter is LentaFragment.LentaAdapter) {
                    (ctrl.adapter as LentaFragment.LentaAdapter).updateAuthorsBlocked()
                }
            }
        }

        fun delete(authorType: Int, authorId: Int) {
            val p = ApiParams()
            p.put("Aid", authorId)
            p.put("At", authorType)
            p.put("CK", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/lenta"), "authorBlockDelete", p)
                .onSuccess { _: Int, _: JSONObject ->
                    val i = sInstances.iterator()
                    while (i.hasNext()) {
                        val ctrl = i.next().get()
                        // A controller without a UI handler is dropped from the registry instead
                        // of being updated.
                        if (ctrl == null || ctrl.mUiHandler == null) {
                            i.remove()
                        } else {
                            ctrl.mUiHandler!!.post(Runnable {
                                // Counts the removed rows, which sets the size of the refill load.
                                val ccR = Toolkit.Counter()
                                val toDelete = ArrayList<LentaSubscriptionModel>()
                                ctrl.adapter.applyToItems { item: SortedModel? ->
                                    if (item is LentaSubscriptionModel && item.authorId == authorId && item.authorType == authorType) {
                                        toDelete.add(item)
                                        ccR.incr()
                                    }
                                }
                                if (toDelete.isNotEmpty()) {
                                    for (item in toDelete) {
                                        ctrl.removeItem(item)
                                    }
                                }
                                // Reload as many items as were removed, capped at the default page size
                                val lp = LoadParam(
                                    min(ccR.get(), DEFAULT_LIMIT),
                                    ctrl.adapter.getContentItemsCount()
                                )
                                lp.first = false
                                ctrl.loadData(lp)
                            })
                        }
                    }
                }
                .execute()
        }
    }
}
