/*
 * Shows a file page for a FilePageModel passed in the "file" extra, with a location bar, a
 * pull-to-refresh that refetches the page, and comments with an input form when the file's comment
 * type is positive. The companion start methods may first fetch the page by type and URL, showing
 * a progress dialog for AppActivity callers. They then update an existing FileActivity in place
 * via updateWithFile, launch through SharedZoneActivity's launcher, or start a new task. Between
 * onCreate and onDestroy the activity listens for ACTION_PLAY_MUSIC and plays tracks against the
 * comments' playlist. Tapping a location finishes with RESULT_LOCATION_BACK and the chosen
 * directory id.
 */
package com.mt.app.spaces.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Parcelable
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.fragments.CommentsFragment
import com.mt.app.spaces.fragments.CommentsFragment.CommentTextareaFragment
import com.mt.app.spaces.models.files.FilePageModel
import com.mt.app.spaces.models.files.FileWithURL
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.LocationView.LocationItem
import com.mt.app.spaces.views.files.FilePageView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

@Suppress("unused")
class FileActivity : AppActivity(), Observation.OnActionListener {

    /**
     * Input form fragment placed in form_container by runFragment. It is linked to the list
     * fragment through setFormContainer and told to hide the keyboard on pause.
     */
    private var textarea: CommentTextareaFragment? = null
    /**
     * Comment list fragment created by runFragment; onAction takes the player playlist from it.
     */
    private var mFragment: CommentsFragment? = null

    /**
     * Файл
     */
    private var filePageModel: FilePageModel? = null

    /**
     * Виджет файла
     */
    private var mFileWidget: FilePageView? = null

    /**
     * Контейнер для левигации
     */
    private var mLocationContainer: LinearLayout? = null

    /**
     * Passed to the comments fragment together with textarea so the list can manage its form.
     */
    private var mFormContainer: FrameLayout? = null

    /**
     * Свайп
     */
    private var mSwipyRefreshLayout: SwipyRefreshLayout? = null

    /**
     * Установлка выбранной локации
     */
    private fun addLocation(locationItems: ArrayList<LocationItem>?) {
        // Old location views are removed first, so a repeated call replaces the bar instead of
        // stacking views; a null list leaves it empty.
        mLocationContainer?.apply {

            removeAllViews()
            locationItems?.let { lis ->
                val loc = LocationView(this@FileActivity, lis, 3, true)
                // A tapped directory is returned to the caller under "dir_id" with
                // RESULT_LOCATION_BACK, and this screen closes.
                loc.setClickCommand { dirId: Int ->
                    val data = Intent().apply {
                        putExtra("dir_id", dirId)
                    }
                    setResult(RESULT_LOCATION_BACK, data)
                    finish()
                }
                mLocationContainer?.addView(loc)
            }

        }
    }

