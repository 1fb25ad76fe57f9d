/*
 * Loads file search results page by page into the search results list, mixing ad entries in among
 * the files, and also offers static calls for search clusters, the search token and query
 * suggestions. prepareParams first turns currentPage and limit into an offset and seeds the file
 * and ad counters, then loadFromNetwork sends the search request and builds the models.
 * loadFromNetwork also passes pagination to the adapter and marks the list as not full when the
 * results run out. Failures are stored in mNetworkException by the failure callback and thrown
 * after execute returns. The companion's filesSearchToken is shared state: obtainFileSearchToken
 * fills it and every search request sends it.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.search.fragments.SearchResultsFragment
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.list.FileListModel
import com.mt.app.spaces.models.search.SearchClusterModel

class SearchController(adapter: SearchResultsFragment.SearchAdapter, ip: InitParam) : RecyclerController<SearchController.InitParam, SearchController.LoadParam>(adapter) {
    /**
     * One-based page number; page 3 with a limit of 20 starts at offset 40.
     */
    var currentPage = 1
    /**
     * Set on the first load to the number of files that came back, and used by prepareParams as
     * the page size.
     */
    var limit: Int = 0
    private var mNetworkException: LoadException? = null

    init {
        super.init(ip)
    }

    override val adapter: SearchResultsFragment.SearchAdapter
        get() {
            return super.adapter as SearchResultsFragment.SearchAdapter
        }

    /**
     * Uses the signed-in user's itemsPerPage, or DEFAULT_LIMIT when no one is signed in, always
     * starting at offset 0.
     */
    override fun createDefaultLoadParams(): LoadParam {
        return LoadParam(
                if (AppAccountManager.instance.isAuth) {
                    SpacesApp.instance.user!!.itemsPerPage
                } else DEFAULT_LIMIT,
                0).apply {
            paged = true
        }
    }

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<BaseModel> {
        // Cleared on each call so an error from an earlier load is not thrown again.
        mNetworkException = null
        val arrayObject = ControllerList<BaseModel>()
        val bp = ApiParams()
        bp.put("stt", filesSearchToken)
        bp.put("word", initParam!!.query)
        bp.put("Slist", initParam!!.searchList)
        bp.put("A", initParam!!.adultBlock)
        bp.put("O", (currentPage - 1) * loadParam.limit)
        ApiQuery.post(ApiQuery.getAction("api/files"), "search", bp).onSuccess { _, response ->
            adapter.setupAds()
            with(response) {
                val count = getInt("count")
                val files = getJSONArray("files")
                var adCountPoint = 0

                with(files) {
                    for (i in 0 until length()) {
                        if (getJSONObject(i).has("player")) {
                            Toolkit.getAttachmentFromMail(getJSONObject(i))?.also { attachment ->
                                attachment.sortValue = (loadParam.offset + i) * (-1).toDouble() - 2
                                arrayObject.add(attachment)
                            }
                        } else {
                            FileListModel(getJSONObject(i)).also {
                                it.sortValue = (loadParam.offset + i) * (-1).toDouble() - 2
                                arrayObject.add(it)
                            }
                        }
                        // Because prepareParams seeds filesCnt with the offset, the
                        // every-fourth-file rule carries on across pages instead of restarting at
                        // each page.
                        loadParam.filesCnt++

                        // An ad after every fourth file, at most three per page and never after the last file
                        if (loadParam.filesCnt % 4 == 0 && (!AppAccountManager.instance.isAuth || !SpacesApp.instance.user!!.isReklamaOff) && adCountPoint < 3 && i != this.length() - 1) {
                            AdsModel(loadParam.adsCnt).apply {
                                outerId = loadParam.adsCnt
                                // The ad takes the sort value of the file just added, so it sorts
                                // next to that file.
                                sortValue = arrayObject[arrayObject.size - 1]!!.sortValue
                            }.also {
                                arrayObject.add(it)
                                loadParam.adsCnt++
                                adCountPoint++
                            }
                        }
                    }
                }

                // Only the first page fixes the page size used to compute later offsets.
                if (loadParam.firstLoad) {
                    limit = loadParam.filesCnt
                }

                if (has("pagination") && !isNull("pagination")) {
                    adapter.setPagination(PaginationModel().apply {
                        attributes = getJSONObject("pagination")
                    })
                } else if (currentPage > 1) {
                    adapter.badPagePagination(currentPage)
                }
                // Ends loading once a page is empty or the total is reached; offset 40 with limit
                // 20 and count 55 gives 60 >= 55.
                if (files.length() == 0 || loadParam.offset + loadParam.limit >= count) {
                    arrayObject.full = false
                }
            }
        }.onFailure { _, response ->
            if (response == null) {
                return@onFailure
            }
            mNetworkException = LoadException(ApiQuery.getCodeString(response))
        }.execute()

        if (mNetworkException != null) {
            throw mNetworkException as Throwable
        }
        return arrayObject
    }

    fun onRefresh() {
        setNoMoreData(false)
    }

    override fun prepareParams(loadParam: LoadParam) {
        // Params already prepared keep the offset and counters they were given.
        if (loadParam.prepared) return

        loadParam.offset = (currentPage - 1) * limit
        loadParam.filesCnt = loadParam.offset
        with (adapter) {
            // Ad numbering continues from the ads the adapter already holds, so ad ids stay
            // distinct across pages.
            loadParam.adsCnt = adsCnt()
        }
        // Any page after the first must not overwrite limit in loadFromNetwork.
        if (loadParam.offset > 0) {
            loadParam.firstLoad = false
        }
    }

    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset) {
        var filesCnt = 0
        var adsCnt = 0
        var firstLoad = true

        /**
         * Restores the counters to their first-page state along with the base fields.
         */
        override fun reset() {
            super.reset()
            filesCnt = 0
            adsCnt = 0
            firstLoad = true
        }
    }

    class InitParam(var query: String, var searchList: Int, var adultBlock: Boolean) : RecyclerController.InitParam() {
        override fun toString(): String {
            // Gives the parameters in query-string form, for example word=cats&Slist=1&A=false.
            return "word=$query&Slist=$searchList&A=$adultBlock"
        }
    }

    /**
     * Outcome codes passed as the first argument to the callback of getFileSearchClusters.
     */
    object FILE_SEARCH_RESULT {
        const val SUCCESS = 0
        const val NO_SEARCH = 1
        const val NOT_FOUND = 2
        const val OUTDATED = 3
    }

    companion object {
        const val DEFAULT_LIMIT = 20
        var filesSearchToken = ""

        /**
         * Maps the no_search and not_found flags to their codes with an empty list; otherwise it
         * builds one SearchClusterModel per element of the clusters array and reports SUCCESS.
         */
        fun getFileSearchClusters(query: String, adult: Boolean, onSuccess: (result: Int, list: List<SearchClusterModel>) -> Unit) {
            val bp = ApiParams()
            bp.put("word", query)
            bp.put("A", adult)
            bp.put("stt", filesSearchToken)
            ApiQuery.post(ApiQuery.getAction("api/files"), "search", bp).onSuccess { _, response ->
                when {
                    response.optInt("no_search",0) == 1 -> onSuccess(FILE_SEARCH_RESULT.NO_SEARCH, ArrayList())
                    response.optInt("not_found", 0) == 1 -> onSuccess(FILE_SEARCH_RESULT.NOT_FOUND, ArrayList())
                    else -> {
                        ArrayList<SearchClusterModel>().also { result ->
                            with (response) {
                                with (getJSONArray("clusters")) {
                                    for (i in 0 until length()) {
                                        result.add(SearchClusterModel().apply {
                                            attributes = getJSONObject(i)
                                        })
                                    }
                                }
                            }
                            onSuccess(FILE_SEARCH_RESULT.SUCCESS, result)
                        }
                    }
                }
            }.onFailure { _, response ->
                if (response == null) return@onFailure
                // Error code 9019 is reported as OUTDATED; any other error only shows a toast, and
                // the callback is not called.
                if (response.getInt("code") == 9019) {
                    onSuccess(FILE_SEARCH_RESULT.OUTDATED, ArrayList())
                } else {
                    SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                }
            }.execute()
        }

        /**
         * Stores the returned token for later search calls; a failure leaves the previous token in
         * place.
         */
        fun obtainFileSearchToken() {
            ApiQuery.post(ApiQuery.getAction("api/files"), "getSearchToken", ApiParams()).onSuccess { _, response ->
                filesSearchToken = response.getString("token")
            }.execute()
        }

        /**
         * Passes every string in the response's result array to the callback, in order.
         */
        fun getSuggestions(text: String, onSuccess: (result: List<String>) -> Unit) {
            ApiQuery.post(ApiQuery.getAction("api/search"), "getSuggestions", ApiParams().apply {
                put("q", text)
            }).onSuccess { _, response ->
                onSuccess(ArrayList<String>().apply {
                    with (response.getJSONArray("result")) {
                        for (i in 0 until length()) {
                            add(getString(i))
                        }
                    }
                })
            }.execute()
        }
    }
}
