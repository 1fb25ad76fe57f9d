package com.mt.app.spaces.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.MenuAdapter
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.MenuItem
import com.mt.app.spaces.models.SideBarModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.MusicTrackModel
import org.json.JSONObject

/**
 * The side menu in the drawer. Logo, user and player rows live as long as the fragment; the rest
 * is rebuilt from the sidebar JSON on every fill.
 */
class MenuFragment : Fragment() {
    private var mAdapter: MenuAdapter? = null
    private var mList: RecyclerView? = null
    private val mLogo = MenuItem.getLogo()
    private val mUser = MenuItem.getUser()
    private val mPlayer = MenuItem.getPlayer(null, null)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mAdapter = MenuAdapter(inflater.context)
        mList = RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = mAdapter
        }
        return mList!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shows the cached menu at once and asks the server for a fresh one
        SideBarModel.getInstance().fill(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mList = null
        mAdapter = null
    }

    /**
     * Parses on the calling thread, which may be a network one, so a JSONException reaches the
     * caller; only the swap of the rows runs on the UI thread.
     * Keys: dark (0/1), without_icons (0/1), search{URL, param}, sections[]{title?, URL?,
     * settingsURL?, links[]{type: SideBarModel.TYPE_LINK, …}}.
     */
    fun fill(json: JSONObject) {
        val dark = json.optInt("dark", 0) > 0
        val items = ArrayList<SortedModel>()
        items.add(mLogo)
        if (AppAccountManager.getInstance().isAuth) items.add(mUser)
        json.optJSONObject("search")?.let { items.add(MenuItem.getSearch(it.getString("URL"), it.getString("param"))) }
        items.add(mPlayer)
        val sections = json.optJSONArray("sections")
        for (i in 0 until (sections?.length() ?: 0)) {
            val section = sections!!.getJSONObject(i)
            items.add(MenuItem.getSeparator(R.color.separator))
            if (section.has("title")) items.add(MenuItem.getTitle(section.getString("title"),
                section.optString("URL").ifEmpty { null }, section.optString("settingsURL").ifEmpty { null }))
            val links = section.getJSONArray("links")
            for (j in 0 until links.length()) {
                val link = links.getJSONObject(j)
                when (link.getInt("type")) {
                    SideBarModel.TYPE_LINK.SERVICE -> items.add(MenuItem.getServiceLinkFromJSON(link, dark))
                    SideBarModel.TYPE_LINK.MY_SERVICE -> items.add(MenuItem.getCustomLinkFromJSON(link, dark))
                }
            }
        }
        SpacesApp.runUI {
            val adapter = mAdapter ?: return@runUI
            adapter.setDarkTheme(dark)
            adapter.withoutIcons(json.optInt("without_icons", 0) > 0)
            mList?.setBackgroundColor(SpacesApp.c(if (dark) R.color.dark_bg else R.color.colorWhite))
            adapter.clear()
            // The list sorts by outerId, so fresh ids put the kept rows back in this order
            for (item in items) (item as MenuItem).changeIndex()
            adapter.addAll(items)
        }
    }

    fun refresh() {
        SpacesApp.runUI { mAdapter?.notifyDataSetChanged() }
    }

    fun refreshLogo() {
        changed(mLogo)
    }

    fun changeAvatar() {
        changed(mUser)
    }

    fun setTrack(trackModel: MusicTrackModel) {
        mPlayer.setTrack(trackModel)
        changed(mPlayer)
    }

    /**
     * An empty title hides the player row.
     */
    fun removeTrack() {
        mPlayer.setText(null)
        mPlayer.setAdditionalText(null)
        changed(mPlayer)
    }

    // Rows not in the list yet (before the first fill, or the user row for a guest) are skipped
    private fun changed(item: MenuItem) {
        SpacesApp.runUI {
            val adapter = mAdapter ?: return@runUI
            if (adapter.indexOf(item) >= 0) adapter.notifyItemChanged(item)
        }
    }
}
