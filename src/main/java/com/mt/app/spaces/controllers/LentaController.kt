/*
 * Loads, caches and updates the entries of a feed shown in a recycler list, either the general
 * feed under a sort value or one author's feed. Pages come from the local database or from the
 * "api/lenta" network API, and ad blocks are inserted at fixed positions on the first and second
 * page. prepareParams sets each page's offset and first/second flags before a load. Every live
 * controller is kept in a shared weak registry, so the static helpers can reach all open feeds.
 * Those helpers delete or block authors and clear feeds, and they post the list changes to each
 * controller's UI handler.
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
import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.lenta.LentaMotivatorModel
import com.mt.app.spaces.models.lenta.LentaObjectModel
import com.mt.app.spaces.models.lenta.subscription.LentaSubscriptionModel
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Feeds a recycler adapter with feed pages for one InitParam mode, and registers itself as the
 * remove listener of every object it creates, so a removed object triggers a rescan of the list.
 */
class LentaController(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>, ip: InitParam) : RecyclerController<LentaController.InitParam, LentaController.LoadParam>(adapter), LentaObjectModel.RemoveListener {

    /**
     * Set only by a successful network load whose response has "author". It is built for the
     * author type of the current InitParam and is otherwise left unchanged.
     */
    var authorModel: LentaSubscriptionModel? = null
        private set
    /**
     * Null when the user switched the widget off in shared preferences, or when the last response
     * had no usable "topWidget".
     */
    var motivatorModel: LentaMotivatorModel? = null
        private set
    /**
     * Cleared at the start of each network load and set by the failure callback. It is read right
     * after execute() returns, to turn a failed query into a thrown LoadException.
     */
    private var mNetworkException: LoadException? = null
    /**
     * Taken from the last response's "sortsEnabled" flag, and also overwritten for every
     * controller by onDeleteSubscribeFromSubscribe.
     */
    @get:JvmName("isSortsEnabled")
    var sortsEnabled: Boolean = false
    var haveBlockedAuthors: Boolean = false

    /**
     * The controller joins the registry before init runs, so the static helpers can see it. The
     * weak reference means the registry alone does not keep it alive.
     */
    init {
        sInstances.add(WeakReference(this))
        init(ip)
    }

    override fun createDefaultLoadParams(): LoadParam {
        return LoadParam(DEFAULT_LIMIT, 0)
    }

