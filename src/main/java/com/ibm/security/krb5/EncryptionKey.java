/*
 * Holds a key's bytes and encryption type, copying the bytes on the way in and out so callers
 * never share the internal array.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos key: its bytes and its key type.
 */
public class EncryptionKey {

    private byte[] keyBytes;
    private int keyType;

    /**
     * @param keyBytes the key's bytes
     * @param keyType the Kerberos encryption type of the key
     */
    public EncryptionKey(byte[] keyBytes, int keyType) {
        // Later changes to the caller's array do not alter the key; a null array fails here with
        // NullPointerException.
        this.keyBytes = keyBytes.clone();
        this.keyType = keyType;
    }

    /**
     * @return a copy of the key's bytes
     */
    public byte[] getBytes() {
        return keyBytes.clone();
    }

    /**
     * @return the Kerberos encryption type of the key
     */
    public int getKeyType() {
        return keyType;
    }
}
