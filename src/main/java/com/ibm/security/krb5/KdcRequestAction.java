/*
 * Performs one KDC send/receive for KdcExchange.sendToKdc, which runs it through
 * AccessController.doPrivileged. In UDP mode it makes up to three UDP attempts, then falls back to
 * up to three TCP attempts; in TCP mode it makes only the TCP attempts. Each attempt opens a fresh
 * client and closes it in a finally block. The reply bytes are returned, and the IOException of
 * the third failed TCP attempt is rethrown.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.TCPClient;
import com.ibm.security.krb5.internal.UDPClient;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/*
 * this class is the action to send messages to
 * defined KDC (Key Distribution Center)
 *
 */
class KdcRequestAction implements PrivilegedExceptionAction {
    /**
     * All fields are set once by the constructor and only read by run.
     */
    private String serverHost;
    private int port;
    private boolean useTcp;
    private int timeout;
    private byte[] request;

    public KdcRequestAction(
                String serverHost, 
                int port, 
                boolean useTcp, 
                int timeout, 
                byte[] request) {

        this.serverHost = serverHost;
        this.port = port;
        this.useTcp = useTcp;
        this.timeout = timeout;
        this.request = request;
    }

    public Object run() throws IOException, KrbException {
        byte[] response = null;

        // A UDP attempt that throws or whose receive gives null leaves response null, which
        // triggers the TCP fallback below.
        if (useTcp == false) {
            for (int i = 1; i <= 3; i++) {
                UDPClient udpClient = 
                    new UDPClient(serverHost, port, timeout);

                try {
                        udpClient.send(request);
                        response = udpClient.receive();
                } catch (IOException e) {
                    // After the third UDP failure, response is cleared and the loop ends, so
                    // control moves on to TCP.
                    if (i == 3) { // last attempt failed
                        response = null;
                        break;
                    }
                    continue;
                } finally {
                    udpClient.close();
                }

                // Reached only when send and receive both completed, so no further UDP attempts
                // are made.
                break;
            }

            // A null response here means UDP gave nothing usable, so a debug line is logged and
            // the exchange is repeated over TCP.
            if (response == null) {
                new Krb5Debug(strings[2] + Thread.currentThread().getName() + 
                        strings[0]).out(Krb5Debug.KDC, strings[1]);

                for (int i = 1; i <= 3; i++) {
                    TCPClient tcpClient = 
                        new TCPClient(serverHost, port, timeout);

                    try {
                        tcpClient.send(request);

                        return tcpClient.receive();
                    } catch (IOException e) {
                        // Failures on attempts one and two are dropped and retried; only the third
                        // IOException reaches the caller.
                        if (i == 3) 
                                throw e;
                    } finally {
                        tcpClient.close();
                    }
                }
            }
        } else {
            // TCP-only mode, chosen by the caller for requests over the UDP limit, uses the same
            // three-attempt rule with no fallback.
            for (int i = 1; i <= 3; i++) {
                TCPClient tcpClient = 
                    new TCPClient(serverHost, port, timeout);

                try {
                    tcpClient.send(request);

                    return tcpClient.receive();
                } catch (IOException e) {
                    if (i == 3) 
                            throw e;
                } finally {
                    tcpClient.close();
                }
            }
        }

        // Reached only after UDP produced a non-null reply, because the TCP loops above always
        // either return or throw.
        return response;
    }

    /**
     * Debug message texts for the TCP fallback, built at class load by decodeString.
     */
    private static String[] strings = {
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
    };

    /**
     * Like KdcExchange.decodeString, but with a numeric five-entry key: each character is XORed
     * with the entry for its index mod 5, in place, and the result is interned.
     */
    private static String decodeString(char[] c) { 
            for (int l = 0; l < c.length; l++) { 
                    char ch = c[l]; 
                    switch (l%5) { 
                    case 0: 
                            ch ^= 23; 
                            break; 
                    case 1: 
                            ch ^= 84; 
                            break; 
                    case 2: 
                            ch ^= 14; 
                            break; 
                    case 3: 
                            ch ^= 28; 
                            break; 
                    default: 
                            ch ^= 28; 
                            break; 
                    } 
                    c[l] = ch; 
            } 

            return new String(c).intern(); 
    } 
}
