/*
 * Represents one matched element as a client query plus an index, in one of two forms: a path form
 * built from an accumulated XPath with the identification mode as zone, or an object form built
 * from a zone and element name. Each action branches on the form and forwards to the client,
 * prefixing the path with "xpath=". Commands that need a path throw in object form. Because the
 * class extends MobileWebDriverCommon and seeds the buffer with its own path, searches from an
 * element extend that path. Location and size are fetched once and cached.
 */
package com.torlelin.selenium;

import com.torlelin.client.Client;
import com.torlelin.client.InternalException;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.WebElement;

@Deprecated
public class MobileWebElement extends MobileWebDriverCommon implements WebElement {
	/**
	 * Zero-based position among the matches of the query; it is passed to every client call that
	 * takes an index.
	 */
	protected int index = 0;
	
	/**
	 * True for handles built from a zone and element pair; those leave the xpath buffer empty and
	 * the mode at its inherited default.
	 */
	private boolean object = false;
	private String zone = null;
	private String element = null;
	
	public MobileWebElement(Client client, String xpath, int index, MobileWebDriver.IdentificationMode mode) {
		super(client);
		this.client = client;
		this.xpath.append(xpath);
		this.index = index;
		identificationMode = mode;
	}
	public MobileWebElement(Client client, String zone, String element, int index) {
		super(client);
		this.client = client;
		this.zone = zone;
		this.element = element;
		this.index = index;
		// The mode keeps the inherited NATIVE default, so for object handles clickIn locates the
		// second element in the NATIVE zone and sendKeys never closes the keyboard.
		object = true;
	}
	@Override
	public void click() {
		// A plain click is one click with no offset; the overloads fill in count 1 in the same
		// way.
		click(1);
	}
	public void click(int count) {
		if (object) {
			client.click(zone, element, index, count);
		} else {
			client.click(identificationMode.name(), "xpath=" +xpath.toString(), index ,count);
		}
	}
	public void click(int xOffset, int yOffset) {
		click(1, xOffset, yOffset);
	}
	public void click(int count, int xOffset, int yOffset) {
		if (object) {
			client.click(zone, element, index ,count,xOffset,yOffset);
		} else {
			client.click(identificationMode.name(), "xpath=" +xpath.toString(), index ,count,xOffset,yOffset);
		}
	}
	public void longClick(int xOffset, int yOffset) {
		longClick(1, xOffset, yOffset);
	}
	public void longClick(int count, int xOffset, int yOffset) {
		if (object) {
			client.longClick(zone, element, index,count,xOffset,yOffset);
		} else {
			client.longClick(identificationMode.name(), "xpath=" +xpath.toString(), index ,count,xOffset,yOffset);
		}
	}
	public void clickIn(String direction, String secondElementXpath, int secondElementIndex) {
		clickIn(direction, secondElementXpath, secondElementIndex,1);
	}
	public void clickIn(String direction, String secondElementXpath, int secondElementIndex, int count) {
		if (object) {
			// The second element is always located by XPath in the current mode's zone, even when
			// this element is in object form.
			client.clickIn(zone, element, index, direction, identificationMode.name(), "xpath=" + secondElementXpath, secondElementIndex, 0, 0, count);
		} else {
			client.clickIn(identificationMode.name(), "xpath=" + xpath.toString() , index, direction, identificationMode.name(), "xpath=" + secondElementXpath, secondElementIndex, 0, 0, count);
		}
	}
	/**
	 * Row counting and scrolling take only a path and pass no zone, so object form is rejected.
	 */
	public int rowCount(boolean visible) {
		if (object) {
			throw new InternalException(
					null,"This command cannot work with object repository",
					"USER_INPUT_ERROR");
		}
		return client.elementGetTableRowsCount("xpath=" + xpath.toString() ,index,visible);
	}
	public void scrollToRow(int row) {
		if (object) {
			throw new InternalException(
					null,"This command cannot work with object repository",
					"USER_INPUT_ERROR");
		}
		client.elementScrollToTableRow("xpath=" + xpath.toString() ,index,row);
	}
	public String setProperty(String property, String value) {
		if (object)
			return client.elementSetProperty(zone, element, index,property,value);
		
		return client.elementSetProperty(identificationMode.name(), "xpath=" + xpath.toString() ,index,property,value);
	}
	public void verify() {
		if (object)
			client.verifyElementFound(zone, element, index);
		else
			client.verifyElementFound(identificationMode.name(), "xpath=" + xpath.toString(), index);
	}
	public void verifyNotFound() {
		if (object)
			client.verifyElementNotFound(zone, element, index);
		else
			client.verifyElementNotFound(identificationMode.name(), "xpath=" + xpath.toString(), index);
	}
	@Override
	public void submit() {
		// The Enter key is sent through the client without naming this element.
		client.sendText("{ENTER}");
	}
	@Override
	public void sendKeys(CharSequence... keysToSend) {
		if (object) {
			// Each sequence is sent in order, as its own client call.
			for (CharSequence text:keysToSend) {
				client.elementSendText(zone, element, index, text.toString());
			}
		} else {
			for (CharSequence text:keysToSend) {
				client.elementSendText(identificationMode.name(), "xpath=" +xpath.toString(), index ,text.toString());
			}
		}
		// Only WEB handles close the keyboard afterwards.
		if (identificationMode == MobileWebDriver.IdentificationMode.WEB) {
			client.closeKeyboard();
		}
	}
	public void swipe(String direction, int offset, int time) {
		if (object) {
			client.elementSwipe(zone, element, index, direction,offset,time);
		} else {
			client.elementSwipe(identificationMode.name(), "xpath=" +xpath.toString(), index ,direction,offset,time);
		}
	}
	@Override
	public void clear() {
		// Clearing is a send of an empty string, so in WEB mode it also closes the keyboard.
		sendKeys("");
	}
	@Override
	public String getTagName() {
		if (object) {
			throw new InternalException(
					null,"This command cannot work with object repository",
					"USER_INPUT_ERROR");
		}
		// A native element reports its "class" property as the tag, and a web element reports
		// "nodeName".
		if (identificationMode == MobileWebDriver.IdentificationMode.NATIVE) {
			return client.elementGetProperty(identificationMode.name(), "xpath=" +xpath.toString(), index ,"class");
		} else {
			return client.elementGetProperty(identificationMode.name(), "xpath=" +xpath.toString(), index ,"nodeName");
		}
	}
	@Override
	public String getAttribute(String name) {

		if (object)
			return client.elementGetProperty(zone, element, index,name);
		else
			return client.elementGetProperty(identificationMode.name(), "xpath=" +xpath.toString(), index ,name);
	}
	@Override
	public boolean isSelected() {
		// The property text is compared to "true" ignoring case, so a null or any other value
		// yields false.
		return "true".equalsIgnoreCase(getAttribute("selected"));
	}
	@Override
	public boolean isEnabled() {
		return "true".equalsIgnoreCase(getAttribute("enabled"));
	}
	public String runNative(String script) {
		if (object) {
			throw new InternalException(
					null,"This command cannot work with object repository",
					"USER_INPUT_ERROR");
		}
		// Always queries the NATIVE zone, whatever the handle's mode.
		return  client.runNativeAPICall(MobileWebDriver.IdentificationMode.NATIVE.name(), "xpath=" + xpath.toString(), index, script);
	}
	public void drag(int xOffset, int yOffset) {
		if (object) {
			client.drag(zone, element, index, xOffset, yOffset);
		} else {
			client.drag(identificationMode.name(), "xpath=" +xpath.toString(), index ,xOffset,yOffset);
		}
	}
	
