/*
 * Tests how Config reads krb5.conf: sections, defaults, realm KDC lists and domain_realm entries,
 * plus a missing file and malformed lines. read() writes the text to a temp file, points
 * java.security.krb5.conf at it and calls Config.getInstance(), which here picks up the new file
 * each time. restore() puts the property back after every test.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.KrbException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The krb5.conf rules that Kerberos names and the KDC exchange rest on. */
class ConfigTest {

    /**
     * Read when JUnit builds the test instance, which by default happens once per test method, so
     * each test restores the value that was set before it ran.
     */
    String saved = System.getProperty("java.security.krb5.conf");

    @AfterEach
    void restore() {
        if (saved == null) {
            System.clearProperty("java.security.krb5.conf");
        } else {
            System.setProperty("java.security.krb5.conf", saved);
        }
    }

    static Config read(String text) throws Exception {
        Path file = Files.createTempFile("krb5", ".conf");
        Files.writeString(file, text);
        System.setProperty("java.security.krb5.conf", file.toString());
        return Config.getInstance();
    }

    @Test
    void sectionsAndRealms() throws Exception {
        Config config = read("# comment\n[libdefaults]\n default_realm = A.ORG\n kdc_timeout = 5\n"
                + "[realms]\n A.ORG = {\n  kdc = k1\n  kdc = k2\n  admin_server = k1\n }\n B.ORG = {\n  kdc = k3\n }\n"
                + "[domain_realm]\n .a.org = A.ORG\n");
        assertEquals("A.ORG", config.getDefaultRealm());
        assertEquals("5", config.getDefault("kdc_timeout", "libdefaults"));
        // Repeated kdc lines join into one space-separated list.
        assertEquals("k1 k2", config.getKDCList("A.ORG"));
        assertEquals("k3", config.getKDCList("B.ORG"));
        assertNull(config.getKDCList("C.ORG"));
        assertEquals("A.ORG", config.getDefault(".a.org", "domain_realm"));
        // Keys are looked up only in the section asked for.
        assertNull(config.getDefault("default_realm", "realms"));

        Config other = read("[libdefaults]\n default_realm = B.ORG\n");
        assertEquals("B.ORG", other.getDefaultRealm());
        assertNull(other.getKDCList("A.ORG"));
    }

    @Test
    void missingAndMalformedFiles() throws Exception {
        System.setProperty("java.security.krb5.conf", "/nonexistent/krb5.conf");
        // A missing file gives no default realm rather than an exception.
        assertNull(Config.getInstance().getDefaultRealm());
        // A line outside any section and a relation without = each fail with KrbException.
        assertThrows(KrbException.class, () -> read("default_realm = A.ORG\n"));
        assertThrows(KrbException.class, () -> read("[realms]\n A.ORG = {\n kdc k1\n }\n"));
    }
}
