/*
 * Abstract base for one request/reply exchange with a Kerberos KDC: a subclass fills the shared
 * request bytes, calls sendToRealm or sendToRealmWithProtocol, and reads the reply from the
 * response field afterwards. Class setup reads a global timeout and a UDP size limit from Config
 * once. sendToRealmWithProtocol resolves the realm, walks its KDC list and calls sendToKdc for
 * each entry until one completes. sendToKdc parses host and port and runs a KdcRequestAction under
 * doPrivileged, which does the UDP/TCP retries. The request must be set before sending, or both
 * send methods return without doing anything.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

/*
 * KDC(Key distribution center) exchange
 */
abstract class KdcExchange {

    /**
     * Must be set by the subclass before any send call; a null request makes both send methods
     * return at once.
     */
    protected byte[] request; // request msg to kdc
    /**
     * Overwritten by each successful sendToKdc, so after a realm send it holds the reply of the
     * KDC whose name was returned.
     */
    protected byte[] response; // response msg from kdc

    // default timeout
    public static int timeout = 30 * 1000; // 30 seconds

    // number of attempts per transport
    private static final int retryCount = 3;

    // Kerberos looks at port 88 for KDC
    private static final int kdcPort = 88;

    // Requests longer than this many bytes are sent over TCP;
    // a value <= 0 never forces TCP
    private static int udpLimit = -1;

