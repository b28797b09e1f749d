/*
 * Checks the GSS Debug trace when no debug setting is given: which categories print by default,
 * how set and unset switch categories, and how byte arrays are dumped as hex with a text column.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.jupiter.api.Test;

/** The GSS debug trace, with no debug setting. */
public class DebugTest {

    /**
     * Captures whatever the action writes to System.out. The original stream is put back in
     * finally even if the action throws, so a failing check doesn't swallow the output of later
     * tests. Krb5DebugTest reuses this method.
     */
    public static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void categories() {
        Debug debug = new Debug();
        String nl = System.lineSeparator();
        // A fresh Debug prints the application category but not the context category.
        assertEquals("app" + nl, printed(() -> {
            debug.out(Debug.OPTS_CAT_APPLICATION, "app");
            debug.out(Debug.OPTS_CAT_CONTEXT, "context");
        }));
        debug.set(Debug.OPTS_CAT_CONTEXT);
        assertTrue(debug.on(Debug.OPTS_CAT_CONTEXT));
        debug.unset(Debug.OPTS_CAT_CONTEXT);
        assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));
        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_WRAP));
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());
        assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_APPLICATION, "app")));

        Debug wrap = new Debug(new BitSet());
        wrap.set(Debug.OPTS_CAT_WRAP);
        String dump = printed(() -> wrap.out(Debug.OPTS_CAT_WRAP, "AB\n".getBytes()));
        // "AB\n" dumps as offset 0000 followed by the hex bytes, then a text column in which the
        // unprintable newline shows as a dot.
        assertTrue(dump.startsWith("0000: 41 42 0A "), dump);
        assertTrue(dump.contains(" AB."), dump);
        // A null array prints only a line break.
        assertEquals(nl, printed(() -> wrap.out(Debug.OPTS_CAT_WRAP, (byte[]) null)));
        // OPTS_OFF turns every category off, not just one, so on() is false afterwards.
        wrap.set(Debug.OPTS_OFF);
        assertFalse(wrap.on());
    }
}
