/*
 * Drives a paged shared-zone listing of directories, files, videos and ad slots, plus a picker
 * mode that lists the directories a given file can be added into. Both modes post to the
 * api/shared_zone action and turn the JSON into models in a ControllerList, sending headers,
 * links, locations and pagination to the FilesAdapter as side effects. prepareParams derives the
 * offset from currentPage and from limit, which the first loaded page sets, before loadFromNetwork
 * runs. Only directory models go to or come from the local sharedZoneDao cache. The companion
 * object holds two standalone requests that check a file and add it to a directory.
 */
package com.mt.app.spaces.controllers

import android.os.Parcelable
import android.text.TextUtils
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.shared_zone.fragments.SharedZoneFilesFragment
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.FileInlineModel
import com.mt.app.spaces.models.files.dir.DirInlineModel
import com.mt.app.spaces.models.files.list.FileListModel
import com.mt.app.spaces.models.lenta.LentaSubscriptionLinkModel
import com.mt.app.spaces.models.shared_zone.SharedZoneDirModel
import com.mt.app.spaces.views.LocationView
import java.util.HashSet
import java.util.LinkedList
import org.json.JSONArray
import org.json.JSONObject

class SharedZoneController(adapter: SharedZoneFilesFragment.FilesAdapter, ip: InitParam) :
        RecyclerController<SharedZoneController.InitParam, SharedZoneController.LoadParam>(adapter) {
    /**
     * Holds a failure from the request's onFailure callback until loadFromNetwork rethrows it; it
     * is cleared before the throw so a later load does not see it again.
     */
    private var mNetworkException: LoadException? = null

    /**
     * Page size measured in files: on a first load it becomes the number of non-null files
     * returned, and prepareParams multiplies it by the page index to get the offset.
     */
    var limit: Int = 0

    /**
     * One-based page index sent as "P"; a value above 1 with no pagination block makes the adapter
     * report a bad page.
     */
    var currentPage = 1

    companion object {
        @JvmStatic
        fun checkFileForAdd(fileType: Int, fileId: Int, dirId: Int, onSuccess: ((CheckFileForAddModel) -> Unit)?) {
            val apiParams = ApiParams()
            apiParams.put("Fi", fileId)
            apiParams.put("Ft", fileType)
            apiParams.put("Dir", dirId)
            ApiQuery
                    .post(ApiQuery.getAction("api/shared_zone"), "checkFileForAdd", apiParams)
                    .onSuccess { code, result ->
                        if (null != result) {
                            val res = CheckFileForAddModel()
                            res.setAttributes(result)
                            onSuccess?.invoke(res)
                        }
                    }
                    .execute()
        }

        /**
         * Sends the directory as "D" where checkFileForAdd uses "Dir", and adds the app's CK
         * value; the success callback ignores the response body.
         */
        fun addFile(fileType: Int, fileId: Int, dirId: Int, onSuccess: Command?) {
            val apiParams = ApiParams()
            apiParams.put("Fi", fileId)
            apiParams.put("Ft", fileType)
            apiParams.put("D", dirId)
            val ck = SpacesApp.getInstance().ck
            apiParams.put("CK", ck)
            ApiQuery
                    .post(ApiQuery.getAction("api/shared_zone"), "addFile", apiParams)
                    .onSuccess { code, result -> onSuccess?.execute() }
                    .execute()
        }

        /**
         * Page size for users who are not signed in; signed-in users get their own itemsPerPage in
         * createDefaultLoadParams.
         */
        var DEFAULT_LIMIT: Int = 10
    }

    init {

        // Later methods read initParam with !!, so they rely on it being set here before any load
        // runs.
        init(ip)
    }

    override val adapter: SharedZoneFilesFragment.FilesAdapter
        get() = super.adapter as SharedZoneFilesFragment.FilesAdapter

    // Switches the list the next load requests
    fun setType(listType: Int, dirId: Int) {
        // Changes initParam in place and does not reset paging, so the caller decides whether to
        // reload.
        initParam!!.listType = listType
        initParam!!.dirId = dirId
    }

    override fun createDefaultLoadParams(): LoadParam {
        val defLimit: Int = if (AppAccountManager.getInstance().isAuth) {
            SpacesApp.getInstance().user!!.itemsPerPage
        } else {
            DEFAULT_LIMIT
        }

        // Starts at offset 0, so prepareParams leaves firstLoad true unless currentPage and limit
        // push the offset past zero.
        val param = LoadParam(defLimit, 0)
        param.paged = true
        return param
    }

    /**
     * Maps each parentDirs entry to a breadcrumb item in array order; "shared_dir" and "name" must
     * be present or getInt/getString throws, while a missing "url" becomes an empty string.
     */
    fun getLocation(dirs: JSONArray): ArrayList<LocationView.LocationItem> {
        val result = ArrayList<LocationView.LocationItem>()
        val count = dirs.length()
        for (i in 0 until count) {
            val item = dirs.getJSONObject(i)
            result.add(LocationView.LocationItem(item.getInt("shared_dir"),
                item.getString("name"), item.optString("url", "")))
        }
        return result
    }

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<BaseModel> {
        // The callbacks fill this list and mNetworkException, and the code after execute reads
        // both, so it relies on the request having finished by the time execute returns.
        val data = ControllerList<BaseModel>()
        val initParam = initParam!!
        // Picker mode: fileType and fileId are dereferenced with !!, so the add constructor must
        // have been given non-null values.
        if (initParam.add) {
            val params = ApiParams()
            params.put("D", initParam.dirId)
            params.put("Ft", initParam.fileType!!)
            params.put("Fi", initParam.fileId!!)
            ApiQuery
                    .post(ApiQuery.getAction("api/shared_zone"), "listForAdd", params)
                    .onSuccess { code: Int, result: JSONObject ->

                        if (result.optInt("canAdd", 0) > 0) {
                            adapter.addMessageForAdd(result.getString("addMessage"))
                        } else {
                            val dirs = result.getJSONArray("dirs")

                            for (i in 0 until dirs.length()) {
                                val model = SharedZoneDirModel(dirs.getJSONObject(i))
                                data.add(model)
                            }
                            adapter.addLocation(getLocation(result.getJSONArray("parentDirs")))
                        }
                        // The picker result is always marked as not full, whatever it returns.
                        data.full = false
                    }
                    .onFailure { code, result ->
                        if (null != result) {
                            mNetworkException = LoadException(ApiQuery.getCodeString(result))
                        }
                    }
                    .execute()

        } else {
            val params = ApiParams()
            params.put("Li", initParam.dirId)
            params.put("Lt", initParam.listType!!)
            params.put("O", loadParam.offset)
            params.put("P", currentPage)

            ApiQuery
                    .post(ApiQuery.getAction("api/shared_zone"), "list", params)
                    .onSuccess { code: Int, result: JSONObject ->

                        val tileView = result.optInt("tileView", 0) > 0
                        // The tile flag decides the ad layout and which loop parses files below:
                        // every 12th file in tile view, every 4th in list view.
                        adapter.setupAds(tileView)

                        val count = result.getInt("count")
                        val files = result.getJSONArray("files")
                        var adscount: Int = 0
                        // Directories, root links or the terminal header, and the leading ad exist
                        // only on the first page; prepareParams clears firstLoad once the offset
                        // is above 0.
                        if (loadParam.firstLoad) {
                            var hasItems = false
                            val dirs = result.getJSONArray("dirs")

                            var i = 0
                            val j = dirs.length()
                            while (i < j) {
                                hasItems = true
                                val model = SharedZoneDirModel(dirs.getJSONObject(i))
                                data.add(model)

                                i++
                            }
                            // Directory 0 is the root and gets the search and moderator links; any
                            // other directory gets primary tabs, and a terminal header too when it
                            // has no subdirectories and the response carries subscrInfo.
                            if (initParam.dirId == 0) {
                                adapter.addRootLinks(result.getString("fileSearchURL"), result.getString("musicSearchURL"), result.getString("moderatorsURL"))
                            } else {
                                if (!hasItems && result.has("subscrInfo")) {
                                    val lsm = LentaSubscriptionLinkModel()
                                    val subInfo = result.getJSONObject("subscrInfo")
                                    lsm.setAttributes(subInfo)
                                    adapter.addTerminalHeader(result.getString("dirName"),
                                            result.optInt("adult", 0) > 0, result.getString("addFileURL"), lsm)
                                }
                                adapter.addPrimaryTabs(TextUtils.isEmpty(result.optString("dirName")))
                            }
                            adapter.isTileView(tileView)
                            // One leading ad with id 0 is added only when the page has both
                            // subdirectories and files, and the user is a guest or has not turned
                            // ads off; it gets the largest long value as its sort value.
                            if (hasItems && files.length() > 0)
                                if (AppAccountManager.getInstance().isAuth) {
                                    if (!SpacesApp.getInstance().user!!.isReklamaOff) {
                                        val model = AdsModel(0)
                                        model.sortValue = Long.MAX_VALUE.toDouble()
                                        model.outerId = 0
                                        data.add(model)
                                        loadParam.adsCnt++
                                    }
                                } else {
                                    val model = AdsModel(0)
                                    model.sortValue = Long.MAX_VALUE.toDouble()
                                    model.outerId = 0
                                    data.add(model)
                                    loadParam.adsCnt++
                                }
                        }

                        // An explicit JSON null counts as missing, so a page past the first with
                        // no pagination block is reported through badPagePagination.
                        if (result.has("pagination") && !result.isNull("pagination")) {
                            val nav = PaginationModel()
                            nav.setAttributes(result.getJSONObject("pagination"))
                            adapter.setPagination(nav)
                        } else if (currentPage > 1) {
                            adapter.badPagePagination(currentPage)
                        }
                        // для плейлиста и видосов делаем плейлист видосов внешним
                        if (tileView) {
                            var i = 0
                            val j = files.length()
                            // At most three ads per response, never after the last array element,
                            // each with the next ad id and the sort value of the item added just
                            // before it.
                            adscount = 0
                            while (i < j) {
                                if (!files.isNull(i)) {
                                    loadParam.filesCnt++
                                    val videoModel = Toolkit.getAttachmentFromMail(JSONObject(files.getString(i)))
                                    if (null != videoModel) {
                                        videoModel.setExternalPlaylist(true)
                                        data.add(videoModel)
                                    }
                                    if (loadParam.filesCnt % 12 == 0) {
                                        if (AppAccountManager.getInstance().isAuth) {
                                            if (SpacesApp.getInstance().user!!.isReklamaOff) {
                                                // The index has to be advanced by hand here, because
                                                // continue in a while loop skips the i++ at the
                                                // bottom.
                                                i++
                                                continue
                                            }
                                        }
                                        if (adscount < 3 && i != files.length() - 1) {
                                            val modelA = AdsModel(loadParam.adsCnt)
                                            modelA.sortValue = data[data.size - 1].sortValue
                                            modelA.outerId = loadParam.adsCnt
                                            adscount++
                                            data.add(modelA)
                                            loadParam.adsCnt++
                                        }
                                    }
                                }
                                i++
                            }
                        }
                        else
                            for (i in 0 until files.length()) {
                                if (!files.isNull(i)) {
                                    loadParam.filesCnt++

                                    val remoteObjString = files.getString(i)
                                    val o = JSONObject(remoteObjString)
                                    if (o.has("player")) {
                                        val remoteObj = JSONObject(files.getString(i))
                                        val videoModel = Toolkit.getAttachmentFromMail(remoteObj)
                                        if (null != videoModel)
                                            data.add(videoModel)
                                    } else {
                                        val m = FileListModel(o)
                                        data.add(m)
                                    }

                                    // Same ad rule as the tile view with a spacing of 4: e.g.
                                    // after five files on a first page an ad is added after the
                                    // 4th, unless the 4th is the last element.
                                    if (loadParam.filesCnt % 4 == 0) {
                                        if (AppAccountManager.getInstance().isAuth) {
                                            if (SpacesApp.getInstance().user!!.isReklamaOff) {
                                                continue
                                            }
                                        }
                                        if (adscount < 3 && i != files.length() - 1) {
                                            val modelA = AdsModel(loadParam.adsCnt)
                                            modelA.outerId = loadParam.adsCnt
                                            modelA.sortValue = data[data.size - 1].sortValue
                                            adscount++
                                            data.add(modelA)
                                            loadParam.adsCnt++
                                        }
                                    }
                                }
                            }
                        if (loadParam.firstLoad)
                            // On a first load the offset is 0, so filesCnt is just this page's
                            // non-null file count; it fixes the page size used for later offsets.
                            limit = loadParam.filesCnt

                        // Marks the end of the data when the page is empty or offset plus the load
                        // limit reaches the server's total, e.g. offset 20, limit 20 and count 35.
                        if (files.length() == 0 || loadParam.offset + loadParam.limit >= count) {
                            data.full = false
                        }
                        adapter.commonLocation(getLocation(result.getJSONArray("parentDirs")))
                    }
                    .onFailure { code: Int, result: JSONObject? ->
                        if (null != result) {
                            mNetworkException = LoadException(ApiQuery.getCodeString(result))
                        }
                    }.execute()
        }
        // Copying to a local and clearing the field before throwing keeps a failure from leaking
        // into the next call.
        val networkException = mNetworkException
        mNetworkException = null
        if (null != networkException)
            throw networkException
        return data
    }

    /**
     * Asks for the current directory's child list again and returns fresh models only for
     * directories already shown; ids the server sent that were not shown are ignored.
     */
    override fun refreshItems(loadParam: LoadParam, models: Set<SortedModel>): List<SharedZoneDirModel> {
        val result = ArrayList<SharedZoneDirModel>()
        val dirIds = HashSet<Int>()
        for (item in models)
            if (item is SharedZoneDirModel)
                dirIds.add(item.outerId)

        val params = ApiParams()
        val initParam = initParam!!
        params.put("Dir", initParam.dirId)
        // Filled inside the success callback with ids shown before but missing from the response;
        // if the request fails it stays empty, so nothing is removed.
        val toRemove = LinkedList<Int>()
        ApiQuery
                .post(ApiQuery.getAction("api/shared_zone"), "dirList", params)
                .onSuccess { i: Int, jsonObject: JSONObject ->
                    val finded = ArrayList<Int>()
                    val dirs = jsonObject.getJSONArray("dirs")
                    for (a in 0 until dirs.length()) {
                        val d = SharedZoneDirModel()
                        val obj = dirs.getJSONObject(a)
                        d.setAttributes(obj)
                        if (dirIds.contains(d.outerId)) {
                            result.add(d)
                            finded.add(d.outerId)
                        }
                    }
                    for (dirId in dirIds) {
                        if (!finded.contains(dirId))
                            toRemove.add(dirId)
                    }
                }.execute()

        if (!toRemove.isEmpty())
            // The removal runs on the database handler, which then posts the adapter update to the
            // UI thread.
            mDbHandler.post { removeItemsFromCache(toRemove) }
        return result
    }

    private fun removeItemsFromCache(remove: List<Int>) {
        // Deletes the rows first, then removes the adapter models whose outerId is in the list;
        // each model is cast to SortedModel.
        SpacesApp.base().sharedZoneDao().deleteDirectories(remove)
        mUiHandler.post {
            adapter.removeItems({ model ->
                remove.contains((model as SortedModel).outerId)
            })
        }
    }

    fun onRefresh() {
        // Only clears the no-more-data flag; currentPage and limit are left as they are.
        setNoMoreData(false)
    }

    override fun loadFromDB(loadParam: LoadParam): List<SharedZoneDirModel> {
        val res = ArrayList<SharedZoneDirModel>()
        val ip = initParam!!
        // Only the default list type 0 (or the picker, whose listType is null) is cached, and only
        // its first page is read from the database.
        if (null != ip.listType) {
            if (ip.listType != 0) {
                return res
            }
        }
        if (loadParam.firstLoad) {
            val dao = SpacesApp.base().sharedZoneDao()
            val entities = dao.getDirectories(ip.dirId.toLong())
            for (e in entities) {
                val m = SharedZoneDirModel.fromEntity(e)
                res.add(m)
            }
        }
        return res
    }

    override fun removeItemFromCache(item: SortedModel?) {
        mDbHandler.post {
            // A null item or any model that is not a directory is ignored, since only directories
            // are stored.
            if (item is SharedZoneDirModel) {
                SpacesApp.base().sharedZoneDao().delete(item.entity)
            }
        }
    }

    /**
     * Files, videos and ads are dropped here, so only directories reach the cache; an empty list
     * is still passed to saveMany.
     */
    override fun saveItemsToDB(items: Collection<SortedModel>) {
        val sharedZoneDirs = ArrayList<SharedZoneDirModel>()
        for (item in items)
            if (item is SharedZoneDirModel)
                sharedZoneDirs.add(item)
        SharedZoneDirModel.saveMany(sharedZoneDirs)
    }

    override fun prepareParams(loadParam: LoadParam) {
        // Runs once per LoadParam. With limit 20 and currentPage 3 the offset is 40, filesCnt
        // starts at 40 to keep ad spacing, and firstLoad turns false.
        if (!loadParam.prepared) {
            loadParam.offset = limit * (currentPage - 1)
            loadParam.filesCnt = loadParam.offset
            // Ad ids continue from the number of ads the adapter already holds, so new ads do not
            // repeat earlier outerIds.
            loadParam.adsCnt = adapter.adsCnt()
            if (loadParam.offset > 0)
                loadParam.firstLoad = false
        }
    }

    /**
     * The first constructor selects picker mode with add = true; the second selects list mode,
     * where listType drives the "Lt" parameter and the cache check in loadFromDB.
     */
    class InitParam : RecyclerController.InitParam {
        var fileType: Int? = null
        var fileId: Int? = null
        var dirId: Int = 0
        var add: Boolean = false
        var listType: Int? = null

        constructor(dirId: Int, fileType: Int?, fileId: Int?) {
            this.fileType = fileType
            this.fileId = fileId
            this.dirId = dirId
            this.add = true
        }

        // list
        constructor(listType: Int?, dirId: Int) {
            this.listType = listType
            this.dirId = dirId
            this.add = false
        }

        override fun toString(): String {
            // Only the directory id is shown; the mode, list type and file fields are left out.
            return "Li=$dirId"
        }
    }

    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset) {

        var firstLoad = true
        var adsCnt: Int = 0
        var filesCnt: Int = 0

        /**
         * Restores the first-load state and both counters, so the next load starts with the
         * leading ad and ad spacing from zero.
         */
        override fun reset() {
            super.reset()
            this.firstLoad = true
            this.adsCnt = 0
            this.filesCnt = 0
        }
    }

    /**
     * Result of checkFileForAdd: the directory and file widgets, a karma notice and a rules link,
     * each filled from the JSON key given in its ModelField annotation.
     */
    class CheckFileForAddModel : BaseModel() {
        @ModelField(json = Contract.DIR_WIDGET)
        var dir: DirInlineModel? = null
            private set

        @ModelField(json = Contract.FILE_WIDGET)
        var file: FileInlineModel? = null
            private set
        @ModelField(json = Contract.KARMA_NOTICE)
        var karmaNotice: String? = null
            private set
        @ModelField(json = Contract.SZ_RULES_URL)
        var sZRulesLink: String? = null
            private set

        @Throws(CloneNotSupportedException::class)
        public override fun clone(): Any {
            return super.clone()
        }

        /**
         * Defaults clear both widgets to null and the strings to empty, so text fields missing
         * from the response read as "" rather than null.
         */
        override fun init() {
            super.init()
            dir = null
            file = null
            karmaNotice = ""
            sZRulesLink = ""
        }

        companion object {
            /**
             * Lets the model be passed in a Parcel through the shared PJModel creator.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<CheckFileForAddModel>()
        }

        /**
         * JSON keys of the check response, used by the ModelField annotations above.
         */
        object Contract : BaseModel.Contract() {
            const val DIR_WIDGET = "dirWidget"
            const val FILE_WIDGET = "fileWidget"
            const val KARMA_NOTICE = "karmaNotice"
            const val SZ_RULES_URL = "sharedZoneRulesURL"
        }
    }
}
