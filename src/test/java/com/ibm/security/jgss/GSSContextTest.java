package com.ibm.security.jgss;

import static com.ibm.security.TestKdc.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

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

class GSSContextTest {

    static GSSManager manager;
    static Oid krb5;
    static Subject client;
    static Subject server;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        manager = new GSSManagerImpl();
        krb5 = Krb5MechFactory.getMechOid();
        client = login(USER, true);
        server = login(SERVICE, false);
    }

    @Test
    void establishAndProtect() throws Exception {
        GSSContext initiator = as(client, () -> {
            GSSName peer = manager.createName(SERVICE, GSSName.NT_USER_NAME);
            GSSContext c = manager.createContext(peer, krb5, null, GSSContext.DEFAULT_LIFETIME);
            c.requestMutualAuth(true);
            return c;
        });
        GSSContext acceptor = as(server, () -> manager.createContext((GSSCredential) null));
        byte[] token = as(client, () -> initiator.initSecContext(new byte[0], 0, 0));
        byte[] reply = as(server, () -> acceptor.acceptSecContext(token, 0, token.length));
        assertTrue(acceptor.isEstablished());
        assertNull(initiator.initSecContext(reply, 0, reply.length));
        assertTrue(initiator.isEstablished());
        assertTrue(initiator.getMutualAuthState());
        assertEquals(USER, acceptor.getSrcName().toString());
        assertEquals(SERVICE, initiator.getTargName().toString());
        assertEquals(krb5, acceptor.getMech());

        byte[] msg = "hello".getBytes();
        byte[] wrapped = initiator.wrap(msg, 0, msg.length, new MessageProp(0, true));
        assertArrayEquals(msg, acceptor.unwrap(wrapped, 0, wrapped.length, new MessageProp(0, true)));
        byte[] mic = acceptor.getMIC(msg, 0, msg.length, new MessageProp(0, false));
        initiator.verifyMIC(mic, 0, mic.length, msg, 0, msg.length, new MessageProp(0, false));

        byte[] tampered = initiator.getMIC(msg, 0, msg.length, new MessageProp(0, false));
        tampered[tampered.length - 1] ^= 1;
        GSSException e = assertThrows(GSSException.class,
                () -> acceptor.verifyMIC(tampered, 0, tampered.length, msg, 0, msg.length, new MessageProp(0, false)));
        assertEquals(GSSException.BAD_MIC, e.getMajor());

        initiator.dispose();
        assertFalse(initiator.isEstablished());
    }
}
