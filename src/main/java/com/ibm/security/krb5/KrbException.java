package com.ibm.security.krb5;

/**
 * A Kerberos error with its Kerberos error code.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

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
