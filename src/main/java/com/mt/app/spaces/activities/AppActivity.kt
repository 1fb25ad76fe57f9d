/*
 * Base activity that builds the shared screen shell around each subclass's own layout: an optional
 * side-menu drawer, a custom action-bar fragment placed at the top or bottom, an audio player area
 * with a playlist, and a full-screen viewer overlay for pictures and videos. onCreate installs the
 * shell and finds its containers, so subclass calls to setContentView only fill contentLayout and
 * must come after super.onCreate. showPicture and showVideo hide the content, switch the window to
 * full screen, set pictureShowed or videoShowed and push a viewer fragment onto the back stack.
 * onBackListener reverses all of this when back is pressed or a vertical fling is detected. Back
 * and reenter listeners are held through weak references and notified in the order they were
 * added.
 */
package com.mt.app.spaces.activities

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.ActionBar
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.customview.widget.ViewDragHelper
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.legacy.app.ActionBarDrawerToggle
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.activities.main.commands.DownloadCommand
import com.mt.app.spaces.activities.picture_viewer.fragments.PictureGalleryFragment
import com.mt.app.spaces.activities.video_player.fragments.VideoGalleryFragment
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.PermissionUtils
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.WeakEqReference
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.CommonController
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.fragments.ActionBarFragment
import com.mt.app.spaces.fragments.MenuFragment
import com.mt.app.spaces.fragments.PlaylistFragment
import com.mt.app.spaces.fragments.ShareFragment
import com.mt.app.spaces.interfaces.OnBackListener
import com.mt.app.spaces.interfaces.PermissionProcessingActivity
import com.mt.app.spaces.interfaces.ReenterListener
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.SideBarModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.VideoModel
import com.mt.app.spaces.views.AudioCenterExtendedView
import com.mt.app.spaces.views.LastDigitsView
import com.mt.app.spaces.views.ProgressView
import com.ortiz.touchview.TouchImageView
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs

abstract class AppActivity : PermissionProcessingActivity() {
    /**
     * Created on first add. onReenterListener empties the list after each dispatch, so every
     * registration is used at most once.
     */
    private var mReenterListeners: MutableList<WeakEqReference<ReenterListener>>? = null
    /**
     * Found in the side_menu container during onCreate. It stays null when the drawerless layout
     * is used, and every caller checks for null.
     */
    internal var mMenu: MenuFragment? = null
    /**
     * Custom action-bar fragment. haveSpacesActionBar only tests whether this is non-null, and
     * only revealActionBar and reloadActionBar create it.
     */
    private var mActionBar: ActionBarFragment? = null
    /**
     * Null when isNeedSideMenu was false during onCreate. openSideMenu, switchSideMenu,
     * sidebarOpened and closeMenu dereference it with !!, so they need the drawer layout.
     */
    var drawer: DrawerLayout? = null
        private set
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    var audioContainer: RelativeLayout? = null
        private set
    /**
     * True while a viewer is open. It stops onResume from showing the extended audio player.
     */
    private var mNoExtendedPlayer = false
    /**
     * Read on every onResume: while it is true, the current track is paused each time the activity
     * resumes.
     */
    fun stopMediaOnOpen(stop: Boolean) {
        mStopMediaOnOpen = stop
    }

    private var mStopMediaOnOpen = false
    var audioCenterExtendedView: AudioCenterExtendedView? = null
        private set
    /**
     * Renamed for the JVM because the property's own getter already compiles to
     * getAudioCenterExtendedView(), and the two would otherwise clash.
     */
    @JvmName("obtainAudioCenterExtendedView") fun getAudioCenterExtendedView() = audioCenterExtendedView
    /**
     * Backing value for isTop. onOptionsItemSelected also reads it to decide whether the home
     * button drives the drawer.
     */
    private var mTop = false
    private var mPlaylist: PlaylistFragment? = null
    private var mDecorView: FrameLayout? = null
    private var mMenuView: View? = null
    /**
     * Recomputed on every showPicture call and read only by onPrepareOptionsMenu. showVideo never
     * changes it.
     */
    private var hideComplain = false

    /**
     * Created on first add and consulted in insertion order by onBackListener. Unlike reenter
     * listeners, these stay registered after they are called.
     */
    private var mBackListeners: MutableList<WeakEqReference<OnBackListener>>? = null
    private var progressDialog: View? = null
    /**
     * Guards against adding a second progress overlay. Only the show and hide methods change it.
     */
    private var isProgressShowing = false
    private var lastDigitsView: View? = null
    private var isLastDigitsShowing = false
    /**
     * Container with id R.id.viewer. The viewer fragment is placed here, and it is made visible
     * only while a viewer is open.
     */
    private var viewerLayout: FrameLayout? = null
    /**
     * This flag and videoShowed are set when a viewer opens and cleared when onBackListener closes
     * it. While either is true, touch handling, menu item visibility and configuration changes are
     * routed to the viewer.
     */
    private var pictureShowed = false
    private var videoShowed = false
    private var oldUIVisibility = 0
    /**
     * Recomputed on each dispatchTouchEvent while a viewer is open. It is true only when the
     * current picture is zoomed, which stops a fling from closing the viewer.
     */
    private var photoCaptured = false
    /**
     * Holds the subclass layout. Both setContentView overrides and the progress and last-digits
     * overlays add their views here.
     */
    protected var contentLayout: FrameLayout? = null
    internal var mDrawerTitle: CharSequence? = null
    internal var mTitle: CharSequence? = null
    internal var mSubtitle: CharSequence? = null
    internal var mOnMenuClosedListener: OnMenuClosedListener? = null
    /**
     * Cleared after the first onResume so that onFirstResume runs only once per instance.
     */
    private var firstResume = true
    private fun finishActivityOrFragment() {
        finish()
    }

