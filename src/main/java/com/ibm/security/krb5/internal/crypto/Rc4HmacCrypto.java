/*
 * Computes RC4-HMAC usage keys with a single HMAC pass over the usage bytes, prefixed by the
 * export salt for exportable keys, relying on HmacCrypto.computeMac for the keyed MAC.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;

/**
 * Key derivation of the RC4-HMAC encryption type (RFC 4757).
 */
public class Rc4HmacCrypto {

    // the salt prefix of exportable keys: "fortybits" and a zero byte (RFC 4757, 5)
    private static final byte[] EXPORT_SALT = { 'f', 'o', 'r', 't', 'y', 'b', 'i', 't', 's', 0 };

    private Rc4HmacCrypto() {
    }

    /**
     * Derives the key of a key usage: the MAC, keyed with the base key,
     * of the usage as four little-endian bytes, after the export salt for
     * an exportable key, whose bytes 7 to 15 are then set to 0xAB.
     *
     * @param mac the MAC algorithm
     * @param key the base key's bytes
     * @param usage the key usage
     * @param exportable whether the key is the exportable, 40-bit one
     * @return the derived key's bytes
     * @exception GeneralSecurityException if the MAC fails
     */
    public static byte[] deriveKey(Mac mac, byte[] key, int usage, boolean exportable)
            throws GeneralSecurityException {
        // Little-endian here, unlike HmacCrypto.deriveKey: usage 3 gives 03 00 00 00.
        byte[] usageBytes = { (byte) usage, (byte) (usage >>> 8), (byte) (usage >>> 16), (byte) (usage >>> 24) };
        byte[] salt = usageBytes;
        if (exportable) {
            // For an exportable key the MAC input is the ten salt bytes then the four usage bytes,
            // fourteen in all.
            salt = Arrays.copyOf(EXPORT_SALT, EXPORT_SALT.length + 4);
            System.arraycopy(usageBytes, 0, salt, EXPORT_SALT.length, 4);
        }
        byte[] derived = HmacCrypto.computeMac(mac, key, salt);
        if (exportable) {
            // The fill's end index is exclusive, so indices 7 to 15 are overwritten and a 16-byte
            // MAC keeps only its first seven bytes; Math.min keeps a shorter MAC from overrunning
            // the fill.
            Arrays.fill(derived, 7, Math.min(16, derived.length), (byte) 0xAB);
        }
        return derived;
    }
}
