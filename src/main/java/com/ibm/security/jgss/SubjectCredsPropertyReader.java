package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the subject-credentials-only setting, the system property
 * <code>javax.security.auth.useSubjectCredsOnly</code>, in a privileged block.
 */
class SubjectCredsPropertyReader implements PrivilegedAction {

	static final String PROPERTY = "javax.security.auth.useSubjectCredsOnly";

	public Object run() {
		return System.getProperty(PROPERTY);
	}
}
