/*
 * Locates elements by a zone and element name pair instead of a query string, and returns
 * object-form MobileWebElement handles that share the driver's client. Both lookups accept only a
 * MobileWebDriver as context. A single lookup targets index 0 without querying the device. The
 * list lookup asks the client how many matches exist and creates one handle for each index.
 */
package com.torlelin.selenium;

import com.torlelin.client.InternalException;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

public class ByObject extends By {
	/**
	 * The two values are passed unchanged to every handle this locator creates.
	 */
	private String zone,element;
	
	public ByObject(String zone, String element) {
		this.zone = zone;
		this.element = element;
	}
	@Override
	public WebElement findElement(SearchContext context) {
		if (!(context instanceof MobileWebDriver)) {
			throw new InternalException(
					null,"find element for object can be perfromed only on the WebDriver",
					"USER_INPUT_ERROR");
		}
		return new MobileWebElement(((MobileWebDriver)context).client, zone, element, 0);
	}
	
	@Override
	public List<WebElement> findElements(SearchContext context) {
		if (!(context instanceof MobileWebDriver)) {
			throw new InternalException(
					null,"find element for object can be perfromed only on the WebDriver",
					"USER_INPUT_ERROR");
		}
		// When the count is 0 the result is an empty list and no handles are created.
		int count = ((MobileWebDriver)context).client.getElementCount(zone, element);
		ArrayList<WebElement> elements = new ArrayList<WebElement>();
		for (int i=0;i<count;i++) {
			elements.add(new MobileWebElement(((MobileWebDriver)context).client, zone, element, i));
		}
		return elements;
	}
}