    /**
     * Debug and error message texts, built once at class load by running each literal through
     * decodeChars and then decodeString.
     */
    private static String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
    };

    // set timeout and udpLimit of kdc
    static {
        // Stays -1 unless Config yields a positive value, so a missing, zero or bad entry keeps
        // the 30 second default.
        int configTimeout = -1;

        // Any failure here, such as Config not loading, leaves both timeout and udpLimit at their
        // defaults.
        try {
            Config cfg = Config.getInstance();
            configTimeout = parseNonNegativeInt(cfg.getDefault(strings[9], 
                    decodeString(decodeChars(""))));
            // parseNonNegativeInt turns a missing or bad entry into -1, which sendToRealm treats
            // as never forcing TCP.
            udpLimit = parseNonNegativeInt(cfg.getDefault(
                    decodeString(decodeChars("")), 
                    decodeString(decodeChars(""))));
        } catch (Exception e) {
            // keep the defaults
        }

        if (configTimeout > 0)
            timeout = configTimeout;
    }

    // 1. connect to a KDC configured for the realm
    // 2. set IO timeout
    // 3. send request to kdc using UDP protocol
    //    retry 3 times if IO error occurs
    // 4. read response from kdc after each sending
    //
    // if UDP failed, it will use TCP instead
    //
    public String sendToRealm(String realm) 
        throws IOException, KrbException {

        // TCP is chosen up front only when a positive limit is set and exceeded; for example,
        // udpLimit 1465 and a 1500-byte request go straight to TCP, while the default -1 always
        // tries UDP first.
        return sendToRealmWithProtocol(
                        realm, 
                        (udpLimit > 0 && request != null && 
                                request.length > udpLimit));
    }

    /**
     * Returns the KDC entry that was used, or null if there is no request or the KDC list has no
     * entries.
     */
    public String sendToRealmWithProtocol(
                        String realm, 
                        boolean useTCP) 
            throws IOException, KrbException {

        if (request == null) return null;

        Exception lastException = null;

        // use the default realm if none is given
        Config cfg = Config.getInstance();
        // A null realm falls back to the configured default realm; if that is also missing, a
        // KrbException is thrown before any network work.
        if (realm == null) {
                realm = cfg.getDefaultRealm();
                if (realm == null)
                        throw new KrbException(KrbException.KRB_ERR_GENERIC, 
                                               strings[10], false);
        }

        // Get timeout value for this realm
        getRealmTimeout(realm);

        // Get a list of kdc servers for this realm
        String kdcList = cfg.getKDCList(realm);
        // A realm with no KDC list cannot be contacted, so this fails immediately instead of
        // returning null.
        if (kdcList == null)
            throw new KrbException(KrbException.KRB_ERR_GENERIC, 
                                   strings[11] + realm, false);

        String result = null;
        StringTokenizer st = new StringTokenizer(kdcList);
        // Entries are tried in list order, and a failure on one KDC only moves on to the next.
        while (st.hasMoreTokens()) {
            result = st.nextToken();
            try {
                sendToKdc(realm, result, useTCP);
            } catch (Exception e) {
                lastException = e;
                continue;
            }
            // stop at the first KDC that completes without an exception
            break;
        }

        // The last failure is rethrown only if no attempt produced a reply; sendToKdc declares
        // just IOException and KrbException, so after the IOException and RuntimeException cases
        // the rest is a KrbException.
        if (response == null && lastException != null) {
            if (lastException instanceof IOException) {
                throw (IOException) lastException;
            }
            if (lastException instanceof RuntimeException) {
                throw (RuntimeException) lastException;
            }
            throw (KrbException) lastException;
        }

        return result;
    }

    /**
     * Sends to one KDC entry, blocking through all retries of KdcRequestAction, and stores the
     * reply in response.
     */
    public void sendToKdc(
                String realm, 
                String kdc, 
                boolean tcp) 
            throws IOException, KrbException {

        if (request == null) return;

        // The per-realm timeout is worked out again here so each call to this method is complete
        // on its own.
        int realmTimeout = getRealmTimeout(realm);

        String portStr = null;

        // Get hostname and port for this kdc server
        StringTokenizer hostAndPort = new StringTokenizer(kdc, "");
        String serverHost = hostAndPort.nextToken();

        // A port token is used only if it parses to a positive number; for example "750" gives
        // port 750, while "0", "-5" or "abc" fall back to 88.
        if (hostAndPort.hasMoreTokens()) {
                int port = parseNonNegativeInt(hostAndPort.nextToken());
                if (port > 0) portStr = String.valueOf(port);
        }

        int serverPort = (portStr == null? kdcPort: Integer.parseInt(portStr));

        new Krb5Debug(strings[1] + Thread.currentThread().getName() + 
                strings[5]).out(Krb5Debug.KDC, 
                                strings[7] + serverHost + 
                                (tcp? strings[8]: strings[0]) + 
                                serverPort + strings[3] + 
                                realmTimeout + strings[6] + 
                                retryCount + strings[2] + 
                                request.length);

        // kdc is KDC's host name or IP address
        KdcRequestAction action = 
            new KdcRequestAction(serverHost, 
                                 serverPort, 
                                 tcp, 
                                 realmTimeout, 
                                 request);

        try {
            // doPrivileged runs the action's socket work with this class's own permissions rather
            // than those of every caller on the stack.
            response = (byte[]) AccessController.doPrivileged(action);

            new Krb5Debug(strings[1] + 
                    Thread.currentThread().getName() + 
                    strings[5]).out(Krb5Debug.KDC, 
                                    strings[4] + 
                                    ((response != null) ? 
                                     response.length: 0));
        } catch (PrivilegedActionException e) {
            // PrivilegedActionException only wraps checked exceptions, and run declares only
            // IOException and KrbException, so the wrapped one is unwrapped and rethrown as its
            // own type.
            Exception e1 = e.getException();

            if (e1 instanceof IOException) {
                throw (IOException) e1;
            } else {
                throw (KrbException) e1;
            }
        }

        new Krb5Debug(strings[1] + Thread.currentThread().getName() + 
                strings[5]).out(Krb5Debug.KDC, strings[4] + 
                ((response != null) ? response.length: 0));
    }

    /**
     * Starts from the global timeout and replaces it only when Config gives this realm a positive
     * value; lookup errors keep the global value.
     */
    private int getRealmTimeout(String realm){
        int realmTimeout = timeout;

        if (realm == null) return realmTimeout;

        int configTimeout = -1;
        try {
                configTimeout = parseNonNegativeInt(Config.getInstance().getDefault(strings[9], 
                        realm));
        } catch (Exception e) {
                configTimeout = -1;
        }

        if (configTimeout > 0) realmTimeout = configTimeout;

        return realmTimeout;
    }

    // returns -1 for null, unparsable or negative values
    private static int parseNonNegativeInt(String s) {
        // Example results: "30000" gives 30000, "0" gives 0, while null, "-1" or "abc" give -1, so
        // callers test for a value greater than zero to use it.
        if (s == null) return -1;

        int value;
        try {
                value = Integer.parseInt(s);
        } catch (Exception e) {
                return -1;
        }

        if (value >= 0) return value;

        return -1;
    }

    /**
     * A one-character input is XORed with 0x6d before decodeString applies its own pass; longer
     * inputs pass through unchanged.
     */
    private static char[] decodeChars(String s) { 
            char[] c = s.toCharArray(); 

            if (c.length == 1) { 
                    c[0] ^= 0x6d; 
            } 

            return c; 
    } 

    /**
     * Changes the array in place by XORing each character with one of five key characters chosen
     * by its index mod 5, then interns the result so equal texts share one String.
     */
    private static String decodeString(char[] c) { 
            for (int l = 0; l < c.length; l++) { 
                    char ch = c[l]; 
                    switch (l%5) { 
                    case 0: 
                            ch ^= 'q'; 
                            break; 
                    case 1: 
                            ch ^= 'p'; 
                            break; 
                    case 2: 
                            ch ^= 'M'; 
                            break; 
                    case 3: 
                            ch ^= 'x'; 
                            break; 
                    default: 
                            ch ^= 'm'; 
                            break; 
                    } 
                    c[l] = ch; 
            } 

            return new String(c).intern(); 
    } 
}
