/*
 * Holds one connected socket to a KDC; send and receive are called in turn on it, each message
 * framed by its length, and close releases the socket.
 */
package com.ibm.security.krb5.internal;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends a Kerberos message to a KDC over TCP and receives its reply, each
 * message framed by its 4-byte length (RFC 4120, 7.2.2).
 */
public class TCPClient {

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    /**
     * @param host the KDC's host name or address
     * @param port the KDC's port
     * @param timeout the connect and read timeout in milliseconds
     * @exception IOException if no connection can be made
     */
    public TCPClient(String host, int port, int timeout) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout);
        // The same timeout bounds each blocking read, so receive fails with an IOException when
        // the KDC stays silent that long.
        socket.setSoTimeout(timeout);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * @param data the message
     * @exception IOException on error
     */
    public void send(byte[] data) throws IOException {
        // writeInt puts the length as four big-endian bytes ahead of the message, e.g. a 300-byte
        // message is preceded by 00 00 01 2C.
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /**
     * @return the reply
     * @exception IOException on error or timeout
     */
    public byte[] receive() throws IOException {
        // readInt takes the four-byte big-endian length, then readFully blocks until that many
        // bytes arrive or throws EOFException if the stream ends first.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    public void close() throws IOException {
        socket.close();
    }
}
