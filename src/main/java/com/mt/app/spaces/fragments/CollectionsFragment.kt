/*
 * A bottom sheet that copies one file into a collection the signed-in user picks, or into a new
 * collection the user creates from the sheet. setupAndShow asks FileDirController.getCollections
 * for the user's collections and shows the sheet on the current activity, passing the collections,
 * file type, id and ext type as arguments. onCreateView must copy those arguments into fields
 * before createView builds the views. Both a list row and the create button look up the directory
 * type from mExtType when it is above zero, or else from mFileType. Each then calls
 * FilesController.copy2me and dismisses the sheet once that call reports back.
 */
package com.mt.app.spaces.fragments

import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.CompoundButtonCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Access
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.FilesConst
import com.mt.app.spaces.controllers.FileDirController
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.models.files.dir.DirListItemModel
import com.mt.app.spaces.views.base.ButtonView
import java.io.IOException

class CollectionsFragment : BottomSheetDialogFragment() {

	companion object {
		@JvmStatic
		fun setupAndShow(type: Int, id: Int, extType: Int) {

			val bundle = Bundle();
			bundle.putInt("id", id)
			bundle.putInt("type", type)
			bundle.putInt("ext_type", extType)

			// Inside the callback the returned ext type replaces the caller's only when it is
			// non-zero, and the message is stored only when it is non-empty. If no current
			// activity exists by then, nothing is shown.
			FileDirController.getCollections(type, id, extType) { _extType, dirs, message ->

				val context = SpacesApp.getInstance().currentActivity

				if (context != null) {

					bundle.putParcelableArrayList("dirs", dirs)
					if (_extType != 0) {
						bundle.putInt("ext_type", _extType)
					}
					if (!TextUtils.isEmpty(message))
						bundle.putString("message", message)

					CollectionsFragment().also {
						it.arguments = bundle
						it.show(context.supportFragmentManager, CollectionsFragment::class.java.name)
					}
				}
			}
		}
	}

	private var mListContainer: LinearLayout? = null
	internal var mFileType = 0
	internal var mFileId = 0
	private var collections: ArrayList<DirListItemModel>? = null
	private var mCreateContainer: LinearLayout? = null
	private var mCollectionTitle: EditText? = null
	private var mAccessView: RadioGroup? = null
	private var mExtType = 0
	private var message: String = ""


	fun createView(inflater: LayoutInflater, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.collections_fragment, null, false)
		mListContainer = view.findViewById(R.id.list_container)
		val description = view.findViewById<TextView>(R.id.saved)
		description.movementMethod = LinkMovementMethod.getInstance()
		// The message is processed by Toolkit.processText, and LinkMovementMethod makes any links
		// in it clickable. With an empty message the view is removed from the layout.
		if (!TextUtils.isEmpty(message)) {
			description.visibility = View.VISIBLE
			description.text = Toolkit.processText(message, true)
		} else description.visibility = View.GONE

		val collectionsContainer = view.findViewById<LinearLayout>(R.id.collections_container)
		// collections are added in reverse list order
		for (i in collections!!.indices) {
			// Rows are added from the end of the list. With three collections, i = 0 reads index
			// 2, so the last model is shown first.
			val model = collections!![collections!!.size - i - 1]
			model.onClickListener = View.OnClickListener {
				// If FILE_TYPE_TO_DIR_TYPE has no entry for the chosen type, the click does
				// nothing. For example, with mExtType 0 the lookup uses mFileType.
				val dirType = FilesConst.FILE_TYPE_TO_DIR_TYPE[if (mExtType > 0) mExtType else mFileType]
				dirType?.let {
					FilesController.copy2me(it, model.outerId, mFileType, mFileId, model.name, false) { _, _ ->
						dismiss()
					}
				}
			}
			collectionsContainer.addView(model.display(requireContext()))
		}
		val createCollection = view.findViewById<ButtonView>(R.id.create_collection)
		createCollection.setTextColor(R.color.button_view)
		createCollection.setOnClickListener {
			// Switches the sheet from the collection list to the create form, and cancelCreate
			// switches back. mCreateContainer is assigned further down, but this listener only
			// runs on a click, after createView has returned.
			mCreateContainer!!.visibility = View.VISIBLE
			mListContainer!!.visibility = View.GONE
		}
		val cancel = view.findViewById<ButtonView>(R.id.cancel)
		cancel.setTextColor(R.color.button_view_gray)
		cancel.setOnClickListener { dismiss() }
		mCreateContainer = view.findViewById(R.id.create_container)
		mCollectionTitle = view.findViewById(R.id.title)
		mAccessView = view.findViewById(R.id.access)

