/*
 * Holds a forum post shared elsewhere: time, community title, author, header and subject strings,
 * plus a list of main attachments and a URL. The attachment list is built either from JSON in
 * setAttributes, which reads the MainAttachWidget object, or from a binary stream in unpack, which
 * must read values in exactly the order pack writes them. Every annotated field names its JSON key
 * from Contract. display wraps the model in a ForumShareView.
 */
package com.mt.app.spaces.models.forum

import android.content.Context
import android.os.Parcelable
import android.util.Log
import android.view.View
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.forum.ForumShareView
import org.json.JSONException
import org.json.JSONObject

class ForumShareModel : BaseModel {
  @ModelField(json = Contract.TIME)
  var time: String? = null
  private set

  @ModelField(json = Contract.SUBJECT)
  var subject: String? = null
  private set

  @ModelField(json = Contract.COMM_TITLE)
  var commTitle: String? = null
  private set

  @ModelField(json = Contract.HEADER)
  var header: String? = null
  private set

  @ModelField(json = Contract.AUTHOR)
  var author: String? = null
  private set

  /**
   * Null until unpack or setAttributes runs, and pack dereferences it with !!, so one of those
   * must be called before packing.
   */
  private var mMainAttaches: MutableList<AttachModel>? = null
  val mainAttaches: List<AttachModel>?
    get() = mMainAttaches
  var url: String? = null
    private set

  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any {
    return super.clone()
  }

  override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ForumShareModel {
    super.unpack(stream, readConstructor, exception)
    // Read order time, commTitle, author, header, subject must mirror pack; swapping two lines
    // would silently put each value into the other's field.
    time = stream.readString(exception)
    commTitle = stream.readString(exception)
    author = stream.readString(exception)
    header = stream.readString(exception)
    subject = stream.readString(exception)


    mMainAttaches = ArrayList()
    // The count prefix is written by pack; an entry that unpacks to null is dropped, so the list
    // can be shorter than count.
    val count = stream.readInt32(exception) //GETTING COUNT
    for (i in 0 until count) {
      val el = AttachModel.factUnpack(stream, exception) as AttachModel?
      if (el != null) mMainAttaches!!.add(el)
    }
    return this
  }

  override fun pack(stream: AbstractSerializedData, constructor: Int):ForumShareModel  {
    super.pack(stream, constructor)
    stream.writeString(time)
    stream.writeString(commTitle)
    stream.writeString(author)
    stream.writeString(header)
    stream.writeString(subject)

    stream.writeInt32(mMainAttaches!!.size)
    for (el in mMainAttaches!!) {
      // Each attachment is written right after the count, each with constructor 0, so unpack can
      // read them back in sequence.
      el.pack(stream, 0)
    }

    return this
  }

  constructor() : super()

  constructor(attributes: String) : super(attributes)

  constructor(attributes: JSONObject) : super(attributes)

  constructor(stream: AbstractSerializedData?, exception: Boolean) : super(stream!!, exception)


  /**
   * Returns this for chaining; url is neither annotated nor packed, so it does not survive a pack
   * and unpack round trip.
   */
  fun setURL(url: String?): ForumShareModel {
    this.url = url
    return this
  }

  override fun setAttributes(json: JSONObject): ForumShareModel {
    super.setAttributes(json)
    // Reset before parsing so that applying JSON again replaces the attachments instead of
    // appending to them.
    mMainAttaches = ArrayList()
    try {
      // The widget is parsed only when the key exists, is not JSON null and is not the empty
      // string; a JSONException is logged and the model is still returned.
      if (json.has("MainAttachWidget") && !json.isNull("MainAttachWidget") && "" != json.getString("MainAttachWidget")) {
        Toolkit.getAttachmentsFromMainWidget(json.getJSONObject("MainAttachWidget"), mMainAttaches!!)
      }
    } catch (e: JSONException) {
      Log.e("ERROR", "FORUM TOPIC MODEL $e")
    }
    return this
  }

  override fun display(context: Context): View {
    val cshare = ForumShareView(context)
    cshare.setModel(this)
    return cshare
  }

  object Contract : BaseModel.Contract() {
    const val TIME = "time"
    /**
     * The subject property is read from the key description, while header is read from the key
     * subject.
     */
    const val SUBJECT = "description"
    const val COMM_TITLE = "comm"
    const val HEADER = "subject"
    const val AUTHOR = "author"
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ForumShareModel>()
  }
}