    /**
     * Looked up by tag on each access, so it reflects the current fragment manager state. It is
     * null when no viewer fragment is attached.
     */
    private val viewerFragment: Fragment?
        get() = supportFragmentManager.findFragmentByTag(FRAGMENT_VIEWER)

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * If the bar already exists, this only makes its view visible and ignores args. Otherwise it
     * creates the fragment and places it in the bottom container when the user is logged in and
     * the user's panelLocation is "bottom", or in the top container in every other case. The three
     * listed activity types never get the bar.
     */
    @JvmOverloads
    fun revealActionBar(args: Bundle? = null) {
        if (this is MailDialogActivity || this is TalkControlActivity || this is TalkMembersActivity)
            return
        if (mActionBar != null) {
            if (mActionBar!!.view != null) {
                mActionBar!!.view!!.visibility = View.VISIBLE
            }
        } else {
            mActionBar = ActionBarFragment()
            if (args != null)
                mActionBar!!.arguments = args
            // When isAuth is true, SpacesApp.instance.user must be non-null, or the !! throws.
            if(AppAccountManager.instance.isAuth && "bottom" == SpacesApp.instance.user!!.panelLocation) {
                supportFragmentManager.beginTransaction().replace(R.id.spaces_action_bar_bottom, mActionBar!!, ACTION_BAR_TAG).commit()
            } else {
                supportFragmentManager.beginTransaction().replace(R.id.spaces_action_bar_top, mActionBar!!, ACTION_BAR_TAG).commit()
            }
        }
    }

    private fun haveSpacesActionBar(): Boolean {
        return mActionBar != null
    }

    /**
     * Pushes the shared counter model into the action bar and the side menu. It does nothing until
     * the custom bar exists.
     */
    fun updateActionBar() {
        if (haveSpacesActionBar()) {
            SpacesApp.instance.topPanelCounterModel.update(mActionBar, mMenu)
        }
    }

    fun resetActionBar(type: Int) {
        if (haveSpacesActionBar()) {
            SpacesApp.instance.topPanelCounterModel.reset(type, mActionBar!!)
        }
    }

    /**
     * The count is stored in the shared model even when this activity has no custom bar. It is
     * only drawn into the bar when one exists.
     */
    fun setActionBarCount(section: Int, count: Int) {
        SpacesApp.instance.topPanelCounterModel.setCount(section, count)
        if (haveSpacesActionBar()) {
            SpacesApp.instance.topPanelCounterModel.fillActionBar(mActionBar!!)
        }
    }

