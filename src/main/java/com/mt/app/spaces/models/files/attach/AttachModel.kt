/*
 * Models one attachment (a generic file, music track, picture, video or external video) that can
 * be shown in a list, uploaded from a local file, written to and read from a binary stream or
 * Android parcel, and built from server JSON. The companion picks a subclass: create uses the
 * numeric type, and factUnpack uses a leading constructor int. After that, setAttributes or unpack
 * fills the shared fields, and each subclass adds its own nested media model. During an upload,
 * callers drive onStartUpload, progress, and then setUploaded or onUploadFail; these update a
 * lazily built edit view and notify weakly held UploadListeners. The display view is cached by
 * getMainView or rebuilt by forceMainView through the overridable generateMainView. The picture
 * and video subclasses collect sibling attachments from an AttachmentsWrapper so their view can
 * page through them.
 */
package com.mt.app.spaces.models.files.attach

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Parcel
import android.text.TextUtils
import android.view.View
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.ObjectViewDetector
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.fragments.ComplainFragment
import com.mt.app.spaces.infos.ActionBarInfo
import com.mt.app.spaces.interfaces.ListCompiler
import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.ExternalVideoModel
import com.mt.app.spaces.models.files.FileWithURL
import com.mt.app.spaces.models.files.ModelForTile
import com.mt.app.spaces.models.files.MusicModel
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.views.containers.AttachmentsWrapper
import com.mt.app.spaces.views.files.FileView
import com.mt.app.spaces.views.files.MusicView
import com.mt.app.spaces.views.files.PictureView
import com.mt.app.spaces.views.files.VideoAttachmentView
import com.mt.app.spaces.views.files.attach.AttachEditView
import com.mt.app.spaces.views.files.attach.ExternalVideoAttachEditView
import com.mt.app.spaces.views.files.attach.FileAttachEditView
import com.mt.app.spaces.views.files.attach.MusicAttachEditView
import com.mt.app.spaces.views.files.attach.PictureAttachEditView
import com.mt.app.spaces.views.files.attach.VideoAttachEditView
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONException
import org.json.JSONObject

/**
 * Base attachment model; create(Int) also returns a plain instance of it for any type code that
 * has no dedicated subclass.
 */
@Suppress("unused")
open class AttachModel : BaseModel, FileWithURL {
	@ModelField
	var message: MessageModel? = null

	/**
	 * Set to true by onStartUpload and back to false by setUploaded or onUploadFail.
	 */
	@ModelField
	var isLoading = false

	@ModelField(json = Contract.DIR_ID)
	var dirId = 0

	@ModelField(json = Contract.EXT)
	var ext: String? = null

	/**
	 * Compared in areContentsTheSame and packed, but never exposed; init sets it to an empty
	 * string, not null.
	 */
	@ModelField(json = Contract.LINK)
	private var mLink: String? = null

	/**
	 * Served as fileURL; only this class and its subclasses can assign it.
	 */
	@ModelField(json = Contract.URL)
	var URL: String? = null
		protected set

	/**
	 * Flagged as HTML, so the public name getter reads it through getHtml by property name rather
	 * than returning the raw string.
	 */
	@BaseModel.HTML
	@ModelField(json = Contract.NAME)
	protected var mName: String? = null

	@ModelField(json = Contract.ID)
	private var mId = 0

	/**
	 * Becomes true only in setUploaded and is never reset by the shown code.
	 */
	@ModelField
	private var isLoaded = false

	@ModelField(json = Contract.TYPE)
	private var mType = 0

	/**
	 * Defaults to 1.0 from init; the video subclasses ignore it because they override getRatio
	 * with a fixed 16:9.
	 */
	@ModelField(json = Contract.RATIO)
	open var mRatio = 0.0

	@ModelField(json = Contract.HIDDEN)
	var hidden = false

	@ModelField(json = Contract.WEIGHT)
	var weight: String? = null

	/**
	 * init sets it to -1.0 to mean "no sort value", which makes compareTo fall back to comparing
	 * outer ids.
	 */
	@ModelField(json = Contract.SORT_VALUE)
	override var sortValue = 0.0

	/**
	 * When true, the music play button posts an event instead of driving AudioCenter directly.
	 */
	protected var mExternalPlaylist = false

	var uploadUri: Uri? = null
	/**
	 * Local file being uploaded; it goes into the parcel as its path and feeds hashCode when there
	 * is no server id yet.
	 */
	private var mLoadFile: File? = null
	var uploadName: String? = null
	/**
	 * Local preview; the picture and video subclasses copy it into their nested model when it is
	 * already set at setAttributes or generateMainView time.
	 */
	protected var mPreviewUri: Uri? = null
	private var isLoadError = false
	protected var mListParams: ApiParams? = null
	/**
	 * Created on demand by getEditView and dropped by clear.
	 */
	private var mEditView: AttachEditView? = null
	protected var mMainView: View? = null
	/**
	 * Held weakly so that the model does not keep a Context from being garbage collected; the
	 * context getter passes the possibly null value to SpacesApp.context.
	 */
	private var mContext = WeakReference<Context>(null)
	private var mOnRemoveEditViewListener: ((View) -> Unit)? = null
	/**
	 * Weak references let listeners be collected; dead entries are pruned lazily whenever the
	 * queue is walked. The concurrent queue allows remove() during that iteration.
	 */
	private val mUploadListeners = ConcurrentLinkedQueue<WeakReference<UploadListener>>()
	/**
	 * Tag of the upload requests, used by cancelUpload and removeEditView to cancel them through
	 * ApiQuery.
	 */
	private var mLoadingTag: String? = null

