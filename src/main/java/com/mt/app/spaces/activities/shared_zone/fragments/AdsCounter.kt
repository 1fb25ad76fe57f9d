/*
 * Counts ads entries: each model passed in that is an AdsModel increments the shared counter,
 * which the caller reads afterwards.
 */
package com.mt.app.spaces.activities.shared_zone.fragments

import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.models.base.SortedModel
import kotlin.jvm.internal.Ref

class AdsCounter(private val cnt: Ref.IntRef): (SortedModel) -> Unit{
    override fun invoke(model: SortedModel) {
        if (model is AdsModel) {
            cnt.element++
        }
    }
}
