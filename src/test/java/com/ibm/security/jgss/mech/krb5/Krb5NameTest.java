/*
 * Tests Krb5Name directly: parsing a user name into its realm, name type and mechanism, exporting
 * and importing it, comparing names, and the GSSException codes for bad input. setUp starts the
 * KDC because start() also points java.security.krb5.conf at the test realm's configuration.
 */
package com.ibm.security.jgss.mech.krb5;

import static com.ibm.security.TestKdc.*;
import static org.junit.jupiter.api.Assertions.*;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Kerberos names. */
class Krb5NameTest {

    @BeforeAll
    static void setUp() throws Exception {
        start();
    }

    @Test
    void userNameExportAndImport() throws Exception {
        Krb5Name name = new Krb5Name(USER, GSSName.NT_USER_NAME);
        assertEquals(USER, name.toString());
        assertEquals(REALM, name.getRealm());
        assertEquals(GSSName.NT_USER_NAME, name.getStringNameType());
        assertEquals(Krb5MechFactory.getMechOid(), name.getMechanism());
        // The imported copy must equal the original, while a different local part or a different
        // realm makes two names unequal.
        Krb5Name imported = new Krb5Name(name.export(), GSSName.NT_EXPORT_NAME);
        assertTrue(imported.equals(name));
        assertFalse(name.equals(new Krb5Name("bob@" + REALM, GSSName.NT_USER_NAME)));
        assertFalse(name.equals(new Krb5Name("alice@OTHER.COM", GSSName.NT_USER_NAME)));
        // A null name type is read as a user name, so the string form and the byte form match.
        assertTrue(new Krb5Name(SERVICE, null).equals(new Krb5Name(SERVICE.getBytes(), GSSName.NT_USER_NAME)));
    }

    @Test
    void longNameExportsAndImports() throws Exception {
        // A 200-character local part still round-trips through export and import.
        Krb5Name name = new Krb5Name("a".repeat(200) + "@" + REALM, GSSName.NT_USER_NAME);
        assertTrue(name.equals(new Krb5Name(name.export(), GSSName.NT_EXPORT_NAME)));
    }

    @Test
    void errors() {
        assertEquals(GSSException.BAD_NAME,
                assertThrows(GSSException.class, () -> new Krb5Name((String) null, null)).getMajor());
        assertEquals(GSSException.BAD_NAME,
                assertThrows(GSSException.class, () -> new Krb5Name(new byte[] { 0, 0 }, GSSName.NT_EXPORT_NAME)).getMajor());
        assertEquals(GSSException.BAD_NAME, assertThrows(GSSException.class,
                () -> new Krb5Name(new byte[] { 0, 0, 0, 9, 'a' }, GSSName.NT_EXPORT_NAME)).getMajor());
        // An empty component after the slash is rejected, and the test also pins the minor code to
        // 60.
        GSSException e = assertThrows(GSSException.class, () -> new Krb5Name("alice/@" + REALM, GSSName.NT_USER_NAME));
        assertEquals(GSSException.BAD_NAME, e.getMajor());
        assertEquals(60, e.getMinor());
        // An empty realm after the @ is rejected as well.
        assertEquals(GSSException.BAD_NAME,
                assertThrows(GSSException.class, () -> new Krb5Name("alice@", GSSName.NT_USER_NAME)).getMajor());
    }
}
