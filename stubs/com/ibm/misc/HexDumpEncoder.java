/*
 * Stand-in for the maker's com.ibm.misc.HexDumpEncoder, which no package
 * registry serves: a small working hex dump with only the member that
 * Debug and Krb5Debug call.
 */
package com.ibm.misc;

/**
 * Formats bytes as a hex dump: an offset, sixteen bytes in hex and the
 * printable characters of those bytes on each line.
 */
public class HexDumpEncoder {

    /**
     * @param buf the bytes to dump
     * @return the dump, one line for every sixteen bytes
     */
    public String encodeBuffer(byte[] buf) {
        StringBuilder out = new StringBuilder();
        for (int offset = 0; offset < buf.length; offset += 16) {
            StringBuilder text = new StringBuilder();
            out.append(String.format("%04X: ", offset));
            for (int i = offset; i < offset + 16; i++) {
                if (i < buf.length) {
                    int b = buf[i] & 0xFF;
                    out.append(String.format("%02X ", b));
                    text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                } else {
                    out.append("   ");
                }
            }
            out.append(' ').append(text).append(System.lineSeparator());
        }
        return out.toString();
    }
}
