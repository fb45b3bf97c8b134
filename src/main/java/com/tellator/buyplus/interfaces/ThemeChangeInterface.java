/*
 * Callback asking the implementer to switch to the theme with the given name.
 */
package com.tellator.buyplus.interfaces;

public interface ThemeChangeInterface {
	public void changeTheme(String name);
}
