/*
 * Builds the top action bar shown over the app's activities, choosing one of two layouts by
 * whether the account is authorized. The authorized layout wires journal, lenta and mail buttons
 * with unread counters, a side-menu toggle and an avatar that opens the user's own page. The guest
 * layout offers the side-menu toggle, a sign-in button and a home button. Initial counts and
 * colors come from the app's shared top-panel counter model. Later updates arrive through
 * setCount, setColor, changeAvatar and the track methods. Because onDestroyView clears every view
 * reference, each update method checks its views for null and does nothing once the view is gone.
 */
package com.mt.app.spaces.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AuthenticatorActivity
import com.mt.app.spaces.activities.ContactsActivity
import com.mt.app.spaces.activities.JournalActivity
import com.mt.app.spaces.activities.LentaActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.AvatarView
import com.mt.app.spaces.views.base.RoundCountView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class ActionBarFragment : Fragment() {

    /**
     * Avatar view in the authorized layout; it also holds the pending Picasso target as its tag.
     */
    internal var mAvaImageView: AvatarView? = null
    /**
     * Last color applied by setColor; null means nothing applied yet, so the first non-null color
     * always paints.
     */
    private var mCurrentColor: String? = null
    private var mEnterButton: LinearLayout? = null
    private var mJournalButton: AppCompatImageButton? = null
    private var mJournalCounter: RoundCountView? = null
    private var mLentaButton: AppCompatImageButton? = null
    private var mLentaCounter: RoundCountView? = null
    private var mMailButton: AppCompatImageButton? = null
    private var mMailCounter: RoundCountView? = null
    private var mMenuButton: AppCompatImageButton? = null
    private var mMenuButtonGuest: LinearLayout? = null
    private var mMenuButtonIcon: ImageView? = null
    private var mProfileView: View? = null
    private var mSpacesButton: ImageView? = null

    /**
     * Called before navigating to another section so the side menu is closed first; activities
     * without a side menu are left alone.
     */
    private fun closeMenu() {
        val currentActivity = SpacesApp.getInstance().currentActivity
        if (currentActivity != null && currentActivity.isNeedSideMenu) {
            currentActivity.closeSideMenu()
        }
    }

    /**
     * Loads the image at the URL into the avatar on the UI thread; an empty or null URL is
     * ignored, and a failed load keeps the current image.
     */
    fun changeAvatar(newAvatarUrl: String?) {
        if (TextUtils.isEmpty(newAvatarUrl)) return
        SpacesApp.runUI {
            val target = object : Target {
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}

                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                    mAvaImageView?.setImageBitmap(bitmap)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            }
            if (mAvaImageView != null) {
                // Picasso keeps targets only weakly, so storing the target as the view's tag keeps
                // it reachable until the bitmap arrives; otherwise it could be collected and the
                // image never set.
                mAvaImageView!!.tag = target
                // The !! cannot fail here because an empty or null URL returned at the top.
                SpacesApp.loadPictureWithCommand(newAvatarUrl!!, target)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v: View
        // Login state is read only when the view is created, so a login or logout shows up only
        // after the view is recreated.
        if (AppAccountManager.getInstance().isAuth) {
            // Разметка если авторизован
            v = inflater.inflate(R.layout.fragment_action_bar, container, false)

            // Каунтер журналов
            mJournalCounter = v.findViewById(R.id.journal_count)
            // Radius and limit are set before setCount below so the first drawing already uses
            // them.
            mJournalCounter!!.radius = COUNTER_RADIUS
            mJournalCounter!!.limit = COUNTER_LIMIT

            // Каунтер ленты
            mLentaCounter = v.findViewById(R.id.lenta_count)
            mLentaCounter!!.radius = COUNTER_RADIUS
            mLentaCounter!!.limit = COUNTER_LIMIT

            // Каунтер почты
            mMailCounter = v.findViewById(R.id.mail_count)
            mMailCounter!!.radius = COUNTER_RADIUS
            mMailCounter!!.limit = COUNTER_LIMIT

            // Типы счётчиков: 1 - журнал, 2 - лента, 3 - почта
            val counterModel = SpacesApp.getInstance().topPanelCounterModel
            // Seeds the counters from the shared model right after inflation; setCount runs
            // through runUI and finds the counter fields already assigned.
            setCount(1, counterModel.getCount(1))
            setCount(2, counterModel.getCount(2))
            setCount(3, counterModel.getCount(3))

            // Кнопка "Меню"
            val menuButton: AppCompatImageButton = v.findViewById(R.id.menu_menu)
            // The toggle works only in activities that use a side menu.
            menuButton.setOnClickListener {
                val currentActivity = SpacesApp.getInstance().currentActivity
                if (currentActivity != null && currentActivity.isNeedSideMenu) {
                    currentActivity.switchSideMenu()
                }
            }
            mMenuButton = menuButton

            // Кнопка "Лента"
            val lentaButton: AppCompatImageButton = v.findViewById(R.id.menu_lenta)
            lentaButton.setOnClickListener {

                // Clicks are ignored while the account is in an auth error state.
                if (AppAccountManager.getInstance().isAuthError) {
                    return@setOnClickListener
                }

                var currentActivity = SpacesApp.getInstance().currentActivity
                if (currentActivity == null) return@setOnClickListener
                closeMenu()
                // Already on LentaActivity it resets in place; otherwise REORDER_TO_FRONT brings
                // an existing instance forward instead of stacking a new one, and the launch
                // carries the top_click extra.
                if (currentActivity is LentaActivity) {
                    currentActivity.resetActivity()
                } else {
                    // A loading page in MainActivity's web view is stopped before leaving it.
                    if (currentActivity is MainActivity) {
                        val webview = currentActivity.getWebview()
                        webview?.stopLoading()
                    }
                    val intent = Intent(currentActivity, LentaActivity::class.java)
                    intent.putExtra("top_click", true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    currentActivity.startActivity(intent)
                }
            }
            mLentaButton = lentaButton

            // Кнопка "Журналы"
            val journalButton: AppCompatImageButton = v.findViewById(R.id.menu_journal)
            journalButton.setOnClickListener {
                if (AppAccountManager.getInstance().isAuthError) {
                    return@setOnClickListener
                }

                var currentActivity = SpacesApp.getInstance().currentActivity
                if (currentActivity == null) return@setOnClickListener
                closeMenu()
                if (currentActivity is JournalActivity) {
                    currentActivity.resetActivity()
                } else {
                    if (currentActivity is MainActivity) {
                        val webview = currentActivity.getWebview()
                        webview!!.stopLoading()
                    }
                    val intent = Intent(currentActivity, JournalActivity::class.java)
                    intent.putExtra("top_click", true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    currentActivity.startActivity(intent)
                }
            }
            mJournalButton = journalButton

            // Кнопка "Почта"
            val mailButton: AppCompatImageButton = v.findViewById(R.id.menu_mail)
            mailButton.setOnClickListener {
                if (AppAccountManager.getInstance().isAuthError) {
                    return@setOnClickListener
                }

                var currentActivity = SpacesApp.getInstance().currentActivity
                if (currentActivity == null) return@setOnClickListener
                closeMenu()
                if (currentActivity is ContactsActivity) {
                    currentActivity.resetActivity()
                } else {
                    if (currentActivity is MainActivity) {
                        val webview = currentActivity.getWebview()
                        webview!!.stopLoading()
                    }
                    val intent = Intent(currentActivity, ContactsActivity::class.java)
                    intent.putExtra("top_click", true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    currentActivity.startActivity(intent)
                }
            }
            mMailButton = mailButton

            // Кнопка с аватаром
            mProfileView = v.findViewById(R.id.menu_profile)
            // Looked up inside the profile view, so it stays null if that view is absent.
            mAvaImageView = mProfileView?.findViewById(R.id.avatar)

            // Придаем кнопкам цвета
            setColor(SpacesApp.getInstance().topPanelCounterModel.color, SpacesApp.getInstance().topPanelCounterModel.focusColor)

            if (mAvaImageView != null) {
                // The avatar's size and radius are set to AVATAR_DIMENSION before any picture
                // loads.
                mAvaImageView!!.setSquare(2)
                mAvaImageView!!.width = AVATAR_DIMENSION
                mAvaImageView!!.height = AVATAR_DIMENSION
                mAvaImageView!!.setRadius(AVATAR_DIMENSION)
            }
            // Without a loaded user, the avatar stays empty and the profile view has no click
            // handler.
            val user = SpacesApp.getInstance().user
            if (user != null) {
                changeAvatar(user.avatar)
                // The lambda parameter shadows the outer v, so the redirect uses the clicked view;
                // the target is the user's own site URL built from the user name.
                @Suppress("NAME_SHADOWING")
                mProfileView?.setOnClickListener { v ->
                    MainActivity.redirectOnClick(v, InfoModel.getInstance().getMySiteUrl(user.name))
                }
            }
        } else {
            // Разметка если гость
            v = inflater.inflate(R.layout.fragment_action_bar_guest, container, false)
            // Guest layout: mJournalButton stays null, so setColor does nothing and setCount finds
            // no counters.
            mMenuButtonGuest = v.findViewById(R.id.menu_menu_guest)
            mMenuButtonGuest?.setOnClickListener {
                val currentActivity = SpacesApp.getInstance().currentActivity
                if (currentActivity != null && currentActivity.isNeedSideMenu) {
                    currentActivity.switchSideMenu()
                }
            }
            mMenuButtonIcon = v.findViewById(R.id.menu_menu_icon)
            mEnterButton = v.findViewById(R.id.menu_enter)
            mEnterButton?.setOnClickListener {
                // When leaving MainActivity, the sign-in screen receives the web view's current
                // URL as SPECIAL_SITE_LINK and tab_id 0.
                val intent = Intent(context, AuthenticatorActivity::class.java)
                val currentActivity = SpacesApp.getInstance().currentActivity
                if (currentActivity is MainActivity) {
                    val webview = currentActivity.getWebview()
                    intent.putExtra("SPECIAL_SITE_LINK", webview!!.url)
                    intent.putExtra("tab_id", 0)
                }
                startActivity(intent)
            }
            mSpacesButton = v.findViewById(R.id.menu_spaces)
            mSpacesButton?.setOnClickListener { MainActivity.redirectOnClick(it, Const.getDomain()) }
        }
        // The action_bar_hidden argument only hides the created view, so the update methods still
        // work on it.
        if (arguments?.getBoolean("action_bar_hidden", false) == true) {
            v.visibility = View.GONE
        }
        return v
    }

    /**
     * Drops every view reference so the fragment does not keep the destroyed hierarchy; clearing
     * mCurrentColor makes the first setColor after recreation repaint the new buttons.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mAvaImageView = null
        mJournalButton = null
        mLentaButton = null
        mMailButton = null
        mMenuButton = null
        mProfileView = null
        mJournalCounter = null
        mLentaCounter = null
        mMailCounter = null
        mMenuButtonGuest = null
        mEnterButton = null
        mSpacesButton = null
        mMenuButtonIcon = null
        mCurrentColor = null
    }

    /**
     * Repaints the button backgrounds only when the color changes. From null to A paints, A again
     * skips, A to B paints, and A to null paints; a change in focusColor alone never repaints. In
     * the guest layout it returns at once.
     */
    fun setColor(color: String?, focusColor: String?) {
        if (mJournalButton == null) return

        if ((mCurrentColor == null && color != null) || (mCurrentColor != null && mCurrentColor != color)) {
            listOf(mJournalButton, mMenuButton, mLentaButton, mMailButton, mProfileView).forEach { v ->
                v?.background = SpacDrawableUtils.getColorBackground(color, focusColor)
            }
            mCurrentColor = color
        }
    }

    /**
     * Updates one counter on the UI thread: section 1 is journal, 2 is lenta and any other value
     * is mail.
     */
    fun setCount(section: Int, count: Int) {
        SpacesApp.runUI {
            val v = when (section) {
                1 -> mJournalCounter
                2 -> mLentaCounter
                else -> mMailCounter
            } ?: return@runUI

            // A zero count hides the counter without changing its stored count.
            if (count == 0) {
                if (v.visibility == View.VISIBLE) {
                    v.visibility = View.GONE
                }
                return@runUI
            }

            v.count = count
            // Counts above COUNTER_LIMIT get the larger radius: 99 keeps 9 dp, while 100 switches
            // to 10 dp. The limit matches the one given to each counter at creation.
            if (count > COUNTER_LIMIT) {
                v.radius = HUGE_COUNTER_RADIUS
            } else {
                v.radius = COUNTER_RADIUS
            }
            // Forces a redraw because the count and radius changed.
            v.invalidate()

            if (v.visibility == View.GONE) {
                v.visibility = View.VISIBLE
            }
            // The accessibility description is looked up by section and formatted with the count.
            v.contentDescription = SpacesApp.s(TYPE_TO_COUNTER_DESCR[section]!!, count)
        }
    }

    // Иконка проигрывателя
    fun trackPlayed() {
        // Only one of the two menu views exists, depending on the layout, so each call reaches
        // just that one through ?. The drawables are mutated before tinting so the filter stays
        // off other users of the same drawable.
        SpacesApp.runUI {
            mMenuButtonIcon?.setImageResource(R.drawable.ic_audioplayer_play)
            mMenuButtonIcon?.drawable?.mutate()?.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.action_bar_icon_color), PorterDuff.Mode.SRC_IN)

            mMenuButton?.setImageResource(R.drawable.ic_audioplayer_play)
            mMenuButton?.drawable?.mutate()?.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.action_bar_icon_color), PorterDuff.Mode.SRC_IN)
        }
    }

    // Обычная иконка главного меню
    fun trackStopped() {
        // Restores the plain menu icon with freshly loaded drawables, so the play tint does not
        // carry over.
        SpacesApp.runUI {
            mMenuButtonIcon?.setImageResource(R.drawable.ic_top_menu)
            mMenuButton?.setImageResource(R.drawable.ic_top_menu)
        }
    }

    companion object {
        /**
         * Converted from dp to pixels once, when the companion is first used.
         */
        private val AVATAR_DIMENSION = Toolkit.dpToPx(32)
        private val COUNTER_RADIUS = Toolkit.dpToPx(9)

        /**
         * Counts above this value use HUGE_COUNTER_RADIUS.
         */
        private const val COUNTER_LIMIT = 99
        private val HUGE_COUNTER_RADIUS = Toolkit.dpToPx(10)

        // Тип счётчика (1 - журнал, 2 - лента, 3 - почта) -> строка описания
        val TYPE_TO_COUNTER_DESCR = mapOf(
                1 to R.string.new_records_in_journal,
                2 to R.string.new_records_in_lenta,
                3 to R.string.new_messages_in_mail
        )
    }
}
