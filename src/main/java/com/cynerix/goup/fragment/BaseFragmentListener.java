/*
 * Callbacks a fragment makes to its host to open the menu and set the tab bar's visibility.
 */
package com.cynerix.goup.fragment;

public interface BaseFragmentListener {
	void onShowMenu();
	void setTabBarVisibility(int visibility);
}
