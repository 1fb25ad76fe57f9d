/*
 * Loads pages of mail attachments for a contact or a talk into a recycler adapter by posting
 * "getContactAttaches" to the mail API and turning each returned widget into an attach model. Each
 * request's offset is the adapter's size plus a running count of server items that were not added,
 * so later pages start past everything already received. The page size is rounded up to a multiple
 * of the screen's column count. A failure with a response body is shown as a toast and then thrown
 * as a LoadException once the query has been executed.
 */
package com.mt.app.spaces.controllers

import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.attach.AttachModel
import org.json.JSONObject
import kotlin.math.abs

class MailAttachesController(adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out BaseModel>, ip: InitParam) : RecyclerController<MailAttachesController.InitParam, MailAttachesController.LoadParam>(adapter) {
    protected var mNetworkException: LoadException? = null
    // Server items that were dropped or skipped since the first page, not held by the adapter.
    private var mSkipped = 0
    /**
     * The first page starts at offset 0 and uses the column-rounded page size.
     */
    override fun createDefaultLoadParams(): LoadParam {
        return LoadParam(defaultCnt, 0)
    }

    override fun loadData(o: LoadParam) {
        super.loadData(o)
    }

    override fun loadFromNetwork(o: LoadParam): ControllerList<AttachModel> {
        mNetworkException = null
        val list = ControllerList<AttachModel>()
        val params = ApiParams()
        params.put("T", initParam!!.type)
        // A positive id is sent as Contact. Zero or a negative id is sent as Talk with its
        // absolute value, so -12 becomes Talk=12.
        if (initParam!!.contactId > 0) {
            params.put("Contact", initParam!!.contactId)
        } else {
            params.put("Talk", abs(initParam!!.contactId))
        }
        params.put("L", o.limit)
        params.put("O", o.offset)
        ApiQuery.post(ApiQuery.getAction("api/mail"), "getContactAttaches", params).onSuccess({ code: Int, response: JSONObject? ->
            val att = response!!.getJSONArray("attaches")
            // A request at offset 0 starts the list over, so the skipped count from earlier pages
            // is cleared.
            if (o.offset == 0) mSkipped = 0
            var added = 0
            var i = 0
            val ii = att.length()
            while (i < ii) {
                try {
                    val jo = att.getJSONObject(i)
                    val a = Toolkit.getAttachmentFromMail(jo.getJSONObject("widget"), initParam!!.type == 5)
                    // Widgets that convert to null or whose upload type differs from the requested
                    // type are left out, and so are entries that throw while being read.
                    if (a != null && a.uploadType == initParam!!.type) {
                        a.outerId = jo.getInt("id")
                        list.add(a)
                        added++
                    }
                } catch (e: Throwable) {
                    // malformed attachments are skipped
                }
                i++
            }
            // For example, 30 entries returned with 27 added raises the skipped count by 3.
            mSkipped += ii - added
            val count = response.getInt("count")
            // For example, offset 30 and limit 30 against a count of 55 gives 60 ≥ 55, so the list
            // is marked as not full.
            if (o.offset + o.limit >= count) list.full = false
        }).onFailure({ code: Int, response: JSONObject? ->
            if (response != null) {
                SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                mNetworkException = LoadException(ApiQuery.getCodeString(response))
            }
        })
                .execute()
        // The exception is set only when the failure arrived with a response body.
        if (mNetworkException != null) {
            throw mNetworkException!!
        }
        return list
    }

    override fun prepareParams(o: LoadParam) {
        if (!o.prepared) {
            // Unless already prepared, the next page starts after the items the adapter holds and
            // the items that were skipped.
            o.offset = adapter!!.size() + mSkipped
        }
    }

    class LoadParam : RecyclerController.LoadParam {
        constructor(limit: Int, offset: Int) : super(limit, offset) {}
    }

    /**
     * The sign of contactId selects Contact or Talk in the request.
     */
    class InitParam(var type: Int, var contactId: Int) : RecyclerController.InitParam() {

        override fun toString(): String {
            return "Type=$type;contactId=$contactId"
        }

    }

    companion object {
        var DEFAULT_LIMIT = 30
        val defaultCnt: Int
                /**
                 * вычисляет оптимальное число элементов на загрузку, округляет как вверх до ближайшего
                 * кратного числу колонок.
                 *
                 * @return оптимальное число
                 */
                get() {
                    val cols = Math.ceil((Toolkit.realScreenSize!!.x / 250).toDouble()).toInt()
                    // With 4 columns this gives ceil(30 / 4) = 8 rows, so 8 × 4 = 32 items.
                    return Math.ceil((DEFAULT_LIMIT / cols.toFloat()).toDouble()).toInt() * cols
                }
    }

    init {
        this.init(ip)
    }
}
