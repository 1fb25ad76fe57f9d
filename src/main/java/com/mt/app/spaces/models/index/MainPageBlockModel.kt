/*
 * Represents one block of the main page, with a title, item count, link to the full list, API
 * parameters and a list of item models. The block type is fixed by the constructor and decides in
 * setAttributes how each element of the items array becomes a model. Photo and video entries go
 * through Toolkit.getAttachmentFromMail, while other types are created reflectively from
 * TYPE_TO_MODEL.
 */
package com.mt.app.spaces.models.index

import android.os.Parcelable
import android.util.Log
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.models.app.AppListItemModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.comm.CommListItemModel
import com.mt.app.spaces.models.diary.DiaryShortListModel
import com.mt.app.spaces.models.files.attach.AttachModel
import org.json.JSONException
import org.json.JSONObject

class MainPageBlockModel : BaseModel {
  object TYPE {
    const val PHOTOS = 1
    const val BLOGS = 2
    const val VIDEOS = 3
    const val COMMS = 4
    const val GAMES = 5
  }

  @ModelField(json = Contract.TITLE)
  var title: String? = null

  @ModelField(json = Contract.COUNT)
  var count = 0

  /**
   * Selects the item parsing branch in setAttributes.
   */
  @ModelField(json = Contract.TYPE)
  private var type = 0

  @ModelField(json = Contract.ALL_URL)
  var allURL: String? = null

  @ModelField
  var items: MutableList<BaseModel>? = null

  /**
   * A type missing from this map gives null, and its items are skipped, so a block built with type
   * 6 ends with an empty list.
   */
  private val TYPE_TO_MODEL: Map<Int, Class<out BaseModel>> = hashMapOf(
          TYPE.PHOTOS to AttachModel.PictureAttachModel::class.java,
          TYPE.BLOGS to DiaryShortListModel::class.java,
          TYPE.VIDEOS to AttachModel.VideoAttachModel::class.java,
          TYPE.COMMS to CommListItemModel::class.java,
          TYPE.GAMES to AppListItemModel::class.java)

  override fun init() {
    super.init()
    title = ""
    allURL = ""
    items = ArrayList()
    count = 0
    apiParams = null
  }

  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any {
    return super.clone()
  }

  constructor(type: Int) {
    this.type = type
  }

  override fun setAttributes(json: JSONObject): BaseModel {
    super.setAttributes(json)
    // Cleared first so that repeated parsing does not accumulate items.
    items = ArrayList()
    try {
      if (json.has(Contract.ITEMS)) {
        val jsonItems = json.getJSONArray(Contract.ITEMS)
        val length = jsonItems.length()
        for (i in 0 until length) {
          // For types 1 and 3, entries for which getAttachmentFromMail returns null are left out,
          // so items may be shorter than the JSON array.
          if (listOf(TYPE.PHOTOS, TYPE.VIDEOS).contains(type)) {
            Toolkit.getAttachmentFromMail(jsonItems.getJSONObject(i))?.let { items!!.add(it) }
          } else {
            val clazz = TYPE_TO_MODEL[type]
            clazz?.let {
              // newInstance needs a no-argument constructor on the mapped class; each element
              // object is applied to its own fresh instance.
              items!!.add(clazz.newInstance().setAttributes(jsonItems.getJSONObject(i)))
            }
          }
        }
      }
    } catch (e: JSONException) {
      // A JSONException ends the loop early; items added before the failure remain in the list.
      Log.e("ERROR", "MAIN PAGE BLOCK MODEL $e")
    }
    return this
  }

  @ModelField(json = Contract.API_PARAMS)
  var apiParams: ApiParams? = null

  object Contract : BaseModel.Contract() {
    const val TITLE = "title"
    const val ALL_URL = "allURL"
    const val COUNT = "count"
    const val TYPE = "type"
    const val ITEMS = "items"
    const val API_PARAMS = "apiParams"
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<MainPageBlockModel>()
  }
}
