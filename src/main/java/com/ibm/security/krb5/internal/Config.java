/*
 * Reads a krb5.conf-style file into nested maps and answers lookups by section and key. The parser
 * keeps a stack of open names: a bracketed header resets it, key = { pushes a subsection, a lone }
 * pops one, and key = value appends the value under the innermost open name. Values of a
 * subsection are stored under its own name alone, not under its parent, which is why a realm name
 * serves directly as the section of getKDCList. getInstance caches one parsed instance and rereads
 * when the property names another file.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration, read from the krb5.conf file named by the
 * system property <code>java.security.krb5.conf</code>, else from
 * /etc/krb5.conf. Where the file does not exist the configuration is empty.
 *
 * Each value is kept under the section, or the realm subsection, that
 * holds it: [libdefaults] default_realm, [realms] REALM = { kdc },
 * [domain_realm] host or .domain.
 */
public class Config {

    private static Config instance = null;

    private String fileName;

    // section or subsection name -> key -> values
    private Map<String, Map<String, List<String>>> sections = new HashMap<>();

    /**
     * Returns the configuration of the file now named, reading it when
     * another file, or none, was read before.
     *
     * @return the configuration
     * @exception KrbException if the file cannot be read or parsed
     */
    public static synchronized Config getInstance() throws KrbException {
        String name = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        // The cache is keyed only on the file name, so edits to the same file are not seen until
        // the property names another file.
        if (instance == null || !instance.fileName.equals(name)) {
            instance = new Config(name);
        }
        return instance;
    }

    private Config(String fileName) throws KrbException {
        // Set before the existence check so that a missing file still gives an empty configuration
        // the cache can compare by name.
        this.fileName = fileName;
        File file = new File(fileName);
        if (!file.exists()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            Deque<String> open = new ArrayDeque<>();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # or ; are skipped as comments.
                if (line.length() == 0 || line.startsWith("#") || line.startsWith(";")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    // A header closes any subsections left open, so an unclosed { does not carry
                    // into the next section.
                    open.clear();
                    open.push(line.substring(1, line.length() - 1).trim());
                    continue;
                }
                int eqPos = line.indexOf('=');
                // A lone } pops only while a subsection is open; with just the section on the
                // stack it falls to the error branch.
                if (line.equals("}") && open.size() > 1) {
                    open.pop();
                } else if (eqPos > 0 && !open.isEmpty()) {
                    String key = line.substring(0, eqPos).trim();
                    String value = line.substring(eqPos + 1).trim();
                    if (value.equals("{")) {
                        open.push(key);
                    } else {
                        // Repeated keys accumulate in file order, e.g. two kdc lines for one realm
                        // give a list of both.
                        sections.computeIfAbsent(open.peek(), s -> new HashMap<>())
                                .computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                    }
                } else {
                    // Any other line, such as text without '=', stops parsing with the file name
                    // and line in the message.
                    throw new KrbException(KrbException.KRB_ERR_GENERIC, PropertyResource.getGeneralInstance()
                            .getFormattedString("badConfigLine", new Object[] { fileName, line }), false);
                }
            }
        } catch (IOException e) {
            // Read failures become a KrbException with the generic code and the I/O error's text.
            throw new KrbException(KrbException.KRB_ERR_GENERIC, e.toString(), false);
        }
    }

    /**
     * Returns a value of the configuration.
     *
     * @param name the key of the value
     * @param section the section, or realm subsection, that holds it
     * @return the value, several values joined by spaces, or null
     */
    public String getDefault(String name, String section) {
        Map<String, List<String>> values = sections.get(section);
        if (values == null || values.get(name) == null) {
            return null;
        }
        // Two kdc values k1 and k2 come back as "k1 k2".
        return String.join(" ", values.get(name));
    }

    /**
     * @return the default realm of [libdefaults], or null
     */
    public String getDefaultRealm() {
        return getDefault("default_realm", "libdefaults");
    }

    /**
     * @param realm the realm
     * @return the realm's KDCs separated by spaces, or null
     */
    public String getKDCList(String realm) {
        return getDefault("kdc", realm);
    }
}