    /**
     * When set, the refresh callback discards a fetched page instead of showing it, and setting it
     * to true stops the spinner at once. Every refresh response, whether success or failure,
     * resets it to false.
     */
    var cancelSwipe = false
        set(value) {
            field = value
            if (value) {
                mSwipyRefreshLayout?.isRefreshing = false
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a file model the activity closes before any listener, layout or fragment is set
        // up.
        filePageModel = intent.getParcelableExtra("file")
        if (filePageModel == null) {
            finish()
            return
        }

        // Registers for ACTION_PLAY_MUSIC, which onAction handles. It is removed in onDestroy.
        Observation.getInstance().addListener(this, Observation.ACTION_PLAY_MUSIC)
        setContentView(R.layout.activity_file)


        (findViewById<SwipyRefreshLayout>(R.id.fileRefresh).apply {
            // Refetches using the current model's type and readURL, so after updateWithFile a
            // refresh reloads the new file.
            setOnRefreshListener {
                FilesController.getFilePage(filePageModel!!.type, filePageModel!!.readURL!!, { feed ->
                    if (!cancelSwipe) {
                        SpacesApp.runUI {
                            updateWithFile(feed)
                            isRefreshing = false
                        }
                    }
                    // Reset after every response so the next refresh is honoured even when this
                    // one was dropped.
                    cancelSwipe = false
                }, {
                    SpacesApp.runUI {
                        isRefreshing = false
                    }
                    cancelSwipe = false
                })
            }
            mSwipyRefreshLayout = this
        }).also {
            (findViewById<FilePageView>(R.id.file_widget).apply {
                setModel(filePageModel!!)
                mFileWidget = this
            })
        }

        mLocationContainer = findViewById(R.id.location_container)
        // The "location_items" extra may be absent; addLocation then leaves the bar empty.
        addLocation(intent.getParcelableArrayListExtra("location_items"))
        mFormContainer = findViewById(R.id.form_container)

        // Comments are attached only for a positive comment type.
        if (filePageModel!!.commentType > 0) {
            runFragment()
        }
    }

    /**
     * Builds the list with the file's comment type (used as both "type" and "list_type"), outer
     * id, read URL and header type 2, then links the list to the form. Both fragments are
     * committed with replace into fixed containers under the tags "form" and "list", so repeated
     * calls rebuild them rather than add copies.
     */
    private fun runFragment() {
        mFragment = CommentsFragment().apply {
            Bundle().also {
                it.putInt("type", filePageModel!!.commentType)
                it.putInt("id", filePageModel!!.outerId)
                it.putInt("list_type", filePageModel!!.commentType)
                it.putInt("header_type", 2)
                it.putString("url", filePageModel!!.readURL)
                arguments = it
            }
        }
        textarea = CommentTextareaFragment().run {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.form_container, this, "form")
                .commit()
            this
        }
        mFragment?.run {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, this, "list")
                .commit()
            setFormContainer(mFormContainer, textarea)
        }
    }

    /**
     * Used both for refresh results and when start is called with a FileActivity context. Unlike
     * onCreate, it rebuilds the comments whenever the widget exists, without checking commentType.
     */
    fun updateWithFile(fileM: FilePageModel) {
        filePageModel = fileM
        mFileWidget?.run {
            setModel(fileM)
            runFragment()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A re-delivered "file_with_url" is acted on only when its type or outer id differs from
        // the shown file. Because this context is a FileActivity, start fetches the page and then
        // updates this instance in place. Location items are read from the activity's current
        // intent, since onNewIntent here does not replace it.
        val mwu = intent.getParcelableExtra<Parcelable>("file_with_url") as FileWithURL?
        if (mwu != null && (mwu.type != filePageModel!!.type || mwu.outerId != filePageModel!!.outerId)) {
            start(this, mwu, getIntent().getParcelableArrayListExtra("location_items"))
        }
    }

    override fun onPause() {
        super.onPause()
        textarea?.run {
            // Posts KEYBOARD_HIDE with the form fragment as its argument.
            Observation.getInstance().post(Observation.KEYBOARD_HIDE, this)
        }
    }

    override fun onAction(id: Int, vararg args: Any?) {
        when(id) {
            Observation.ACTION_PLAY_MUSIC -> {
                val mm = args[0] as MusicTrackModel
                // Every open FileActivity receives the event, so only the front activity acts, or
                // the last one when none is in front. It loads the comments' tracks as the
                // playlist, then toggles the tapped track.
                if (this == SpacesApp.getInstance().currentActivity || SpacesApp.getInstance().currentActivity == null && this == SpacesApp.getInstance().lastActivity) {
                    AudioCenter.getInstance().setPlayerPlaylist(mFragment!!.getPlaylistFromMessageList())
                    AudioCenter.getInstance().toggle(mm)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Observation.getInstance().removeListener(this)
        mFileWidget = null
        mFormContainer = null
        mLocationContainer = null
        mFragment = null
        textarea = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // For request code 2, a granted first result runs the command stored for that code; a
            // denial or an empty result does nothing.
            2 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val element = getCommandAfterGranted(2)
                element?.execute()
            }
        }
    }

    companion object {

        /**
         * Result code that carries the chosen "dir_id" back to the caller when a location is
         * tapped.
         */
        const val RESULT_LOCATION_BACK = 10

        /**
         * Same strings as the tags used literally in runFragment.
         */
        private const val FRAGMENT_LIST = "list"
        private const val FRAGMENT_FORM = "form"

        /**
         * Runs on the UI thread in all branches. FLAG_ACTIVITY_NEW_TASK lets a non-activity
         * Context start the screen. A SharedZoneActivity caller instead receives the same extras
         * through its lookFileFromSZ launcher.
         */
        @JvmStatic
        fun start(context: Context, fileModel: FilePageModel, items: ArrayList<LocationItem>?) {
            if (context is FileActivity) {
                SpacesApp.runUI {
                    context.updateWithFile(fileModel)
                }
            } else {
                SpacesApp.runUI {
                    val extras = Bundle().apply {
                        putParcelable("file",fileModel)
                        items?.run {
                            putParcelableArrayList("location_items", this)
                        }
                    }
                    if (context is SharedZoneActivity) {
                        context.lookFileFromSZ.launch(extras)
                    } else {
                        Intent(context, FileActivity::class.java).apply {
                            putExtras(extras)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(this)
                        }
                    }
                }


            }
        }

        /**
         * Загрузка файла с его урла
         */
        fun start(context: Context, fileModel: FileWithURL, items: ArrayList<LocationItem>?) {
            // The file URL must be non-null here.
            start(context, fileModel.type, fileModel.fileURL!!, items)
        }

        /**
         * Загрузка файла с его урла и типа
         */
        fun start(context: Context, type: Int, url: String, items: ArrayList<LocationItem>?) {
            // Only AppActivity callers get the progress dialog, and it is hidden on both success
            // and failure. On failure nothing else happens, so the caller stays on its current
            // screen.
            if (context is AppActivity) {
                context.showProgressDialog()
            }
            FilesController.getFilePage(type, url, { filePageModel ->
                SpacesApp.runUI {
                    if (context is AppActivity) {
                        context.hideProgressDialog()
                    }
                    // The fetched model goes through the model overload, so the same in-place
                    // update or launch choice applies.
                    start(context, filePageModel, items)
                }
            }, {
                if (context is AppActivity) {
                    context.hideProgressDialog()
                }
            })
        }
    }
}
