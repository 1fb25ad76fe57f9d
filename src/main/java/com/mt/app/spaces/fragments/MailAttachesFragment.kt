/*
 * Shows the attachments for the contact id passed in the arguments, one attachment type at a time:
 * photos (7), videos (25), music (6) or files (5). onCreate checks both arguments, then builds the
 * adapter and a MailAttachesController that loads into it. The adapter's header tab strip swaps in
 * a new controller and layout manager whenever another type is picked. createManager chooses a
 * grid or a list and runs again after configuration changes. onReenter holds back the return
 * transition from a media viewer until the matching tile has been found.
 */
package com.mt.app.spaces.fragments

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.transition.Transition
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.SharedElementCallback
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.YoutubeVideoActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.MediaSharedElementCallback
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.MailAttachesController
import com.mt.app.spaces.interfaces.ReenterListener
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.containers.SpacTabLayout
import com.mt.app.spaces.views.decorators.SpacesItemDecoration
import com.mt.app.spaces.views.files.BaseFileView
import com.mt.app.spaces.views.files.FileView
import com.mt.app.spaces.views.files.MusicView
import com.mt.app.spaces.views.files.TileView
import java.lang.ref.WeakReference

class MailAttachesFragment : RecyclerFragment(), ReenterListener {

	companion object {
		/**
		 * Number of grid columns; it is also passed to the spacing decoration, and tiles are sized
		 * at 0.334 of the screen so that three fit in a row.
		 */
		const val TILE_CNT_ON_LINE = 3
	}

