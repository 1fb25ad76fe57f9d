// Stand-in for the list library's grid view, which no registry serves.
package com.jonasasx.list.views;

import android.content.Context;

public class GridView extends android.widget.GridView implements HeaderFooterAbsListView {
    public GridView(Context context) {
        super(context);
    }
}
