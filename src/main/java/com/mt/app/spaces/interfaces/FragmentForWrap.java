package com.mt.app.spaces.interfaces;

/**
 * A fragment that WrapActivity can host: it gives the activity its title and subtitle, whether
 * the screen is a top-level one, and whether the side menu is offered.
 */
public interface FragmentForWrap {
    CharSequence getTitle();

    CharSequence getSubtitle();

    boolean isTop();

    boolean isNeedSideMenu();
}