	constructor() : super()

	constructor(attributes: JSONObject) : super(attributes)

	override val fileURL: String?
		get() = URL

	/**
	 * Does nothing when setLoadingTag was never called or was given null.
	 */
	fun cancelUpload() {
		mLoadingTag?.let { ApiQuery.cancelRequestsByTAG(it, true) }
	}

	fun setContext(context: Context?) {
		mContext = WeakReference(context)
	}

	val context
		get() = SpacesApp.context(mContext.get())

	val name: String
		get() = getHtml(::mName.name).toString()

	/**
	 * Backed by mId, which is -1 after init and can be replaced from JSON "id" or "nid".
	 */
	override var outerId: Int
		get() = mId
		set(value) {
			mId = value
		}

	override val type: Int
		get() = mType

	/**
	 * Renamed on the JVM because the type property's getter would otherwise have the same
	 * getType() signature.
	 */
	@JvmName("typeOf")
	fun getType() = mType

	val previewUri: Uri?
		get() = mPreviewUri

	/**
	 * Open so that the video subclasses can return a fixed ratio; the ratio property and setRatio
	 * still read and write mRatio.
	 */
	open fun getRatio() = mRatio

	/**
	 * The accessors are renamed on the JVM so they do not clash with the explicit
	 * getRatio/setRatio methods.
	 */
	var ratio: Double
		@JvmName("ratioOf") get() = getRatio()
		@JvmName("putRatio") set(value) {
			setRatio(value)
		}

	/**
	 * The base value matches the FILE code from getAttachType; each subclass returns the same
	 * number as its serial constructor.
	 */
	open fun getUploadType() = 5

	val uploadType: Int
		@JvmName("uploadTypeOf") get() = getUploadType()

	/**
	 * Passed to BaseModel.pack as the constructor; factUnpack maps these same numbers back to
	 * subclasses, for example 7 to PictureAttachModel.
	 */
	protected open fun getSerialConstructor() = 5

	open fun getUriPrefix() = ""

	fun getLoadFile() = mLoadFile

	/**
	 * Creates the edit view if none exists yet, so progress can arrive before any other upload
	 * callback.
	 */
	fun setProgress(loaded: Int, total: Int) {
		getEditView().setProgressToBar(loaded, total)
	}

	/**
	 * Only a new, non-null URI refreshes the preview (which may build the edit view); clearing to
	 * null or repeating the same URI just stores the value.
	 */
	fun setPreviewUri(previewUri: Uri?) {
		if (previewUri != mPreviewUri && previewUri != null) {
			mPreviewUri = previewUri
			getEditView().setPreview()
		} else mPreviewUri = previewUri
	}

	/**
	 * Asks the owner to remove the edit view only if one was ever built; unlike removeEditView it
	 * does not cancel the tagged requests.
	 */
	fun onError() {
		mEditView?.also { editView ->
			mOnRemoveEditViewListener?.invoke(editView)
		}
	}

	/**
	 * Pending requests are cancelled before the owner is told to remove the view, so an upload
	 * cannot finish into a detached view.
	 */
	fun removeEditView(editView: AttachEditView) {
		mLoadingTag?.let { ApiQuery.cancelRequestsByTAG(it, true) }
		mOnRemoveEditViewListener?.invoke(editView)
	}

	fun setOnRemoveEditViewListener(onRemoveEditViewListener: (View) -> Unit) {
		mOnRemoveEditViewListener = onRemoveEditViewListener
	}

	fun setExternalPlaylist(externalPlaylist: Boolean) {
		mExternalPlaylist = externalPlaylist
	}

	fun isLoaded() = isLoaded
	fun isLoadError() = isLoadError

	/**
	 * A non-null file forces the edit view to be created; null only clears the stored file.
	 */
	fun setLoadFile(uploadFile: File?) {
		mLoadFile = uploadFile
		if (uploadFile == null) return
		getEditView()
	}

	/**
	 * Links match when both are null or both are equal and non-null, so an empty link and a null
	 * link count as different content.
	 */
	override fun areContentsTheSame(o: Any): Boolean {
		if (o !is AttachModel) return false
		return o.getOuterId() == getOuterId()
				&& o.getType() == getType()
				&& o.hidden == hidden
				&& (o.mLink == null && mLink == null || mLink != null && mLink == o.mLink)
	}

	/**
	 * When both sides have a sort value, higher values come first: this at 3.0 and another at 5.0
	 * gives 5.0.compareTo(3.0) = 1, so this sorts after. Against an AdsModel whose value differs
	 * by less than 1e-10, the attachment goes first. Otherwise attachments order by descending
	 * outer id: another id 10 against this id 4 gives 1. A non-attachment without a sort value
	 * always gives -1.
	 */
	override fun compareTo(another: SortedModel?): Int {
		if (another == null) return -1
		if (sortValue != -1.0 && another.sortValue != -1.0) {
			if (another is AdsModel && Math.abs(another.sortValue - sortValue) < 1e-10) return -1
			return another.sortValue.compareTo(sortValue)
		}
		if (another !is AttachModel) return -1
		if (another.getOuterId() == getOuterId()) return 0
		return if (another.getOuterId() >= getOuterId()) 1 else -1
	}

	fun setRatio(ratio: Double): AttachModel {
		mRatio = ratio
		return this
	}

