/*
 * Tests how GSSManagerImpl chooses mechanisms and providers, builds and compares names, and reads
 * the javax.security.auth.useSubjectCredsOnly property. A new manager offers only Kerberos. A
 * provider added at the end or the front registers a factory class under
 * GSS_PROVIDER_PROPERTY_PREFIX plus a mechanism OID, and the manager's mechanism order and
 * name-type lookups follow from that. Each test builds its own manager, so added providers don't
 * carry into other tests.
 */
package com.ibm.security.jgss;

import static com.ibm.security.TestKdc.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.Arrays;
import java.util.List;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mechanisms, providers, names and the subject-credentials setting. */
class GSSManagerImplTest {

    static Oid krb5;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        krb5 = Krb5MechFactory.getMechOid();
    }

    @Test
    void mechanismsAndNameTypes() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        assertArrayEquals(new Oid[] { krb5 }, manager.getMechs());
        assertArrayEquals(new Oid[] { krb5 }, manager.getMechsForName(GSSName.NT_USER_NAME));
        // No mechanism supports anonymous names, so the result is an empty array, not null.
        assertArrayEquals(new Oid[0], manager.getMechsForName(GSSName.NT_ANONYMOUS));
        List<Oid> types = Arrays.asList(manager.getNamesForMech(krb5));
        assertTrue(types.containsAll(List.of(GSSName.NT_USER_NAME, GSSName.NT_HOSTBASED_SERVICE,
                GSSName.NT_EXPORT_NAME, GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)));
        // An OID that no provider serves gives BAD_MECH.
        assertEquals(GSSException.BAD_MECH,
                assertThrows(GSSException.class, () -> manager.getNamesForMech(new Oid("1.2.3.4"))).getMajor());
    }

    /** A caller's mechanism factory that processes anonymous names only. */
    public static class AnonymousFactory implements MechanismFactory {
        /**
         * The providers test reads only these name types. Every element method returns null, so
         * this factory can't make names, credentials or contexts.
         */
        public Oid[] getNameTypes() {
            return new Oid[] { GSSName.NT_ANONYMOUS };
        }
        public GSSNameSpi getNameElement(String nameStr, Oid nameType) {
            return null;
        }
        public GSSNameSpi getNameElement(byte[] name, Oid nameType) {
            return null;
        }
        public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLft, int acceptLft, int usage) {
            return null;
        }
        public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime) {
            return null;
        }
        public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) {
            return null;
        }
        public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext gssContext) {
            return null;
        }
        public GSSContextSpi getMechanismContext(byte[] exported) {
            return null;
        }
    }

    /**
     * Provider is abstract, hence the empty anonymous subclass. Its single entry maps the prefixed
     * OID to the factory's class name, which the manager uses to load the factory.
     */
    static Provider provider(Oid mech, Class<?> factory) {
        Provider provider = new Provider("test", "1.0", "test") {
        };
        provider.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mech, factory.getName());
        return provider;
    }

    @Test
    void providers() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        Oid mech = new Oid("1.2.3.4");
        // Registers Krb5MechFactory under a second OID at the end, so getMechs lists it after krb5
        // and names can be made for it.
        manager.addProviderAtEnd(provider(mech, Krb5MechFactory.class), mech);
        assertArrayEquals(new Oid[] { krb5, mech }, manager.getMechs());
        assertEquals(GSSName.NT_USER_NAME, manager.createName(USER, GSSName.NT_USER_NAME, mech).getStringNameType());

        // Registering the same OID at the front moves it before krb5 and replaces its factory, so
        // its name types become those of AnonymousFactory.
        manager.addProviderAtFront(provider(mech, AnonymousFactory.class), mech);
        assertArrayEquals(new Oid[] { mech, krb5 }, manager.getMechs());
        assertArrayEquals(new Oid[] { GSSName.NT_ANONYMOUS }, manager.getNamesForMech(mech));
        assertArrayEquals(new Oid[] { mech }, manager.getMechsForName(GSSName.NT_ANONYMOUS));

        assertEquals(GSSException.BAD_MECH, assertThrows(GSSException.class,
                () -> manager.addProviderAtEnd(provider(mech, Object.class), new Oid("1.2.3.5"))).getMajor());
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
                () -> manager.addProviderAtEnd(provider(mech, Object.class), mech)).getMajor());
    }

    @Test
    void names() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        GSSName name = manager.createName(USER, GSSName.NT_USER_NAME);
        // A name made without a mechanism is not a mechanism name, and export() refuses it with
        // NAME_NOT_MN.
        assertFalse(name.isMN());
        assertEquals(USER, name.toString());
        assertEquals(GSSName.NT_USER_NAME, name.getStringNameType());
        assertEquals(GSSException.NAME_NOT_MN, assertThrows(GSSException.class, name::export).getMajor());

        GSSName mn = name.canonicalize(krb5);
        assertTrue(mn.isMN());
        assertEquals(USER, mn.toString());
        GSSName imported = manager.createName(mn.export(), GSSName.NT_EXPORT_NAME);
        assertTrue(imported.isMN());
        // Equality holds between the mechanism name, its imported copy and the original
        // unqualified name, and also for names built from bytes or with the mechanism given.
        assertEquals(mn, imported);
        assertEquals(name, imported);
        assertEquals(imported, manager.createName(USER.getBytes(), GSSName.NT_USER_NAME));
        assertEquals(imported, manager.createName(USER, GSSName.NT_USER_NAME, krb5));
        assertEquals(imported, manager.createName(USER.getBytes(), GSSName.NT_USER_NAME, krb5));
        assertNotEquals(imported, manager.createName("bob@" + REALM, GSSName.NT_USER_NAME));
        assertNotEquals(name, manager.createName("bob@" + REALM, GSSName.NT_USER_NAME));

        byte[] exported = mn.export();
        // A single changed byte in the exported form must make the import fail.
        exported[4] = 0x05;
        assertThrows(GSSException.class, () -> manager.createName(exported, GSSName.NT_EXPORT_NAME));
        // These four bytes are rejected with BAD_NAME.
        assertEquals(GSSException.BAD_NAME, assertThrows(GSSException.class,
                () -> manager.createName(new byte[] { 4, 1, 0, 99 }, GSSName.NT_EXPORT_NAME)).getMajor());
        // Asking for a mechanism that no provider serves gives BAD_MECH.
        assertEquals(GSSException.BAD_MECH, assertThrows(GSSException.class,
                () -> manager.createName(USER, GSSName.NT_USER_NAME, new Oid("1.2.3.4"))).getMajor());
    }

    @Test
    void subjectCredsOnly() {
        try {
            // With the property unset the result is true, and the values false and true are read
            // as given.
            System.clearProperty("javax.security.auth.useSubjectCredsOnly");
            assertTrue(GSSManagerImpl.useSubjectCredsOnly());
            System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
            assertFalse(GSSManagerImpl.useSubjectCredsOnly());
            System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");
            assertTrue(GSSManagerImpl.useSubjectCredsOnly());
        } finally {
            // Cleared in finally so that later tests see the default whatever happens here.
            System.clearProperty("javax.security.auth.useSubjectCredsOnly");
        }
    }
}
