/*
 * Loads search results from api/user_groups one page at a time for a recycler list, turning each
 * JSON entry into a group, user or email model. The constructor passes the InitParam to the base
 * controller. prepareParams sets each page's offset from the adapter size. loadFromNetwork then
 * sends the search settings with limit and offset and collects the models. A failure is stored in
 * mNetworkException by the failure callback and rethrown after execute returns, and LIST_TYPE
 * chooses which API action is called.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.search_contacts.SearchContactModel
import com.mt.app.spaces.models.search_contacts.SearchEmailModel
import com.mt.app.spaces.models.search_contacts.SearchGroupModel
import com.mt.app.spaces.models.search_contacts.SearchUserModel

class SearchContactsController(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>,
                               ip: InitParam)
    : RecyclerController<SearchContactsController.InitParam, SearchContactsController.LoadParam>(adapter) {

    init {
        init(ip)
    }

    /**
     * Cleared at the start of every load, so an error from an earlier page is not thrown again.
     */
    protected var mNetworkException: LoadException? = null

    override fun loadData(o: LoadParam) {
        super.loadData(o)
    }

    @Throws(LoadException::class)
    override fun loadFromNetwork(o: LoadParam): ControllerList<SearchContactModel> {
        mNetworkException = null
        val list = ControllerList<SearchContactModel>()
        val params = ApiParams()
        if (initParam!!.search != null) params.put("sq", initParam!!.search!!)

        if (initParam!!.talkMemberAdd)
            params.put("Tma", 1)

        if (initParam!!.group != null)
            // For group 5 the key is "gl_cg_5". groupName must be non-null whenever group is set;
            // the group constructor sets both.
            params.put("gl_cg_" + initParam!!.group!!, initParam!!.groupName!!)

        // Any listType other than MAIL or ACCESS gives an empty action name.
        val listType: String = if (initParam!!.listType == LIST_TYPE.MAIL) "mailList"
            else if (initParam!!.listType == LIST_TYPE.ACCESS) "accessList"
            else ""

        params.put("L", o.limit)
        params.put("O", o.offset)

        val offset = o.offset
        ApiQuery
                .post(ApiQuery.getAction("api/user_groups"), listType, params)
                .onSuccess { _, response ->
                    val jArList = response.getJSONArray("list")
                    val size = jArList.length()
                    for (i in 0 until size) {
                        try {
                            // Entries are checked in order: group, then user, then email. An entry
                            // that matches none of them is skipped.
                            if (jArList.getJSONObject(i).has("members_cnt_string")) { // Group
                                val item = SearchGroupModel(jArList.getJSONObject(i))
                                // listId comes from the entry's position in the response. With
                                // offset 20, entry 3 gets 23, and skipped entries leave gaps.
                                item.listId = offset + i
                                list.add(item)
                            }
                            else if (jArList.getJSONObject(i).has("avatar")) { // User
                                val item = SearchUserModel(jArList.getJSONObject(i))
                                item.listId = offset + i
                                list.add(item)
                            }
                            //если select не отмечен, отображать email пользователей
                            else if (!initParam!!.select && jArList.getJSONObject(i).has("text_addr")) { // Email
                                val item = SearchEmailModel(jArList.getJSONObject(i))
                                item.listId = offset + i
                                list.add(item)
                            }

                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }

                    }
                }
                .onFailure { _, error -> if (error != null) {
                    SpacesApp.getInstance().showToast(ApiQuery.getCodeString(error), Toast.LENGTH_SHORT)
                    mNetworkException = LoadException(ApiQuery.getCodeString(error))
                }}
                .execute()

        // Only thrown if the failure callback has run by this point. A failure with a null error
        // sets nothing and returns the partial list.
        mNetworkException?.also { throw it }

        // A page shorter than the limit marks the list as ended. Entries dropped above also count
        // toward this, so e.g. 20 requested, 18 kept sets isFull false.
        if (list.size < o.limit)
            list.isFull = false

        return list
    }

    override fun createDefaultLoadParams(): LoadParam {
        return LoadParam(RecyclerController.LIMIT, 0)
    }

    override fun prepareParams(o: LoadParam) {
        if (!o.prepared)
            // Unprepared params continue after the items already in the adapter, so with 40 items
            // shown the next request uses O=40.
            o.offset = adapter.size()

    }

    class InitParam: RecyclerController.InitParam {
        var search: String? = null
        var listType: Int = LIST_TYPE.MAIL
        var talkMemberAdd: Boolean = false
        var group: Int? = null
        var groupName: String? = null
        var select: Boolean = false

        constructor(search: String?, talkMemberAdd: Boolean, listType: Int = LIST_TYPE.MAIL) {
            this.search = search
            this.talkMemberAdd = talkMemberAdd
            this.listType = listType
        }

        /**
         * Search is null and listType is MAIL, so the request sends only the group key and the
         * limit and offset.
         */
        constructor(groupModel: SearchGroupModel, talkMemberAdd: Boolean) : this(null, talkMemberAdd) {
            this.listType = LIST_TYPE.MAIL
            group = groupModel.id
            groupName = groupModel.name
            this.talkMemberAdd = talkMemberAdd
        }

        override fun toString(): String {
            val builder = StringBuilder()

            builder.append("q=$search")
            return builder.toString()
        }
    }

    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset)

    //типы списков
    object LIST_TYPE{
        const val MAIL = 1
        //список для редактирования прав доступа
        const val ACCESS = 2
    }
}
