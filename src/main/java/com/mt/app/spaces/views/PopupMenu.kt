/*
 * A popup menu anchored to a view, built on appcompat's MenuBuilder and MenuPopupHelper with icons
 * always shown. Callers add items through inflate or menu, then call show. The menu routes item
 * selection to the click listener and closing to the dismiss listener. A submenu opens as a new
 * popup anchored to the same view.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.view.menu.MenuPresenter

class PopupMenu(private val mContext: Context, anchor: View) :
    MenuBuilder.Callback, MenuPresenter.Callback {

    private val mAnchor: View = anchor
    private val mMenu: MenuBuilder
    private val mPopup: MenuPopupHelper

    private var mDismissListener: OnDismissListener? = null
    private var mMenuItemClickListener: OnMenuItemClickListener? = null

    val menu: Menu
        get() = mMenu

    val menuInflater: MenuInflater
        get() = MenuInflater(mContext)

    init {
        mMenu = MenuBuilder(mContext)
        mMenu.setCallback(this)
        mPopup = MenuPopupHelper(mContext, mMenu, mAnchor)
        // Forces icons to show next to item titles.
        mPopup.setForceShowIcon(true)
    }

    fun dismiss() {
        mPopup.dismiss()
    }

    fun inflate(menuRes: Int) {
        menuInflater.inflate(menuRes, mMenu)
    }

    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
        if (mDismissListener != null) {
            mDismissListener!!.onDismiss(this)
        }
    }

    override fun onOpenSubMenu(subMenu: MenuBuilder): Boolean {
        // An empty submenu is reported as handled without opening a popup.
        if (!subMenu.hasVisibleItems()) {
            return true
        }

        MenuPopupHelper(mContext, subMenu, mAnchor).show()
        return true
    }

    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        // With no listener set, the selection is reported as unhandled.
        return mMenuItemClickListener?.onMenuItemClick(item) ?: false
    }

    override fun onMenuModeChange(menu: MenuBuilder) {}

    fun setOnMenuItemClickListener(listener: OnMenuItemClickListener?) {
        mMenuItemClickListener = listener
    }

    fun show() {
        mPopup.show()
    }

    interface OnMenuItemClickListener {
        fun onMenuItemClick(item: MenuItem): Boolean
    }

    interface OnDismissListener {
        fun onDismiss(menu: PopupMenu)
    }
}
