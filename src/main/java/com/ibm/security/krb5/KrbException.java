/*
 * Carries a Kerberos error code beside the message, so callers such as the GSS name conversion can
 * pass the code on.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos error with its Kerberos error code.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * KRB_ERR_GENERIC, the code of an error that has no code of its own
     */
    public static final int KRB_ERR_GENERIC = 60;

    /**
     * Set once in the constructor and read through returnCode().
     */
    private int returnCode;

    /**
     * @param code the Kerberos error code
     * @param message the message of the error
     * @param flag kept for the callers' form; it does not change the exception
     */
    public KrbException(int code, String message, boolean flag) {
        super(message);
        returnCode = code;
    }

    /**
     * @return the Kerberos error code
     */
    public int returnCode() {
        return returnCode;
    }
}