	/**
	 * The index parameter hides the field: it is the list position passed to the client, while the
	 * returned handle uses index 0. Only path-form NATIVE handles reach the client call.
	 */
	public MobileWebElement makeTextVisable(String text, int index) {
		if (object) {
			throw new InternalException(
					null,"This command cannot work with object repository",
					"USER_INPUT_ERROR");
		}
		if (identificationMode == MobileWebDriver.IdentificationMode.WEB) {
			throw new InternalException(
					null,"This option is only available for NATIVE elements",
					"USER_INPUT_ERROR");
		}
		client.elementListSelect("xpath=" + xpath.toString(), "text=" + text, index, false);
		// The new handle matches any element with that text that is on screen, not only elements
		// inside this list.
		return new MobileWebElement(client, "//*[@text='" + text + "' and @onScreen='true']", 0, identificationMode);
	}
	
	@Override
	public String getText() {
		return getAttribute("text");
	}
	
	@Override
	public List<WebElement> findElements(By by) {
		return by.findElements(this);
	}
	@Override
	public WebElement findElement(By by) {
		return by.findElement(this);
	}
	@Override
	public boolean isDisplayed() {
		return "true".equalsIgnoreCase(getAttribute("onScreen"));
	}

	private Point location = null;
	private Dimension dimension = null;
	/**
	 * Fills location and dimension once per handle. If the client returns null, both stay null and
	 * the next call asks again. A reply of "10,20,100,40" yields Point(10,20) and
	 * Dimension(100,40). A reply with fewer than four parts throws ArrayIndexOutOfBoundsException,
	 * and a non-numeric part throws NumberFormatException.
	 */
	private void initLocationSize() {
		if (location != null)
			return;
		String locSize = null;
		if (object)
			locSize =  client.elementGetProperty(zone, element, index,"locationSize");
		else
			locSize =  client.elementGetProperty(identificationMode.name(), "xpath=" +xpath.toString(), index ,"locationSize");
		if (locSize != null) {
			// "x,y,width,height"
			String[] locSizeValues = locSize.split(",");
			location = new Point(Integer.parseInt(locSizeValues[0]), Integer.parseInt(locSizeValues[1]));
			dimension = new Dimension(Integer.parseInt(locSizeValues[2]), Integer.parseInt(locSizeValues[3]));
		}
	}
	@Override
	public Point getLocation() {
		initLocationSize();
		return location;
	}
	@Override
	public Dimension getSize() {
		initLocationSize();
		return dimension;
	}
	@Override
	public Rectangle getRect() {
		initLocationSize();
		// Returns null when no location could be read, matching getLocation and getSize, which
		// then return null directly.
		return location == null ? null : new Rectangle(location, dimension);
	}
	@Override
	public <X> X getScreenshotAs(OutputType<X> target) {
		throw new InternalException(
				null,"method is not supported",
				"USER_INPUT_ERROR");
	}
	@Override
	public String getCssValue(String propertyName) {
		throw new InternalException(
				null,"method is not supported",
				"USER_INPUT_ERROR");
	}
	
	/**
	 * The timeout goes to the client unchanged, and the client's boolean result is returned as is.
	 */
	public boolean waitFor(int timeout) {
		if (object)
			return client.waitForElement(zone, element, index, timeout);
		else
			return client.waitForElement(identificationMode.name(), "xpath=" +xpath.toString(), index, timeout);
	}
}
