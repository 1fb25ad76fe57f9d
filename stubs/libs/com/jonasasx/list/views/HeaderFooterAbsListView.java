// Stand-in for the list library's view type, which no registry serves: what its list and grid
// views share.
package com.jonasasx.list.views;

public interface HeaderFooterAbsListView {
    void setSelectionFromTop(int position, int y);
}
