/*
 * Returns the raw value of the Kerberos debug property, or null when it is not set; nothing is
 * parsed here.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug setting, the system property
 * <code>com.ibm.security.krb5.debug</code>, in a privileged block.
 */
class DebugPropertyAction implements PrivilegedAction {

    static final String PROPERTY = "com.ibm.security.krb5.debug";

    public Object run() {
        return System.getProperty(PROPERTY);
    }
}
