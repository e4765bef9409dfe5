/*
 * Implements the Selenium finder interfaces by rewriting id, link text, partial link text, class
 * and name lookups into XPath queries, all of which end in the two XPath finders. Those finders
 * append the query to the shared xpath buffer and wrap the result in MobileWebElement handles that
 * carry the current identification mode. Because a handle seeds its own buffer, a search started
 * from an element extends that element's path. In NATIVE mode every rewritten query also requires
 * @hidden='false', and WEB mode omits that test. CSS lookups bypass the buffer and address the WEB
 * zone with a "css=" prefix.
 */
package com.torlelin.selenium;

import com.torlelin.client.Client;
import com.torlelin.client.InternalException;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.internal.FindsByClassName;
import org.openqa.selenium.internal.FindsByCssSelector;
import org.openqa.selenium.internal.FindsById;
import org.openqa.selenium.internal.FindsByLinkText;
import org.openqa.selenium.internal.FindsByName;
import org.openqa.selenium.internal.FindsByXPath;

@Deprecated
public class MobileWebDriverCommon implements FindsByXPath, FindsByClassName, FindsByLinkText, FindsById, FindsByName, FindsByCssSelector {
	/**
	 * Holds the path built so far. MobileWebDriver clears it before each search and
	 * MobileWebElement seeds it with its own path, so each append acts as a further descendant
	 * step.
	 */
	protected StringBuffer xpath = new StringBuffer();
	public Client client = null;
	
	/**
	 * Starts as NATIVE; the driver switches it, and every finder reads it at call time.
	 */
	protected MobileWebDriver.IdentificationMode identificationMode = MobileWebDriver.IdentificationMode.NATIVE;
	
	public MobileWebDriverCommon(String host, int port) {
		client = new Client(host, port, true);
	}
	
	public MobileWebDriverCommon(Client client) {
		this.client = client;
	}
	
	@Override
	public WebElement findElementById(String using) {
		if (identificationMode != MobileWebDriver.IdentificationMode.WEB) {
			return findElementByXPath("//*[@id='" + using + "' and @hidden='false']");
		}
		return findElementByXPath("//*[@id='" + using + "']");
	}

	@Override
	public List<WebElement> findElementsById(String using) {
		if (identificationMode != MobileWebDriver.IdentificationMode.WEB) {
			return findElementsByXPath("//*[@id='" + using + "' and @hidden='false']");
		}
		return findElementsByXPath("//*[@id='" + using + "']");
	}

	@Override
	public WebElement findElementByLinkText(String using) {
		if (identificationMode != MobileWebDriver.IdentificationMode.WEB) {
			return findElementByXPath("//*[@text='" + using + "' and @hidden='false']");
		}
		return findElementByXPath("//*[@text='" + using + "']");
	}

	@Override
	public List<WebElement> findElementsByLinkText(String using) {
		if (identificationMode != MobileWebDriver.IdentificationMode.WEB) {
			return findElementsByXPath("//*[@text='" + using + "' and @hidden='false']");
		}
		return findElementsByXPath("//*[@text='" + using + "']");
	}

	@Override
	public WebElement findElementByPartialLinkText(String using) {
		if (identificationMode != MobileWebDriver.IdentificationMode.WEB) {
			return findElementByXPath("//*[contains(@text,'" + using + "') and @hidden='false']");
		}
		return findElementByXPath("//*[contains(@text,'" + using + "')]");
	}

	@Override
	public List<WebElement> findElementsByPartialLinkText(String using) {
		if (identificationMode != MobileWebDriver.IdentificationMode.WEB) {
			return findElementsByXPath("//*[contains(@text,'" + using + "') and @hidden='false']");
		}
		return findElementsByXPath("//*[contains(@text,'" + using + "')]");
	}

	@Override
	public WebElement findElementByClassName(String using) {
		if (identificationMode != MobileWebDriver.IdentificationMode.WEB) {
			return findElementByXPath("//*[@class='" + using + "' and @hidden='false']");
		}
		return findElementByXPath("//*[@class='" + using + "']");
	}

	@Override
	public List<WebElement> findElementsByClassName(String using) {
		if (identificationMode != MobileWebDriver.IdentificationMode.WEB) {
			return findElementsByXPath("//*[@class='" + using + "' and @hidden='false']");
		}
		return findElementsByXPath("//*[@class='" + using + "']");
	}

	/**
	 * No device query happens here. The handle is for index 0 of the buffer's path after the
	 * append, so a missing element shows up only when the handle is used.
	 */
	@Override
	public WebElement findElementByXPath(String using) {
		xpath.append(using);
		return new MobileWebElement(client, xpath.toString(), 0, identificationMode);
	}

	@Override
	public List<WebElement> findElementsByXPath(String using) {
		xpath.append(using);
		// The count for the full accumulated path decides how many handles are made; a count of 0
		// gives an empty list, and handle i addresses the i-th match.
		int count =client.getElementCount(identificationMode.name(), xpath.toString());
		List<WebElement> elements = new ArrayList<WebElement>(count);
		for (int i=0;i<count;i++) {
			elements.add(new MobileWebElement(client, xpath.toString(), i, identificationMode));
		}
		return elements;
	}

	@Override
	public WebElement findElementByName(String using) {
		if (identificationMode != MobileWebDriver.IdentificationMode.WEB) {
			return findElementByXPath("//*[@name='" + using + "' and @hidden='false']");
		}
		// In WEB mode the name lookup matches @text, the same as the link-text lookup.
		return findElementByXPath("//*[@text='" + using + "']");
	}

	@Override
	public List<WebElement> findElementsByName(String using) {
		if (identificationMode != MobileWebDriver.IdentificationMode.WEB) {
			return findElementsByXPath("//*[@name='" + using + "' and @hidden='false']");
		}
		return findElementsByXPath("//*[@text='" + using + "']");
	}

	@Override
	public WebElement findElementByCssSelector(String using) {
		// The zone-and-element constructor creates an object-form handle with zone WEB, so neither
		// the buffer nor the current mode is used.
		return new MobileWebElement(client, MobileWebDriver.IdentificationMode.WEB.name(), "css=" + using, 0);
	}

	@Override
	public List<WebElement> findElementsByCssSelector(String using) {
		// Element handles fail this check, so only the driver can list CSS matches; the single CSS
		// lookup above has no such check.
		if (!(this instanceof MobileWebDriver)) {
			throw new InternalException(
					null,"find element for object can be perfromed only on the WebDriver",
					"USER_INPUT_ERROR");
		}
		int count = client.getElementCount(MobileWebDriver.IdentificationMode.WEB.name(), "css=" + using);
		ArrayList<WebElement> elements = new ArrayList<WebElement>();
		for (int i=0;i<count;i++) {
			elements.add(new MobileWebElement(client, MobileWebDriver.IdentificationMode.WEB.name(), "css=" + using, i));
		}
		return elements;
	}
}
