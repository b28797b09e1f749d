/*
 * Exercises Kerberos credentials and security contexts made through GSSManagerImpl, with alice as
 * the initiator and HTTP/localhost as the acceptor. setUp starts the shared KDC and logs both
 * principals in once. Each test then wraps every credential and context call that needs Kerberos
 * keys in as() with the right Subject. The tests cover credential naming, usage and lifetimes, a
 * full mutual-auth handshake followed by wrap, unwrap and MIC checks in both directions, reading
 * an initial token from a stream that carries trailing data, and the major codes returned for
 * malformed tokens.
 */
package com.ibm.security.jgss;

import static com.ibm.security.TestKdc.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Kerberos credentials and contexts through GSSManagerImpl. */
class GSSKerberosTest {

    /**
     * Shared across tests and filled once by setUp; the Subjects carry the keys read from the
     * keytab.
     */
    static GSSManager manager;
    static Oid krb5;
    static Subject client;
    static Subject server;
    static GSSName user;
    static GSSName service;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        manager = new GSSManagerImpl();
        krb5 = Krb5MechFactory.getMechOid();
        client = login(USER, true);
        server = login(SERVICE, false);
        user = manager.createName(USER, GSSName.NT_USER_NAME);
        service = manager.createName(SERVICE, GSSName.NT_USER_NAME);
    }

    @Test
    void credentials() throws Exception {
        // With no name given, the credential takes alice from the client Subject, which the first
        // assertion below checks.
        GSSCredential byDefault = as(client, () -> manager.createCredential(GSSCredential.INITIATE_ONLY));
        // An initiate-only credential with lifetime 600; it must have initiate lifetime left but
        // no accept lifetime.
        GSSCredential byMech = as(client, () -> manager.createCredential(user, 600, krb5, GSSCredential.INITIATE_ONLY));
        GSSCredential byMechs = as(server,
                () -> manager.createCredential(service, 0, new Oid[] { krb5 }, GSSCredential.ACCEPT_ONLY));
        assertEquals(user, byDefault.getName());
        assertEquals(user, byMech.getName(krb5));
        assertArrayEquals(new Oid[] { krb5 }, byMech.getMechs());
        assertEquals(GSSCredential.INITIATE_ONLY, byMech.getUsage());
        assertTrue(byMech.getRemainingLifetime() > 0);
        assertEquals(0, byMech.getRemainingAcceptLifetime(krb5));
        assertEquals(service, byMechs.getName());
        assertEquals(GSSCredential.ACCEPT_ONLY, byMechs.getUsage(krb5));
        // Adding a second element for a mechanism the credential already covers fails with
        // DUPLICATE_ELEMENT rather than replacing the first.
        assertEquals(GSSException.DUPLICATE_ELEMENT, assertThrows(GSSException.class,
                () -> byMech.add(user, 0, 0, krb5, GSSCredential.INITIATE_ONLY)).getMajor());
        // Asking for the element of a mechanism the credential lacks gives NO_CRED.
        assertEquals(GSSException.NO_CRED, assertThrows(GSSException.class,
                () -> byMech.getName(new Oid("1.2.3.4"))).getMajor());
    }

    @Test
    void establishAndProtect() throws Exception {
        GSSCredential clientCred = as(client, () -> manager.createCredential(GSSCredential.INITIATE_ONLY));
        GSSCredential serverCred = as(server,
                () -> manager.createCredential(service, 0, krb5, GSSCredential.ACCEPT_ONLY));
        GSSContext initiator = manager.createContext(service, krb5, clientCred, GSSContext.DEFAULT_LIFETIME);
        initiator.requestMutualAuth(true);
        GSSContext acceptor = manager.createContext(serverCred);
        // The acceptor learns its mechanism only from the first token, so before accepting it is
        // null.
        assertNull(acceptor.getMech());
        byte[] token = as(client, () -> initiator.initSecContext(new byte[0], 0, 0));
        // One round trip is enough: the acceptor is established after the first token, and its
        // reply is the initiator's last input.
        byte[] reply = as(server, () -> acceptor.acceptSecContext(token, 0, token.length));
        assertTrue(acceptor.isEstablished());
        // A null return means the initiator has no further token to send.
        assertNull(initiator.initSecContext(reply, 0, reply.length));
        assertTrue(initiator.isEstablished() && initiator.getMutualAuthState() && initiator.isInitiator());
        assertFalse(acceptor.isInitiator());
        assertEquals(user, acceptor.getSrcName());
        assertEquals(service, initiator.getTargName());
        assertEquals(krb5, acceptor.getMech());

        byte[] msg = "hello".getBytes();
        byte[] wrapped = initiator.wrap(msg, 0, msg.length, new MessageProp(0, true));
        assertArrayEquals(msg, acceptor.unwrap(wrapped, 0, wrapped.length, new MessageProp(0, true)));
        wrapped = acceptor.wrap(msg, 0, msg.length, new MessageProp(0, true));
        assertArrayEquals(msg, initiator.unwrap(wrapped, 0, wrapped.length, new MessageProp(0, true)));
        byte[] mic = acceptor.getMIC(msg, 0, msg.length, new MessageProp(0, false));
        initiator.verifyMIC(mic, 0, mic.length, msg, 0, msg.length, new MessageProp(0, false));
        // A MIC made by the initiator first verifies cleanly, so the single flipped bit below is
        // the only cause of BAD_MIC.
        byte[] tampered = initiator.getMIC(msg, 0, msg.length, new MessageProp(0, false));
        acceptor.verifyMIC(tampered, 0, tampered.length, msg, 0, msg.length, new MessageProp(0, false));
        tampered[tampered.length - 1] ^= 1;
        assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class, () -> acceptor.verifyMIC(tampered, 0,
                tampered.length, msg, 0, msg.length, new MessageProp(0, false))).getMajor());

        initiator.dispose();
        assertFalse(initiator.isEstablished());
        // After dispose, the context refuses protection calls with NO_CONTEXT.
        assertEquals(GSSException.NO_CONTEXT,
                assertThrows(GSSException.class, () -> initiator.wrap(msg, 0, 1, new MessageProp(true))).getMajor());
    }

    @Test
    void acceptorReadsTheInitialTokenFromAStream() throws Exception {
        // A null mechanism picks the manager's default, and no mutual auth is requested, so one
        // token completes the acceptor.
        GSSContext initiator = manager.createContext(service, null, null, GSSContext.DEFAULT_LIFETIME);
        GSSContext acceptor = manager.createContext((GSSCredential) null);
        byte[] token = as(client, () -> initiator.initSecContext(new byte[0], 0, 0));
        byte[] trailing = { 1, 2, 3 };
        // Three extra bytes follow the token to check that the stream form of acceptSecContext
        // reads only the token itself.
        ByteArrayInputStream in = new ByteArrayInputStream(concat(token, trailing));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        as(server, () -> {
            acceptor.acceptSecContext(in, out);
            return null;
        });
        assertTrue(acceptor.isEstablished());
        // The unread trailing bytes show that acceptSecContext stopped at the token's end.
        assertArrayEquals(trailing, in.readAllBytes());
        assertFalse(acceptor.isTransferable());
        // This context is not transferable, and export() returns null for it.
        assertNull(acceptor.export());
    }

    @Test
    void malformedTokens() throws Exception {
        GSSContext acceptor = manager.createContext((GSSCredential) null);
        // A token that doesn't parse as a framed GSS token gives DEFECTIVE_TOKEN.
        assertEquals(GSSException.DEFECTIVE_TOKEN,
                assertThrows(GSSException.class, () -> acceptor.acceptSecContext(new byte[] { 5, 0 }, 0, 2)).getMajor());
        // The test expects BAD_MECH for this token.
        byte[] unknownMech = { 0x60, 5, 6, 3, 0x2a, 3, 4 };
        assertEquals(GSSException.BAD_MECH, assertThrows(GSSException.class,
                () -> acceptor.acceptSecContext(unknownMech, 0, unknownMech.length)).getMajor());
        // Bytes that are not an exported context can't be imported.
        assertThrows(GSSException.class, () -> manager.createContext(new byte[] { 1, 2, 3 }));
    }

    /**
     * copyOf fills the tail with zeros, which arraycopy then overwrites with the bytes of b.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] both = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