	/**
	 * Unknown strings, including null, map to TYPE_NO_ATTACH (9).
	 */
	fun setType(type: String?) = setType(getAttachType(type))

	fun setType(type: Int): AttachModel {
		mType = type
		return this
	}

	open fun setListParams(listParams: ApiParams) {
		mListParams = listParams
	}

	open fun setParentActionBarInfo(info: ActionBarInfo?) {}

	fun unparentMainView() {
		mMainView?.let {
			Toolkit.deleteViewFromParent(it)
		}
	}

	override fun clone() = super.clone() as AttachModel

	open fun constructEditView(): AttachEditView = AttachEditView(context)

	override fun describeContents() = 0

	/**
	 * Only notifies listeners; the progress bar is updated separately through setProgress.
	 */
	fun fireOnProgress(loaded: Int, total: Int) {
		with(mUploadListeners.iterator()) {
			while (hasNext()) {
				val listener = next().get()
				if (listener != null) listener.onProgress(this@AttachModel, loaded, total)
				else remove()
			}
		}
	}

	fun fireOnFailed(e: Exception) {
		with(mUploadListeners.iterator()) {
			while (hasNext()) {
				val listener = next().get()
				if (listener != null) listener.onFailed(this@AttachModel, e)
				else remove()
			}
		}
	}

	/**
	 * Field order here is the wire format and must stay identical to unpack, and subclasses append
	 * their own data after it.
	 */
	override fun pack(stream: AbstractSerializedData, constructor: Int): AttachModel {
		super.pack(stream, getSerialConstructor())
		stream.writeInt32(mId)
		stream.writeString(mLink)
		stream.writeDouble(mRatio)
		stream.writeInt32(dirId)
		stream.writeInt32(mType)
		stream.writeString(mName)
		stream.writeString(ext)
		stream.writeString(weight)
		stream.writeString(URL)
		stream.writeBool(hidden)
		return this
	}

	/**
	 * Reads exactly the fields pack wrote, in the same order; the constructor itself is handled by
	 * BaseModel.unpack according to readConstructor.
	 */
	override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AttachModel {
		super.unpack(stream, readConstructor, exception)
		mId = stream.readInt32(true)
		mLink = stream.readString(true)
		mRatio = stream.readDouble(true)
		dirId = stream.readInt32(true)
		mType = stream.readInt32(true)
		mName = stream.readString(true)
		ext = stream.readString(true)
		weight = stream.readString(true)
		URL = stream.readString(true)
		hidden = stream.readBool(true)
		return this
	}

	/**
	 * Runs after the BaseModel attribute mapping, so these lines override it. "name" is used only
	 * when "filename" is absent, "nid" replaces the id, hidden is true only for the int 1, and
	 * every listParams value is copied as a string. A JSONException stops the block silently and
	 * keeps whatever was assigned before it.
	 */
	override fun setAttributes(json: JSONObject): AttachModel {
		super.setAttributes(json)
		try {
			if (json.has("name") && !json.has(Contract.NAME)) {
				mName = json.getString("name")
			}
			if (json.has("nid")) {
				mId = json.getInt("nid")
			}
			hidden = json.optInt(Contract.HIDDEN, 0) == 1
			if (json.has(Contract.LIST_PARAMS)) {
				mListParams = ApiParams()
				val listParamsJSON = json.getJSONObject(Contract.LIST_PARAMS)
				val keys = listParamsJSON.keys()
				while (keys.hasNext()) {
					val key = keys.next()
					mListParams!!.put(key, listParamsJSON.getString(key))
				}
			}
		} catch (ignored: JSONException) {
		}
		return this
	}

	/**
	 * Defaults give a FILE-typed model with no id (-1), ratio 1.0 and no sort value (-1.0);
	 * strings are empty rather than null.
	 */
	override fun init() {
		super.init()
		mId = -1
		mType = 5
		mLink = ""
		mRatio = 1.0
		dirId = -1
		mName = ""
		ext = ""
		weight = ""
		URL = ""
		mListParams = null
		sortValue = -1.0
	}

	/**
	 * Builds the edit view if needed, so the upload UI exists before any progress arrives.
	 */
	fun onStartUpload() {
		isLoading = true
		getEditView().onUploadStart()
	}

	/**
	 * Reaches the edit view only if it already exists, then tells every live listener about the
	 * failure.
	 */
	fun onUploadFail(e: LoadException) {
		isLoading = false
		isLoadError = true
		mEditView?.onUploadFail(e)
		fireOnFailed(e)
	}

	/**
	 * Same runtime class, equal hashCode and equal names; for two uploads without ids, the hash
	 * comes from type, file path and preview URI.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other == null) return false
		if (javaClass != other.javaClass) return false
		other as AttachModel
		return hashCode() == other.hashCode() && TextUtils.equals(mName, other.mName)
	}

	/**
	 * Always rebuilds the view through forceMainView instead of reusing the cached one.
	 */
	override fun display(context: Context): View = forceMainView(context)

	/**
	 * The edit view is told first, then isLoaded is set, then every live listener receives
	 * onUploaded while dead references are pruned.
	 */
	fun setUploaded() {
		isLoading = false
		getEditView().onUploadSuccess()
		isLoaded = true
		with(mUploadListeners.iterator()) {
			while (hasNext()) {
				val listener = next().get()
				if (listener != null) listener.onUploaded(this@AttachModel)
				else remove()
			}
		}
	}

