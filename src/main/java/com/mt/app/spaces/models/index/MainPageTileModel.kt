/*
 * Describes one tile of the main page grid, with title, icon, link URL and an id read from the key
 * id. init sets the id to -1 and the strings to empty values rather than null. display renders the
 * tile through MainPageTileView, and setAttributes adds nothing beyond the base class.
 */
package com.mt.app.spaces.models.index

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.index.MainPageTileView
import org.json.JSONObject

class MainPageTileModel : BaseModel() {
  object TYPE {
    const val SHARED_ZONE = 1
    const val MUSIC = 2
    const val BLOGS = 3
    const val USERS = 4
    const val COMM = 5
    const val DATING = 6
    const val CHAT = 7
    const val VIDEO = 8
    const val GAMES = 9
  }

  @ModelField(json = Contract.TITLE)
  var title: String? = null

  @ModelField(json = Contract.ICON)
  var icon: String? = null

  @ModelField(json = Contract.URL)
  var url: String? = null

  /**
   * Overridden only to attach the annotation, so outerId maps to the JSON key id.
   */
  @ModelField(json = Contract.ID)
  override var outerId = 0

  override fun display(context: Context): View {
    val view = MainPageTileView(context)
    view.setModel(this)
    return view
  }

  object Contract : BaseModel.Contract() {
    const val ID = "id"
    const val TITLE = "title"

    const val URL = "url"

    const val ICON = "icon"
  }

  override fun init() {
    super.init()
    // Default id is -1 and the strings are empty, so a tile has defined values before any JSON is
    // applied.
    setOuterId(-1)
    title = ""
    icon = ""
    url = ""
  }

  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any {
    return super.clone()
  }

  override fun setAttributes(json: JSONObject): BaseModel {
    // No parsing of its own beyond the base implementation; returns this for chaining.
    super.setAttributes(json)

    return this
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<MainPageTileModel>()
  }
}
