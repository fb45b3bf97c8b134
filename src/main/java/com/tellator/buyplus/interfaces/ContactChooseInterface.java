/*
 * Callback receiving the chosen contact's name, number, phone-number id and contact id.
 */
package com.tellator.buyplus.interfaces;

public interface ContactChooseInterface {

	public void ChooseSucess(String name, String number,
			String phoneNumberId, String ContactId);
}