	/**
	 * Returns the cached view when there is one; a null context keeps the previously stored one.
	 */
	fun getMainView(context: Context?): View {
		if (context != null) mContext = WeakReference(context)
		if (mMainView == null) mMainView = generateMainView()
		return mMainView!!
	}

	/**
	 * The old view is detached from its parent before it is replaced, so the stale copy stops
	 * showing wherever it was attached.
	 */
	fun forceMainView(context: Context?): View {
		if (context != null) mContext = WeakReference(context)

		mMainView?.let {
			Toolkit.deleteViewFromParent(it)
		}

		val mainView = generateMainView()
		mMainView = mainView
		return mainView
	}

	/**
	 * The base model has no content, so it shows an empty View; subclasses build their real views
	 * here.
	 */
	protected open fun generateMainView(): View = View(context)

	fun setLoadingTag(tag: String?) {
		mLoadingTag = tag
	}

	/**
	 * Builds the subclass-specific edit view once and binds it to this model; later calls return
	 * the same instance until clear.
	 */
	fun getEditView(): AttachEditView {
		if (mEditView == null) {
			mEditView = constructEditView()
			mEditView!!.setModel(this)
		}

		return mEditView!!
	}

	/**
	 * Drops both cached views so the next getEditView or getMainView builds fresh ones.
	 */
	fun clear() {
		mEditView = null
		mMainView = null
	}

	/**
	 * Duplicates are detected by identity; collected references found during the scan are removed
	 * from the queue on the way.
	 */
	fun addUploadListener(onUploadedListener: UploadListener) {
		var haveListener = false
		for (ref in mUploadListeners) {
			val l = ref.get()
			if (l == null) mUploadListeners.remove(ref)
			else if (onUploadedListener === l) {
				haveListener = true
				break
			}
		}
		if (!haveListener)
			mUploadListeners.add(WeakReference(onUploadedListener))
	}

	/**
	 * The complaint action is offered for every type; hide or open is added only for pictures and
	 * videos, depending on the current hidden flag. Each callback flips hidden and then informs
	 * hideProcessor.
	 */
	fun getItemActions(hideProcessor: HideProcessor): MutableList<ItemAction> {
		val actions = mutableListOf<ItemAction>()

		actions.add(ItemAction().setName(SpacesApp.s(R.string.complaint))
			.setIcon(R.drawable.ic_complaint).setTextColor(R.color.red_to_black).setRun {
				ComplainController.getReasons(getType()) { reasons ->
					ComplainFragment.setupAndShow(getType(), getOuterId(), reasons, ApiParams()) {
						hidden = true
						hideProcessor.onHide()
					}
				}
			})

		if (this is PictureAttachModel || this is VideoAttachModel) {
			if (hidden) {
				actions.add(ItemAction().setName(SpacesApp.s(R.string.open))
					.setIcon(R.drawable.ic_eye).setTextColor(R.color.grey_to_black).setRun {
						FilesController.revealFile(getType(), getOuterId()) {
							hidden = false
							hideProcessor.onOpen()
						}
					})
			} else {
				actions.add(ItemAction().setName(SpacesApp.s(R.string.hide))
					.setIcon(R.drawable.ic_no_eye).setTextColor(R.color.grey_to_black).setRun {
						FilesController.hideFile(getType(), getOuterId()) {
							hidden = true
							hideProcessor.onHide()
						}
					})
			}
		}

		return actions
	}

	/**
	 * JSON keys read by the ModelField mapping; setAttributes additionally reads the literal keys
	 * "name", "nid" and "preview".
	 */
	open class Contract : BaseModel.Contract() {
		companion object {
			const val LIST_PARAMS = "listParams"
			const val DIR_ID = "dirId"
			const val EXT = "fileext"
			const val LINK = "link"
			const val URL = "URL"
			const val NAME = "filename"
			const val ID = "id"
			const val TYPE = "type"
			const val RATIO = "ratio"
			const val HIDDEN = "hidden"
			const val WEIGHT = "weight"
			const val SORT_VALUE = "sort_value"
		}
	}

	/**
	 * Callbacks fired by fireOnProgress, setUploaded and fireOnFailed/onUploadFail.
	 */
	interface UploadListener {
		fun onProgress(attachment: AttachModel?, loaded: Int, total: Int)
		fun onUploaded(attachment: AttachModel)
		fun onFailed(attachment: AttachModel?, e: Exception)
	}

	/**
	 * Told by the item actions after a file is hidden or revealed.
	 */
	interface HideProcessor {
		fun onHide()
		fun onOpen()
	}

	/**
	 * Generic file attachment whose stream form adds an icon string and an optional preview
	 * picture after the base fields.
	 */
	class FileAttachModel : AttachModel() {
		private var mPicture: PreviewPictureModel? = null

		@ModelField(json = Contract.ICON)
		private var icon: String? = null

		override fun getSerialConstructor(): Int = 5

		override fun getUploadType() = 5

		override fun getUriPrefix() = URI_FILES

		object Contract : AttachModel.Contract() {
			const val ICON = "icon"
		}

		override fun pack(stream: AbstractSerializedData, constructor: Int): FileAttachModel {
			super.pack(stream, constructor)
			stream.writeString(icon)
			// A boolean presence flag comes before the preview so unpack knows whether to read
			// one.
			if (mPicture != null) {
				stream.writeBool(true)
				mPicture!!.pack(stream)
			} else stream.writeBool(false)
			return this
		}

