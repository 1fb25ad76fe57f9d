/*
 * An empty open LinearLayout that adds no behaviour of its own and exists to be subclassed.
 */
package com.mt.app.spaces.views.search_contacts

import android.content.Context
import android.widget.LinearLayout

open class SearchContactView(context: Context) : LinearLayout(context)
