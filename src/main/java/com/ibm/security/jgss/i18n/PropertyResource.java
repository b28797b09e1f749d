/*
 * Loads the general message bundle once, on first use, behind a synchronized accessor, and turns
 * keys into messages, falling back to the key itself.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * PropertyResource gives the messages of the GSS provider from its
 * resource bundle.
 */
public class PropertyResource {

	private static final String GENERAL_BUNDLE = "com.ibm.security.jgss.i18n.general";

	private static PropertyResource generalInstance = null;

	private ResourceBundle bundle;

	private PropertyResource(String bundleName) {
		// getBundle uses the default locale and throws MissingResourceException where no bundle of
		// that name exists.
		bundle = ResourceBundle.getBundle(bundleName);
	}

	/**
	 * Returns the instance that holds the general messages.
	 *
	 * @return the general message resource
	 */
	public static synchronized PropertyResource getGeneralInstance() {
		if (generalInstance == null) {
			generalInstance = new PropertyResource(GENERAL_BUNDLE);
		}
		return generalInstance;
	}

	/**
	 * Returns the message for a key.
	 *
	 * @param key the message key
	 * @return the message, or the key itself where the bundle has none
	 */
	public String getString(String key) {
		return bundle.containsKey(key) ? bundle.getString(key) : key;
	}

	/**
	 * Returns the message for a key with its arguments filled in.
	 *
	 * @param key the message key
	 * @param args the arguments of the message
	 * @return the formatted message
	 */
	public String getFormattedString(String key, Object[] args) {
		// With null args, placeholders such as {0} are left in the text as written; single quotes
		// in a pattern act as MessageFormat quoting.
		return MessageFormat.format(getString(key), args);
	}
}
