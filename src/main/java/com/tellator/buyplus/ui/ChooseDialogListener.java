/*
 * Callback for RegisterChooseDialog's first and second option taps.
 */
package com.tellator.buyplus.ui;

public interface ChooseDialogListener {
	
	void onFirstClick();
	
	void onSecondClick();

}
