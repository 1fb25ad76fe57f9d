/*
 * Holds the main page data received from the API: online counter, tiles, a search URL template,
 * bottom links and up to five content blocks. setAttributes calls the base version, then builds a
 * MainPageBlockModel for each of the photos, blogs, videos, comms and apps keys that is present,
 * passing the matching block type so the block knows how to parse its items. Blocks whose key is
 * absent stay null, so callers must check them before use.
 */
package com.mt.app.spaces.models.index

import android.os.Parcelable
import com.mt.app.spaces.models.ButtonModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

/**
 * Модель главной страницы, для получения от API
 */
class MainPageModel : BaseModel() {
  object Contract : BaseModel.Contract() {
    const val ONLINE_CNT = "online_cnt"
    const val TILES = "tiles"
    const val BLOGS = "blogs"
    const val PHOTOS = "photos"
    const val VIDEOS = "videos"
    const val COMMS = "comms"
    const val APPS = "apps"
    const val SEARCH_URL = "searchURL"
    const val SEARCH_QUERY_STUB = "searchQueryStub"
    const val BOTTOM_URLS = "bottomURLs"
  }

  @ModelField(json = Contract.ONLINE_CNT)
  var onlineCnt: OnlineCntModel? = null

  @ModelField(json = Contract.TILES)
  var tiles: ArrayList<MainPageTileModel>? = null

  /**
   * The five block fields carry no JSON key in their annotation; setAttributes fills them
   * explicitly.
   */
  @ModelField
  var blogs: MainPageBlockModel? = null

  @ModelField
  var photos: MainPageBlockModel? = null

  @ModelField
  var videos: MainPageBlockModel? = null

  @ModelField
  var comms: MainPageBlockModel? = null

  @ModelField
  var apps: MainPageBlockModel? = null

  @ModelField(json = Contract.SEARCH_URL)
  var searchURL: String? = null

  @ModelField(json = Contract.SEARCH_QUERY_STUB)
  var searchQueryStub: String? = null

  @ModelField(json = Contract.BOTTOM_URLS)
  var bottomURLs: ArrayList<ButtonModel>? = null

  /**
   * Replaces every occurrence of the stub in the template with the query, for example template
   * "/search?q=QUERY", stub "QUERY" and query "cats" give "/search?q=cats". A null template, stub
   * or query throws through the !! operators.
   */
  fun getSearchUrl(query: String?): String? {
    return searchURL!!.replace(searchQueryStub!!, query!!)
  }

  override fun init() {
    super.init()
    onlineCnt = null
    tiles = ArrayList()
    // Blocks start as null rather than empty, which is how a missing section is told apart from an
    // empty one.
    blogs = null
    photos = null
    videos = null
    comms = null
    apps = null
    bottomURLs = ArrayList()

    searchURL = ""
    searchQueryStub = ""
  }

  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any {
    return super.clone()
  }

  override fun setAttributes(json: JSONObject): BaseModel {
    super.setAttributes(json)

    if (json.has(Contract.PHOTOS)) {
      val block = MainPageBlockModel(MainPageBlockModel.TYPE.PHOTOS)
      // getJSONObject throws JSONException when the value is not an object; this method does not
      // catch it, so the caller receives it.
      val jsonBlock = json.getJSONObject(Contract.PHOTOS)
      block.setAttributes(jsonBlock)

      photos = block
    }

    if (json.has(Contract.BLOGS)) {
      val block = MainPageBlockModel(MainPageBlockModel.TYPE.BLOGS)
      val jsonBlock = json.getJSONObject(Contract.BLOGS)
      block.setAttributes(jsonBlock)

      blogs = block
    }


    if (json.has(Contract.VIDEOS)) {
      val block = MainPageBlockModel(MainPageBlockModel.TYPE.VIDEOS)
      val jsonBlock = json.getJSONObject(Contract.VIDEOS)
      block.setAttributes(jsonBlock)

      videos = block
    }

    if (json.has(Contract.COMMS)) {
      val block = MainPageBlockModel(MainPageBlockModel.TYPE.COMMS)
      val jsonBlock = json.getJSONObject(Contract.COMMS)
      block.setAttributes(jsonBlock)

      comms = block
    }

    if (json.has(Contract.APPS)) {
      // The apps key is parsed as the GAMES block type, so its items become AppListItemModel
      // instances.
      val block = MainPageBlockModel(MainPageBlockModel.TYPE.GAMES)
      val jsonBlock = json.getJSONObject(Contract.APPS)
      block.setAttributes(jsonBlock)

      apps = block
    }

    return this
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<MainPageModel>()
  }
}
