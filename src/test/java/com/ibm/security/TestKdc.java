/*
 * Runs a Kerby KDC inside the test JVM and gives the tests a realm, two principals and a keytab
 * holding their keys. start() builds the KDC through kdcOn, exports the keytab, writes a krb5.conf
 * that names localhost as the realm's KDC, and points java.security.krb5.conf at that file.
 * login() then reads the keytab through Krb5LoginModule, and as() runs code under the resulting
 * Subject. The KDC and keytab are static and shared by every test class, so start() must run
 * before login(), and stop() ends the KDC for all of them.
 */
package com.ibm.security;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * An in-process Kerby KDC on localhost port 88 (UDP and TCP), with the
 * krb5.conf and keytab that the tests and the example use.
 */
public final class TestKdc {

    public static final String REALM = "EXAMPLE.COM";
    public static final String USER = "alice@" + REALM;
    public static final String SERVICE = "HTTP/localhost@" + REALM;

    /**
     * Null until start() runs and again after stop(); start() checks it so that it does its work
     * only once.
     */
    private static SimpleKdcServer kdc;
    private static File keytab;

    /** Starts the KDC once and points java.security.krb5.conf at its realm. */
    public static synchronized void start() throws Exception {
        if (kdc != null) {
            return;
        }
        // Both ports are 88 because the krb5.conf below names the KDC host with no port, so
        // clients go to the standard Kerberos port 88.
        kdc = kdcOn(88, 88);
        File dir = kdc.getWorkDir();
        keytab = new File(dir, "test.keytab");
        // Must follow kdcOn, which has already created alice and HTTP/localhost; the keytab holds
        // the keys of the principals that exist at this point.
        kdc.exportPrincipals(keytab);
        File conf = new File(dir, "krb5.conf");
        Files.writeString(conf.toPath(), "[libdefaults]\n default_realm = " + REALM + "\n[realms]\n " + REALM
                + " = {\n  kdc = localhost\n }\n");
        System.setProperty("java.security.krb5.conf", conf.getPath());
    }

    /** A started KDC of the realm with alice and HTTP/localhost, on TCP, and on UDP where a UDP port is given. */
    public static SimpleKdcServer kdcOn(int tcpPort, int udpPort) throws Exception {
        SimpleKdcServer server = new SimpleKdcServer();
        server.setWorkDir(Files.createTempDirectory("kdc").toFile());
        server.setKdcRealm(REALM);
        server.setKdcHost("localhost");
        server.setKdcTcpPort(tcpPort);
        // A udpPort of 0 or less gives a TCP-only KDC; KdcExchangeTest relies on that to make a
        // request move over to TCP.
        server.setAllowUdp(udpPort > 0);
        if (udpPort > 0) {
            server.setKdcUdpPort(udpPort);
        }
        server.init();
        server.start();
        // Every KDC this method builds has the same two principals, whatever its ports.
        server.createPrincipals("alice", "HTTP/localhost");
        return server;
    }

    /** Stops the KDC. */
    public static synchronized void stop() throws Exception {
        if (kdc != null) {
            kdc.stop();
            // Clearing the field lets a later start() build a fresh KDC; until then the keytab
            // field and the krb5.conf property still point at the old work directory.
            kdc = null;
        }
    }

    /** Logs a principal in from the keytab, as an initiator or an acceptor. */
    public static Subject login(String principal, boolean initiator) throws Exception {
        // keytab is set only by start(), so calling this first fails with a NullPointerException.
        // With isInitiator false the principal is logged in as an acceptor, and storeKey keeps its
        // keys in the Subject for the GSS acceptor.
        Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab.getPath(), "principal",
                principal, "storeKey", "true", "doNotPrompt", "true", "isInitiator", String.valueOf(initiator));
        // Returns the same single REQUIRED Krb5LoginModule entry for any name asked, so the "test"
        // name below needs no entry in any login configuration file.
        Configuration conf = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
        // No callback handler is given; doNotPrompt makes the module fail instead of asking for a
        // password when the keytab lacks the key.
        LoginContext lc = new LoginContext("test", new Subject(), null, conf);
        lc.login();
        return lc.getSubject();
    }

    /** Runs an action as a subject. */
    public static <T> T as(Subject subject, PrivilegedExceptionAction<T> action) throws Exception {
        return Subject.doAs(subject, action);
    }
}
