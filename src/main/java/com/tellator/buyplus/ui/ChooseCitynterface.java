/*
 * Callback receiving the CountryInfo the user picked in ChooseCityPopup.
 */
package com.tellator.buyplus.ui;

import com.tellator.buyplus.bean.CountryInfo;

public interface ChooseCitynterface {

	public void setCountry(CountryInfo countryInfo);
}
