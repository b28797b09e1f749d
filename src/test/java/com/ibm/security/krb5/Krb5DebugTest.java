/*
 * Tests that Krb5Debug output is off by default, that set enables only the named category and
 * prefixes each printed line, and that unset(ALL) turns output off again.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.jgss.DebugTest;

import org.junit.jupiter.api.Test;

/** The Kerberos debug trace, with no debug setting. */
class Krb5DebugTest {

    @Test
    void setAndUnset() {
        Krb5Debug debug = new Krb5Debug("kdc: ");
        // on() is static, so categories set here stay set for every Krb5Debug until they are
        // unset.
        assertFalse(Krb5Debug.on());
        assertEquals("", DebugTest.printed(() -> debug.out(Krb5Debug.KDC, "off")));
        debug.set(Krb5Debug.KDC);
        assertTrue(Krb5Debug.on(Krb5Debug.KDC));
        assertFalse(Krb5Debug.on(Krb5Debug.AS));
        assertEquals("kdc: on" + System.lineSeparator(), DebugTest.printed(() -> debug.out(Krb5Debug.KDC, "on")));
        debug.unset(Krb5Debug.ALL);
        assertFalse(Krb5Debug.on());
    }
}
