/*
 * Parses and prints Kerberos principal names: the constructor splits the text at its last '@' into
 * components and realm, rejects empty parts with a KrbException, and toString rebuilds the same
 * text, so parsing then printing gives the input back. Equality and hashing use components and
 * realm, not the name type.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.PropertyResource;

import java.util.Arrays;

/**
 * A Kerberos principal name: its components, its realm and its name type.
 * The printable form is the components joined by '/', then '@' and the
 * realm where the name has one.
 */
public class PrincipalName {

    private String[] components;
    private String realm;
    private int nameType;

    /**
     * Parses a principal name of the type KRB_NT_PRINCIPAL.
     *
     * @param name the printable form of the name
     * @exception KrbException if the name is malformed
     */
    public PrincipalName(String name) throws KrbException {
        this(name, 1);
    }

    /**
     * Parses a principal name of the given type.
     *
     * @param name the printable form of the name
     * @param type the Kerberos name type
     * @exception KrbException if the name is malformed
     */
    public PrincipalName(String name, int type) throws KrbException {
        if (name != null) {
            // The last '@' is taken, so a@b@R has the single component a@b and the realm R.
            int atPos = name.lastIndexOf('@');
            // The -1 limit keeps trailing empty strings, so a trailing or doubled slash, as in a/
            // or a//b, yields an empty component that is rejected below.
            components = ((atPos == -1) ? name : name.substring(0, atPos)).split("/", -1);
            realm = (atPos == -1) ? null : name.substring(atPos + 1);
        }
        // Rejects null, any empty component (an empty name splits into one empty string) and an
        // empty realm after a final '@', as in a@; a name with no '@' at all keeps a null realm
        // and is accepted.
        if (name == null || Arrays.asList(components).contains("") || "".equals(realm)) {
            throw new KrbException(KrbException.KRB_ERR_GENERIC, PropertyResource.getGeneralInstance()
                    .getFormattedString("badPrincipalName", new Object[] { name }), false);
        }
        nameType = type;
    }

    /**
     * @return the Kerberos name type
     */
    public int getNameType() {
        return nameType;
    }

    /**
     * @return the realm, or null where the name has none
     */
    public String getRealmString() {
        return realm;
    }

    /**
     * Two principal names are equal when their components and realms are.
     */
    public boolean equals(Object o) {
        if (!(o instanceof PrincipalName)) {
            return false;
        }
        PrincipalName that = (PrincipalName) o;
        return Arrays.equals(components, that.components)
                && (realm == null ? that.realm == null : realm.equals(that.realm));
    }

    public int hashCode() {
        // Leaves out the realm, which still agrees with equals since equal names have equal
        // components.
        return Arrays.hashCode(components);
    }

    public String toString() {
        String name = String.join("/", components);
        return (realm == null) ? name : name + "@" + realm;
    }
}