		// access levels offered for a new collection; each radio button's id is the access type
		val levelButtons = ArrayList<Access>()
		levelButtons.add(Access(0))
		levelButtons.add(Access(9))
		levelButtons.add(Access(1))
		levelButtons.add(Access(2))
		for (access in levelButtons) {
			val radioButton = AppCompatRadioButton(inflater.context)
			radioButton.text = access.title
			// The radio id is the access type itself, so checkedRadioButtonId later gives the
			// access level to send. Type 0 is checked by default, so one level is always selected.
			radioButton.id = access.type
			radioButton.setPadding(0, Toolkit.dpToPx(3), 0, Toolkit.dpToPx(3))
			radioButton.gravity = Gravity.CENTER_VERTICAL
			radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size).toFloat())
			radioButton.setTextColor(SpacesApp.c(R.color.colorBlack))
			CompoundButtonCompat.setButtonTintList(radioButton, ContextCompat.getColorStateList(SpacesApp.getInstance(), R.color.reason_radio))
			if (access.type == 0) radioButton.isChecked = true
			try {
				val iconDrawable = access.iconDrawable
				if (iconDrawable != null) {
					radioButton.setCompoundDrawables(iconDrawable, null, null, null)
					radioButton.setCompoundDrawablePadding(Toolkit.dp(5f))
				}
			} catch (e: IOException) {
				e.printStackTrace()
			}
			mAccessView!!.addView(radioButton)
		}
		val createCollectionDone = view.findViewById<ButtonView>(R.id.create_collection_done)
		createCollectionDone.setTextColor(R.color.button_view)
		createCollectionDone.setOnClickListener {
			val dirType = FilesConst.FILE_TYPE_TO_DIR_TYPE[if (mExtType > 0) mExtType else mFileType]
			if (dirType != null) {
				// When the user is not signed in, the click is ignored and no request is sent.
				if (!AppAccountManager.getInstance().isAuth) return@setOnClickListener
				val apiParams = ApiParams()
				apiParams.put("Col", 1)
				apiParams.put("cfms", 1)
				apiParams.put("CK", SpacesApp.getInstance().ck)
				apiParams.put("Type", dirType)
				apiParams.put("a", "cd")
				apiParams.put("D", -SpacesApp.getInstance().user!!.userId)
				apiParams.put("n", mCollectionTitle?.text.toString())
				// The checked access level is sent under a key whose suffix is the collection type
				// mapped from dirType.
				apiParams.put("M_0_" + FilesConst.FILE_DIR_TYPE_TO_COLLECTION_TYPE[dirType], mAccessView!!.checkedRadioButtonId)
				// On success the server's dirId and dirName, with HTML entities in the name
				// decoded, go to copy2me, so the file is copied into the new collection.
				ApiQuery.post(ApiQuery.getAction("api/files"), "createDir", apiParams).onSuccess { _, response ->
					FilesController.copy2me(dirType, response.getInt("dirId"), mFileType, mFileId, HtmlCompat.fromHtml(response.getString("dirName"), HtmlCompat.FROM_HTML_MODE_LEGACY).toString(), false) { _, _ ->
						dismiss()
					}
				}.execute()
			}
		}
		val cancelCreate = view.findViewById<ButtonView>(R.id.cancel_create)
		cancelCreate.setTextColor(R.color.button_view_gray)
		cancelCreate.setOnClickListener {
			mCreateContainer?.visibility = View.GONE
			mListContainer?.visibility = View.VISIBLE
		}
		return view
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Without arguments there is nothing to list, so the sheet closes and returns no view.
		if (arguments == null) {
			dismiss()
			return null
		}
		// Missing type or id defaults to -1 and a missing ext type to 0. A missing dirs list
		// becomes an empty list, so createView's non-null assertions on collections hold.
		mFileType = requireArguments().getInt("type", -1)
		mFileId = requireArguments().getInt("id", -1)
		mExtType = requireArguments().getInt("ext_type", 0)
		message = requireArguments().getString("message", "")
		collections = requireArguments().getParcelableArrayList("dirs")
		if (collections == null) collections = ArrayList()
		return createView(inflater, savedInstanceState)
	}

}
