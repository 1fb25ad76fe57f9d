// Stand-in for the list library's list view, which no registry serves.
package com.jonasasx.list.views;

import android.content.Context;

public class ListView extends android.widget.ListView implements HeaderFooterAbsListView {
    public ListView(Context context) {
        super(context);
    }
}
