package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.HmacCrypto;
import com.ibm.security.krb5.internal.crypto.Rc4HmacCrypto;

import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;

/**
 * A keyed mac algorithm with a precomputed digest
 */
class KeyedMac
{
    byte[] checksum;
    int keyType;

    static private String[] strings = fromXorString(new String[] {
            "",
            "",
            "",
    });

    /**
     * @param key the key to get the key type and bytes from
     * @param data the data to compute the mac over
     * @param usage the key usage
     */
    KeyedMac(EncryptionKey key, byte[] data, int usage) throws GSSException {
        if (key == null)  {
            I18NException.throwIllegalArgumentException(strings[0]);
        }
        byte[] keyBytes = key.getBytes();
        HmacCrypto.checkKeyUsage(usage);
        keyType = key.getKeyType();
        try {
            Mac mac = Mac.getInstance(strings[1]);
            byte[] keyder;
            // key type 24 has its own key derivation
            if (keyType == 24) {
                keyder = Rc4HmacCrypto.deriveKey(mac,keyBytes, usage, true);
            } else {
                keyder = HmacCrypto.deriveKey(mac,keyBytes, usage);
            }
            checksum = HmacCrypto.computeMac(mac,keyder, data);
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2], new String[] {e.toString()});
        }
    }

    byte[] getChecksum() {
        return checksum;
    }

    int getKeyType() {
        return keyType;
    }

    // zeroes the checksum bytes
    void clearChecksum() {
        if (checksum != null) {
            Arrays.fill(checksum,(byte)0);
        }
    }

    //
    // some trivial string hiding for this class
    //
    private static String[] fromXorString(String[] in) {
        String[] out = new String[in.length];
        for (int i = 0; i<in.length; i++) {
            out[i]= fromXorChars(in[i].toCharArray()).intern();
        }
        return out;
    }

    /**
     * convert a trivial xor-ed char array back into  a string
     */
    private static String fromXorChars(char[] s)
    {
        int[] xor=new int[]{0x07, 0x3b, 0x42, 0x42, 0x4c};
        for (int i=0;i<s.length;i++)
        {
            s[i]^=xor[i%xor.length];
        }
        return new String(s);
    }

}
