/*
 * Tests KdcExchange and KdcRequestAction against Kerby KDCs. It sends an AS-REQ to a realm over
 * UDP and over TCP, and reaches a single KDC on a given port over UDP or, when no UDP listener is
 * there, over TCP. It also checks the errors for a realm with no KDC. Replies are only checked to
 * decode as Kerberos messages, so a KDC error reply passes too.
 */
package com.ibm.security.krb5;

import static com.ibm.security.TestKdc.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.List;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.kdc.AsReq;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcOptions;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcReqBody;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests to a realm's KDCs over UDP and TCP. */
class KdcExchangeTest {

    /**
     * Sets the request field directly so that a test can send any bytes, including null.
     */
    static class Exchange extends KdcExchange {
        Exchange(byte[] request) {
            this.request = request;
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        start();
        // Set once before any exchange. The field is static, so the value holds for every exchange
        // in the JVM.
        KdcExchange.timeout = 2000;
    }

    /** An AS-REQ for alice's ticket-granting ticket. */
    static byte[] asReq() throws Exception {
        // An unauthenticated request with a fixed nonce. The KDC may answer with an error such as
        // a pre-authentication demand, which still decodes as a message.
        KdcReqBody body = new KdcReqBody();
        body.setCname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("alice"));
        body.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("krbtgt/" + REALM));
        body.setRealm(REALM);
        body.setTill(new KerberosTime(System.currentTimeMillis() + 3600_000));
        body.setNonce(7);
        body.setEtypes(List.of(EncryptionType.AES128_CTS_HMAC_SHA1_96));
        body.setKdcOptions(new KdcOptions());
        AsReq request = new AsReq();
        request.setReqBody(body);
        return KrbCodec.encode(request);
    }

    /** The KDC's answer decodes as a Kerberos message. */
    static void assertKdcReply(byte[] response) throws Exception {
        assertNotNull(response);
        assertNotNull(KrbCodec.decodeMessage(java.nio.ByteBuffer.wrap(response)).getMsgType());
    }

    @Test
    void udpAndTcp() throws Exception {
        Exchange udp = new Exchange(asReq());
        // sendToRealm returns the host that answered, which is localhost, the only KDC in the
        // realm's krb5.conf entry.
        assertEquals("localhost", udp.sendToRealm(REALM));
        assertKdcReply(udp.response);
        Exchange tcp = new Exchange(asReq());
        assertEquals("localhost", tcp.sendToRealmWithProtocol(REALM, true));
        assertKdcReply(tcp.response);
    }

    /**
     * The socket is closed before the method returns, so the port is only likely to be free when
     * the KDC binds it.
     */
    static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test
    void udpAnswerAndFallbackToTcp() throws Exception {
        int port = freePort();
        // TCP listens on another free port and UDP on port, and the request over UDP is answered.
        SimpleKdcServer udpOnPort = kdcOn(freePort(), port);
        try {
            assertKdcReply((byte[]) new KdcRequestAction("localhost", port, false, 500, asReq()).run());
        } finally {
            udpOnPort.stop();
        }
        // Same port, but TCP only now: the same request with the same flags must still get an
        // answer, by falling back to TCP.
        SimpleKdcServer tcpOnly = kdcOn(port, 0);
        try {
            assertKdcReply((byte[]) new KdcRequestAction("localhost", port, false, 500, asReq()).run());
        } finally {
            tcpOnly.stop();
        }
    }

    @Test
    void realmWithoutKdc() throws Exception {
        // A realm missing from krb5.conf throws a KrbException with return code 60.
        KrbException e = assertThrows(KrbException.class, () -> new Exchange(asReq()).sendToRealm("NOWHERE.ORG"));
        assertEquals(60, e.returnCode());
        // A null request makes sendToRealm return null.
        assertNull(new Exchange(null).sendToRealm(REALM));
    }
}
