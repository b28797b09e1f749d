/*
 * Returns the GSS debug property's value, or null where it is unset, from a PrivilegedAction that
 * its caller runs.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the GSS debug setting, the system property
 * <code>com.ibm.security.jgss.debug</code>, in a privileged block.
 */
class DebugPropertyReader implements PrivilegedAction {

	static final String PROPERTY = "com.ibm.security.jgss.debug";

	public Object run() {
		return System.getProperty(PROPERTY);
	}
}
