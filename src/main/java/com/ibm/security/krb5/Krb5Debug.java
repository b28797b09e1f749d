/*
 * Category-based debug output: a static bit set, filled once when the class loads, records which
 * categories are enabled, and instances print text, hex dumps or exceptions only when their
 * category or ALL is on. The static initializer reads a configuration string through
 * DebugPropertyAction under AccessController.doPrivileged, parseConfig turns its tokens into
 * flags, and updateDescription builds the summary text that toString returns. Any exception while
 * printing replaces the flags with an empty set, which silences every instance afterwards. All
 * text tables are built at class initialization by passing char arrays through toChars and then
 * decryptString.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    public static final int LAST = 13;
    /**
     * Bits 1 through LAST are used as category indexes and bit 0 is never set, so the set needs
     * LAST + 1 positions.
     */
    private static final int FLAG_COUNT = LAST + 1;
    /**
     * Shared by every instance and sometimes replaced with a new BitSet rather than cleared, so
     * code must read the field again after a reset instead of keeping a reference.
     */
    private static BitSet flags;
    private static String config;
    private static String exitMessage;
    private static String description;
    /**
     * Indexed directly by category number, so it holds FLAG_COUNT entries, one for each possible
     * type value.
     */
    private static final String[] prefixes;
    private HexDumpEncoder hexEncoder;
    private String prefix;
    /**
     * Read only by fixed position. It is declared above the static block, so it is filled before
     * parseConfig and updateDescription, which read it, are called.
     */
    private static String strings[] = {
        decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")),
        decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")),
        decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")),
        decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")),
        decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")),
        decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")),
        decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")),
        decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")),
        decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars("")),
        decryptString(toChars("")), decryptString(toChars("")), decryptString(toChars(""))
    };

    static
    {
        flags = new BitSet(FLAG_COUNT);
        prefixes = new String[] {
            decryptString(toChars("")), decryptString(toChars("")),
            decryptString(toChars("")), decryptString(toChars("")),
            decryptString(toChars("")), decryptString(toChars("")),
            decryptString(toChars("")), decryptString(toChars("")),
            decryptString(toChars("")), decryptString(toChars("")),
            decryptString(toChars("")), decryptString(toChars("")),
            decryptString(toChars("")), decryptString(toChars(""))
        };
        try
        {
            exitMessage = decryptString(toChars(""));
            // Whatever DebugPropertyAction returns; parseConfig treats null as no debug setting.
            config = (String)AccessController.doPrivileged(new DebugPropertyAction());
            parseConfig();
            updateDescription();
        }
        catch(Exception e)
        {
            // If setup fails part way, output falls back to the KDC category alone and the
            // configuration text is dropped.
            System.err.println(decryptString(toChars("")) + e.toString());
            flags.set(KDC);
            config = null;
        }
    }

    public Krb5Debug()
    {
        this(null);
    }

    public Krb5Debug(String name)
    {
        // Each instance owns its encoder, so hex dumps from different instances do not share
        // encoder state.
        hexEncoder = new HexDumpEncoder();
        if(name != null)
            prefix = name;
        else
            prefix = "";
    }

    public void out(int type, String s)
    {
        // ALL and OFF are control values, not output categories, so nothing is printed for them.
        if(type == ALL || type == OFF)
            return;
        try
        {
            if(on(type))
            {
                String line;
                // prefixes[type] assumes 0..13. With ALL set, on(14) is true, the array access
                // throws, and the catch below clears every flag.
                if(prefix != null)
                    line = prefixes[type] + prefix + s;
                else
                    line = prefixes[type] + s;
                System.out.println(line);
                System.out.flush();
            }
        }
        catch(Exception e)
        {
            // A printing failure turns off output for all instances and refreshes the description
            // to match.
            System.out.println(strings[37] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    public void out(int type, byte bytes[])
    {
        if(type == ALL || type == OFF)
            return;
        try
        {
            if(on(type))
            {
                String s;
                // A null array prints the fixed text at strings[35] instead of a hex dump.
                if(bytes == null)
                {
                    if(prefix != null)
                        s = prefixes[type] + prefix + strings[35];
                    else
                        s = prefixes[type] + strings[35];
                } else
                {
                    String dump = hexEncoder.encodeBuffer(bytes);
                    if(prefix != null)
                        s = prefixes[type] + prefix + dump;
                    else
                        s = prefixes[type] + dump;
                }
                System.out.println(s);
                System.out.flush();
            }
        }
        catch(Exception e)
        {
            System.out.println(strings[36] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * The string argument is ignored; only the category and bytes are passed on.
     */
    void outBytes(int type, byte bytes[], String s)
    {
        out(type, bytes);
    }

    public static boolean on()
    {
        // OFF is left out on purpose, so a set holding only the OFF bit, which parseConfig sets
        // for a null configuration, counts as off.
        return flags.get(ALL) || flags.get(KDC) || flags.get(CCACHE) || flags.get(CONFIG) || flags.get(EXCEPTION) || flags.get(CRYPTO) || flags.get(AS) || flags.get(TGS) || flags.get(KTAB) || flags.get(RCACHE) || flags.get(UTIL) || flags.get(TOOL);
    }

    public static boolean on(int type)
    {
        // For example, with only ALL set, on(KTAB) returns true through the second test.
        return flags.get(type) || flags.get(ALL);
    }

    /**
     * Synchronized against other set calls only. It does not call updateDescription, so toString
     * keeps the text from the last refresh.
     */
    public synchronized void set(int type)
    {
        if(type == OFF)
            flags = new BitSet(FLAG_COUNT);
        else
        if(isValidFlag(type))
            flags.set(type);
    }

    private boolean isValidFlag(int i)
    {
        return i >= ALL && i <= LAST;
    }

    /**
     * Unsetting ALL clears every category, while unsetting OFF does nothing. Values outside
     * 1..LAST are ignored.
     */
    public void unset(int type)
    {
        if(type == OFF)
            return;
        if(type == ALL)
            flags = new BitSet(FLAG_COUNT);
        else
        if(isValidFlag(type))
            flags.clear(type);
    }

    public String toString()
    {
        return description;
    }

    private static synchronized void updateDescription()
    {
        // The text starts with strings[30]. Each enabled category appends its own fragment in the
        // fixed order below, not in numeric order.
        String s = strings[30];
        if(flags.get(ALL))
        {
            description = s + strings[34];
        } else
        {
            if(!on())
            {
                description = s + strings[24];
                return;
            }
            StringBuffer buffer = new StringBuffer(s);
            if(flags.get(KDC))
                buffer.append(strings[27]);
            if(flags.get(CONFIG))
                buffer.append(strings[32]);
            if(flags.get(EXCEPTION))
                buffer.append(strings[31]);
            if(flags.get(CCACHE))
                buffer.append(strings[21]);
            if(flags.get(AS))
                buffer.append(strings[25]);
            if(flags.get(TGS))
                buffer.append(strings[28]);
            if(flags.get(CRYPTO))
                buffer.append(strings[33]);
            if(flags.get(KTAB))
                buffer.append(strings[22]);
            if(flags.get(RCACHE))
                buffer.append(strings[26]);
            if(flags.get(UTIL))
                buffer.append(strings[29]);
            if(flags.get(TOOL))
                buffer.append(strings[23]);
            // If the last fragment ends in a space, that space becomes the closing ']'.
            int i = buffer.length() - 1;
            if(buffer.charAt(i) == ' ')
                buffer.setCharAt(i, ']');
            else
                buffer.append("");
            description = buffer.toString();
        }
    }

    public void out(int type, Exception e)
    {
        if(e == null)
            return;
        try
        {
            // Exceptions of type EXCEPTION are always printed, even when no flag is set.
            if(type == EXCEPTION || on(type))
            {
                String s;
                if(prefix != null)
                    s = prefixes[type] + prefix;
                else
                    s = prefixes[type];
                System.out.println(s + e.toString());
                System.out.flush();
            }
        }
        catch(Exception e1)
        {
            System.out.println(strings[38] + e1.toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    public void exception(int type, Exception e)
    {
        if(e == null)
            return;
        try
        {
            if(type == EXCEPTION || on(type))
            {
                String s;
                if(prefix != null)
                    s = prefixes[type] + prefix;
                else
                    s = prefixes[type];
                System.out.println(s);
                // The header goes to System.out, but printStackTrace with no argument writes the
                // trace to System.err.
                e.printStackTrace();
                System.out.flush();
            }
        }
        catch(Exception e1)
        {
            System.out.println(strings[20] + e1.toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    private static void parseConfig()
    {
        // A missing configuration sets only the OFF bit, which on() ignores, so the class starts
        // silent.
        if(config == null)
        {
            flags.set(OFF);
            return;
        }
        // Tokens are split on the characters in strings[0] and compared without regard to case.
        StringTokenizer tokenizer = new StringTokenizer(config, strings[0]);
        while(tokenizer.hasMoreTokens())
        {
            String s = tokenizer.nextToken();
            // This token empties the set and stops parsing. The check after the loop then sets
            // KDC, so the result is KDC only, not silence.
            if(s.equalsIgnoreCase(strings[6]))
            {
                flags = new BitSet(FLAG_COUNT);
                break;
            } else
            if(s.equalsIgnoreCase(strings[11]))
            {
                // ALL stops parsing, so later tokens are ignored; the categories already set stay
                // set.
                flags.set(ALL);
                break;
            } else
            if(s.equalsIgnoreCase(strings[16]))
                flags.set(KDC);
            else
            if(s.equalsIgnoreCase(strings[1]))
                flags.set(CCACHE);
            else
            if(s.equalsIgnoreCase(strings[7]))
                flags.set(AS);
            else
            if(s.equalsIgnoreCase(strings[12]))
                flags.set(TGS);
            else
            if(s.equalsIgnoreCase(strings[17]))
                flags.set(CRYPTO);
            else
            if(s.equalsIgnoreCase(strings[2]) || s.equalsIgnoreCase(strings[8]))
                flags.set(CONFIG);
            else
            if(s.equalsIgnoreCase(strings[13]))
                flags.set(KTAB);
            else
            if(s.equalsIgnoreCase(strings[18]) || s.equalsIgnoreCase(strings[3]))
                flags.set(EXCEPTION);
            else
            if(s.equalsIgnoreCase(strings[9]))
                flags.set(RCACHE);
            else
            if(s.equalsIgnoreCase(strings[14]))
                flags.set(UTIL);
            else
            if(s.equalsIgnoreCase(strings[19]) || s.equalsIgnoreCase(strings[4]))
                flags.set(TOOL);
            else
            if(s.equalsIgnoreCase(strings[10]) || s.equalsIgnoreCase(strings[15]) || s.equalsIgnoreCase("") || s.equalsIgnoreCase(strings[5]))
            {
                // These tokens print exitMessage and end the JVM with status 0 while the class is
                // still initializing.
                System.out.println(exitMessage);
                System.out.flush();
                System.exit(0);
            }
        }

        // If only unknown tokens were found, or the set was emptied, output defaults to the KDC
        // category.
        if(flags.isEmpty())
            flags.set(KDC);
    }

    // First stage of string decoding: single-character strings get their first char XORed.
    private static char[] toChars(String s)
    {
        // Arrays of any length other than one are returned unchanged. A single char is XORed with
        // 0x5b, and the array then goes through decryptString as well.
        char chars[] = s.toCharArray();
        int length;
        do
        {
            length = chars.length;
            if(length != 1)
                return chars;
        } while(length == 0);
        chars[0] = (char)(chars[0] ^ 0x5b);
        return chars;
    }

    // Second stage of string decoding: XOR every char with a key cycling over five values.
    private static String decryptString(char chars[])
    {
        int length = chars.length;
        int i = 0;
        if(length == 0) return "";
        do
        {
            // The key repeats every five positions: i % 5 of 0, 1, 2, 3, 4 gives 61, 36, 87, 106,
            // 91. For example, index 7 has 7 % 5 = 2 and is XORed with 87.
            chars[i] = (char)(chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 91 : 106 : 87 : 36 : 61));
            i++;
        } while(i < length);
        // intern returns the JVM's shared instance, so equal table entries are the same String
        // object.
        return (new String(chars)).intern();
    }
}
