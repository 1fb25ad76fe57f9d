/*
 * Contract for models kept in a sorted recycler adapter: ordering, sort value, id and adapter
 * attachment.
 */
package com.mt.app.spaces.models.base

import com.mt.app.spaces.adapters.BaseRecyclerAdapter

interface SortedModel : Comparable<SortedModel?> {
    fun attachToAdapter(adapter: BaseRecyclerAdapter<*, out SortedModel>)
    fun areContentsTheSame(other: Any): Boolean
    var sortValue: Double
    var outerId: Int
}
