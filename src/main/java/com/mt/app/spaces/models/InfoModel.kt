/*
 * Holds the site-wide settings returned by the "getCommonLinksInfo" call, as a lazily created
 * singleton. The first access to `instance` builds the object, fills it from the JSON cached in
 * shared preferences under "info_model", and then calls `load`. `load` posts the request. On
 * success it applies the response, sets `isLoaded`, and overwrites the cache, so later starts
 * begin with the newest copy. The URL helpers build links by replacing stub tokens in the stored
 * templates.
 */
package com.mt.app.spaces.models

import android.os.Parcelable

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

import org.json.JSONException
import org.json.JSONObject

/**
 * The private constructor leaves `instance` as the only way to get an object.
 */
class InfoModel private constructor() : BaseModel() {

    @ModelField(json = Contract.API_SUFFIX)
    var apiSuffix: String? = null
    @ModelField(json = Contract.NEOAPI_SUFFIX)
    var neoapiSuffix: String? = null
    @ModelField(json = Contract.AJAX_SUFFIX)
    var ajaxSuffix: String? = null
    @ModelField(json = Contract.XHR_SUFFIX)
    var xhrSuffix: String? = null
    @ModelField(json = Contract.LONG_POLLING)
    var lp: String? = null
    @ModelField(json = Contract.SITE_DOMAIN)
    var siteDomain: String? = null

    @ModelField(json = Contract.ICON_URL)
    var mIconUrl: String? = null

    @ModelField(json = Contract.MYSITE_URL)
    var mysiteUrl: String? = null

    @ModelField(json = Contract.MYSITE_NAME_STUB)
    var mMysiteNameStub: String? = null

    @ModelField(json = Contract.PHONE_CONFIRM_URL)
    private var mPhoneConfirmUrl: String? = null

    @ModelField(json = Contract.EMAIL_CONFIRM_URL)
    private var mEmailConfirmUrl: String? = null

    @ModelField(json = Contract.CONTACT_STUB)
    private var mContactStub: String? = null

    @ModelField(json = Contract.CK_STUB)
    private var mCkStub: String? = null

    @ModelField(json = Contract.PHONE_URL)
    var phoneUrl: String? = null
        private set

    /**
     * These two properties have no `ModelField` annotation, unlike the other settings.
     */
    var slogan: String? = null
    var title: String? = null

    public override fun init() {
        super.init()
        apiSuffix = ""
        neoapiSuffix = ""
        ajaxSuffix = ""
        xhrSuffix = ""
        lp = ""
        mIconUrl = ""
        mysiteUrl = ""
        mMysiteNameStub = ""
        mPhoneConfirmUrl = ""
        mEmailConfirmUrl = ""
        mContactStub = ""
        mCkStub = ""
        siteDomain = ""
    }

    object Contract : BaseModel.Contract() {
        const val API_SUFFIX = "apiSuffix"
        const val NEOAPI_SUFFIX = "neoapiSuffix"
        const val AJAX_SUFFIX = "ajaxSuffix"
        const val XHR_SUFFIX = "xhrSuffix"
        const val LONG_POLLING = "lp"
        const val ICON_URL = "iconUrl"
        const val MYSITE_URL = "mysiteUrl"
        const val MYSITE_NAME_STUB = "mysiteNameStub"
        const val PHONE_CONFIRM_URL = "phoneConfirmUrl"
        const val EMAIL_CONFIRM_URL = "emailConfirmUrl"
        const val CONTACT_STUB = "contactStub"
        const val CK_STUB = "ckStub"
        const val PHONE_URL = "phoneUrl"
        const val SITE_DOMAIN = "siteDomain"
    }

    override fun setAttributes(json: JSONObject): InfoModel {
        super.setAttributes(json)
        return this
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Joins the protocol from `Const`, "://", and the `lp` value.
     */
    val lpDomain get() = Const.getProtocol() + "://" + lp

    /**
     * Replaces every occurrence of the stub with the name. For example, template "/u/{n}/" with
     * stub "{n}" and name "bob" gives "/u/bob/". Any null argument or field throws a
     * NullPointerException.
     */
    fun getMySiteUrl(name: String?): String = mysiteUrl!!.replace(mMysiteNameStub!!, name!!)

    /**
     * Substitutes the phone number for the contact stub first and the ck value for the ck stub
     * second.
     */
    fun getPhoneConfirmUrl(phone: String?, ck: String?): String = mPhoneConfirmUrl!!.replace(mContactStub!!, phone!!).replace(mCkStub!!, ck!!)

    fun getEmailConfirmUrl(email: String?, ck: String?): String = mEmailConfirmUrl!!.replace(mContactStub!!, email!!).replace(mCkStub!!, ck!!)

    val iconUrl get() = if(!mIconUrl!!.startsWith("http")) Const.getProtocol() + ":" + mIconUrl else mIconUrl

    companion object {
        private var INSTANCE: InfoModel? = null

        @JvmName("obtainInstance")
        fun getInstance() = instance

        /**
         * Stays false until a request succeeds. The setter is private, so only `load` sets it.
         */
        var isLoaded = false
            private set

        @JvmStatic
        val instance: InfoModel
            get() {
                if (INSTANCE == null) {
                    INSTANCE = InfoModel()
                    // The cache is applied before the network request starts, so readers have
                    // values in the meantime.
                    if (!isLoaded) {
                        // Fill in the cached copy until the fresh one arrives
                        SpacesApp.getInstance().sharedPreferences.getString("info_model","")?.let {
                            // An empty string means nothing has been cached yet. A cached string
                            // that is not valid JSON is ignored, and the fields keep their `init`
                            // defaults.
                            if(it != "") {
                                try {
                                    INSTANCE?.setAttributes(JSONObject(it))
                                } catch (ignore: JSONException) {}
                            }
                        }
                        INSTANCE?.load()
                    }
                }
                // `INSTANCE` was assigned above whenever it was null, so `!!` cannot fail here.
                return INSTANCE!!
            }
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }


    /**
     * Returns immediately after a success, but a request that has not yet succeeded does not block
     * a second call from posting again.
     */
    fun load() {
        if (isLoaded)
            return
        val apiParams = ApiParams()

        ApiQuery.post(ApiQuery.getAction("api/common"), "getCommonLinksInfo", apiParams)
                .onSuccess { modelName, response ->
                    setAttributes(response)
                // Set only on success. A failed request leaves it false, so a later call to `load`
                // tries again.
                isLoaded = true

                    // `apply` saves the new cache asynchronously. The next cold start will use
                    // this response.
                    SpacesApp.getInstance().sharedPreferences.edit()
                            .putString("info_model", response.toString()).apply()
                }
                .execute()
    }
}
