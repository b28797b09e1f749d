/*
 * Turns a message key into a thrown exception, looking the text up in the general bundle of
 * PropertyResource, so a caller can throw in one line. The methods never return normally, but
 * callers that must return a value still need a statement after the call.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * I18NException throws the exceptions of the GSS provider with their
 * messages taken from PropertyResource.
 */
public class I18NException {

	private I18NException() {
	}

	/**
	 * Throws a GSSException whose minor string is the message for a key.
	 *
	 * @param major the GSS major code
	 * @param minor the mechanism's minor code
	 * @param key the message key
	 * @exception GSSException always
	 */
	public static void throwGSSException(int major, int minor, String key) throws GSSException {
		throwGSSException(major, minor, key, null);
	}

	/**
	 * Throws a GSSException whose minor string is the formatted message for a key.
	 *
	 * @param major the GSS major code
	 * @param minor the mechanism's minor code
	 * @param key the message key
	 * @param args the arguments of the message
	 * @exception GSSException always
	 */
	public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
		// A key missing from the bundle gives the key itself as the message, formatted with args
		// like any other pattern.
		throw new GSSException(major, minor, PropertyResource.getGeneralInstance().getFormattedString(key, args));
	}

	/**
	 * Throws an IllegalArgumentException with the message for a key.
	 *
	 * @param key the message key
	 */
	public static void throwIllegalArgumentException(String key) {
		throw new IllegalArgumentException(PropertyResource.getGeneralInstance().getString(key));
	}
}
