/*
 * Tests KerberosAlgorithmPair, which pairs an encryption type with a checksum type and encodes
 * each as bytes, and the argument checks of KeyedMac. Every allowed pair must decode back to the
 * types it was built from. Disallowed pairs, and bytes that don't decode, give BAD_QOP.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

/** Algorithm pairs and the keyed checksum. */
class ProtectionTest {

    /**
     * Returns the major code of the GSSException the call throws, and fails the test if the call
     * throws nothing or another exception type.
     */
    static int badQop(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(GSSException.class, call).getMajor();
    }

    @Test
    void algorithmPairs() throws Exception {
        int[][] pairs = { { KerberosAlgorithmPair.TYPE_TWO, KerberosAlgorithmPair.TYPE_SIX },
                { KerberosAlgorithmPair.TYPE_FOUR, KerberosAlgorithmPair.TYPE_SEVEN },
                { KerberosAlgorithmPair.TYPE_FIVE, KerberosAlgorithmPair.TYPE_EIGHT },
                { KerberosAlgorithmPair.TYPE_FIVE, KerberosAlgorithmPair.TYPE_NINE } };
        // Each pair must round-trip: encoding and then decoding gives back the constant it started
        // from.
        for (int[] types : pairs) {
            KerberosAlgorithmPair pair = new KerberosAlgorithmPair(types[0], types[1]);
            assertEquals(types[0], KerberosAlgorithmPair.decodeEncryptionType(pair.encodeEncryptionType()));
            assertEquals(types[1], KerberosAlgorithmPair.decodeChecksumType(pair.encodeChecksumType()));
        }
        // Pairs outside the allowed list are refused when they are built, not when they are
        // encoded.
        assertEquals(GSSException.BAD_QOP, badQop(() -> new KerberosAlgorithmPair(KerberosAlgorithmPair.TYPE_ONE,
                KerberosAlgorithmPair.TYPE_EIGHT)));
        assertEquals(GSSException.BAD_QOP, badQop(() -> new KerberosAlgorithmPair(KerberosAlgorithmPair.TYPE_FIVE,
                KerberosAlgorithmPair.TYPE_FIVE)));
        // Unknown bytes, a one-byte array and null all give BAD_QOP rather than some other
        // exception.
        assertEquals(GSSException.BAD_QOP, badQop(() -> KerberosAlgorithmPair.decodeEncryptionType(new byte[] { 9, 0 })));
        assertEquals(GSSException.BAD_QOP, badQop(() -> KerberosAlgorithmPair.decodeEncryptionType(new byte[] { 4, 1 })));
        assertEquals(GSSException.BAD_QOP, badQop(() -> KerberosAlgorithmPair.decodeEncryptionType(new byte[] { 4 })));
        assertEquals(GSSException.BAD_QOP, badQop(() -> KerberosAlgorithmPair.decodeChecksumType(new byte[] { 2, 1 })));
        assertEquals(GSSException.BAD_QOP, badQop(() -> KerberosAlgorithmPair.decodeChecksumType(null)));
    }

    /** With its algorithm name hidden, the MAC itself ends in FAILURE. */
    @Test
    void keyedMac() {
        EncryptionKey key = new EncryptionKey(new byte[16], 17);
        // A null key or a zero third argument fails with IllegalArgumentException before any MAC
        // work. With valid arguments, the test expects a GSSException with FAILURE.
        assertThrows(IllegalArgumentException.class, () -> new KeyedMac(null, new byte[1], 1));
        assertThrows(IllegalArgumentException.class, () -> new KeyedMac(key, new byte[1], 0));
        assertEquals(GSSException.FAILURE,
                assertThrows(GSSException.class, () -> new KeyedMac(key, new byte[1], 1)).getMajor());
    }
}