		override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): FileAttachModel {
			super.unpack(stream, readConstructor, exception)
			icon = stream.readString(exception)
			if (stream.readBool(exception)) mPicture = PreviewPictureModel().unpack(stream, true, exception)

			return this
		}

		/**
		 * When "preview" is a JSON object, its URL is written into the same JSON as "fullLink",
		 * changing the caller's object. The whole JSON is then handed to PreviewPictureModel.
		 */
		override fun setAttributes(json: JSONObject): FileAttachModel {
			super.setAttributes(json)
			try {
				if (json.has(
						"preview"
					) && !json.isNull("preview") && json["preview"] is JSONObject
				) {
					val preview = json.getJSONObject("preview")
					if (preview.has("URL")) {
						json.put("fullLink", preview["URL"])
					}
					val picture = PreviewPictureModel()
					picture.setAttributes(json)
					mPicture = picture
				}
			} catch (ignored: JSONException) {
			}
			return this
		}

		/**
		 * Adds a preview comparison to the base check; two missing previews are equal.
		 */
		override fun equals(other: Any?): Boolean {
			if (!super.equals(other)) return false
			other as FileAttachModel
			return if (mPicture == null && other.mPicture == null) true
			else mPicture == other.mPicture
		}

		override fun generateMainView(): View {
			val fileView = FileView(SpacesApp.context(context))
			fileView.setBackground(R.drawable.button_view_state_white)
			fileView.setModel(this)
			return fileView
		}

		fun setIcon(icon: String?) {
			this.icon = icon
		}

		override fun constructEditView() = FileAttachEditView(context)

		fun getIcon() = icon

		/**
		 * Explicitly reuses the base hash so it stays consistent with the overridden equals.
		 */
		override fun hashCode(): Int {
			return super.hashCode()
		}

