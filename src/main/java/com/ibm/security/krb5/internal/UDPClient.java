/*
 * Holds one datagram socket connected to a KDC; each send puts a whole message in one datagram and
 * each receive takes one reply datagram.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Sends a Kerberos message to a KDC in one UDP datagram and receives its reply.
 */
public class UDPClient {

    // the largest UDP payload
    private static final int MAX_DATAGRAM = 65507;

    private DatagramSocket socket;

    /**
     * @param host the KDC's host name or address
     * @param port the KDC's port
     * @param timeout the receive timeout in milliseconds
     * @exception IOException if the host is unknown or no socket can be made
     */
    public UDPClient(String host, int port, int timeout) throws IOException {
        socket = new DatagramSocket();
        // receive throws SocketTimeoutException, an IOException, when no reply comes within the
        // timeout.
        socket.setSoTimeout(timeout);
        // Connecting fixes the peer, so send needs no address and the socket only takes datagrams
        // from that host and port; an unknown host fails here.
        socket.connect(InetAddress.getByName(host), port);
    }

    /**
     * @param data the message
     * @exception IOException on error
     */
    public void send(byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length));
    }

    /**
     * @return the reply
     * @exception IOException on error or timeout
     */
    public byte[] receive() throws IOException {
        // A buffer of the largest payload means a reply is never cut short; the copy trims it to
        // the bytes received, e.g. a 300-byte reply gives a 300-byte array.
        byte[] buf = new byte[MAX_DATAGRAM];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        socket.receive(packet);
        return Arrays.copyOf(buf, packet.getLength());
    }

    public void close() {
        socket.close();
    }
}
