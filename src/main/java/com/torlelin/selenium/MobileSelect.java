/*
 * Select variant that, for MobileWebElement targets, folds the element's path and index into one
 * XPath and asks the client to pick the option by its text; other elements use the standard Select
 * behavior.
 */
package com.torlelin.selenium;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

public class MobileSelect extends Select {
	WebElement _element = null;
	public MobileSelect(WebElement element) {
		super(element);
		_element = element;
	}
	@Override
	public void selectByVisibleText(String text) {
		if (_element instanceof MobileWebElement) {
			MobileWebElement melement = (MobileWebElement)_element;
			String xpath = melement.xpath.toString();
			if (xpath.startsWith("xpath=")) {
				xpath = xpath.substring("xpath=".length());
			}
			// XPath positions are 1-based
			if (melement.index > 0) {
				// For index 2 and path //select, the query becomes (//select)[3]; index 0 keeps
				// the plain path.
				xpath = "(" + xpath + ")[" + (melement.index + 1) + "]";
			}
			melement.client.hybridSelect("", 0, "xpath", xpath, text);
		} else {
			super.selectByVisibleText(text);
		}
	}
}