    /**
     * Removes this controller and any cleared references from the registry, so later broadcasts no
     * longer post to it.
     */
    override fun destroy() {
        super.destroy()
        val iterator = sInstances.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next().get()
            if (item == null || item == this) {
                iterator.remove()
            }
        }
    }

    /**
     * Walks every adapter item and collects the music track of each matching attachment of feed
     * objects into one playlist, in adapter order.
     */
    fun getPlaylistFromMessageList(): PlaylistModel {
        val playlistModel = PlaylistModel.empty
        adapter.applyToItems { baseModel ->
            if (baseModel is LentaObjectModel) {
                for (attach in baseModel.attachments) {
                    // attachment type 6 carries a music track
                    if (attach?.type == 6) {
                        // Assumes such an attachment is a MusicAttachModel with a non-null
                        // MusicTrackModel audio, otherwise the cast or the !! throws.
                        playlistModel.addTrack((attach as AttachModel.MusicAttachModel).audio!! as MusicTrackModel)
                    }
                }
            }
        }
        return playlistModel
    }

    override fun loadFromDB(loadParam: LoadParam): List<BaseModel> {
        // Author mode reads the stored objects of that author, and sort mode reads by sort value.
        // Both are scoped to the signed-in user and paged by offset and limit.
        val entities = if (initParam!!.authored) {
            SpacesApp.base().lentaObjectDao()!!.getAuthorObjects(SpacesApp.instance.user!!.userId.toLong(), initParam!!.authorType, initParam!!.authorId.toLong(), loadParam.offset, loadParam.limit)
        } else {
            SpacesApp.base().lentaObjectDao()!!.getObjects(SpacesApp.instance.user!!.userId.toLong(), initParam!!.sort, loadParam.offset, loadParam.limit)
        }
        val models = ArrayList<BaseModel>()
        for (entity in entities) {
            val item = LentaObjectModel.fromEntity(entity)
            item.setRemoveListener(this)
            models.add(item)
            // an ad block is inserted after a fixed number of entries
            if ((loadParam.first && models!!.size == FIRST_ADS_PLACE)
                    || (loadParam.second && models!!.size == SECOND_ADS_PLACE)) {
                if (!SpacesApp.instance.user!!.isReklamaOff) {
                    val ad = AdsModel(if (models!!.size == FIRST_ADS_PLACE) 0 else 1)
                    // Copying the preceding entry's sort value keeps the ad next to that entry
                    // when the list is ordered by sort value.
                    ad.sortValue = models.get(models!!.size - 1).sortValue
                    models.add(ad)
                }
            }
        }
        return models
    }

    /**
     * Runs one getObjects query for the page and builds the result inside the success callback. It
     * throws LoadException when the failure callback reported an error.
     */
    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<BaseModel> {
        val dataList = ControllerList<BaseModel>()
        mNetworkException = null
        val params = ApiParams()
        val ip = initParam!!
        if (ip.authored) {
            params.put("Aid", ip.authorId)
            params.put("At", ip.authorType)
        } else {
            // A sort of 0 sends no "Sort" parameter.
            if (ip.sort != 0) {
                params.put("Sort", ip.sort)
            }
        }
        // "Enter" is sent only for a page that prepareParams still marks as first, which means
        // offset 0.
        if (loadParam.first) {
            params.put("Enter", 1)
        }
        params.put("L", loadParam.limit)
        params.put("O", loadParam.offset)
        ApiQuery.post(ApiQuery.getAction("api/lenta"), "getObjects", params)
                .onSuccess { apiQuery, response ->
                    val objects = response.getJSONArray("objects")
                    for (j in 0 until objects.length()) {
                        val item = LentaObjectModel()
                        item.setAttributes(objects.getJSONObject(j))
                        if (ip.authored) {
                            item.setList(ip.authorType, ip.authorId)
                        } else {
                            item.setList(ip.sort, 0)
                        }
                        // only supported object types are shown, the rest is dropped from the cache
                        if (!item.isEmpty && (item.type == 128
                                        || item.type == 256
                                        || item.type == 134217728
                                        || item.type == 2048
                                        || item.type == 16384
                                        || item.type == 4096
                                        || item.type == 131072
                                        || item.type == 1048576
                                        || item.type == 512
                                        || item.type == 1024
                                        || item.type == 262144
                                        || item.type == 32768
                                        || item.type == 65536
                                        || item.type == 524288)) {
                            item.setRemoveListener(this)
                            dataList.add(item)
                        } else {
                            // A rejected object is deleted from every cached list of the user's
                            // table on the calling thread, so a later database load won't show it.
                            SpacesApp.base().lentaObjectDao()!!.deleteInAllList(item.outerId, SpacesApp.instance.user!!.lentaTableNumber.toLong())
                        }
                        // Same ad placement rule as in loadFromDB, counted on the filtered list,
                        // so dropped objects do not count toward the position.
                        if ((loadParam.first && dataList.size == FIRST_ADS_PLACE)
                                || (loadParam.second && dataList.size == SECOND_ADS_PLACE)) {
                            if (!SpacesApp.instance.user!!.isReklamaOff) {
                                val ad = AdsModel(if (dataList.size == FIRST_ADS_PLACE) 0 else 1)
                                ad.sortValue = dataList[dataList.size - 1].sortValue
                                dataList.add(ad)
                            }
                        }
                    }
                    val count = response.getInt("count")
                    // Marks the end of the feed. For example, offset 20 and limit 20 against a
                    // count of 35 gives 40 ≥ 35, so no more pages are expected.
                    if (loadParam.offset + loadParam!!.limit >= count) {
                        dataList.isFull = false
                    }
                    if (response.has("author")) {
                        authorModel = LentaSubscriptionModel.getModelByType(ip.authorType)
                        authorModel?.let { authorModel ->
                            authorModel.isInRecordList = true
                            authorModel.setAttributes(response.getJSONObject("author"))
                        }
                    }
                    // The preference key includes the user id, so switching the widget off applies
                    // to one account only.
                    motivatorModel = if (SpacesApp.instance.sharedPreferences.getBoolean("lenta_motivator_off_" + SpacesApp.instance.user!!.userId, false) || !response.has("topWidget") || response.isNull("topWidget"))
                        null
                    else {
                        val model = LentaMotivatorModel()
                        model.setAttributes(response.getJSONObject("topWidget"))
                        model
                    }
                    sortsEnabled = response.optInt("sortsEnabled", 0) > 0
                    haveBlockedAuthors = response.optInt("haveBlockedAuthors", 0) > 0
                }
                .onFailure { apiQuery, errorType ->
                    if (errorType != null) {
                        SpacesApp.instance.showToast(ApiQuery.getCodeString(errorType), Toast.LENGTH_SHORT)
                        mNetworkException = LoadException(ApiQuery.getCodeString(errorType))
                    }
                }
                .execute()
        // The check depends on execute() having run the callbacks before it returns.
        if (mNetworkException != null) {
            throw mNetworkException!!
        }
        return dataList
    }

    /**
     * Clears the no-more-data state so that paging can continue after a pull to refresh.
     */
    fun onRefresh() {
        setNoMoreData(false)
    }

    /**
     * Called by any feed object that was removed. It scans the whole adapter and posts one
     * UI-thread removal for each item flagged as removed.
     */
    override fun onRemove() {
        adapter.applyToItems { baseModel ->
            if (baseModel is LentaObjectModel && baseModel.isRemoved) {
                mUiHandler!!.post { removeItem(baseModel as LentaObjectModel) }
            }
        }
    }

    /**
     * Leaves already prepared params alone. Otherwise the offset becomes the adapter's feed entry
     * count. For example, offset 20 clears first and sets second, so the ad follows the page's
     * first entry. Offset 40 clears first and leaves second as it was.
     */
    override fun prepareParams(loadParam: LoadParam) {
        if (!loadParam.prepared) {
            loadParam.offset = (adapter as LentaFragment.LentaAdapter).lentaCnt()
            if (loadParam.offset > 0) loadParam.first = false
            if (loadParam.offset > 0 && loadParam.offset < DEFAULT_LIMIT * 2) loadParam.second = true
        }
    }

    /**
     * Re-fetches the given objects by id and keeps each one's previous sort value. Ids that the
     * server does not return, or marks as garbage, are removed from the cache and then from the
     * list.
     */
    override fun refreshItems(loadParam: LoadParam, models: Set<SortedModel>): List<LentaObjectModel> {
        val items = ArrayList<LentaObjectModel>()
        val params = ApiParams()
        val ouIds = ArrayList<Int>()
        val modelsId = HashMap<Int, Int>()
        for (m in models) if (m is LentaObjectModel) {
            ouIds.add(m.outerId)
            // The sort value is stored as an Int here, and returned objects get it back as a whole
            // number.
            modelsId[m.outerId] = m.sortValue.toInt()
        }
        params.put("OiDs", ouIds)
        val reIds = LinkedList<Int>()
        ApiQuery.post(ApiQuery.getAction("api/lenta"), "getObjectsByIds", params)
                .onSuccess { apiQuery, response ->
                    val parsedIds = ArrayList<Int>()
                    val objects = response.getJSONArray("objects")
                    for (j in 0 until objects.length()) {
                        if (objects.getJSONObject(j).optInt("garbage", 0) <= 0) {
                            val item = LentaObjectModel()
                            item.setAttributes(objects.getJSONObject(j))
                            // Every returned outerId must be one of the requested ids, or the !!
                            // lookup throws.
                            item.sortValue = modelsId[item.outerId]!!.toDouble()
                            // In sort mode no list is set on the refreshed objects.
                            if (initParam!!.authored) {
                                item.setList(initParam!!.authorType, initParam!!.authorId)
                            }
                            items.add(item)
                            parsedIds.add(item.outerId)
                        }
                    }
                    // ids missing from the response are removed locally
                    for (id in ouIds) {
                        if (!parsedIds.contains(id)) {
                            reIds.add(id)
                        }
                    }
                }
                .execute()
        // The removal is posted to the database handler, so this method returns the refreshed
        // items without waiting for the delete.
        if (!reIds.isEmpty()) {
            mDbHandler!!.post { removeItemsFromCache(reIds) }
        }
        return items
    }

    /**
     * Deletes from the database first and only then posts the adapter removal to the UI thread, so
     * the list and the cache agree once both have run.
     */
    private fun removeItemsFromCache(reIds: List<Int>) {
        SpacesApp.base().lentaObjectDao()!!.deleteObjectsByIds(SpacesApp.instance.user!!.lentaTableNumber, reIds)
        mUiHandler!!.post {
            adapter.removeItems { model -> reIds.contains(model.outerId) }
        }
    }

    /**
     * The delete runs on the database handler, and a null item is ignored there.
     */
    override fun removeItemFromCache(item: SortedModel?) {
        mDbHandler!!.post {
            if (item != null)
                SpacesApp.base().lentaObjectDao()?.deleteInAllList(item.outerId, SpacesApp.instance.user!!.lentaTableNumber.toLong())
        }
    }

    /**
     * Only feed objects are saved, and ads or other models in the collection are skipped.
     */
    override fun saveItemsToDB(items: Collection<SortedModel>) {
        val modelsToSave = ArrayList<LentaObjectModel?>()
        for (item in items) {
            if (item is LentaObjectModel) {
                modelsToSave.add(item)
            }
        }
        LentaObjectModel.saveMany(modelsToSave)
    }

    /**
     * Either sort mode, built with a sort value, or author mode, built with author type and id,
     * which sets authored. The other mode's fields stay 0.
     */
    class InitParam : RecyclerController.InitParam {
        var sort = 0
        var authored: Boolean = false
        var authorId: Int = 0
        var authorType: Int = 0

        constructor(sort: Int) {
            this.sort = sort
        }

        constructor(authorType: Int, authorId: Int) {
            this.authored = true
            this.authorId = authorId
            this.authorType = authorType
        }

        /**
         * Produces a key such as "Aid=5;At=2" in author mode or "Sort=0" in sort mode.
         */
        override fun toString(): String {
            return if (authored) "Aid=" + authorId + ";At=" + authorType else "Sort=$sort"
        }
    }

    /**
     * first and second choose which ad position, if any, a page gets.
     */
    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset) {
        var first = true
        var second: Boolean = false

        /**
         * Restores the first-page state, so the next load counts as a fresh first page again.
         */
        override fun reset() {
            super.reset()
            first = true
            second = false
        }
    }

    companion object {

        /**
         * Shared by all controllers and pruned whenever a traversal finds a cleared reference.
         */
        val sInstances = ConcurrentLinkedQueue<WeakReference<LentaController>>()
        /**
         * Mutable, so changing these values changes paging and ad placement for every controller.
         */
        var DEFAULT_LIMIT = 20
        var FIRST_ADS_PLACE = 3
        var SECOND_ADS_PLACE = 1

        /**
         * Posts the action to the UI handler of each live controller. Entries that are cleared or
         * have no UI handler are dropped from the registry.
         */
        @JvmStatic
        fun applyToAllControllers(method: (LentaController) -> Unit) {
            val iterator = sInstances.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next().get()
                if (item == null || item.mUiHandler == null) {
                    iterator.remove()
                    continue
                }
                item.mUiHandler!!.post { method(item) }
            }
        }

        /**
         * The local table is wiped whether or not the server call succeeds, while the adapters are
         * cleared only on success. A failure is ignored.
         */
        fun deleteAll() {
            sDbHandler?.post {
                SpacesApp.base().lentaObjectDao()!!.deleteAll()
            }
            sNetworkHandler?.post {
                val params = ApiParams()
                params.put("Sure", 1)
                params.put("CK", SpacesApp.instance.ck)
                ApiQuery.post(ApiQuery.getAction("api/lenta"), "objectDelete", params)
                        .onSuccess { apiQuery, response ->
                            val iterator = sInstances.iterator()
                            while (iterator.hasNext()) {
                                val item = iterator.next().get()
                                if (item == null || item.mUiHandler == null) {
                                    iterator.remove()
                                    continue
                                }
                                item.mUiHandler!!.post { item.adapter.clear() }
                            }
                        }
                        .onFailure { apiQuery, errorType -> }
                        .execute()
            }
        }

        @JvmStatic
        fun deleteSubscribe(model: LentaObjectModel) {
            sDbHandler?.post {
                SpacesApp.base().lentaObjectDao()!!.deleteSubscribeObjects(model.authorType, model.authorId.toLong())
            }
            sNetworkHandler?.post {
                val params = ApiParams()
                params.put("Aid", model.authorId)
                params.put("At", model.authorType)
                params.put("CK", SpacesApp.instance.ck)
                ApiQuery.post(ApiQuery.getAction("api/lenta"), "authorDelete", params)
                        .onSuccess { apiQuery, response ->
                            val iterator = sInstances.iterator()
                            while (iterator.hasNext()) {
                                val item = iterator.next().get()
                                if (item == null || item.mUiHandler == null) {
                                    iterator.remove()
                                    continue
                                }
                                item.mUiHandler!!.post {
                                    val counter = Toolkit.Counter()
                                    val authorItems = ArrayList<LentaObjectModel>()
                                    item.adapter.applyToItems { sortedItem ->
                                        if (sortedItem is LentaObjectModel && sortedItem.authorId == model.authorId && sortedItem.authorType == model.authorType) {
                                            authorItems.add(sortedItem)
                                            counter!!.incr()
                                        }
                                    }
                                    if (!authorItems.isEmpty()) {
                                        for (i in authorItems!!) {
                                            item.removeItem(i)
                                        }
                                    }
                                    // reload as many entries as were removed
                                    val param = LoadParam(Math.min(counter!!.get(), DEFAULT_LIMIT), item!!.adapter.getContentItemsCount())
                                    // Cleared so the refill sends no "Enter" flag and gets no
                                    // first-page ad.
                                    param.first = false
                                    item.loadData(param)
                                }
                            }
                        }
                        .execute()
            }
        }

        @JvmStatic
        fun getItems(recordId: Int, offset: Int, model: LentaObjectModel) {
            sNetworkHandler!!.post {
                val params = ApiParams()
                params.put("Oid", recordId)
                params.put("O", offset)
                ApiQuery.post(ApiQuery.getAction("api/lenta"), "getItems", params)
                        .onSuccess { apiQuery, response ->
                            model.addItems(response.getJSONObject("items").getJSONArray("list"), response.getJSONObject("items").getJSONArray("tile"))
                        }
                        .execute()
            }
        }

        @JvmStatic
        fun onBlockAuthorUser(model: LentaObjectModel) {
            val iterator = sInstances.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next().get()
                if (item == null || item.mUiHandler == null) {
                    iterator.remove()
                    continue
                }
                item.mUiHandler!!.post {
                    val counter = Toolkit.Counter()
                    val authorItems = ArrayList<LentaObjectModel>()
                    item.adapter.applyToItems { sortedItem ->
                        if (sortedItem is LentaObjectModel && sortedItem.realAuthorId == model.realAuthorId && sortedItem.realAuthorType == model.realAuthorType) {
                            authorItems.add(sortedItem)
                            counter!!.incr()
                        }
                    }
                    if (!authorItems.isEmpty()) {
                        for (i in authorItems!!) {
                            item.removeItem(i)
                        }
                    }
                    // reload as many entries as were removed
                    val param = LoadParam(Math.min(counter!!.get(), DEFAULT_LIMIT), item!!.adapter.getContentItemsCount())
                    param.first = false
                    item.loadData(param)
                }
            }
        }

        @JvmStatic
        fun onDeleteSubscribeFromSubscribe(model: LentaSubscriptionModel, sortsEnabled:Boolean) {
            val iterator = sInstances.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next().get()
                if (item == null) {
                    iterator.remove()
                } else {
                    item.sortsEnabled = sortsEnabled
                    if (item.initParam!!.authored && item.initParam!!.authorId == model.authorId && item.initParam!!.authorType == model.authorType) {
                        item.mUiHandler.post { item.adapter.clear() }
                    } else
                        item.mUiHandler.post { (item.adapter as LentaFragment.LentaAdapter).sortTabsUpdate() }
                }
            }
        }
    }
}
