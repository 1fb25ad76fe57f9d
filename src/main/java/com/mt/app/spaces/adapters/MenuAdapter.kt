/*
 * Builds and binds the rows of a side menu in a RecyclerView from MenuItem entries, choosing a
 * layout and holder class from each item's type and wiring each row's clicks to page redirects,
 * search, counter badges, a native command or the audio player. onImpCreateViewHolder inflates a
 * layout per type through a ContextThemeWrapper, and onImpBindViewHolder switches on the same type
 * again and casts the holder to the class created for it, so the two switches must stay in step.
 * The theme flag, style resource and icon flag are read when holders are created and bound, so
 * they take full effect only for rows created after they are set. The adapter registers with
 * Observation at construction and redraws every row when any of those events arrives.
 */
package com.mt.app.spaces.adapters

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.SharedZoneActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.MenuItem
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.RoundCountView
import java.net.URLEncoder

/**
 * Implementing Observation.OnActionListener is what lets the events registered in init reach
 * onAction below; each MenuItem's type doubles as the RecyclerView view type.
 */
class MenuAdapter(private val mContext: Context) : BaseRecyclerAdapter<RecyclerView.ViewHolder, MenuItem>(MenuItem::class.java, false), Observation.OnActionListener {

    /**
     * Chooses the styles and colours for the title, search and player rows and the tint of the
     * player drawables; it is read only while holders or drawables are being built.
     */
    private var mDarkTheme: Boolean = false
    /**
     * Theme style resource wrapped around mContext for every row type except title, search and
     * player, which pick their own style from mDarkTheme.
     */
    private var mStyle: Int = 0
    /**
     * When true, service link, custom icon and native rows never set their icon, and their holders
     * make the image INVISIBLE so the text keeps its indent.
     */
    private var mWithoutIcons = false

    /**
     * Built lazily by ensurePlayerDrawables and reset to null by setDarkTheme; a null value is
     * what triggers the next rebuild.
     */
    var playDrawable: Drawable? = null
    /**
     * Always built and cleared together with playDrawable, which is the only one of the pair that
     * is checked.
     */
    private var stopDrawable: Drawable? = null

    /**
     * Counter badge radius in pixels for 11dp, computed once when the adapter is created and
     * passed to both badge kinds.
     */
    private val COUNTER_SIZE = Toolkit.dpToPx(11)

    init {
        // Refresh the menu whenever one of these observation events fires
        Observation.instance.addListener(this, Observation.ACTION_SYNC_SEEN)
        Observation.instance.addListener(this, Observation.ACTION_SYNC_COMPLETE)
        Observation.instance.addListener(this, Observation.ACTION_MUTE_CHANGED)
        Observation.instance.addListener(this, Observation.ACTION_USER_CHANGED)
        Observation.instance.addListener(this, Observation.ACTION_SYNC_SEEN_CHANGED)
    }

    /**
     * Both onImpCreateViewHolder and onImpBindViewHolder switch on this value, so a type missing
     * from the create switch falls back to a separator while the bind switch does nothing for it.
     */
    override fun getImplItemViewType(position: Int): Int {
        return get(position).type
    }

    /**
     * The cached player drawables are dropped so the next player holder or bind re-tints them in
     * the new theme's colour. Holders that already exist keep the text colours they were created
     * with.
     */
    fun setDarkTheme(darkTheme: Boolean) {
        mDarkTheme = darkTheme
        playDrawable = null
        stopDrawable = null
    }