	/**
	 * Current type code. It is set in onCreate and changed by the header tabs, and createManager
	 * reads it to pick the layout.
	 */
	private var type: Int? = null
	private var mController: MailAttachesController? = null
	private var mAdapter: MailAttachesAdapter? = null
	private var mContactId: Int? = null

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		createManager()
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		// Detaching and then reattaching the adapter and layout manager makes the RecyclerView
		// drop views laid out for the old configuration before createManager installs a fresh
		// manager.
		listView?.run {
			adapter = null
			layoutManager = null
			adapter = mAdapter
		}
		createManager()
		mAdapter?.notifyDataSetChanged()
	}

	// Photos and videos are shown as a grid of tiles, everything else as a list
	private fun createManager() {
		// Only photo and video tabs use the grid; music (6) and files (5) fall through to the
		// linear branch.
		if (type == 7 || type == 25) {
			val manager = GridLayoutManager(activity, TILE_CNT_ON_LINE)
			manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
				override fun getSpanSize(position: Int): Int {
					// Tiles of type 7 or 25 take one of the three spans. Every other view type
					// fills the whole row; for example, an external video item (type 82) takes 3
					// spans.
					return if (listOf(7, 25).contains(
							mAdapter!!.getItemViewType(
								position
							)
						)
					) 1 else TILE_CNT_ON_LINE
				}
			}
			if (listView != null && recyclerListView != null) {
				listView?.layoutManager = manager
				// The decoration is added only once, so repeated calls do not stack extra spacing.
				if (recyclerListView?.itemDecorationCount == 0) {
					recyclerListView?.addItemDecoration(
						SpacesItemDecoration(
							Toolkit.dpToPx(6), TILE_CNT_ON_LINE
						)
					)
				}
			}
		} else if (listView != null && recyclerListView != null) {
			listView?.layoutManager = LinearLayoutManager(activity)
			// Removes the decoration at index 0, which the grid branch added.
			if ((recyclerListView?.itemDecorationCount ?: 0) > 0) {
				recyclerListView?.removeItemDecorationAt(0)
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// A missing type defaults to 7, so the photo tab is shown.
		type =
			if (arguments != null) requireArguments().getInt("type", 7) else 7
		// Any other type code closes the host activity and skips creating the adapter and
		// controller.
		if (!listOf(5, 6, 7, 25).contains(type)) {
			requireActivity().finish()
			return
		}
		mContactId =
			if (arguments != null) requireArguments().getInt("contact_id", 0) else 0
		// A contact id of 0, which is also the default when the argument is missing, is treated as
		// invalid.
		if (mContactId == 0) {
			requireActivity().finish()
			return
		}

		// The adapter's init reads type to preselect a tab, so type must be set before this line;
		// the controller then writes into this adapter.
		mAdapter = MailAttachesAdapter()
		mController = MailAttachesController(
			mAdapter!!,
			MailAttachesController.InitParam(type!!, mContactId!!)
		).also {
			it.loadData()
		}
	}

	/**
	 * Returns the same instance the controller fills, so the list and the controller share one
	 * data set.
	 */
	override fun createAdapter(): MailAttachesAdapter {
		return mAdapter!!
	}

	override fun loadData() {
		mController?.loadData()
	}

	inner class MailAttachesAdapter :
		BaseRecyclerAdapter<ViewHolder, AttachModel>(
			AttachModel::class.java,
			false
		) {
		/**
		 * Becomes true after the first batch arrives in newDataLoaded.
		 */
		private var firstLoaded = false

		override fun getImplItemViewType(position: Int): Int {
			// These codes must match what onImpCreateViewHolder builds; anything unmatched,
			// including ExternalVideoAttachModel, gets 82 and therefore a TileView.
			return when (get(position)) {
				is AttachModel.FileAttachModel -> 5
				is AttachModel.MusicAttachModel -> 6
				is AttachModel.PictureAttachModel -> 7
				is AttachModel.VideoAttachModel -> 25
				else -> 82
			}
		}

		override fun isFirstLoaded(): Boolean {
			return firstLoaded
		}

		override fun onItemRemove() {

		}

		/**
		 * Load-more goes through the fragment to whichever controller is current.
		 */
		override fun loadMoreClicked() {
			super.loadMoreClicked()
			this@MailAttachesFragment.loadData()
		}

		override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
			super.newDataLoaded(dbLoad, reverse)
			firstLoaded = true
			// Stops the swipe-to-refresh spinner once data has arrived.
			mSwipeRefreshLayout.get()?.isRefreshing = false
		}

		override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
			holder.attach = get(position)
			val attach = holder.attach
			if (attach is AttachModel.FileAttachModel) {
				val model = attach
				val view = holder.view as FileView
				view.setModel(model)
			} else if (attach is AttachModel.MusicAttachModel) {
				val model = attach
				val view = holder.view as MusicView
				model.audio!!.setView(view)
				view.setModel(model)
				// Builds a playlist from every music item now in the adapter, in adapter order,
				// then toggles playback of the tapped track.
				view.playButton.setOnClickListener {
					val playlist = PlaylistModel.empty
					applyToItems {
						val item = it as AttachModel
						if (item is AttachModel.MusicAttachModel) playlist.addTrack(item.audio!!)
					}
					AudioCenter.getInstance().setPlayerPlaylist(playlist)
					AudioCenter.getInstance().toggle(model.audio)
				}
			} else if (attach is AttachModel.PictureAttachModel) {
				val model = attach
				val view = holder.view as TileView
				view.setModel(model)
				view.setOnClickListener {
					// Gives the viewer every picture in the adapter, with the tapped one as the
					// starting item.
					val list = ArrayList<PictureModel>()
					applyToItems {
						if (it is AttachModel.PictureAttachModel) list.add(it.picture!!)
					}
					(activity as? AppActivity)?.showPicture(
						list, model.picture!!,
						ObjectConst.TYPE.MAIL_MSG
					)
				}
			} else if (attach is AttachModel.VideoAttachModel) {
				val model = attach
				val view = holder.view as TileView
				view.setModel(model)
				view.setOnClickListener {
					if (activity != null) {
						val list = ArrayList<VideoModel>()
						// Numbers the videos by their order among videos only; for example, the
						// third video gets 2 even if pictures sit between them.
						var equalValue = 0
						applyToItems {
							if (it is AttachModel.VideoAttachModel) {
								it.video!!.equalValue = equalValue++
								list.add(it.video!!)
							}
						}
						(activity as? AppActivity)?.showVideo(
							list,
							model.video!!
						)
					}
				}
			} else if (attach is AttachModel.ExternalVideoAttachModel) {
				val model = attach
				val view = holder.view as TileView
				view.setModel(model)
				view.setOnClickListener {
					if (activity != null) {
						val intent =
							Intent(activity, YoutubeVideoActivity::class.java)
						intent.putExtra("external_video", model.externalVideo as Parcelable?)
						// CLEAR_TOP is always set; NEW_TASK is added only when the host activity
						// is not an AppCompatActivity.
						intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
						if (activity !is AppCompatActivity) {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						}
						requireActivity().startActivity(intent)
					}
				}
			}
		}

		override fun onImpCreateViewHolder(
			parent: ViewGroup,
			viewType: Int
		): ViewHolder {
			// View type 5 gives a FileView and 6 a MusicView; every other type gets a TileView
			// about a third of the screen wide with 6dp spacing. The bind step casts views on the
			// same mapping.
			return ViewHolder(
				when (viewType) {
					5 -> FileView(parent.context)
					6 -> MusicView(parent.context)
					else -> {
						TileView(parent.context).apply {
							setSizeByScreen(
								0.334,
								Toolkit.dpToPx(6)
							)
						}
					}
				}
			)
		}

		init {
			// Runs when onCreate constructs the adapter. The tab for the current type is selected
			// before the listener is attached, so that first selection does not start a second
			// load.
			val view = ListLineView(SpacesApp.context(activity))
			val layout = SpacTabLayout(SpacesApp.context(activity))
			val types = listOf(7, 25, 6, 5)
			val typeNames = listOf(
				R.string.photo,
				R.string.video,
				R.string.music,
				R.string.files
			)
			for (i in types.indices) {
				val tab = layout.tabs.newTab().setText(SpacesApp.s(typeNames[i]))
				layout.tabs.addTab(tab)
				if (type != null && type == types[i]) {
					tab.select()
				}
			}
			layout.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
				override fun onTabSelected(tab: TabLayout.Tab) {
					val position = tab.position
					// The old controller is destroyed before a controller for the new type is
					// created; it loads into the same adapter.
					mController?.destroy()
					// The tab position indexes types, so tab 0 is 7, tab 1 is 25, tab 2 is 6 and
					// tab 3 is 5.
					type = types[position]
					createManager()
					mController =
						MailAttachesController(
							mAdapter!!,
							MailAttachesController.InitParam(
								types[position], mContactId!!
							)
						).also { it.loadData() }
				}

				override fun onTabUnselected(tab: TabLayout.Tab) {}
				override fun onTabReselected(tab: TabLayout.Tab) {}
			})
			view.addView(layout)
			addHeader(view, 0)
		}
	}

	/**
	 * Each item view must be a BaseFileView, or the cast in init throws. The holder registers
	 * itself as the click listener, but binding sets separate listeners on tiles.
	 */
	class ViewHolder(itemView: View) :
		RecyclerView.ViewHolder(itemView), View.OnClickListener {
		var view: BaseFileView
		var attach: AttachModel? = null

		override fun onClick(v: View) {
		}

		init {
			val view = itemView as BaseFileView
			itemView.setClickable(true)
			itemView.setFocusable(false)
			itemView.setFocusableInTouchMode(false)
			itemView.setOnClickListener(this)
			this.view = view
		}
	}

	override fun onReenter(
		activity: AppCompatActivity,
		resultCode: Int,
		data: Intent
	) {
		// pos counts items only, so headers are added to it: with 1 header and pos 2, adapter
		// position 3 is looked up.
		val pos = data.getIntExtra("pos", 0)
		// A weak reference lets the transition listener avoid holding the activity alive.
		val reference = WeakReference<AppCompatActivity?>(activity)
		val sharedElementCallback = MediaSharedElementCallback()
		activity.setExitSharedElementCallback(sharedElementCallback)
		// Once the exit transition ends or is cancelled, the listener removes itself and clears
		// the callback, so the callback applies to this return only.
		activity.window.sharedElementExitTransition.addListener(object :
			Transition.TransitionListener {
			override fun onTransitionStart(transition: Transition) {}
			override fun onTransitionEnd(transition: Transition) {
				removeCallback()
			}

			override fun onTransitionCancel(transition: Transition) {
				removeCallback()
			}

			override fun onTransitionPause(transition: Transition) {}
			override fun onTransitionResume(transition: Transition) {}
			private fun removeCallback() {
				val activity1 = reference.get()
				if (activity1 != null) {
					activity1.window.sharedElementExitTransition.removeListener(
						this
					)
					activity1.setExitSharedElementCallback(null as SharedElementCallback?)
				}
			}
		})
		// The enter transition waits until the next pre-draw, when the returning tile has been
		// laid out.
		activity.supportPostponeEnterTransition()
		recyclerListView?.viewTreeObserver?.addOnPreDrawListener(object :
			ViewTreeObserver.OnPreDrawListener {
			override fun onPreDraw(): Boolean {
				// Removes itself first so the work runs only once.
				recyclerListView?.viewTreeObserver?.removeOnPreDrawListener(
					this
				)
				val holder = recyclerListView?.findViewHolderForAdapterPosition(
					mAdapter!!.headersCount + pos
				)
				// If no matching holder is found, no shared view is set, but the postponed
				// transition is still started.
				if (holder is ViewHolder) {
					sharedElementCallback.setSharedElementViews(holder.view)
				}
				activity.supportStartPostponedEnterTransition()
				return true
			}
		})
	}
}
