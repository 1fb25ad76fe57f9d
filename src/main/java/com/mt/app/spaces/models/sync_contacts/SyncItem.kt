/*
 * Contact sync list rows that expose a seen flag used for ordering.
 */
package com.mt.app.spaces.models.sync_contacts

import com.mt.app.spaces.models.base.SortedModel

interface SyncItem : SortedModel {
    val isSeen: Boolean
}
