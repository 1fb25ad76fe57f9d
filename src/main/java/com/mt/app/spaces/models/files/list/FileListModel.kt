/*
 * Holds one file entry of a file list, built from a JSON object whose keys are named by the
 * @ModelField tags and mirrored in Contract. The entry can build its own list row view and load
 * its type icon from the app assets. Entries sort by sortValue, highest first. The init default of
 * -1.0 means the entry has no sort value, and then compareTo falls back to ordering by outerId.
 * Name and description are marked HTML and read back through getHtml. The Parcelable CREATOR lets
 * instances pass between Android components.
 */
package com.mt.app.spaces.models.files.list

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.FileWithURL
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.views.files.list.FileListView
import java.io.IOException
import org.json.JSONObject

class FileListModel : BaseModel, FileWithURL {


    @ModelField(json = "icon") var icon: String? = null
        private set
    @ModelField(json = "preview") var preview: PreviewPictureModel? = null
        private set
    @ModelField(json = "weight") var weight: String? = null
        private set
    @ModelField(json = "type") var mType: Int = 0
        private set
    @ModelField(json = "fileext") var ext: String? = null
        private set
    @ModelField(json = "commentsCnt") var commentsCnt = 0
        private set
    @ModelField(json = "downloadsCnt") var downloadsCnt = 0
        private set
    @ModelField(json = "sharesCnt") var sharesCnt = 0
        private set
    @ModelField(json = "URL") override var fileURL: String? = null
        private set
    /**
     * Any positive adult value marks the file as adult; 0 and negative values do not.
     */
    @ModelField(json = "adult") private var mAdult = 0
    @ModelField(json = "filename") @BaseModel.HTML private var mName: String? = null
    @ModelField(json = "description") @BaseModel.HTML private var mDescr: String? = null
    @ModelField(json = "sort_value") override var sortValue:Double = 0.0
    @ModelField(json = "nid") override var outerId:Int = 0

    val descr:String
        get() = getHtml("mDescr").toString()
    val name:String
        get() = getHtml("mName").toString()
    override val type: Int
        get() = mType

    val isAdult:Boolean
        get() = mAdult > 0
    val iconDrawable: Drawable
        @Throws(IOException::class)
        get() {
            // Builds the asset path from the icon name, so the init default "bin" opens
            // files/bin_2x.png. AssetManager.open throws IOException when no such asset exists.
            val ims = SpacesApp.getInstance().getAssets().open("files/" + icon + "_2x.png")
            // use closes the asset stream after the drawable is decoded, even if decoding throws.
            return ims.use { Drawable.createFromStream(it, null)!! }
        }

    override fun compareTo(another: SortedModel?): Int {
        // -1.0 is the value init sets, so it means no sort value. The other entry is tested only
        // when this one has a value.
        val blockedInMe = this.sortValue == -1.0
        val blockedInAnother = !blockedInMe && another!!.sortValue == -1.0

        // без значения сортировки сравниваем по идентификатору
        if(blockedInMe || blockedInAnother) {
            if(another !is FileListModel)
                return 0
            // Example: two entries with no sort value and outerIds 3 and 7 give -1, so the entry
            // with outerId 3 comes first.
            return outerId.compareTo(another.outerId)
        }

        // Descending by sortValue: this 2.0 against 5.0 gives 1, so the 5.0 entry comes first.
        // Values within 1e-10 count as equal and return 0; against an ad they return -1, so the
        // file sorts before the ad that copies its sort value.
        return if(kotlin.math.abs(another!!.sortValue - sortValue) < 1.0E-10) (if (another is AdsModel) -1 else 0) else another.sortValue.compareTo(sortValue)
    }

    constructor(attributes: JSONObject?): super(attributes)

    /**
     * Each call creates a new FileListView bound to this model.
     */
    override fun display(context: Context): View {
        val view = FileListView(context)
        view.setModel(this)
        return view
    }

    /**
     * Resets every field to its empty default before the JSON values are applied. outerId -1 and
     * sortValue -1.0 mark an entry that has no id and no sort value yet.
     */
    open override fun init() {
        super.init()
        outerId = -1
        mType = 0
        preview = null
        weight = ""
        mName = ""
        ext = ""
        mAdult = 0
        icon = "bin"
        commentsCnt = 0
        sharesCnt = 0
        downloadsCnt = 0
        mDescr = ""
        sortValue = -1.0
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        return this
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    object Contract : BaseModel.Contract() {
        const val ID     = "nid"
        const val TYPE     = "type"
        const val PREVIEW     = "preview"
        const val WEIGHT     = "weight"
        const val NAME     = "filename"
        const val EXT     = "fileext"
        const val ADULT     = "adult"
        const val ICON     = "icon"
        const val URL     = "URL"
        const val COMMENTS_CNT     = "commentsCnt"
        const val SHARES_CNT     = "sharesCnt"
        const val DOWNLOADS_CNT     = "downloadsCnt"
        const val DESCR     = "description"
        const val SORT_VALUE     = "sort_value"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<FileListModel>()
    }
}
