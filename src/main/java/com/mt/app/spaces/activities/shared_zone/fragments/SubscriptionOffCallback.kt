/*
 * Callback for turning a subscription off. On the UI thread, it stores the received string as the
 * model's readers count, marks the link as not added, and has the adapter switch the button to its
 * off state with that count.
 */
package com.mt.app.spaces.activities.shared_zone.fragments

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.lenta.LentaSubscriptionLinkModel
import com.mt.app.spaces.views.base.ButtonView

class SubscriptionOffCallback(
    private val subscrLinkModel: LentaSubscriptionLinkModel,
    private val adapter: SharedZoneFilesFragment.FilesAdapter,
    private val view: ButtonView):
    (String) -> Unit {
    override fun invoke(errorText: String) {
        // The model and the button are changed only inside runUI, never directly in invoke.
        SpacesApp.runUI{
            updateSubscription(subscrLinkModel, errorText, adapter, view)
        }
    }

    private fun updateSubscription(
        subscrLinkModel: LentaSubscriptionLinkModel,
        errorText: String,
        adapter: SharedZoneFilesFragment.FilesAdapter,
        view: ButtonView
    ){
        subscrLinkModel.readersCnt = errorText
        subscrLinkModel.setAlreadyAdded(false)
        // The adapter gets the count read back from the model after the assignment, so the button
        // and the model show the same value.
        adapter.subscrButtonOff(view, subscrLinkModel.readersCnt)
    }
}