    /**
     * Works only when a bar already exists. It removes that fragment and attaches a new one,
     * chosen from the current login state and panelLocation, so a changed panel position takes
     * effect. The condition is the negation of the one in revealActionBar, so the same
     * top-or-bottom rule applies.
     */
    fun reloadActionBar() {
        if (!haveSpacesActionBar()) {
            return
        }

        if (mActionBar != null) {
            supportFragmentManager.beginTransaction()
                    .remove(mActionBar!!)
                    .commit()
        }

        mActionBar = ActionBarFragment()

        if(!AppAccountManager.instance.isAuth || "bottom" != SpacesApp.instance.user!!.panelLocation) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.spaces_action_bar_top, mActionBar!!, ACTION_BAR_TAG)
                    .commit();
        } else {
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.spaces_action_bar_bottom, mActionBar!!, ACTION_BAR_TAG)
                    .commit()
        }
    }

    /**
     * onCreate reads this once to choose between the drawer and drawerless layouts, so a subclass
     * must set it before calling super.onCreate to change the layout. After that, setting it only
     * switches the drawer's lock mode. It also gates the drawer toggle in isTop,
     * onConfigurationChanged and onOptionsItemSelected.
     */
    var isNeedSideMenu = true
        protected set(value) {
            field = value
            if (drawer != null) {
                drawer!!.setDrawerLockMode(
                    if (value) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                )
            }
        }

    private val mAudioExtended = true

    public override fun onStart() {
        super.onStart()
    }

    /**
     * Each listener is wrapped in a weak reference, so registering does not keep the listener
     * alive. Adding the same listener twice stores two entries.
     */
    fun addReenterListener(listener: ReenterListener?) {
        if (mReenterListeners == null) {
            mReenterListeners = ArrayList()
        }
        mReenterListeners?.add(WeakEqReference<ReenterListener>(listener))
    }

    /**
     * Builds a new WeakEqReference and relies on its equality to find and remove the stored entry.
     */
    fun removeReenterListener(listener: ReenterListener?) {
        if (mReenterListeners == null || mReenterListeners!!.isEmpty()) return
        mReenterListeners?.remove(WeakEqReference<ReenterListener>(listener))
    }

    override fun onActivityReenter(resultCode: Int, data: Intent) {
        super.onActivityReenter(resultCode, data)
        onReenterListener(resultCode, data)
    }

    /**
     * Every entry is removed after it is visited, whether or not its referent is still alive. A
     * listener that wants the next reenter must register again.
     */
    private fun onReenterListener(resultCode: Int, data: Intent) {
        if (mReenterListeners == null || mReenterListeners!!.isEmpty()) return
        val i = mReenterListeners!!.iterator()
        while (i.hasNext()) {
            val object_: ReenterListener? = i.next().get()
            if (object_ != null) {
                object_.onReenter(this, resultCode, data)
            }
            i.remove()
        }
    }

    fun addBackListener(listener: OnBackListener?) {
        if (mBackListeners == null) {
            mBackListeners = ArrayList()
        }
        mBackListeners!!.add(WeakEqReference<OnBackListener>(listener))
    }

    fun removeBackListener(listener: OnBackListener?) {
        if (mBackListeners == null || mBackListeners!!.isEmpty()) return
        mBackListeners!!.remove(WeakEqReference<OnBackListener>(listener))
    }

    /**
     * The order is: close an open drawer; otherwise let listeners or the viewer take the press;
     * otherwise, from the last activity of the task that is not the main page and has an empty
     * back stack, open the main page instead of leaving the app.
     */
    override fun onBackPressed() {
        // mMenuView is assigned in the same onCreate branch that creates the drawer, so the !!
        // holds whenever drawer is non-null.
        if (drawer != null && drawer!!.isDrawerOpen(mMenuView!!)) {
            drawer?.closeDrawers()
        } else {
            if (!onBackListener()) {
                val count = supportFragmentManager.backStackEntryCount
                if (isTaskRoot && this !is MainPageActivity && count == 0) {
                    onLastActivityFinish()
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * Returns true when a listener consumed the press or an open viewer was closed. The viewer
     * check runs after the listener loop, so an open viewer is closed even when a listener already
     * returned true.
     */
    protected fun onBackListener(): Boolean {
        var onBack = false
        if (mBackListeners != null && !mBackListeners!!.isEmpty()) {
            val i = mBackListeners!!.iterator()
            while (i.hasNext()) {
                val listener: OnBackListener? = i.next().get()
                // Each listener overwrites the result, and only a true result stops the loop. A
                // cleared weak reference counts as false.
                onBack = if (listener != null) listener.onBackPressed() else false
                if (onBack) break
            }
        }
        // Closing the viewer reverses onOpenViewer and showPicture/showVideo: the content is shown
        // again, the sidebar is unlocked, the extended player is allowed and the custom bar
        // returns. Video and picture fragments are paused before the view is hidden.
        if (pictureShowed || videoShowed) {
            val fragment = viewerFragment
            if (fragment is VideoGalleryFragment) {
                fragment.pause()
            } else if (fragment is PictureGalleryFragment) {
                fragment.pause()
            }
            if (contentLayout != null) contentLayout!!.visibility = View.VISIBLE
            if (viewerLayout != null) viewerLayout!!.visibility = View.GONE

            supportActionBar?.hide()
            lockSidebar(false)
            noExtendedPlayer(false)
            revealActionBar()
            // On Android R and later the decor fits the system windows again. On older versions
            // the fullscreen flag set when the viewer opened is cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowCompat.setDecorFitsSystemWindows(window, true)
            } else {
                window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
            }
            // The immersive flag was set on every version when the viewer opened, so it is cleared
            // on every version here.
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE.inv()

            pictureShowed = false
            videoShowed = false

            // Pops the back-stack entry that showPicture or showVideo pushed, which removes the
            // viewer fragment.
            super.onBackPressed()
            return true
        }
        return onBack
    }

    /**
     * Also sets isNeedSideMenu, which changes the drawer lock mode. It therefore also affects how
     * isTop and the home button behave until the lock is undone.
     */
    fun lockSidebar(lock: Boolean) {
        sidebarLocked = lock
        isNeedSideMenu = !lock
    }

    fun noExtendedPlayer(no: Boolean) {
        mNoExtendedPlayer = no
    }

    /**
     * Hides the playlist and extended player, shows the drawer again, and tells the menu and
     * action bar that no track is active.
     */
    fun hideTrackViews() {
        if (mPlaylist?.view != null) mPlaylist?.view?.visibility = View.GONE
        if (drawer != null) drawer!!.visibility = View.VISIBLE
        hideExtendedTrackView()
        removeTrack()
    }

    /**
     * The progress overlay is removed on every pause. Only a video viewer is paused here; a
     * picture viewer is left as it is.
     */
    public override fun onPause() {
        super.onPause()
        SpacesApp.instance.onActivityPaused(this)
        hideProgressDialog()
        val fragment = viewerFragment
        if (fragment is VideoGalleryFragment) {
            fragment.pause()
        }
    }

    private var sidebarLocked = false
    /**
     * Requires contentLayout, so it must not be called before super.onCreate. Any views already in
     * the content area are removed first. The shell itself is installed with super.setContentView.
     */
    override fun setContentView(layoutResID: Int) {
        contentLayout!!.removeAllViews()
        LayoutInflater.from(this).inflate(layoutResID, contentLayout, true)
    }

    /**
     * Unlike the resource variant, this does nothing when contentLayout has not been found yet.
     */
    override fun setContentView(v: View) {
        if (contentLayout != null) contentLayout!!.removeAllViews()
        if (contentLayout != null) contentLayout!!.addView(v)
    }

    /**
     * The title is always stored but shown only while the drawer is open. drawer!! is reached only
     * when the toggle exists, and the toggle is created only together with the drawer.
     */
    fun setDrawerTitle(title: CharSequence?) {
        mDrawerTitle = title
        if (mDrawerToggle != null && drawer!!.isDrawerOpen(mMenuView!!)) {
            if (supportActionBar != null) supportActionBar!!.title = mDrawerTitle
        }
    }

    /**
     * The opposite of setDrawerTitle: the subtitle is shown only when there is no toggle or the
     * drawer is closed.
     */
    fun setSubtitle(title: CharSequence?) {
        mSubtitle = title
        if (!(mDrawerToggle != null && drawer!!.isDrawerOpen(mMenuView!!))) {
            if (supportActionBar != null) supportActionBar!!.subtitle = mSubtitle
        }
    }

    /**
     * When true, the drawer indicator is shown if a toggle exists and the side menu is needed;
     * otherwise the up arrow is shown. When false, the indicator is turned off and the up arrow is
     * always enabled.
     */
    var isTop: Boolean
        get() = mTop
        set(value) {
            mTop = value
            if (mTop) {
                if (mDrawerToggle != null && isNeedSideMenu) {
                    mDrawerToggle!!.setDrawerIndicatorEnabled(true)
                } else if (supportActionBar != null) {
                    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                    supportActionBar!!.setHomeButtonEnabled(true)
                }
            } else {
                if (mDrawerToggle != null) {
                    mDrawerToggle!!.setDrawerIndicatorEnabled(false)
                }
                if (supportActionBar != null) {
                    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                    supportActionBar!!.setHomeButtonEnabled(true)
                }
            }
        }

    /**
     * Hook for subclasses. It is called at the end of the first onResume, after the counters, the
     * track and the offline notification data have been handled.
     */
    open fun onFirstResume() {

    }

    override fun setTitle(title: CharSequence) {
        mTitle = title
        if (!(mDrawerToggle != null && drawer!!.isDrawerOpen(mMenuView!!))) {
            if (supportActionBar != null) supportActionBar!!.title = mTitle
        }
    }

    /**
     * Hides the global progress dialog through Toolkit, which is separate from the per-activity
     * overlay that hideProgressDialog removes.
     */
    public override fun onDestroy() {
        super.onDestroy()
        Toolkit.hideProgressDialog()
        SpacesApp.instance.onActivityDestroyed(this)
    }

    /**
     * The title is captured before the layout is built, so both the normal and the drawer title
     * start as the activity's title. Both layouts must provide drawer_content, viewer,
     * audio_center_container and audio_center_player: the player lookup is non-null, and addView
     * on it fails otherwise.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDrawerTitle = title
        mTitle = mDrawerTitle
        if (supportActionBar != null) mSubtitle = supportActionBar!!.subtitle
        if (isNeedSideMenu) {
            super.setContentView(R.layout.drawer)
            mMenuView = findViewById(R.id.side_menu)
            mMenu = supportFragmentManager.findFragmentById(R.id.side_menu) as MenuFragment?
            drawer = findViewById(R.id.drawer_layout)
            drawer?.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)
            // Widen the edge area from which the side menu can be dragged open
            drawer!!.apply {
                try {
                    val field = javaClass.getDeclaredField("mLeftDragger")
                    field.isAccessible = true
                    val vdh = field[this@AppActivity.drawer] as ViewDragHelper
                    val edge = vdh.javaClass.getDeclaredField("mEdgeSize")
                    edge.isAccessible = true
                    val edgeValue = edge.getInt(vdh)
                    edge.setInt(vdh, edgeValue * 5)
                } catch (e: NoSuchFieldException) {
                    Log.d("OK", "IT'S OK")
                } catch (e: IllegalAccessException) {
                    Log.d("OK", "IT'S OK")
                }
            }
            // The toggle is registered as the drawer listener. The drawer then starts closed.
            mDrawerToggle = AppDrawerToggle(this, drawer)
            drawer?.setDrawerListener(mDrawerToggle)
            if (drawer != null) {
                drawer!!.closeDrawer(mMenuView!!)
            }
        } else {
            super.setContentView(R.layout.antidrawer)
        }
        contentLayout = findViewById(R.id.drawer_content)
        viewerLayout = findViewById(R.id.viewer)
        audioContainer = findViewById(R.id.audio_center_container)
        audioCenterExtendedView = AudioCenterExtendedView(this)
        val player = findViewById<LinearLayout>(R.id.audio_center_player)
        player.addView(audioCenterExtendedView)
        mPlaylist = supportFragmentManager.findFragmentById(R.id.playlist) as PlaylistFragment?
        val outValue = TypedValue()
        // The custom action-bar fragment is used when there is no platform action bar, or when the
        // theme attribute spacesActionBar resolves to a non-zero value. In that case the platform
        // bar is hidden, and the intent's action_bar_hidden extra is passed to the fragment.
        val resolved = theme.resolveAttribute(R.attr.spacesActionBar, outValue, true)
        if (supportActionBar == null || (resolved && outValue.data != 0)) {
            val args = Bundle()
            args.putBoolean("action_bar_hidden", intent.getBooleanExtra("action_bar_hidden", false))
            revealActionBar(args)
            supportActionBar?.hide()
        }
        if (supportActionBar != null) {
            supportActionBar!!.setLogo(R.drawable.logo_with_padding)
            supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_SHOW_TITLE or ActionBar.DISPLAY_USE_LOGO)
            // When logged in, the color string from the counter model is parsed with
            // Color.parseColor, which throws on an unparseable value. Otherwise the blue
            // background resource is used.
            val color =
                    if (AppAccountManager.instance.isAuth) Color.parseColor(SpacesApp.instance.topPanelCounterModel.color) else SpacesApp.c(
                        R.color.blue_bg
                    )

            supportActionBar!!.setBackgroundDrawable(ColorDrawable(color))
        }

        // One SwipeDetector serves as both the gesture and the double-tap listener. The detector
        // is consulted only while a viewer is open.
        val detector = SwipeDetector()
        gestureDetector = GestureDetectorCompat(this, detector)
        gestureDetector?.setOnDoubleTapListener(detector)
    }

    override fun onPostCreate(saveInstanceState: Bundle?) {
        super.onPostCreate(saveInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) mDrawerToggle!!.syncState()
    }

    /**
     * A video viewer is resized on rotation. A picture viewer gets no extra handling here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (mDrawerToggle != null && isNeedSideMenu) mDrawerToggle!!.onConfigurationChanged(
            newConfig
        )
        if (pictureShowed || videoShowed) {
            val fragment = viewerFragment
            if (fragment is VideoGalleryFragment) {
                fragment.resize(newConfig)
            }
        }
    }

    /**
     * Opening is refused while the sidebar is locked. switchSideMenu below can still close a
     * drawer that is locked.
     */
    fun openSideMenu() {
        if (!drawer!!.isDrawerOpen(mMenuView!!) && !sidebarLocked) drawer!!.openDrawer(
            mMenuView!!
        )
    }

    fun closeSideMenu() {
        if (isNeedSideMenu && drawer!!.isDrawerOpen(mMenuView!!)) drawer!!.closeDrawer(
            mMenuView!!
        )
    }

    fun switchSideMenu() {
        if (drawer!!.isDrawerOpen(mMenuView!!)) drawer!!.closeDrawer(
            mMenuView!!
        ) else if (!sidebarLocked) drawer!!.openDrawer(mMenuView!!)
    }

    /**
     * Requires the drawer layout, because drawer and mMenuView are dereferenced with !!.
     */
    fun sidebarOpened(): Boolean {
        return drawer!!.isDrawerOpen(mMenuView!!)
    }

    fun updateSidebar() {
        if (mMenu != null) SideBarModel.getInstance().fill(mMenu!!)
    }

    /**
     * When the custom bar exists, newAvatarUrl must be non-null because of the !!. The side menu
     * refreshes its avatar without taking the URL.
     */
    fun changeAvatar(newAvatarUrl: String?) {
        if (haveSpacesActionBar()) {
            if (mActionBar != null) mActionBar!!.changeAvatar(newAvatarUrl!!)
        }
        if (mMenu != null) mMenu!!.changeAvatar()
    }

    /**
     * Every activity inflates the viewer menu. onPrepareOptionsMenu hides its complaint and
     * download items whenever no viewer fragment is attached.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.picture_viewer, menu)
        return super.onCreateOptionsMenu(menu)
    }

    fun setPlaylist(playlist: PlaylistModel) {
        mPlaylist?.setPlaylist(playlist)
    }

    /**
     * Track state 0 or 1 marks the action bar as playing, state 2 marks it as stopped, and any
     * other state leaves the bar unchanged. The playlist is reloaded from AudioCenter when the
     * state is 0 or the playlist is empty, but only when AudioCenter reports a position other than
     * -1 and a non-null list.
     */
    fun setTrack(trackModel: MusicTrackModel) {
        if (mMenu != null) mMenu!!.setTrack(trackModel)
        if (mActionBar != null) {
            if (trackModel.state == 1 || trackModel.state == 0) {
                mActionBar!!.trackPlayed()
            } else if (trackModel.state == 2) {
                mActionBar!!.trackStopped()
            }
        }
        if (mPlaylist != null) {
            if (trackModel.state == 0 || !mPlaylist!!.havePlaylist()) {
                val position = AudioCenter.instance.currentTrackPosition
                val list = AudioCenter.instance.getPlayerPlaylist()
                if (position != -1 && list != null) {
                    mPlaylist!!.setPlaylist(list)
                    mPlaylist!!.setPosition(position)
                }
            }
        }
    }

    /**
     * Runs through SpacesApp.runUI and adds a ProgressView on top of the content. A second call
     * while one is showing is ignored, and null or empty text uses the constructor without text.
     */
    fun showProgressDialog(text: String?) {
        SpacesApp.runUI {
            if (contentLayout != null && !isProgressShowing) {
                progressDialog = if (!TextUtils.isEmpty(text)) {
                    ProgressView(this, text!!)
                } else {
                    ProgressView(this)
                }
                contentLayout!!.addView(progressDialog)
                isProgressShowing = true
            }
        }
    }

    /**
     * Passing "" selects the ProgressView without text, because TextUtils.isEmpty is true for it.
     */
    fun showProgressDialog() {
        showProgressDialog("")
    }

    /**
     * On the main thread the overlay is removed at once. From other threads the removal is posted,
     * and the flag is checked when the posted code runs.
     */
    fun hideProgressDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SpacesApp.runUI {
                if (isProgressShowing && progressDialog != null) {
                    Toolkit.deleteViewFromParent(progressDialog!!)
                    isProgressShowing = false
                }
            }
        } else {
            if (isProgressShowing && progressDialog != null) {
                Toolkit.deleteViewFromParent(progressDialog!!)
                isProgressShowing = false
            }
        }
    }

    /**
     * Adds a LastDigitsView over the content; a second call while one is shown is ignored. The
     * button hides the keyboard and passes the entered digits to onSuccess. The view stays until
     * hideLastDigits is called.
     */
    fun showLastDigits(phone: String, ticketsURL: String, onSuccess: (String) -> Unit) {
        SpacesApp.runUI {
            if (!isLastDigitsShowing) {

                val view = LastDigitsView(this, phone, ticketsURL)
                view.button.setOnClickListener {
                    Toolkit.hideKeyboard(it)
                    onSuccess(view.lastDigits)
                }

                lastDigitsView = view
                contentLayout!!.addView(lastDigitsView)
                isLastDigitsShowing = true
            }
        }
    }

    fun hideLastDigits() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SpacesApp.runUI {

                // The field is copied into a local, so the null check and the removal use the same
                // view.
                val digitView = lastDigitsView

                if (isLastDigitsShowing && digitView != null) {
                    Toolkit.deleteViewFromParent(digitView)
                    isLastDigitsShowing = false
                }
            }
        } else {
            if (isLastDigitsShowing && lastDigitsView != null) {
                Toolkit.deleteViewFromParent(lastDigitsView!!)
                isLastDigitsShowing = false
            }
        }
    }

    /**
     * The model must be found in the list by equality, otherwise nothing opens. An empty list is
     * first filled with the model alone. For example, with the list [a, b, c] and model b, pos is
     * 1.
     */
    fun showPicture(
        list: ArrayList<PictureModel>,
        model: PictureModel,
        objectType: Int,
        offset: Int = 0,
        count: Int = 0,
        apiParams: ApiParams? = null,
        fromNativeFile: Boolean = false
    ) {
        if (list.isEmpty()) list.add(model)
        val position = list.indexOf(model)
        if (position == -1) {
            return
        }
        pictureShowed = true
        val fragment = PictureGalleryFragment()
        val args = Bundle()
        args.putParcelableArrayList("urls", list)
        args.putInt("pos", position)
        args.putInt("offset", offset)
        args.putInt("count", count)
        args.putParcelable("api_params", apiParams)
        args.putBoolean("continue_transition", false)
        // from_native_file is put into the arguments only when it is true; showVideo always puts
        // it.
        if (fromNativeFile)
            args.putBoolean("from_native_file", fromNativeFile)
        fragment.arguments = args
        // A mail message's pictures hide the complaint item in onPrepareOptionsMenu for this viewer session.
        hideComplain = objectType == ObjectConst.TYPE.MAIL_MSG
        onOpenViewer()
        // The window goes full screen: on R and later the decor no longer fits the system windows,
        // and on older versions the fullscreen flag is set. The immersive flag is added on every
        // version, and status bars are then shown again through the insets controller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        } else {
            window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        val windowInsetsController =
            ViewCompat.getWindowInsetsController(window.decorView)
        windowInsetsController?.show(WindowInsetsCompat.Type.statusBars())

        // The back-stack name is the viewer tag plus the model's outerId. commitAllowingStateLoss
        // lets the viewer open even after the state has been saved.
        supportFragmentManager.beginTransaction()
            .replace(R.id.viewer, fragment, FRAGMENT_VIEWER)
            .addToBackStack("$FRAGMENT_VIEWER:${model.outerId}")
            .commitAllowingStateLoss()
        hideExtendedTrackView()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun showVideo(
        list: ArrayList<VideoModel>,
        model: VideoModel,
        fromNative: Boolean = false,
        offset: Int = 0,
        count: Int = 0,
        apiParams: ApiParams? = null
    ) {
        // Without resolutions, the user sees a toast and nothing opens.
        if (model.resolutions.isEmpty()) {
            SpacesApp.instance.showToast(R.string.no_sources, 0)
            return
        }
        // The stored resolution index is clamped to the last available index. For example, a saved
        // value of 3 with two resolutions selects index 1. If the chosen resolution has no URI,
        // the method returns silently.
        val settingsResolution =
            SpacesApp.instance.sharedPreferences.getInt("current_resolution", 0)
        val finalResolution =
            if (settingsResolution >= model.resolutions.size) model.resolutions.size - 1 else settingsResolution
        if (model.resolutions[finalResolution].uri == null) {
            return
        }
        if (list.isEmpty()) list.add(model)
        val position = list.indexOf(model)
        if (position == -1) {
            return
        }
        videoShowed = true
        val fragment = VideoGalleryFragment()
        val args = Bundle()
        args.putParcelableArrayList("urls", list)
        args.putInt("pos", position)
        args.putInt("offset", offset)
        args.putInt("count", count)
        args.putParcelable("api_params", apiParams)
        args.putBoolean("from_native_file", fromNative)
        fragment.arguments = args
        onOpenViewer()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        } else {
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        supportFragmentManager.beginTransaction()
            .replace(R.id.viewer, fragment, FRAGMENT_VIEWER)
            .addToBackStack("$FRAGMENT_VIEWER:${model.outerId}")
            .commitAllowingStateLoss()
        // Unlike showPicture, this pauses the audio player.
        AudioCenter.instance.pause()
        hideExtendedTrackView()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Hides the content, shows the viewer container, locks the sidebar and blocks the extended
     * player. The platform action bar is shown for the viewer and hidden again when the viewer
     * closes, while the custom bar is hidden.
     */
    private fun onOpenViewer() {
        if (contentLayout != null) contentLayout!!.visibility = View.GONE
        if (viewerLayout != null) viewerLayout!!.visibility = View.VISIBLE
        lockSidebar(true)
        noExtendedPlayer(true)
        supportActionBar?.show()
        hideActionBar()
    }

    /**
     * The custom bar is only made invisible, not removed, so revealActionBar can show it again.
     * MailDialogActivity keeps its bar.
     */
    fun hideActionBar() {
        if (this is MailDialogActivity) return
        if (mActionBar != null) {
            if (mActionBar!!.view != null) {
                mActionBar!!.requireView().visibility = View.GONE
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        if (haveSpacesActionBar()) SpacesApp.instance.topPanelCounterModel.update(
            mActionBar,
            mMenu
        )
        SpacesApp.instance.onActivityResumed(this)
        // If a track exists, it is pushed to the menu, action bar and playlist on every resume.
        // The extended player is shown only when no viewer blocks it, a playlist fragment exists
        // and AudioCenter is in extended mode.
        val track = AudioCenter.instance.getCurrentTrack()
        if (track != null) {
            if (mStopMediaOnOpen) {
                AudioCenter.instance.pause()
            }
            if (!mNoExtendedPlayer && mPlaylist != null && AudioCenter.instance.isExtended) {
                audioContainer!!.visibility = View.VISIBLE
                audioCenterExtendedView!!.setTrack(track)
            }
            setTrack(track)
            track.show()
        }
        AudioCenter.instance.onActivityResume()
        // Stored offline counts are a JSON object whose keys become parameters prefixed with
        // "Type"; for example, {"3": 2} is sent as Type3=2. The stored value is removed once
        // execute() returns. If parsing throws JSONException, the value stays and is tried again
        // on the next resume.
        val body = applicationContext.getSharedPreferences(Const.SHARED_PREFERENCES_OFFLINE_NAME, Context.MODE_PRIVATE)
            .getString("offlineNotificationCount", null)
        if (body != null) {
            try {
                val params = ApiParams()
                val obj = JSONObject(body)
                val iterator: Iterator<*> = obj.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next() as String
                    params.put("Type$key", obj.getInt(key))
                }
                val _url = ApiQuery.getAction("api/common")
                val _query = ApiQuery.post(_url, "androidNotificationShow", params)
                _query.execute()
                applicationContext.getSharedPreferences(Const.SHARED_PREFERENCES_OFFLINE_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove("offlineNotificationCount")
                    .apply()
            } catch (ignored: JSONException) {
            }
        }
        if (firstResume) {
            onFirstResume()
            firstResume = false
        }
    }

    /**
     * Also clears AudioCenter's extended flag, so the next onResume does not show the extended
     * player again.
     */
    private fun hideExtendedTrackView() {
        if (audioContainer != null) {
            audioContainer?.setVisibility(View.GONE)
            AudioCenter.instance.isExtended = false
        }
    }

    /**
     * For share intents, the text is either copied to the clipboard or a ShareFragment is opened
     * for the object type and id, which both default to 0. The clipboard path needs the text extra
     * to be present, because of the !!.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (haveSpacesActionBar()) SpacesApp.instance.topPanelCounterModel.update(
            mActionBar,
            mMenu
        )
        if (intent.getBooleanExtra("is_share_intent", false)) {
            if (intent.getBooleanExtra("copy_to_clipboard", false)) {
                val text: CharSequence? = intent.getCharSequenceExtra("android.intent.extra.TEXT")
                SpacesApp.runUI { Toolkit.copyToClipboard(text!!, SpacesApp.s(R.string.link_copied)) }
                CommonController.onAction(430)
            } else {
                ShareFragment.setupAndShow(
                    intent.getIntExtra("object_type", 0),
                    intent.getIntExtra("object_id", 0)
                )
            }
        }
    }

    public override fun onStop() {
        super.onStop()
        SpacesApp.instance.onActivityStopped(this)
    }

    /**
     * The complaint item is shown only for items that are not the user's own and when hideComplain
     * is false; for a video it also needs a current video. The download item is shown whenever a
     * viewer fragment is attached.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val complain = menu.findItem(R.id.complaint)
        val download = menu.findItem(R.id.download)
        val fragment = viewerFragment
        if (fragment is PictureGalleryFragment) {
            complain?.isVisible = !fragment.currentPicture.isMy && !hideComplain
            download?.isVisible = true
        } else if (fragment is VideoGalleryFragment) {
            if (complain != null) {
                val currentVideo = fragment.currentVideo
                complain.isVisible = currentVideo != null && !currentVideo.isMy && !hideComplain
            }
            download?.isVisible = true
        } else {
            complain?.isVisible = false
            download?.isVisible = false
        }
        return true
    }

    /**
     * SINGLE_TOP reuses an existing MainPageActivity when it is already at the top, and then this
     * activity finishes.
     */
    fun onLastActivityFinish() {
        val intent = Intent(this, MainPageActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Swaps the visibility of the playlist and the drawer on the view's next pass. disableJS is
     * called at once, not in the posted code. Returns true when the playlist becomes visible, and
     * false when it is hidden or has no view.
     */
    fun togglePlaylist(): Boolean {
        val view = mPlaylist?.view
        if (view != null) {
            return if (view.visibility == View.VISIBLE) {
                view.post {
                    view.visibility = View.GONE
                    drawer!!.visibility = View.VISIBLE
                }
                AudioCenter.instance.disableJS(false)
                false
            } else {
                view.post {
                    view.visibility = View.VISIBLE
                    drawer!!.visibility = View.GONE
                }
                AudioCenter.instance.disableJS(true)
                true
            }
        }
        return false
    }

    /**
     * Keeps the drawer hidden while the playlist is visible, for example after the drawer was
     * shown again somewhere else.
     */
    fun hideDrawerForPlaylist() {
        val view = mPlaylist?.view
        if (view != null) if (view.visibility == View.VISIBLE) drawer!!.visibility = View.GONE
    }

    private fun getMenuItem(item: MenuItem): MenuItem {
        return MenuItemWrapper(item)
    }

    /**
     * The drawer toggle is asked first, but only with the side menu enabled and isTop set. After
     * that, viewer items are handled while a viewer is open, and finally the home button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (mDrawerToggle != null && isNeedSideMenu && mTop) {
            if (mDrawerToggle!!.onOptionsItemSelected(getMenuItem(item))) return true
        }
        if (pictureShowed || videoShowed) {
            val id = item.itemId
            if (id == R.id.complaint) {
                val fragment = viewerFragment
                if (fragment is PictureGalleryFragment) {
                    ComplainController.getReasons(
                        fragment.currentPicture.type,
                        ComplainReasonsCallback(fragment)
                    )
                } else if (fragment is VideoGalleryFragment) {
                    val model = fragment.currentVideo
                    if (model != null) ComplainController.getReasons(
                        model.type,
                        VideoComplainCallback(model)
                    )
                }
                return super.onOptionsItemSelected(item)
            } else if (id == R.id.download) {
                // A missing link or video URL throws inside the try, and the click then goes to
                // super without a download.
                val fragment = viewerFragment
                var url: String
                try {
                    if (fragment is PictureGalleryFragment) {
                        url = fragment.currentPicture.fullLink!!
                    } else if (fragment is VideoGalleryFragment) {
                        url = fragment.getVideoUrl()!!
                    } else
                        throw Exception()
                } catch (e: Exception) {
                    return super.onOptionsItemSelected(item)
                }
                // Request code 2 matches onRequestPermissionsResult, which runs the stored
                // DownloadCommand once write permission is granted. Video files are named from the
                // title plus ".mp4", so the current video and its title must be non-null.
                if (fragment is PictureGalleryFragment)
                    PermissionUtils.doWithPermissionCheck(
                            this,
                        2,
                        listOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        DownloadCommand(
                            this,
                            Uri.parse(url)
                        )
                    )
                else if (fragment is VideoGalleryFragment)
                    PermissionUtils.doWithPermissionCheck(
                        this,
                        2,
                        listOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        DownloadCommand(
                            this,
                            Uri.parse(url),
                            fragment.currentVideo!!.title!! + ".mp4"
                        )
                    )
            } else if (id == android.R.id.home) {
                onBackPressed()
                return true
            }
            return super.onOptionsItemSelected(item)
        } else if (item.itemId == android.R.id.home) {
            if (!isNeedSideMenu) {
                finishActivityOrFragment()
            } else if (!mTop) {
                finishActivityOrFragment()
                if (isLast) {
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Only the first grant result is checked, and only for request code 2. The command comes from
     * getCommandAfterGranted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 2 && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val c = getCommandAfterGranted(2)
            c?.execute()
        }
    }

    /**
     * Checks only the first running app process, and is true when the component given as the
     * reason for its importance belongs to this package.
     */
    private val isLast: Boolean
        private get() {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val tasksInfo = activityManager.getRunningAppProcesses()
            return (tasksInfo[0].importanceReasonCode != ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN
                    && tasksInfo[0].importanceReasonComponent!!.packageName == packageName)
        }

    /**
     * While a viewer is open, touches that reach the activity go only to the gesture detector.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (pictureShowed || videoShowed) return gestureDetector != null && gestureDetector!!.onTouchEvent(
            event
        )
        return super.onTouchEvent(event)
    }

    /**
     * photoCaptured is computed before the detector sees the event, so a zoomed picture can be
     * panned without a fling closing the viewer. When the detector consumes an event, child views
     * do not receive it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (pictureShowed || videoShowed) {
            val fragment = viewerFragment
            if (fragment is PictureGalleryFragment) {
                val pictureFragment = fragment.getCurrentFragment()
                val imageView = pictureFragment?.fullImage
                photoCaptured = imageView is TouchImageView && imageView.currentZoom != 1f
            } else {
                photoCaptured = false
            }
            if (gestureDetector != null && gestureDetector!!.onTouchEvent(ev)) return true
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The listener is called right after closeDrawer starts, not when the drawer has finished
     * closing.
     */
    fun closeMenu(listener: OnMenuClosedListener) {
        drawer!!.closeDrawer(mMenuView!!)
        listener.onMenuClosed()
    }

    interface OnMenuClosedListener {
        fun onMenuClosed()
    }

    /**
     * Created in onCreate and used only while pictureShowed or videoShowed is set.
     */
    private var gestureDetector: GestureDetectorCompat? = null

    // Closes the viewer on a vertical swipe
    private inner class SwipeDetector : GestureDetector.SimpleOnGestureListener(),
        GestureDetector.OnDoubleTapListener {
        /**
         * This closes the viewer when the horizontal drift is at most 300 px, the gesture is more
         * vertical than horizontal, the vertical travel exceeds 150 px and |velocityY| exceeds
         * 100. For example, (100,100) to (140,400) gives dx 40 and dy 300, which passes the
         * distance tests.
         */
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A zoomed picture turns fling-to-close off completely.
            if (photoCaptured) return false
            if (abs(e1.x - e2.x) > SWIPE_MAX_OFF_PATH) return false
            // When the horizontal and vertical distances are equal, this test passes.
            if (abs(e1.x - e2.x) > abs(e1.y - e2.y)) return false
            // abs is used for both distance and velocity, so upward and downward flings both close
            // the viewer. Velocity is in pixels per second, as GestureDetector reports it.
            if (abs(e2.y - e1.y) > SWIPE_MIN_DISTANCE && abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                onBackPressed()
                return true
            }
            return false
        }

        /**
         * Returning false leaves double taps unconsumed, so the detector does not block them.
         */
        override fun onDoubleTap(e: MotionEvent): Boolean {
            return false
        }

        override fun onDoubleTapEvent(e: MotionEvent): Boolean {
            return false
        }
    }

    /**
     * Unlike stopTrack, the menu removes the track instead of refreshing.
     */
    private fun removeTrack() {
        if (mMenu != null) mMenu!!.removeTrack()
        if (mActionBar != null) mActionBar!!.trackStopped()
    }

    fun stopTrack() {
        if (mMenu != null) mMenu!!.refresh()
        if (mActionBar != null) mActionBar!!.trackStopped()
    }

    /**
     * The list is redrawn even when AudioCenter reports no position or no playlist, and then the
     * current playlist is kept.
     */
    fun onPlayerShuffle() {
        if (mPlaylist == null) return
        val position = AudioCenter.instance.currentTrackPosition
        val list = AudioCenter.instance.getPlayerPlaylist()
        if (position != -1 && list != null) {
            mPlaylist!!.setPlaylist(list)
            mPlaylist!!.setPosition(position)
        }
        mPlaylist!!.redrawList()
    }

    companion object {
        /**
         * Tag for finding and replacing the custom action-bar fragment.
         */
        private const val ACTION_BAR_TAG = "action_bar_fragment"
        /**
         * Used both as the viewer fragment's tag and as the prefix of its back-stack entry name.
         */
        private const val FRAGMENT_VIEWER = "viewer"
        /**
         * Pixel and velocity thresholds that SwipeDetector.onFling uses to decide whether a fling
         * closes the viewer.
         */
        private const val SWIPE_MAX_OFF_PATH = 300
        private const val SWIPE_MIN_DISTANCE = 150
        private const val SWIPE_THRESHOLD_VELOCITY = 100
    }
}
