/*
 * Acts as a per-item callback that gathers contacts with positive outer ids into a shared set,
 * using a shared counter and offset held in IntRefs. The caller must share these refs across
 * calls, because each full batch triggers a controller refresh and then resets the counter.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.base.SortedModel

import kotlin.jvm.internal.Ref

// Collects items and requests a refresh each time a full batch of `limit` items is gathered.
class RefreshBatchCollector(
    private val refresh: MutableSet<SortedModel>,
    private val applyCnt: Ref.IntRef,
    private val limit: Int,
    private val controller: ContactsController,
    private val offset: Ref.IntRef
): (SortedModel?) -> Unit {
    override fun invoke(item: SortedModel?) {
        (item?.takeIf { it.outerId > 0 }?.apply {
            this@RefreshBatchCollector.refresh.add((this))
            this@RefreshBatchCollector.applyCnt.element += 1

            if (this@RefreshBatchCollector.applyCnt.element == this@RefreshBatchCollector.limit) {
                // With a limit of 10 and an offset of 0, the tenth item refreshes offset 0. The
                // offset then becomes 10 for the next batch.
                this@RefreshBatchCollector.controller.refreshItems(ContactsController.LoadParam(this@RefreshBatchCollector.limit, this@RefreshBatchCollector.offset.element), this@RefreshBatchCollector.refresh)
                this@RefreshBatchCollector.offset.element += this@RefreshBatchCollector.limit
                // When items run out, a partial batch of fewer than limit stays in the set for the
                // caller to handle.
                this@RefreshBatchCollector.refresh.clear()
                this@RefreshBatchCollector.applyCnt.element = 0
            }
        })
    }
}
