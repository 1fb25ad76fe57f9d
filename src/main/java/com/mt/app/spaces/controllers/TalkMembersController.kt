/*
 * Loads a talk's member list page by page for a recycler adapter, and offers companion calls that
 * remove a member and switch a talk's notifications. Before each load, prepareParams sets the
 * offset from the adapter's item count. loadFromNetwork then posts getTalkMembers and turns the
 * returned JSON array into models. Its failure callback stores an error in mNetworkException,
 * which loadFromNetwork checks after execute and rethrows.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.mail_dialog.fragments.TalkMembersFragment
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.mail.TalkInfoModel
import com.mt.app.spaces.models.mail.TalkMemberModel

class TalkMembersController(adapter: TalkMembersFragment.MembersAdapter, ip: InitParam) :
        RecyclerController<TalkMembersController.InitParam, TalkMembersController.LoadParam>(adapter) {

    protected var mNetworkException: LoadException? = null

    init {
        init(ip)
    }

    override val adapter: TalkMembersFragment.MembersAdapter
        get() = super.adapter as TalkMembersFragment.MembersAdapter

    override fun createDefaultLoadParams(): LoadParam {
        return LoadParam(DEFAULT_LIMIT, 0)
    }

    override fun loadData(o: LoadParam) {
        super.loadData(o)
    }

    override fun prepareParams(o: LoadParam) {
        // Params already marked prepared are left alone, so an offset set elsewhere is kept.
        if (!o.prepared) {
            val adapter = adapter
            // The offset is the number of members already shown, so with 20 rows in the adapter
            // the next request starts at 20 and firstLoad becomes false.
            o.offset = adapter.size()
            if (o.offset > 0) {
                o.firstLoad = false
            }
        }
    }

    @Throws(LoadException::class)
    override fun loadFromNetwork(o: LoadParam): ControllerList<TalkMemberModel> {
        val list = ControllerList<TalkMemberModel>()
        // Cleared on every call so that an error from an earlier request is not thrown again.
        mNetworkException = null
        val params = ApiParams()
        params.put("Contact", initParam!!.contactId)
        params.put("L", o.limit)
        params.put("O", o.offset)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "getTalkMembers", params)
                .onSuccess { _, response ->
                    val membersJson = response.getJSONArray("members")
                    for (i in 0 until membersJson.length()) {
                        val memberJson = membersJson.getJSONObject(i)
                        val m = TalkMemberModel()
                        m.setAttributes(memberJson)
                        list.add(m)
                    }
                    val totalCnt = response.getInt("membersCnt")
                    // With offset 10, limit 10 and membersCnt 18, 20 >= 18, so isFull is set false
                    // to mark this page as the last one.
                    if (o.offset + o.limit >= totalCnt) {
                        list.isFull = false
                    }
                }
                .onFailure { cmd, data ->
                    if (data != null) {
                        mNetworkException = LoadException(ApiQuery.getCodeString(data))
                    }
                }.execute()
        // a failed request leaves its error in mNetworkException
        if (mNetworkException != null) throw mNetworkException!!
        return list
    }

    fun onRefresh() {
        // Clears the no-more-data flag so that paging can continue after a refresh.
        setNoMoreData(false)
    }

    class InitParam(var contactId: Int) : RecyclerController.InitParam() {

        override fun toString(): String {
            return "Contact=$contactId"
        }
    }

    class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset) {
        var firstLoad = true

        /**
         * Besides the base reset, firstLoad is restored so the next load counts as a first load
         * again.
         */
        override fun reset() {
            super.reset()
            firstLoad = true
        }
    }

    companion object {
        var DEFAULT_LIMIT = 10

        @JvmStatic
        fun delete(contactId: Int, memberId: Int, onSuccess: Command, onFail: Command) {
            val params = ApiParams()
            params.put("Contact", contactId)
            params.put("Delete", memberId)
            // The ck value from the app instance is sent with both the delete and the
            // notifications requests.
            params.put("CK", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "deleteTalkMember", params)
                    .onSuccess { cmd, data -> onSuccess.execute() }
                    .onFailure { cmd, data ->
                        if (data != null) {
                            SpacesApp.getInstance().showToast(ApiQuery.getCodeString(data), 0)
                            onFail.execute()
                        }
                    }.execute()
        }


        fun setTalkNotifications(talkId: Int, infoModel: TalkInfoModel, enable: Boolean) {
            val params = ApiParams()
            params.put("Talk", talkId)
            params.put("Enabled", enable)
            params.put("CK", SpacesApp.getInstance().ck)
            ApiQuery.post(ApiQuery.getAction("api/mail"), "talkNotifications", params)
                    .onSuccess { cmd, data -> infoModel.setNotify(enable) }
                    .execute()
        }
    }
}
