/*
 * Option lookups backed by one Client: timeouts() builds a fresh MobileTimeouts around that client
 * on each call, and every other method throws InternalException with the literal type
 * "USER_INPUT_ERROR", the same text as the constant, so its message reads " Type: USER_INPUT_ERROR
 * Message: method is not supported".
 */
package com.torlelin.selenium;

import com.torlelin.client.Client;
import com.torlelin.client.InternalException;

import java.util.Set;

import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.logging.Logs;

/**
 * Only timeouts are supported; every other option throws like the unsupported driver methods.
 */
class MobileOptions implements WebDriver.Options {
	/**
	 * Package-visible and shared with each MobileTimeouts this object creates.
	 */
	Client client;
	protected MobileOptions(Client client) {
		this.client = client;
	}
	@Override
	public WebDriver.Timeouts timeouts() {
		// No instance is cached, so two calls give two objects over the same client.
		return new MobileTimeouts(client);
	}
	@Override
	public void addCookie(Cookie cookie) {
		// Each cookie method fails the same way.
		throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
	}
	@Override
	public void deleteCookieNamed(String name) {
		throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
	}
	@Override
	public void deleteCookie(Cookie cookie) {
		throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
	}
	@Override
	public void deleteAllCookies() {
		throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
	}
	@Override
	public Set<Cookie> getCookies() {
		throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
	}
	@Override
	public Cookie getCookieNamed(String name) {
		throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
	}
	@Override
	public WebDriver.ImeHandler ime() {
		throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
	}
	@Override
	public WebDriver.Window window() {
		throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
	}
	@Override
	public Logs logs() {
		throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
	}
}
