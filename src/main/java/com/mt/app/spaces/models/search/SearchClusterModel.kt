/*
 * Holds one search cluster result: a titled entry with an icon name, a file count and a URL, each
 * property tagged with a Contract key. init() resets these to empty values, getIconDrawable()
 * loads the matching bundled image, and display() returns a new SearchClusterView bound to this
 * model.
 */
package com.mt.app.spaces.models.search

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.search.SearchClusterView

import java.io.IOException

class SearchClusterModel : BaseModel() {

    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    @ModelField(json = Contract.ICON)
    var icon: String? = null

    @ModelField(json = Contract.COUNT)
    var count: Int? = null

    @ModelField(json = Contract.TITLE)
    var title: String? = null

    @ModelField(json = Contract.URL)
    var url: String? = null

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun init() {
        // The base init runs first, so these empty values are what remain; count starts at 0
        // rather than null.
        super.init()
        url = ""
        count = 0
        title = ""
        icon = ""
    }

    @Throws(IOException::class)
    fun getIconDrawable(): Drawable {
        // The asset path is built from icon, so icon x gives search/x_2x.png, and use closes the
        // stream. A missing asset throws IOException, and a stream that cannot be decoded fails at
        // the !! with a NullPointerException.
        return SpacesApp.instance.assets.open("search/${this.icon}_2x.png").use { Drawable.createFromStream(it, null) }!!
    }

    object Contract : BaseModel.Contract() {
        const val ID = "id"
        /**
         * The title property is tagged with the key name and count with count_files, so property
         * names and keys differ.
         */
        const val TITLE = "name"
        const val ICON = "icon"
        const val COUNT = "count_files"
        const val URL = "URL"
    }

    override fun display(context: Context): View {
        var sc = SearchClusterView(context)
        sc.setModel(this)
        return sc
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
