/*
 * Pages the current user's feed subscription list for a recycler adapter, reading pages from the
 * local database and from the "getAuthors" action of "api/lenta". The companion object sends
 * single calls to the same endpoint to add or remove an author and to read or save an author's
 * settings. Every live controller is kept in a shared registry of weak references, so that
 * deleting a subscription model removes it from each open list and then from the database. A
 * controller joins the registry when it is constructed and leaves it in destroy.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.CheckBoxModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.lenta.subscription.LentaSubscriptionModel
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue

class LentaSubscribesController(
    adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>, ip: InitParam
) : RecyclerController<LentaSubscribesController.InitParam, LentaSubscribesController.LoadParam>(adapter){
    companion object {
        @JvmStatic
        private val sInstances = ConcurrentLinkedQueue<WeakReference<LentaSubscribesController>>()

        /**
         * Page size for every new default LoadParam. It is shared by all instances, so changing it
         * only affects load params created afterwards.
         */
        private var DEFAULT_LIMIT = 30

        fun getDEFAULT_LIMIT(): Int {
            return DEFAULT_LIMIT
        }

        @Suppress("unused")
        fun setDEFAULT_LIMIT(value: Int) {
            DEFAULT_LIMIT = value
        }

        /**
         * удаление автора из подписки. снаружи
         */
        @JvmStatic
        fun delete(authorType: Int, authorId: Int, onSuccess: (readersCnt: String) -> Unit) {
            val asp = ApiParams()
            asp.put("Aid", authorId)
            asp.put("At", authorType)
            asp.put("CK", SpacesApp.getInstance().ck)
            // The server's readersCnt string is passed to the callback. No failure handler is
            // attached, so the callback runs only on success, and no open list or database row is
            // touched.
            ApiQuery.post(ApiQuery.getAction("api/lenta"), "authorDelete", asp)
                .onSuccess { code, js ->
                    onSuccess(js.getString("readersCnt"))
                }
                .execute()
        }

        /**
         * Same request shape as the outer delete, but with action authorAdd.
         */
        @JvmStatic
        fun add(authorType: Int, authorId: Int, onSuccess: (readersCnt: String) -> Unit) {
            val asp = ApiParams()
            asp.put("Aid", authorId)
            asp.put("At", authorType)
            asp.put("CK", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/lenta"), "authorAdd", asp)
                .onSuccess { code, js ->
                    onSuccess(js.getString("readersCnt"))
                }
                .execute()
        }

        /**
         * Runs on sNetworkHandler, which must already be set. On success it removes the model from
         * every open controller, deletes it from the database for all lists, tells LentaController
         * whether sorting is enabled, and then calls the optional callback.
         */
        @JvmStatic
        fun delete(model: LentaSubscriptionModel, onSuccess: (() -> Unit)? = null) {
            sNetworkHandler!!.post {
                val asp = ApiParams()
                asp.put("Aid", model.authorId)
                asp.put("At", model.authorType)
                asp.put("CK", SpacesApp.getInstance().ck)
                ApiQuery.post(ApiQuery.getAction("api/lenta"), "authorDelete", asp)
                    .onSuccess { code, js ->
                        // пробежаться по всем инстансам и удалить этого автора
                        val iter = sInstances.iterator()
                        while (iter.hasNext()) {
                            val it = iter.next()
                            val controller = it.get()
                            if (controller != null && controller.mUiHandler != null) {
                                controller.mUiHandler!!.post {
                                    // Posting to each controller's own UI handler keeps adapter
                                    // changes on that controller's thread.
                                    controller.removeItem(model)
                                }
                            } else {
                                // An entry is dropped when its controller has been collected or
                                // has no UI handler. A controller dropped this way no longer
                                // receives later removals.
                                iter.remove()
                            }
                        }


                        // удалить из бд у этого пользователя
                        sDbHandler!!.post {
                            SpacesApp.base().lentaSubscribeDao().deleteInAllList(model.outerId)
                        }
                        // A missing sortsEnabled reads as 0, which counts as disabled.
                        val sortsEnabled = js.optInt("sortsEnabled", 0)
                        LentaController.onDeleteSubscribeFromSubscribe(model, sortsEnabled > 0)
                        if (onSuccess != null) onSuccess()
                    }
                    .execute()
            }

        }


        @JvmStatic
        fun updateSettings(authorType: Int, authorId: Int, types: Set<Int>, comForums: ArrayList<String>, onSuccess: () -> Unit) {
            val asp = ApiParams()
            asp.put("Aid", authorId)
            asp.put("At", authorType)
            asp.put("CK", SpacesApp.getInstance().ck)
            asp.put("TyPes", types)
            // Each forum string becomes its own parameter set to 1. For example, ["a","b"] adds
            // a=1 and b=1 next to TyPes.
            for (com in comForums) {
                asp.put(com, 1)
            }
            ApiQuery.post(ApiQuery.getAction("api/lenta"), "updateSettings", asp)
                .onSuccess { code, js ->
                    onSuccess()
                }
                .execute()
        }

        @JvmStatic
        fun getSettingsForm(authorType: Int, authorId: Int, onSuccess: (inputs: ArrayList<CheckBoxModel>, needDeleteButton: Boolean) -> Unit) {
            val asp = ApiParams()
            asp.put("Aid", authorId)
            asp.put("At", authorType)
            asp.put("CK", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/lenta"), "getSettingsForm", asp)
                .onSuccess { code, js ->
                    val form = js.getJSONObject("form")
                    val inputs = ArrayList<CheckBoxModel>()
                    val inputsArray = form.getJSONArray("inputs")
                    // Each element of form.inputs becomes one CheckBoxModel, in server order.
                    // needDeleteButton is true only when it equals 1, and a missing value counts
                    // as false.
                    for (i in 0 until inputsArray.length()) {
                        inputs.add(CheckBoxModel(inputsArray.getJSONObject(i)))
                    }
                    onSuccess(inputs, js.optInt("needDeleteButton", 0) == 1)
                }
                .execute()
        }
    }

    /**
     * Set by the failure callback and checked once execute returns. It is cleared at the start of
     * each network load.
     */
    private var mNetworkException: LoadException? = null

    class LoadParam(
            limit: Int,
            offset: Int
    ) : RecyclerController.LoadParam(limit, offset) {
        /**
         * reset restores this flag to true together with the base reset.
         */
        var first = true
        override fun reset() {
            super.reset()
            first = true
        }
    }

    class InitParam : RecyclerController.InitParam {
        /**
         * 0 is the default, and in that case no List parameter is sent to the server.
         */
        var list = 0
        constructor(): super()
        constructor(list: Int): super() {
            this.list = list
        }

        override fun toString(): String {
            return "List=$list"
        }
    }

    init {
        // Registering before super.init makes the instance reachable by delete(model) from the
        // moment it is constructed.
        sInstances.add(WeakReference(this))
        super.init(ip)
    }

    override fun createDefaultLoadParams(): LoadParam {
        return LoadParam(DEFAULT_LIMIT, 0)
    }

    override fun destroy() {
        super.destroy()
        // Removes this controller and any cleared references from the registry.
        var iter = sInstances.iterator()
        while (iter.hasNext()) {
            val it = iter.next()
            val controller = it.get()
            if (controller == null || controller == this) {
                iter.remove()
            }
        }
    }

    override fun loadFromDB(loadParam: LoadParam): List<LentaSubscriptionModel> {
        val dao = SpacesApp.base().lentaSubscribeDao()

        // Needs a signed-in user. It reads one window of rows, given by offset and limit, for that
        // user and this list.
        val users = dao.getSubscribes(
                SpacesApp.getInstance().user!!.userId.toLong(),
                this.initParam!!.list,
                loadParam.offset,
                loadParam.limit
        )

        val ret = ArrayList<LentaSubscriptionModel>()
        for (it in users) {
            ret.add(LentaSubscriptionModel.fromEntity(it))
        }
        return ret
    }

    @Throws(LoadException::class)
    override fun loadFromNetwork(loadParam: LoadParam): ControllerList<LentaSubscriptionModel> {
        // Cleared here so an error from an earlier load cannot be thrown again.
        mNetworkException = null
        val ret = ControllerList<LentaSubscriptionModel>()
        val asp = ApiParams()
        if (this.initParam!!.list != 0) {
            asp.put("List", this.initParam!!.list)
        }
        asp.put("L", loadParam.limit)
        asp.put("O", loadParam.offset)
        ApiQuery.post(ApiQuery.getAction("api/lenta"), "getAuthors", asp)
            .onSuccess { code, js ->
                val authors = js.getJSONArray("authors_list")
                val count = authors.length()
                // парсим авторов
                for (i in 0 until count) {
                    val type = authors.getJSONObject(i).getInt("author_type")
                    val subscriptionModel = LentaSubscriptionModel.getModelByType(type)
                    // Authors whose author_type has no matching model are skipped, so the result
                    // can be shorter than authors_list.
                    if (subscriptionModel != null) {
                        subscriptionModel.setAttributes(authors.getJSONObject(i))
                        subscriptionModel.setList(this.initParam!!.list)
                        ret.add(subscriptionModel)
                    }
                }
                val count_subscribes = js.getInt("subscriptions_cnt")
                // Marks the last page. For example, offset 30, limit 30 and subscriptions_cnt 55
                // give 60 >= 55, so full becomes false.
                if (loadParam.offset + loadParam.limit >= count_subscribes) {
                    ret.full = false
                }

            }
            .onFailure { code, js ->
                if (js != null) {
                    SpacesApp.getInstance().showToast(ApiQuery.getCodeString(js), Toast.LENGTH_SHORT)
                    mNetworkException = LoadException(ApiQuery.getCodeString(js))
                }
            }
            .execute()

        if (mNetworkException != null) {
            throw mNetworkException!!
        }
        return ret
    }

    fun onRefresh() {
        // Clears the no-more-data flag so that paging can start again after a refresh.
        setNoMoreData(false)
    }

    override fun prepareParams(loadParam: LoadParam) {
        if (!loadParam.prepared) {
            // Params that are not yet prepared continue after the items already shown. For
            // example, 30 items in the adapter give offset 30.
            loadParam.offset = adapter.size()
        }
    }

    override fun removeItemFromCache(item: SortedModel?) {
        // Runs on the database handler and deletes the row from all lists by outerId. A null item
        // does nothing.
        mDbHandler.post {
            if (item != null)
                SpacesApp.base().lentaSubscribeDao().deleteInAllList(item.outerId)
        }

    }

    override fun saveItemsToDB(items: Collection<SortedModel>) {
        val models = ArrayList<LentaSubscriptionModel>()
        for (it in items) {
            // Only subscription models are saved, and any other items are skipped.
            if (it is LentaSubscriptionModel) {
                models.add(it)
            }
        }
        LentaSubscriptionModel.saveMany(models)
    }
}
