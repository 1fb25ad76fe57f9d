/*
 * Asks the server to switch the journal between "pro" and "lite" modes and applies whatever mode
 * the server reports back. It shows a toast, passes the mode to the caller's command and stores it
 * on the user as 1 or 0. It then refreshes the filter tabs of every journal controller that is
 * still alive.
 */
package com.mt.app.spaces.controllers

import android.text.TextUtils
import android.widget.Toast
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.journal.fragments.JournalFragment
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery

object SettingsController {
    /**
     * The mode applied is read from the response's "new_mode", not from the requested one. Any
     * other non-empty value skips the toast, the command and the user update, but still refreshes
     * the tabs.
     */
    fun journalProMode(on: Boolean, command: (String) -> Unit) {
        val params = ApiParams()
        params.put("Ck", SpacesApp.getInstance().ck)
        if (on){
            params.put("mode", "pro")
        } else {
            params.put("mode", "lite")
        }
        ApiQuery.post(ApiQuery.getAction("api/settings"), "journal", params).onSuccess { api, response ->
            val newMode = response.getString("new_mode")
            if (!TextUtils.isEmpty(newMode)) {
                if ("pro" == newMode){
                    SpacesApp.getInstance().showToast(SpacesApp.s(R.string.journal_filters_is_on), Toast.LENGTH_SHORT)
                    command(newMode)
                    SpacesApp.getInstance().updateUser("journal_pro_mode", 1)
                } else if ("lite" == newMode){
                    SpacesApp.getInstance().showToast(SpacesApp.s(R.string.journal_filters_is_off), Toast.LENGTH_SHORT)
                    command(newMode)
                    SpacesApp.getInstance().updateUser("journal_pro_mode", 0)
                }
                // sInstances holds weak references. Live controllers get their tabs refreshed, and
                // cleared references are dropped through the iterator during the walk.
                val iterate = JournalController.sInstances.iterator()
                while (iterate.hasNext()){
                    val controller = iterate.next().get()
                    if (controller != null) {
                        val adapter = controller.adapter as JournalFragment.JournalAdapter
                        adapter.updateFilterTabs()
                    } else {
                        iterate.remove()
                    }
                }
            }
        }.execute()
    }

    /**
     * Callback that receives the new journal mode string.
     */
    interface AfterJournalChangeCommand {
        fun onChange(newMode: String)
    }
}