    /**
     * Rebuilds the pair only when playDrawable is null, so the tint is chosen once per theme;
     * mutate() gives each drawable its own state, so the colour filter does not tint other users
     * of the same resource.
     */
    private fun ensurePlayerDrawables() {
        if (playDrawable == null) {
            playDrawable = SpacesApp.d(R.drawable.ic_audioplayer_play)
            stopDrawable = SpacesApp.d(R.drawable.ic_audioplayer_pause)
            if (mDarkTheme) {
                playDrawable?.mutate()?.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.sidebar_player_text_color_dark), PorterDuff.Mode.SRC_IN)
                stopDrawable?.mutate()?.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.sidebar_player_text_color_dark), PorterDuff.Mode.SRC_IN)
            } else {
                playDrawable?.mutate()?.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.sidebar_player_text_color_light), PorterDuff.Mode.SRC_IN)
                stopDrawable?.mutate()?.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.sidebar_player_text_color_light), PorterDuff.Mode.SRC_IN)
            }
        }
    }

    fun setStyle(style: Int) {
        mStyle = style
    }

    fun withoutIcons(without: Boolean) {
        mWithoutIcons = without
    }

    /**
     * Every branch inflates with parent and attachToRoot false, because RecyclerView attaches the
     * row itself; unknown types get a separator layout.
     */
    override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            // logo
            5 -> {
                val inflater = LayoutInflater.from(ContextThemeWrapper(mContext, mStyle))
                val view = inflater.inflate(R.layout.menu_logo, parent, false)
                viewHolder = LogoViewHolder(view)
            }

            // plain item
            0 -> {
                val inflater = LayoutInflater.from(ContextThemeWrapper(mContext, mStyle))
                val view = inflater.inflate(R.layout.menu_item, parent, false)
                viewHolder = ItemViewHolder(view)
            }

            // service link
            6 -> {
                val inflater = LayoutInflater.from(ContextThemeWrapper(mContext, mStyle))
                val view = inflater.inflate(R.layout.menu_item, parent, false)
                viewHolder = ServiceLinkViewHolder(view)
            }

            // item with a custom icon
            8 -> {
                val inflater = LayoutInflater.from(ContextThemeWrapper(mContext, mStyle))
                val view = inflater.inflate(R.layout.menu_item, parent, false)
                viewHolder = CustomIconViewHolder(view)
            }

            // native item with a click command
            11 -> {
                val inflater = LayoutInflater.from(ContextThemeWrapper(mContext, mStyle))
                val view = inflater.inflate(R.layout.menu_item, parent, false)
                viewHolder = NativeItemViewHolder(view)
            }

            // separator
            1 -> {
                val inflater = LayoutInflater.from(ContextThemeWrapper(mContext, mStyle))
                val view = inflater.inflate(R.layout.menu_separator, parent, false)
                viewHolder = SeparatorViewHolder(view)
            }

            // current user
            2 -> {
                val inflater = LayoutInflater.from(ContextThemeWrapper(mContext, mStyle))
                val view = inflater.inflate(R.layout.menu_user, parent, false)
                viewHolder = UserViewHolder(view)
            }

            // section title
            7 -> {
                val inflater: LayoutInflater
                if (mDarkTheme) {
                    inflater = LayoutInflater.from(ContextThemeWrapper(mContext, R.style.SideMenu_RowDark_Title))
                } else {
                    inflater = LayoutInflater.from(ContextThemeWrapper(mContext, R.style.SideMenu_RowLight_Title))
                }
                val view = inflater.inflate(R.layout.menu_title, parent, false)
                viewHolder = TitleViewHolder(view)
            }

            // search field
            9 -> {
                val inflater: LayoutInflater
                if (mDarkTheme) {
                    inflater = LayoutInflater.from(ContextThemeWrapper(mContext, R.style.SideMenu_RowDarkSearch))
                } else {
                    inflater = LayoutInflater.from(ContextThemeWrapper(mContext, R.style.SideMenu_RowLightSearch))
                }
                val view = inflater.inflate(R.layout.menu_search, parent, false)
                viewHolder = SearchViewHolder(view)
            }

            // audio player
            10 -> {
                val inflater: LayoutInflater
                if (mDarkTheme) {
                    inflater = LayoutInflater.from(ContextThemeWrapper(mContext, R.style.SideMenu_RowDarkPlayer))
                } else {
                    inflater = LayoutInflater.from(ContextThemeWrapper(mContext, R.style.SideMenu_RowLightPlayer))
                }

                // The drawables must exist before PlayerViewHolder's init runs, because that init
                // puts playDrawable on the play button.
                ensurePlayerDrawables()

                val view = inflater.inflate(R.layout.menu_player, parent, false)
                viewHolder = PlayerViewHolder(view)
            }

            else -> {
                // Fallback for any unlisted type: a separator holder, whose bind branch only
                // exists for type 1.
                val inflater = LayoutInflater.from(ContextThemeWrapper(mContext, mStyle))
                val view = inflater.inflate(R.layout.menu_separator, parent, false)
                viewHolder = SeparatorViewHolder(view)
            }
        }
        return viewHolder
    }


    /**
     * Holders are recycled between items of the same type, so each branch resets text, visibility
     * and listeners rather than relying on what the holder already shows.
     */
    override fun onImpBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = get(position)
        val viewHolder = holder as MenuViewHolder
        when (getImplItemViewType(position)) {
            // logo
            5 -> {
                val holder2 = viewHolder as LogoViewHolder
                // The logo background is rebuilt on every bind from the top panel model's colour
                // and focus colour, so a rebind picks up changes to either colour.
                holder2.logoContainer.background = SpacDrawableUtils.getColorBackground(
                        SpacesApp.instance.topPanelCounterModel.color,
                        SpacesApp.instance.topPanelCounterModel.focusColor
                )
                holder2.logoContainer.setOnClickListener {
                    MainActivity.redirectOnClick(it, Const.domain)
                }
            }

            // plain item
            0 -> viewHolder.text!!.text = item.text

            // separator
            1 -> viewHolder.view.background = ColorDrawable(item.color)

            // current user
            2 -> {
                // With no signed-in user nothing is bound, and the row keeps whatever the layout
                // or an earlier bind left in it.
                val user = SpacesApp.instance.user
                if (user != null) {
                    viewHolder.text!!.text = user.name
                    // The avatar is loaded only for a non-empty URL; otherwise the image view is
                    // not touched.
                    if (!TextUtils.isEmpty(user.avatar))
                        SpacesApp.loadPictureInView(user.avatar!!, viewHolder.avatar)
                    val holder2 = viewHolder as UserViewHolder
                    holder2.userContainer.setOnClickListener {
                        MainActivity.redirectOnClick(
                                it,
                                InfoModel.instance.getMySiteUrl(user.name)
                        )
                    }
                }
            }

            // service link
            6 -> {
                viewHolder.text!!.text = item.text
                if (!mWithoutIcons)
                    viewHolder.image!!.setImageDrawable(item.drawable)
                // Item id 7 closes the side menu and opens SharedZoneActivity; the second
                // currentActivity read skips the start when that screen is already in front.
                if (item.id == 7) {
                    viewHolder.item!!.setOnClickListener {
                        val activity = SpacesApp.instance.currentActivity
                        activity?.closeSideMenu()
                        if (SpacesApp.instance.currentActivity !is SharedZoneActivity) {
                            val intent = Intent(SpacesApp.instance, SharedZoneActivity::class.java)
                            // NEW_TASK is needed because the activity is started from the
                            // application context rather than from an Activity.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            SpacesApp.instance.startActivity(intent)
                        }
                    }

                } else {
                    // Every other service link needs a non-null url, which the !! enforces when
                    // the row is clicked.
                    viewHolder.item!!.setOnClickListener { MainActivity.redirectOnClick(it, item.url!!) }
                }
                // The extra icon view is optional in the layout; when it exists it is shown only
                // for items that carry an additionalDrawable and hidden otherwise, so a recycled
                // row does not keep an old icon.
                if (viewHolder.additionalImage != null) {
                    if (item.additionalDrawable != null) {
                        viewHolder.additionalImage!!.visibility = View.VISIBLE
                        viewHolder.additionalImage!!.setImageDrawable(item.additionalDrawable)
                    } else
                        viewHolder.additionalImage!!.visibility = View.GONE
                }
                // A positive additionalCounter shows the small badge and mirrors the row's press
                // state onto it; a counter of 0 or less hides it.
                if (item.additionalCounter > 0) {
                    if (viewHolder.additionalCount != null) {
                        viewHolder.additionalCount!!.visibility = View.VISIBLE
                        viewHolder.additionalCount!!.setRadius(COUNTER_SIZE)
                        viewHolder.additionalCount!!.setCount(item.additionalCounter)
                    }
                    // The touch listener always returns false, so the event goes on to the row's
                    // click listener; it changes the badge only while the badge is visible.
                    viewHolder.item!!.setOnTouchListener { _, event ->
                        if (viewHolder.additionalCount!!.visibility != View.VISIBLE)
                            return@setOnTouchListener false
                        when (event.action) {
                            MotionEvent.ACTION_UP -> viewHolder.additionalCount!!.setUnfocused()
                            MotionEvent.ACTION_DOWN -> viewHolder.additionalCount!!.setFocused()
                            MotionEvent.ACTION_CANCEL -> viewHolder.additionalCount!!.setUnfocused()
                        }
                        false
                    }
                } else
                    viewHolder.additionalCount!!.visibility = View.GONE
            }

            // item with a custom icon
            8 -> {
                viewHolder.text!!.text = item.text
                if (!mWithoutIcons) {
                    // imageUrl wins when set; otherwise the icon URL is plain concatenation, e.g.
                    // iconUrl "icons/" and iconName "mail" give "icons/mail", so any separator
                    // must be part of iconUrl.
                    if (item.imageUrl != null)
                        SpacesApp.loadPictureInView(item.imageUrl!!, viewHolder.image)
                    else
                        SpacesApp.loadPictureInView(InfoModel.instance.iconUrl!! + item.iconName, viewHolder.image)
                }


                // A positive counter shows the count layout with a touchable badge; zero or less
                // hides the whole layout.
                if (item.counter > 0) {
                    viewHolder.countLayout!!.visibility = View.VISIBLE
                    val count = viewHolder.count
                    if (count != null) {
                        count.setCount(item.counter)
                        count.canTouch(true)
                        count.setRadius(COUNTER_SIZE)
                        // Without a counterUrl the badge gets a command that does nothing.
                        if (item.counterUrl != null)
                            count.setClickCommand(object : Command() {
                                override fun execute() {
                                    // counterUrl is checked again when the click happens; after
                                    // the redirect the counter is cleared and the row is rebound
                                    // through notifyItemChanged so the badge reflects the cleared
                                    // value.
                                    if (item.counterUrl != null) {
                                        MainActivity.redirectOnClick(null, item.counterUrl!!)
                                        item.clearCounter()
                                        notifyItemChanged(item)
                                    }
                                }
                            })
                        else
                            count.setClickCommand(object : Command() {
                                override fun execute() {}
                            })
                    }
                } else
                    viewHolder.countLayout!!.visibility = View.GONE

                // The row itself always redirects to item.url, separately from the badge's own
                // click target.
                viewHolder.item!!.setOnClickListener { MainActivity.redirectOnClick(it, item.url!!) }
            }

            // native item with a click command
            11 -> {
                viewHolder.text!!.text = item.text
                if (!mWithoutIcons)
                    viewHolder.image!!.setImageDrawable(item.drawable)
                // With a null clickCommand the click does nothing; no redirect is attempted for
                // this type.
                viewHolder.item!!.setOnClickListener { item.clickCommand?.execute() }
            }

            // section title
            7 -> {
                viewHolder.text!!.text = item.text
                // The settings icon is optional in the title layout; it is shown only when
                // settingsURL is set, and its content description is built from the title text.
                if (viewHolder.image != null) {
                    if (item.settingsURL == null)
                        viewHolder.image!!.visibility = View.GONE
                    else {
                        viewHolder.image!!.visibility = View.VISIBLE
                        viewHolder.image!!.contentDescription = SpacesApp.s(
                                R.string.title_settings_descr,
                                item.text
                        )
                        viewHolder.image!!.setOnClickListener {
                            MainActivity.redirectOnClick(
                                    it,
                                    item.settingsURL!!
                            )
                        }
                    }
                }
                // Clearing the listener when url is null keeps a recycled title from redirecting
                // to an earlier item's url.
                if (item.url != null)
                    viewHolder.text!!.setOnClickListener { MainActivity.redirectOnClick(it, item.url!!) }
                else
                    viewHolder.text!!.setOnClickListener(null)
            }

            // search field
            9 -> {
                viewHolder.image!!.setOnClickListener {
                    // Empty input is ignored. The query is appended as "&param=text", e.g. url
                    // "…?s=1", param "q", text "cat" gives "…?s=1&q=cat", so url must already hold
                    // a query part. The field is then cleared and the keyboard hidden.
                    if ("" != viewHolder.searchView!!.text.toString()) {
                        // URLEncoder uses form encoding, so the text "big cat" is sent as
                        // "big+cat" and "a&b" as "a%26b", which keeps the typed text from breaking
                        // the query.
                        MainActivity.redirectOnClick(it, item.url + "&" + item.param + "=" + URLEncoder.encode(viewHolder.searchView!!.text.toString(), "UTF-8"))
                        viewHolder.searchView!!.setText("")
                        Toolkit.hideKeyboard(it)
                    }
                }
                // Only IME_ACTION_DONE, which SearchViewHolder sets on the field, submits; it is
                // consumed even when the field is empty, while other actions return false for
                // default handling.
                viewHolder.searchView!!.setOnEditorActionListener { v, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        if ("" != viewHolder.searchView!!.text.toString()) {
                            MainActivity.redirectOnClick(v, item.url + "&" + item.param + "=" + URLEncoder.encode(viewHolder.searchView!!.text.toString(), "UTF-8"))
                            viewHolder.searchView!!.setText("")
                            Toolkit.hideKeyboard(v)
                        }
                        return@setOnEditorActionListener true
                    }
                    false
                }
            }

            // audio player
            10 -> {
                // Drawables are ensured again because setDarkTheme may have cleared them after
                // this holder was created; this is how an existing player row gets newly tinted
                // icons.
                val holder = viewHolder as PlayerViewHolder
                ensurePlayerDrawables()
                holder.titleView.text = item.text
                holder.artistView.text = item.additionalText
                // A player item with empty text collapses the row to 0 by 0 and GONE so it leaves
                // no gap; both branches replace the layout params because a recycled holder may
                // arrive in either state.
                if (TextUtils.isEmpty(item.text)) {
                    holder.playerContainer.visibility = View.GONE
                    holder.playerContainer.layoutParams = RecyclerView.LayoutParams(0, 0)
                } else {
                    holder.playerContainer.visibility = View.VISIBLE
                    holder.playerContainer.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)


                    // A non-empty title requires a track; the !! fails the bind if it is missing.
                    val track = item.track!!
                    var contentDescription: String
                    // States -1 and 2 show the play button, 0 and 1 the stop button
                    when (track.state) {
                        -1, 2 -> {
                            holder.playButton.setImageDrawable(playDrawable)
                            contentDescription = SpacesApp.s(R.string.audio_player_play)
                            holder.playButton.contentDescription = contentDescription
                        }

                        0, 1 -> {
                            holder.playButton.setImageDrawable(stopDrawable)
                            contentDescription = SpacesApp.s(R.string.audio_player_stop)
                            holder.playButton.contentDescription = contentDescription
                        }
                    }

                }
            }
        }
    }

    /**
     * Holds every optional view any row kind may use; each subclass fills only the views its
     * layout has and the rest stay null, so the !! uses in bind depend on the type-to-holder
     * pairing.
     */
    abstract inner class MenuViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView? = null
        var count: RoundCountView? = null
        var countLayout: LinearLayout? = null
        var item: LinearLayout? = null
        var text: TextView? = null
        var avatar: CorneredImageView? = null
        var searchView: EditText? = null
        var additionalImage: ImageView? = null
        var additionalCount: RoundCountView? = null
    }

    /**
     * Looks up no child views; the bind only sets the row background to the item's colour.
     */
    inner class SeparatorViewHolder(appPlace: View) : MenuViewHolder(appPlace)

    inner class TitleViewHolder(view: View) : MenuViewHolder(view) {
        init {
            text = view.findViewById(R.id.text)
            image = view.findViewById(R.id.image)
            // Tints the settings icon at creation; the layout is expected to give this image a
            // drawable.
            image!!.drawable.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.sidebar_settings_icon_color), PorterDuff.Mode.SRC_IN)
        }
    }

    inner class LogoViewHolder(view: View) : MenuViewHolder(view) {
        var logoContainer: LinearLayout

        init {
            logoContainer = view.findViewById(R.id.logo_container)
        }
    }

    inner class UserViewHolder(view: View) : MenuViewHolder(view) {
        var userContainer: LinearLayout

        init {
            text = view.findViewById(R.id.userLogin)
            avatar = view.findViewById(R.id.userAva)
            userContainer = view.findViewById(R.id.user_container)

        }
    }

    /**
     * Starts collapsed and GONE; only a bind with non-empty text makes the row visible.
     */
    inner class PlayerViewHolder(view: View) : MenuViewHolder(view) {
        var titleView: TextView
        var artistView: TextView
        var playerContainer: LinearLayout
        var playButton: ImageView

        init {
            playerContainer = view.findViewById(R.id.player_container)
            playerContainer.visibility = View.GONE
            playerContainer.layoutParams = RecyclerView.LayoutParams(0, 0)
            // Toggles the current activity's audio container: a visible container is hidden,
            // AudioCenter is marked not extended and the drawer shown again; a hidden one is
            // shown, marked extended and the drawer hidden for the playlist; nothing happens
            // without an activity or container.
            playerContainer.setOnClickListener {
                val currentActivity = SpacesApp.instance.currentActivity
                if (currentActivity != null) {
                    val container = currentActivity.audioContainer
                    if (container != null) {
                        if (container.visibility == View.VISIBLE) {
                            container.visibility = View.GONE
                            AudioCenter.instance.isExtended = false
                            currentActivity.drawer!!.visibility = View.VISIBLE
                        } else {
                            container.visibility = View.VISIBLE
                            AudioCenter.instance.isExtended = true
                            currentActivity.hideDrawerForPlaylist()
                        }
                    }
                }
            }

            playButton = view.findViewById(R.id.play)
            // Until the first bind the button shows play, which is why the create path calls
            // ensurePlayerDrawables before building this holder.
            playButton.setImageDrawable(playDrawable)
            var contentDescription = SpacesApp.s(R.string.audio_player_play)
            playButton.contentDescription = contentDescription
            // The click only toggles playback; the play or stop icon changes when the row is bound
            // again.
            playButton.setOnClickListener { AudioCenter.instance.toggle() }

            titleView = view.findViewById(R.id.title)
            artistView = view.findViewById(R.id.artist)

            // Text colours are fixed here per theme, so they follow mDarkTheme as it was when this
            // holder was created.
            if (mDarkTheme) {
                titleView.setTextColor(SpacesApp.c(R.color.sidebar_player_text_color_dark))
                artistView.setTextColor(SpacesApp.c(R.color.sidebar_player_text_color_dark))
            } else {
                titleView.setTextColor(SpacesApp.c(R.color.sidebar_player_text_color_light))
                artistView.setTextColor(SpacesApp.c(R.color.sidebar_player_text_color_light))
            }
        }
    }

    inner class ServiceLinkViewHolder(item: View) : MenuViewHolder(item) {
        init {
            text = item.findViewById(R.id.text)
            image = item.findViewById(R.id.image)
            // INVISIBLE rather than GONE keeps the icon's space, so rows line up with and without
            // icons.
            if (mWithoutIcons)
                image!!.visibility = View.INVISIBLE
            count = item.findViewById(R.id.count)
            countLayout = item.findViewById(R.id.count_layout)
            // The main count layout is hidden and never shown by the service link bind, which uses
            // the separate additional badge instead.
            countLayout!!.visibility = View.GONE
            this.item = item.findViewById(R.id.item)
            additionalCount = item.findViewById(R.id.additional_count)
            additionalImage = item.findViewById(R.id.additional_icon)
        }
    }

    inner class SearchViewHolder(item: View) : MenuViewHolder(item) {
        init {
            this.searchView = item.findViewById(R.id.search)
            if (this.searchView != null) {
                if (mDarkTheme) {
                    this.searchView!!.setBackgroundResource(R.drawable.sidebar_search_dark)
                    this.searchView!!.setHintTextColor(SpacesApp.c(R.color.sidebar_search_hint_color_dark))
                    this.searchView!!.setTextColor(SpacesApp.c(R.color.sidebar_search_text_color_dark))
                } else {
                    this.searchView!!.setBackgroundResource(R.drawable.sidebar_search_light)
                    this.searchView!!.setHintTextColor(SpacesApp.c(R.color.sidebar_search_hint_color_light))
                    this.searchView!!.setTextColor(SpacesApp.c(R.color.sidebar_search_text_color_light))
                }
                // Sets the action the bind's editor listener waits for, so pressing the keyboard
                // action submits the search.
                this.searchView!!.imeOptions = EditorInfo.IME_ACTION_DONE

            }
            this.image = item.findViewById(R.id.search_button)
            if (mDarkTheme) {
                // Tints the search button for the theme that was active when this holder was
                // created.
                this.image!!.drawable.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.sidebar_search_icon_color_dark), PorterDuff.Mode.SRC_IN)
            } else {
                this.image!!.drawable.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.sidebar_search_icon_color_light), PorterDuff.Mode.SRC_IN)
            }
        }
    }

    inner class ItemViewHolder(item: View) : MenuViewHolder(item) {
        init {
            text = item.findViewById(R.id.text)
            image = item.findViewById(R.id.image)
            // Plain items never show an icon or a counter; their bind sets only the text.
            image!!.visibility = View.INVISIBLE
            count = item.findViewById(R.id.count)
            count!!.visibility = View.GONE
        }
    }

    /**
     * Finds the same views as ServiceLinkViewHolder, but the native bind uses only the text, image
     * and row views.
     */
    inner class NativeItemViewHolder(item: View) : MenuViewHolder(item) {
        init {
            text = item.findViewById(R.id.text)
            image = item.findViewById(R.id.image)
            if (mWithoutIcons)
                image!!.visibility = View.INVISIBLE
            count = item.findViewById(R.id.count)
            countLayout = item.findViewById(R.id.count_layout)
            countLayout!!.visibility = View.GONE
            this.item = item.findViewById(R.id.item)
            additionalCount = item.findViewById(R.id.additional_count)
            additionalImage = item.findViewById(R.id.additional_icon)
        }
    }

    /**
     * Has no additional badge or icon; the bind shows countLayout itself when the item's counter
     * is positive.
     */
    inner class CustomIconViewHolder(item: View) : MenuViewHolder(item) {
        init {
            text = item.findViewById(R.id.text)
            image = item.findViewById(R.id.image)
            if (mWithoutIcons)
                image!!.visibility = View.INVISIBLE
            count = item.findViewById(R.id.count)
            countLayout = item.findViewById(R.id.count_layout)
            countLayout!!.visibility = View.GONE
            this.item = item.findViewById(R.id.item)
        }
    }

    /**
     * id and args are ignored, so every registered event rebinds every row, which rereads the
     * current user, counters and colours at bind time.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        SpacesApp.runUI { notifyDataSetChanged() }
    }
}