		companion object {
			@JvmField
			val CREATOR = parcelableCreator()
		}
	}

	/**
	 * Music attachment carrying a MusicModel; its stream form always appends the audio model.
	 */
	class MusicAttachModel : AttachModel() {
		@ModelField
		var audio: MusicModel? = null

		/**
		 * Style selector passed to MusicView; value 2 switches the background to transparent.
		 */
		private var mViewType = 0

		override fun getSerialConstructor(): Int = 6

		override fun getUploadType() = 6

		override fun getUriPrefix() = URI_MUSIC

		override fun pack(stream: AbstractSerializedData, constructor: Int): MusicAttachModel {
			super.pack(stream, constructor)
			// Needs audio to be set, which setAttributes and unpack both do.
			audio!!.pack(stream)
			return this
		}

		override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): MusicAttachModel {
			super.unpack(stream, readConstructor, exception)
			audio = MusicModel().unpack(stream, true, exception)
			return this
		}

		override fun setAttributes(json: JSONObject): MusicAttachModel {
			super.setAttributes(json)
			// The audio model is built from the full attachment JSON, not from a nested object.
			audio = MusicModel(json)
			return this
		}

		override fun equals(other: Any?): Boolean {
			if (!super.equals(other)) return false
			other as MusicAttachModel
			return if (audio == null && other.audio == null) true
			else audio == other.audio
		}

		override fun constructEditView() = MusicAttachEditView(context)

		/**
		 * Falls back to building the audio model from the stored attributes when neither
		 * setAttributes nor unpack supplied it.
		 */
		override fun generateMainView(): View {
			if (audio == null) audio = MusicModel(attributes)
			val view = MusicView(context, mViewType)
			if (mViewType == 2)
				view.setBackground(ColorDrawable(SpacesApp.c(R.color.transparent)))
			else view.setBackground(R.drawable.button_view_state_white)

			audio!!.setView(view)
			view.setModel(this)
			// With an external playlist the track is posted as an event; otherwise AudioCenter
			// gets a playlist built from the track's playlist and the track is toggled.
			view.playButton.setOnClickListener {
				if (mExternalPlaylist) {
					Observation.getInstance().post(Observation.ACTION_PLAY_MUSIC, audio)
				} else {
					AudioCenter.getInstance().setPlayerPlaylist(
						PlaylistModel.getWithTrackList(audio!!.playlist!!)
					)
					AudioCenter.getInstance().toggle(audio)
				}
			}
			return view
		}

		fun setAttachmentsWrapper(attachmentsWrapper: AttachmentsWrapper) {
			audio?.setAttachmentsWrapper(attachmentsWrapper)
		}

		fun setViewType(viewType: Int) {
			mViewType = viewType
		}

		override fun hashCode(): Int {
			return super.hashCode()
		}

		companion object {

			@JvmField
			val CREATOR = parcelableCreator()
		}
	}

	/**
	 * Video attachment wrapping a VideoModel; tile counters and size come from that model.
	 */
	class VideoAttachModel : AttachModel(), ModelForTile {
		@ModelField
		var video: VideoModel? = null

		var attachmentsWrapper: AttachmentsWrapper? = null
			private set
		private var mListCompiler: ListCompiler<VideoModel>? = null

		override fun getSerialConstructor(): Int = 25

		override fun getUploadType() = 25
		override fun getUriPrefix() = URI_VIDEO
		override val commentsCnt get() = video?.commentsCnt ?: 0

		override val likesCnt get() = video?.likesCnt ?: 0
		override val viewsCnt get() = video?.viewsCnt ?: 0
		/**
		 * A zero width becomes 16 and a zero height becomes 9, so an unsized video gets a 16:9
		 * tile.
		 */
		override val width: Int get() {
			return if (video != null && video!!.width == 0) 16
			else video!!.width
		}

		override val height: Int get() {
			return if (video != null && video!!.height == 0) 9
			else video!!.height
		}

		override val isAdult get() = video?.isAdult ?: false
		/**
		 * A presence flag precedes the video so unpack reads it only when it was written.
		 */
		override fun pack(stream: AbstractSerializedData, constructor: Int): VideoAttachModel {
			super.pack(stream, constructor)
			if (video == null) stream.writeBool(false)
			else {
				stream.writeBool(true)
				video!!.pack(stream)
			}
			return this
		}

		override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): VideoAttachModel {
			super.unpack(stream, readConstructor, exception)
			if (stream.readBool(exception)) {
				video = VideoModel().unpack(stream, true, exception)
			}
			return this
		}

		/**
		 * The video is built from the whole JSON and receives the list params that
		 * super.setAttributes just parsed; any preview URI already set becomes its tiny preview.
		 */
		override fun setAttributes(json: JSONObject): VideoAttachModel {
			super.setAttributes(json)
			video = VideoModel().setAttributes(json).also { it.listParams = mListParams }
			if (mPreviewUri != null) {
				video!!.previewTinyPicture = mPreviewUri.toString()
			}
			return this
		}

		override fun equals(other: Any?): Boolean {
			if (!super.equals(other)) return false
			other as VideoAttachModel
			return if (video == null && other.video == null) true
			else video == other.video
		}

		/**
		 * Also pushes the compiler into the current main view when that view is a
		 * VideoAttachmentView.
		 */
		fun setListCompiler(listCompiler: ListCompiler<VideoModel>) {
			mListCompiler = listCompiler
			val view = mMainView
			(view as? VideoAttachmentView)?.setListCompiler(mListCompiler)
		}

		fun setAttachmentsWrapper(attachmentsWrapper: AttachmentsWrapper?) {
			this.attachmentsWrapper = attachmentsWrapper
		}

		override fun areContentsTheSame(o: Any): Boolean {
			if (!super.areContentsTheSame(o)) return false
			o as VideoAttachModel
			return TextUtils.equals(o.video!!.previewTinyPicture, video!!.previewTinyPicture)
		}

		override fun constructEditView() = VideoAttachEditView(context)

		/**
		 * The ratio comes from the video's own size when both sides are positive: 1280x720 gives
		 * about 1.78; otherwise it is the fixed 16/9. Without a list compiler, the list holds
		 * every video attachment in the wrapper, and the position counts only those: in [picture,
		 * video A, video B], video B gets position 1.
		 */
		override fun generateMainView(): View {
			if (video == null) {
				video = VideoModel().setAttributes(attributes).also { it.listParams = mListParams }
				if (mPreviewUri != null) video!!.previewTinyPicture = mPreviewUri.toString()
			}

			val ratio = if (video!!.width > 0 && video!!.height > 0) video!!.width.toDouble() / video!!.height.toDouble() else getRatio()

			val videoView = VideoAttachmentView(context, ratio, video!!)
			if (!TextUtils.isEmpty(video!!.previewToken)) {
				ObjectViewDetector.getInstance().add(
					1,
					video!!.previewToken!!
				)
			}
			if (mListCompiler == null) {
				val videos = ArrayList<VideoModel>()

				if (attachmentsWrapper == null) videos.add(video!!)
				else {
					var i = 0
					for (attachment in attachmentsWrapper!!.list) {
						if (attachment is VideoAttachModel) {
							val model = attachment.video!!
							videos.add(model)
							if (this === attachment) videoView.setPositionInList(i)
							i++
						}
					}
				}

				videoView.setList(videos)
			} else videoView.setListCompiler(mListCompiler)

			return videoView
		}

		override val tileLink: String get() = video?.previewPicture ?: ""

		/**
		 * Forwards the stored params to the video model when one already exists.
		 */
		override fun setListParams(listParams: ApiParams) {
			super.setListParams(listParams)
			if (video != null) video!!.listParams = mListParams
		}

		override fun setParentActionBarInfo(info: ActionBarInfo?) {
			video!!.setParentActionBarInfo(info)
		}

		/**
		 * Fixed 16:9 regardless of mRatio.
		 */
		override fun getRatio() = 16.0 / 9.0

		override val descr get() = video?.descr ?: ""

		override fun hashCode(): Int {
			return super.hashCode()
		}

		companion object {
			@JvmField
			val CREATOR = parcelableCreator()
		}

		object Contract : AttachModel.Contract() {
			const val VIDEO = "video"
		}
	}

	/**
	 * Picture attachment wrapping a PictureModel; its stream form always appends the picture
	 * model.
	 */
	class PictureAttachModel : AttachModel(), ModelForTile {
		private var mListCompiler: ListCompiler<PictureModel>? = null
		private var mAttachmentsWrapper: AttachmentsWrapper? = null

		@ModelField
		var picture: PictureModel? = null

		override fun getSerialConstructor(): Int = 7

		override fun getUploadType() = 7
		override fun getUriPrefix() = URI_PICTURES
		override val commentsCnt: Int get() = picture?.commentsCnt ?: 0
		override val likesCnt: Int get() = picture?.likesCnt ?: 0
		override val viewsCnt: Int get() = picture?.viewsCnt ?: 0
		override val width: Int get() = picture?.width ?: 0

		override val height: Int get() = picture?.height ?: 0

		/**
		 * Unlike the other counters, this needs picture to be set.
		 */
		override val isAdult: Boolean get() = picture!!.isAdult()

		override fun pack(stream: AbstractSerializedData, constructor: Int): PictureAttachModel {
			super.pack(stream, constructor)
			picture!!.pack(stream)
			return this
		}

		override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): PictureAttachModel {
			super.unpack(stream, readConstructor, exception)
			picture = PictureModel().unpack(stream, true, exception)
			return this
		}

		/**
		 * When a "preview" object exists, its URL and showLink are copied into the top-level JSON
		 * unless already there; a missing preview throws JSONException, which is ignored. The
		 * picture is then built from that JSON, and a set preview URI overrides its link.
		 */
		override fun setAttributes(json: JSONObject): PictureAttachModel {
			super.setAttributes(json)

			try {
				val preview = json.getJSONObject("preview")
				if (preview.has("URL") && !json.has("fullLink")) {
					json.put("fullLink", preview["URL"])
				}
				if (preview.has("showLink") && !json.has("showLink")) {
					json.put("showLink", preview["showLink"])
				}
			} catch (ignored: JSONException) {
			}

			picture = PictureModel(json)
			if (mListParams != null) picture!!.setListParams(mListParams!!)

			if (mPreviewUri != null) picture!!.link = mPreviewUri.toString()
			return this
		}

		override fun equals(other: Any?): Boolean {
			if (!super.equals(other)) return false
			other as PictureAttachModel
			return if (picture == null && other.picture == null) true
			else picture == other.picture
		}

		/**
		 * Also updates the current main view when it is a PictureView.
		 */
		fun setListCompiler(listCompiler: ListCompiler<PictureModel>?) {
			mListCompiler = listCompiler
			val view = mMainView
			if (view is PictureView<*>) (view as PictureView<PictureModel>).listCompiler = mListCompiler
		}

		override fun constructEditView() = PictureAttachEditView(context)

		override fun areContentsTheSame(o: Any): Boolean {
			if (!super.areContentsTheSame(o)) return false
			o as PictureAttachModel
			return TextUtils.equals(o.picture!!.thumbLink, picture!!.thumbLink)
		}

		override fun hashCode(): Int {
			return super.hashCode()
		}

		/**
		 * Pictures use mRatio via getRatio, since this class does not override it. Without a list
		 * compiler, the list holds only wrapper attachments whose picture is set, and the position
		 * counts just those entries.
		 */
		override fun generateMainView(): View {
			if (picture == null) {
				picture = PictureModel(this@PictureAttachModel.attributes)
				if (mPreviewUri != null) picture!!.link = mPreviewUri.toString()
			}
			picture!!.setRatio(getRatio())

			val pictureView = PictureView(context!!, picture!!)
			mAttachmentsWrapper?.apply {
				pictureView.setObjectType(objectType)
			}
			if (mListCompiler == null) {
				val pictures = ArrayList<PictureModel>()

				if (mAttachmentsWrapper == null) {
					pictures.add(picture!!)
				} else {
					// Position is the index among the picture attachments of the wrapper
					var position = 0

					mAttachmentsWrapper!!.list.forEach {
						if (it is PictureAttachModel && it.picture != null) {
							pictures.add(it.picture!!)
							if (this === it) pictureView.setPositionInList(position)
							position++
						}
					}
				}

				pictureView.setList(pictures)
			} else pictureView.listCompiler = mListCompiler
			// A non-empty preview token is registered with ObjectViewDetector after the view is
			// built.
			if (!TextUtils.isEmpty(picture!!.previewToken)) {
				ObjectViewDetector.getInstance().add(
					1, picture!!.previewToken!!
				)
			}
			return pictureView
		}

		override val tileLink get() = if (picture != null) picture!!.thumbLink ?: "" else ""

		override fun setListParams(listParams: ApiParams) {
			super.setListParams(listParams)
			// Forwards the params to an existing picture model.
			if (picture != null) picture!!.setListParams(mListParams!!)
		}

		override fun setParentActionBarInfo(info: ActionBarInfo?) {
			picture!!.setParentActionBarInfo(info)
		}

		override val descr get() = ""

		/**
		 * The wrapper is also handed to the current picture model; models created later do not
		 * receive it here.
		 */
		fun setAttachmentsWrapper(attachmentsWrapper: AttachmentsWrapper?) {
			mAttachmentsWrapper = attachmentsWrapper
			if (picture != null) {
				picture!!.setAttachmentsWrapper(attachmentsWrapper)
			}
		}

		val attachmentsWrapper: AttachmentsWrapper?
			get() = mAttachmentsWrapper

		object Contract : AttachModel.Contract() {
			const val PICTURE = "picture"
		}

		companion object {
			@JvmField
			val CREATOR = parcelableCreator()
		}
	}

	/**
	 * Attachment for an external video; it reports zero counters and a fixed tile size.
	 */
	class ExternalVideoAttachModel : AttachModel(), ModelForTile {
		@ModelField
		var externalVideo: ExternalVideoModel? = null

		override fun getSerialConstructor(): Int = 82

		override fun getUploadType() = 82
		override fun getUriPrefix() = URI_VIDEO
		override val commentsCnt get() = 0

		override val likesCnt get() = 0
		override val viewsCnt get() = 0
		/**
		 * Tile size is a fixed 200 by 200.
		 */
		override val width: Int get() = 200

		override val height: Int get() = 200

		override val isAdult get() = false
		override fun pack(stream: AbstractSerializedData, constructor: Int): ExternalVideoAttachModel {
			super.pack(stream, constructor)
			externalVideo!!.pack(stream)
			return this
		}

		override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ExternalVideoAttachModel {
			super.unpack(stream, readConstructor, exception)
			externalVideo = ExternalVideoModel().unpack(stream, true, exception)
			return this
		}

		override fun setAttributes(json: JSONObject): ExternalVideoAttachModel {
			super.setAttributes(json)
			externalVideo = ExternalVideoModel(json)
			return this
		}

		override fun constructEditView() = ExternalVideoAttachEditView(context)

		/**
		 * Builds the external video from the stored attributes when needed and shows it in a
		 * VideoAttachmentView at 16:9.
		 */
		override fun generateMainView(): View {
			if (externalVideo == null) externalVideo = ExternalVideoModel(attributes)

			val videoView = VideoAttachmentView(
				context,
				getRatio()
			).also { it.setExternalVideo(externalVideo) }

			return videoView
		}

		override val tileLink get() = externalVideo!!.previewPicture ?: ""

		override fun getRatio() = 16.0 / 9.0

		override val descr get() = ""

		object Contract : AttachModel.Contract() {
			const val VIDEO = "video"
		}

		companion object {
			@JvmField
			val CREATOR = parcelableCreator()
		}
	}

	/**
	 * Null is written as an empty string because readFromParcel reads back in this order and
	 * treats an empty string as absent.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		super.writeToParcel(parcel, flags)
		parcel.writeString(if (mLoadFile == null) "" else mLoadFile?.path)
		parcel.writeString(if (mPreviewUri == null) "" else mPreviewUri.toString())
	}

	/**
	 * An empty or null string leaves the field unchanged instead of creating a File or Uri.
	 */
	override fun readFromParcel(parcel: Parcel) {
		super.readFromParcel(parcel)
		val loadFile = parcel.readString()
		val uri = parcel.readString()
		if (!TextUtils.isEmpty(loadFile)) mLoadFile = File(loadFile!!)
		if (!TextUtils.isEmpty(uri)) mPreviewUri = Uri.parse(uri!!)
	}

	/**
	 * A non-zero userHash is returned unchanged. Otherwise the type times 77 is multiplied by the
	 * outer id: type 7 with id 12 gives 539 * 12 = 6468. Without an id, the file path hash and
	 * then the preview URI hash are multiplied in, and the method stops early when there is no
	 * preview URI. Int multiplication wraps on overflow.
	 */
	override fun hashCode(): Int {
		if (userHash != 0) return userHash

		var hashCode = getType() * 77
		val outerId: Int
		if (getOuterId() > 0) outerId = getOuterId()
		else {
			if (getLoadFile() != null) hashCode *= getLoadFile()!!.path.hashCode()
			if (previewUri == null) return hashCode
			outerId = previewUri.toString().hashCode()
		}
		hashCode *= outerId

		return hashCode
	}

	companion object {
		const val URI_FILES = "files"
		const val URI_PICTURES = "pictures"
		const val URI_MUSIC = "music"
		const val URI_VIDEO = "video"
		private const val TYPE_NO_ATTACH = 9
		private const val TYPE_S_FILE = "FILE"
		private const val TYPE_S_VIDEO = "VIDEO"
		private const val TYPE_S_MUSIC = "MUSIC"
		private const val TYPE_S_PICTURE = "PICTURE"

		/**
		 * Maps the server type names to the numeric codes that create and the subclasses use.
		 */
		fun getAttachType(type: String?) = when (type) {
			TYPE_S_FILE -> 5
			TYPE_S_VIDEO -> 25
			TYPE_S_MUSIC -> 6
			TYPE_S_PICTURE -> 7
			else -> TYPE_NO_ATTACH
		}

		/**
		 * Reads the leading constructor int, then calls unpack with readConstructor false because
		 * it has already been consumed; an unknown code throws IOException.
		 */
		@JvmStatic
		fun factUnpack(stream: AbstractSerializedData, exception: Boolean): BaseModel {
			val constructor = stream.readInt32(exception)

			val model = when (constructor) {
				5 -> FileAttachModel()
				6 -> MusicAttachModel()
				7 -> PictureAttachModel()
				25 -> VideoAttachModel()
				82 -> ExternalVideoAttachModel()
				else -> throw IOException("BAD ATTACHMENT TYPE $constructor")
			}
			model.unpack(stream, false, exception)
			return model
		}

		@JvmField
		val CREATOR = parcelableCreator()

		/**
		 * Needs an int "type" in the JSON; org.json throws JSONException when it is missing or not
		 * numeric.
		 */
		fun create(json: JSONObject): AttachModel {
			val model = create(json.getInt(Contract.TYPE))
			model.setAttributes(json)
			return model
		}

		fun create(type: String?): AttachModel {
			return create(getAttachType(type))
		}

		/**
		 * Codes other than 5, 6, 7 and 25, including 9 from unknown strings, give a base
		 * AttachModel that carries that type.
		 */
		fun create(type: Int): AttachModel {
			val model = when (type) {
				5 -> FileAttachModel()
				6 -> MusicAttachModel()
				25 -> VideoAttachModel()
				7 -> PictureAttachModel()
				else -> AttachModel()
			}
			model.setType(type)
			return model
		}
	}
}
