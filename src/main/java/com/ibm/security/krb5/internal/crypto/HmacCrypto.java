/*
 * Static HMAC helpers: computeMac keys a given Mac with raw key bytes and MACs the data, and
 * deriveKey builds the checksum-key input from a key usage and passes it through computeMac.
 * checkKeyUsage screens usage numbers before they reach derivation.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-based key derivation and checksums of Kerberos keys.
 */
public class HmacCrypto {

    // the well-known constant of a checksum key (RFC 3961, 5.3)
    private static final byte CHECKSUM_KEY_CONSTANT = (byte) 0x99;

    /**
     * Only static helpers; no instances are made.
     */
    private HmacCrypto() {
    }

    /**
     * Checks a key usage number; RFC 4120 numbers its key usages from 1.
     *
     * @param usage the key usage
     */
    public static void checkKeyUsage(int usage) {
        // Zero and negative usages go to the error helper with the key badKeyUsage.
        if (usage <= 0) {
            I18NException.throwIllegalArgumentException("badKeyUsage");
        }
    }

    /**
     * Derives the checksum key of a key usage: the MAC, keyed with the
     * base key, of the usage as four big-endian bytes and the checksum
     * key constant.
     *
     * @param mac the MAC algorithm
     * @param key the base key's bytes
     * @param usage the key usage
     * @return the derived key's bytes
     * @exception GeneralSecurityException if the MAC fails
     */
    public static byte[] deriveKey(Mac mac, byte[] key, int usage) throws GeneralSecurityException {
        // The unsigned shifts take the usage from most to least significant byte, so usage 3
        // becomes 00 00 00 03 followed by the constant, five bytes in all.
        byte[] constant = { (byte) (usage >>> 24), (byte) (usage >>> 16), (byte) (usage >>> 8), (byte) usage,
                CHECKSUM_KEY_CONSTANT };
        return computeMac(mac, key, constant);
    }

    /**
     * @param mac the MAC algorithm
     * @param key the key's bytes
     * @param data the data
     * @return the MAC of the data
     * @exception GeneralSecurityException if the MAC fails
     */
    public static byte[] computeMac(Mac mac, byte[] key, byte[] data) throws GeneralSecurityException {
        // The key spec takes the Mac's own algorithm name, so one helper serves any HMAC variant;
        // init is redone on every call, so a reused Mac always runs with the new key.
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }
}
