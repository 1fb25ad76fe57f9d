package com.mt.app.spaces.activities

import android.view.MenuItem

/**
 * Hands an options item to the drawer toggle; every call goes to the wrapped item.
 */
internal class MenuItemWrapper(item: MenuItem) : MenuItem by item
