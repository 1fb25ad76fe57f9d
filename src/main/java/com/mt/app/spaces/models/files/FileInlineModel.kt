/*
 * Represents a file shown inline, with extension, icon name, id, HTML-marked name, type and URL
 * taken from JSON. The icon name selects a bundled PNG asset and the name is read back through
 * getHtml. display builds a FileInlineView bound to this model.
 */
package com.mt.app.spaces.models.files

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.files.FileInlineView
import org.json.JSONObject
import java.io.IOException

class FileInlineModel : BaseModel {

    @ModelField(json = FileInlineModel.Contract.EXT)
    var ext: String? = null; private set

    @ModelField(json = FileInlineModel.Contract.ICON)
    var icon: String? = null; private set

    @ModelField(json = FileInlineModel.Contract.ID)
    override var outerId: Int = 0

    /**
     * The name is marked HTML, and getName reads it through getHtml rather than returning the raw
     * string.
     */
    @BaseModel.HTML
    @ModelField(json = FileInlineModel.Contract.NAME)
    private var mName: String? = null

    @ModelField(json = FileInlineModel.Contract.TYPE)
    var type: Int = 0; private set

    @ModelField(json = FileInlineModel.Contract.URL)
    var uRL: String? = null; private set


    object Contract : BaseModel.Contract() {
        const val EXT = "fileext"
        const val ICON = "icon"
        const val ID = "nid"
        const val NAME = "filename"
        const val TYPE = "type"
        const val URL = "URL"
    }


    /**
     * After the base init, type is set to 0, name, extension and URL to empty strings, and icon to
     * "bin". This means an asset name is present even when the JSON omits the icon.
     */
    public override fun init() {
        super.init()

        setOuterId(type)
        type = 0
        mName = ""
        ext = ""
        icon = "bin"
        uRL = ""
    }

    // \region [getters & setters]


    @Throws(IOException::class)
    fun getIconDrawable(): Drawable {
        // Opens files/<icon>_2x.png from the app assets, for example files/bin_2x.png for the
        // default icon. use closes the stream, and a missing asset throws IOException.
        val d = SpacesApp.instance.assets.open("files/" + icon + "_2x.png").use { stream ->
            Drawable.createFromStream(stream, null)
        }
        // createFromStream returns null when the data cannot be decoded, and !! then throws
        // NullPointerException instead of returning a drawable.
        return d!!
    }

    fun getName(): String {
        return getHtml(FileInlineModel::mName.name).toString()
    }

    // \endregion

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        return this
    }

    /**
     * Each call creates a new FileInlineView and binds this model with setModel, so every caller
     * gets its own view instance.
     */
    override fun display(context: Context): View {

        val view = FileInlineView(context)
        view.setModel(this)
        return view
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<FileInlineModel>()
    }
}
