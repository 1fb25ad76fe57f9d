/*
 * Holds the signed-in user's session attributes, such as id, token, table numbers, display
 * settings and flags, each tagged with its JSON key. Attributes arrive through the constructors,
 * through load, or through update. update posts the sid cookie to api/session check; on success it
 * applies the reply and stores its raw attributes string with the account manager. clearAttributes
 * goes through init to put core fields back to their defaults.
 */
package com.mt.app.spaces.models.user

import android.os.Parcelable
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.SpacCookieManager
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.mail.ContactModel
import org.json.JSONException
import org.json.JSONObject

class SessionUserModel : BaseModel {
    @ModelField(json = Contract.LENTA_TABLE_NUMBER)
    var lentaTableNumber: Int = 0
        private set
    @ModelField(json = Contract.CHANNEL_ID)
    var channelId: String? = null
        private set
    @ModelField(json = Contract.JOURNAL_TABLE_NUMBER)
    var journalTableNumber: Int = 0
        private set
    @ModelField(json = Contract.CK)
    var ck: String? = null
        private set
    @ModelField(json = Contract.MAIL_TABLE_NUMBER)
    var mailTableNumber: Int = 0
        private set
    @ModelField(json = Contract.JOURNAL_PRO_MODE)
    var isJournalPro: Boolean = false
        private set
    @ModelField(json = Contract.SYNCHRONIZED)
    var isSynchronized: Boolean = false
    @ModelField(json = Contract.AUTOREG)
    var isAutoreg: Boolean = false
        private set
    @ModelField(json = Contract.NAME)
    var name: String? = null
    @ModelField(json = Contract.PHONE)
    var phone: String? = null
    @ModelField(json = Contract.AVATAR)
    var avatar: String? = null
    @ModelField(json = Contract.REKLAMA_OFF)
    private var mReklamaOff: Int = 0
    @ModelField(json = Contract.CONFIRM_PHONE)
    var isConfirmPhone: Boolean = false
        private set
    @ModelField(json = Contract.PANEL_LOCATION)
    var panelLocation: String? = null
    @ModelField(json = Contract.SORT_ORDER)
    var sortOrder: Int = 0
        private set
    /**
     * Reads the same value as ck; there is no separate token field.
     */
    val token: String?
        get() = ck

    @ModelField(json = Contract.ITEMS_PER_PAGE)
    var itemsPerPage: Int = 0
        private set

    @ModelField(json = Contract.TILES_PER_PAGE)
    var tilesPerPage: Int = 0
        private set
    private var mContactModel: ContactModel? = null

    /**
     * Created once from name and avatar on first access and then reused. Later changes to name or
     * avatar, including those made by init, do not reach the returned contact.
     */
    val contact: ContactModel
        get() {
            if (mContactModel == null) {
                mContactModel = ContactModel()

                mContactModel!!.setName(name)
                mContactModel!!.setAvatar(avatar)
            }

            return mContactModel as ContactModel
        }

    val userId: Int
        get() = outerId

    /**
     * Always true for the session user, whatever the server data says.
     */
    val isOnline: Boolean
        get() = true

    /**
     * Any positive stored value counts as off; setReklamaOff writes 1 or 0.
     */
    val isReklamaOff: Boolean
        get() = mReklamaOff > 0

    @ModelField(json = Contract.NID)
    override var outerId: Int = 0

    constructor(attributes: String) : super(attributes)
    constructor(attributes: JSONObject) : super(attributes)
    constructor() : super()

    fun clearAttributes() {
        init()
    }

    override fun clone(): Any {
        return super.clone()
    }

    override fun getItemActions(listFrom: Int): List<ItemAction> {
        return ArrayList()
    }

    /**
     * Sets outerId to -1, so userId reads -1 until attributes load. Fields not listed here keep
     * their values unless super.init() changes them.
     */
    override fun init() {
        super.init()

        channelId = ""
        ck = ""
        isJournalPro = false
        outerId = -1
        name = ""
        avatar = ""
        mReklamaOff = 0
        panelLocation = PANEL_LOCATION.BOTTOM
        sortOrder = 0
    }

    @Throws(JSONException::class)
    fun load(json: JSONObject) {
        // Expects the user data under an attributes key. A missing key throws JSONException before
        // anything changes.
        val attributes = json.getJSONObject("attributes")
        setAttributes(attributes)
    }

    override fun setAttributes(attributes: JSONObject): SessionUserModel {
        super.setAttributes(attributes)

        // The flag is read as a number: 1 or 2 sets it true, while 0 or an absent key leaves the
        // earlier value. This step never clears it.
        if (attributes.has(Contract.JOURNAL_PRO_MODE) && attributes.optInt(Contract.JOURNAL_PRO_MODE, 0) > 0) {
            isJournalPro = true
        }

        return this
    }

    fun setReklamaOff(off: Boolean) {
        mReklamaOff = if (off) 1 else 0
    }

    fun update() {
        val params = ApiParams()
        // An absent sid cookie is sent as an empty string rather than being dropped.
        params.put("sid", SpacCookieManager.getInstance().getWebViewCookie("sid") ?: "")
        ApiQuery.post(ApiQuery.getAction("api/session"), "check", params)
                .onSuccess { _, response ->
                    val attributes = response.getJSONObject("attributes")

                    setAttributes(attributes)
                    // Stores the same attributes just applied, as a string, so the account keeps a
                    // copy in step with this model.
                    AppAccountManager.getInstance().accountUserJson = response.getString("attributes")
                }
                .onFailure { _, _ -> }
                .execute()
    }

    /**
     * Extends ContactModel's keys with the extra keys read from session JSON.
     */
    object Contract : ContactModel.Contract() {
        const val NAME = "name"
        const val ITEMS_PER_PAGE = "items_per_page"
        const val TILES_PER_PAGE = "tiles_per_page"
        const val LENTA_TABLE_NUMBER = "lentaTbNm"
        const val JOURNAL_TABLE_NUMBER = "journalTbNm"
        const val MAIL_TABLE_NUMBER = "mailTbNm"
        const val SYNCHRONIZED = "synchronized"
        const val AUTOREG = "isAutoreg"
        const val JOURNAL_PRO_MODE = "journal_pro_mode"
        const val CK = "CK"
        const val NID = "nid"
        const val CHANNEL_ID = "channel_id"
        const val PHONE = "phone"
        const val AVATAR = "avatar"
        const val REKLAMA_OFF = "reklama_off"
        const val CONFIRM_PHONE = "confirm_phone"
        const val PANEL_LOCATION = "panel_location"
        const val SORT_ORDER = "sort_order"
    }

    /**
     * Allowed panelLocation values; init picks BOTTOM.
     */
    object PANEL_LOCATION {
        const val TOP = "top"
        const val BOTTOM = "bottom"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<SessionUserModel>()
    }
}
