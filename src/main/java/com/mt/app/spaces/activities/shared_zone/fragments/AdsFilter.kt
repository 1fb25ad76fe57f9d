/*
 * A predicate that returns true only when the model is an AdsModel and false for every other
 * model.
 */
package com.mt.app.spaces.activities.shared_zone.fragments

import com.mt.app.spaces.models.AdsModel
import com.mt.app.spaces.models.base.SortedModel

object AdsFilter: (SortedModel) -> Boolean {
    override fun invoke(model: SortedModel): Boolean {
        return model is AdsModel
    }
}
