/*
 * Represents a Kerberos principal name for a GSS-API mechanism, held as one PrincipalName that the
 * query methods read. A name is built from a string plus a name-type Oid, from bytes (either an
 * exported token or text in the charset named by stringTable[1]), or directly from a
 * PrincipalName. String input flows through initFromString, which checks the type, then through
 * qualifyName. qualifyName canonicalizes host-based service names and adds a realm from a system
 * property or the Kerberos Config before it builds the principal. export and importExportName
 * write and read the same four-byte big-endian length-prefixed form, and getStringNameType maps
 * the principal's numeric type back to an Oid.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5Name
  implements GSSNameSpi
{
  /**
   * Set by the constructors; equals, export, toString, getRealm and getStringNameType check it for
   * null before use.
   */
  private PrincipalName principal = null;
  private byte[] tokenHeader = { 4, 1 };
  private Debug debug = new Debug();

  public Provider getProvider() {
    return Krb5MechFactory.getMechProvider();
  }

  /**
   * A null argument, a different GSSNameSpi type or a missing principal on either side yields
   * false rather than an exception.
   */
  public boolean equals(GSSNameSpi name)
    throws GSSException
  {
    if ((name == null) || (!(name instanceof Krb5Name)) || (isAnonymousName()) || (name.isAnonymousName())) {
      return false;
    }
    Krb5Name that = (Krb5Name)name;

    if ((this.principal == null) || (that.principal == null)) {
      return false;
    }

    return this.principal.equals(that.principal);
  }

  /**
   * Writes the principal's string in the charset named by stringTable[1], or the platform default
   * if that fails, after a four-byte big-endian length; a 10-byte name gives 00 00 00 0A then the
   * 10 bytes, 14 in all.
   */
  public byte[] export()
    throws GSSException
  {
    // A name with no principal exports as an empty array, not as a zero-length prefix.
    if (this.principal == null) {
      return new byte[0];
    }
    try
    {
      String s = this.principal.toString();
      byte[] b = null;
      try {
        b = s.getBytes(stringTable[1]);
      }
      catch (Exception ee) {
        b = s.getBytes();
      }
      int len = b.length;

      ByteArrayOutputStream output = new ByteArrayOutputStream();

      // Shifting by 24, 16, 8 and 0 and masking each result with 0xFF writes the length most
      // significant byte first.
      output.write(len >>> 24 & 0xFF);
      output.write(len >>> 16 & 0xFF);
      output.write(len >>> 8 & 0xFF);
      output.write(len & 0xFF);

      output.write(b, 0, len);
      return output.toByteArray();
    }
    catch (Exception e) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[16], new String[] { e.toString() });
    }
    return null;
  }

  public Oid getMechanism() {
    return Krb5MechFactory.getMechOid();
  }

  public String toString() {
    return this.principal != null ? this.principal.toString() : null;
  }

  public boolean isAnonymousName() {
    return false;
  }

  static Oid[] getSupportedNameTypes() {
    return supportedNameTypes;
  }

  /**
   * Inverse of export: it reads the length prefix, copies that many bytes, turns them into a
   * string with the same charset fallback and parses a PrincipalName. Bytes past the declared
   * length are ignored; {0,0,0,3,'a','b','c'} yields "abc".
   */
  private PrincipalName importExportName(byte[] b)
    throws GSSException
  {
    int i = 0;
    // Fewer than four bytes cannot hold the length prefix, so the input is rejected before any
    // byte is read.
    if (b.length < i + 4) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[4], new Integer[] { new Integer(b.length) });
    }

    int len = ((b[i++] & 0xFF) << 24) + ((b[i++] & 0xFF) << 16) + ((b[i++] & 0xFF) << 8) + (b[i++] & 0xFF);

    // i is 4 here, so the array must hold the prefix plus len name bytes.
    if (b.length < i + len) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[4], new Integer[] { new Integer(b.length) });
    }

    byte[] exportedName = new byte[len];

    System.arraycopy(b, i, exportedName, 0, len);

    String exportedNameStr = null;

    try
    {
      exportedNameStr = new String(exportedName, stringTable[1]);
    } catch (Exception ee) {
      exportedNameStr = new String(exportedName);
    }

    this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[5] + exportedNameStr);
    // A Kerberos parse error keeps its return code as the minor status; any other failure gets
    // minor status 0.
    try
    {
      return new PrincipalName(exportedNameStr);
    } catch (KrbException e) {
      I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), stringTable[6], new String[] { e.toString() });
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[7], new String[] { e.toString() });
    }

    return null;
  }

  /**
   * A null name is BAD_NAME, a null type defaults to NT_USER_NAME, and a type outside
   * getSupportedNameTypes is BAD_NAMETYPE.
   */
  private void initFromString(String name, Oid type)
    throws GSSException
  {
    if (name == null) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[0]);
    }

    if (type == null)
      type = GSSName.NT_USER_NAME;
    else if (!type.containedIn(getSupportedNameTypes())) {
      I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, stringTable[17], new String[] { type.toString() });
    }

    qualifyName(name, type);
  }

  Krb5Name(String name, Oid type)
    throws GSSException
  {
    initFromString(name, type);
  }

  /**
   * An NT_EXPORT_NAME type takes the length-prefixed token path; every other type, null included,
   * is turned into text and checked like the String constructor.
   */
  Krb5Name(byte[] name, Oid type)
    throws GSSException
  {
    if (name == null) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[0]);
    }

    if ((type != null) && (type.equals(GSSName.NT_EXPORT_NAME))) {
      this.principal = importExportName(name);
    } else {
      String s = null;
      try {
        s = new String(name, stringTable[1]);
      } catch (UnsupportedEncodingException ee) {
        s = new String(name);
      }
      initFromString(s, type);
    }
  }

  /**
   * Wraps an existing principal as given, with no qualification or realm lookup.
   */
  Krb5Name(PrincipalName princ)
    throws GSSException
  {
    if (princ == null) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[0]);
    }

    this.principal = princ;
  }

  /**
   * Host-based service names are canonicalized and given a realm, and user names without '@' get
   * the Config default realm. Other types pass through unchanged, and the result is parsed with
   * the numeric type from nameTypeOf.
   */
  private void qualifyName(String name, Oid nametype)
    throws GSSException
  {
    if ((nametype.equals(GSSName.NT_HOSTBASED_SERVICE)) || (nametype.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)))
    {
      name = canonicalizeHost(name);
      this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[30] + name);

      int atpos = name.indexOf('@');
      if (atpos == -1) {
        I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[25], new String[] { stringTable[21], name });
      }

      String service = name.replace('@', '/');
      String hostName = service.substring(atpos + 1);
      this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[27] + hostName);

      Config configInfo = null;
      try {
        configInfo = Config.getInstance();
      } catch (KrbException ke) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, stringTable[31], new String[] { ke.toString() });
      }

      // Realm lookup order: the system property read by OwnerPropertyAction, then the Config entry
      // for the full host, then for its domain, then a realm built from the domain.
      String realmFromSystem = (String)AccessController.doPrivileged(new OwnerPropertyAction(this));

      if (realmFromSystem == null) {
        realmFromSystem = configInfo.getDefault(hostName, stringTable[22]);
      }

      if (realmFromSystem == null) {
        String domain = null;

        this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[26]);
        int dotPos = hostName.indexOf('.');

        if (dotPos != -1) {
          domain = hostName.substring(dotPos);
        }

        if (domain != null) {
          this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[28] + domain);

          realmFromSystem = configInfo.getDefault(domain, stringTable[22]);

          if (realmFromSystem == null) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[19]);
            realmFromSystem = domain.substring(1).toUpperCase();
          }

        }
        else
        {
          this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[23]);

          realmFromSystem = configInfo.getDefault(stringTable[3], stringTable[2]);
        }

      }

      // Reached when every lookup above returned null; the error names the service.
      if (realmFromSystem == null) {
        I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[20], new String[] { service });
      }

      this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[24] + realmFromSystem);

      name = service + "" + realmFromSystem;
    }
    else if (nametype.equals(GSSName.NT_USER_NAME))
    {
      Config c = null;
      try
      {
        c = Config.getInstance();
      } catch (Exception e) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, stringTable[31], new String[] { e.toString() });
      }

      // A user name that already contains '@' gets no realm added.
      if (name.indexOf('@') == -1)
      {
        name = name + "" + c.getDefault(stringTable[3], stringTable[2]);
      }

    }

    // NT_EXPORT_NAME and any type not matched in nameTypeOf map to 0.
    int ntype = nameTypeOf(nametype);
    try
    {
      this.principal = new PrincipalName(name, ntype);
    } catch (KrbException e) {
      I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), stringTable[6], new String[] { e.toString() });
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[7], new String[] { e.toString() });
    }

    this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[29] + this.principal.toString());
  }

  /**
   * Returns null when there is no principal or its numeric type has no Oid; a mapping failure
   * prints its stack trace instead of being thrown.
   */
  public Oid getStringNameType() {
    if (this.principal == null)
    {
      return null;
    }
    try {
      int nametype = this.principal.getNameType();
      this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[8] + nametype);

      return oidForNameType(nametype);
    } catch (Exception e) {
      e.printStackTrace(); }
    return null;
  }

  /**
   * Types 0 and 1 share NT_USER_NAME through the case fall-through, 3 maps to
   * NT_HOSTBASED_SERVICE, and any other number is BAD_NAMETYPE.
   */
  private static Oid oidForNameType(int nametype)
    throws GSSException
  {
    Oid oid = null;

    switch (nametype)
    {
    case 1:

    case 0:
      oid = GSSName.NT_USER_NAME;
      break;
    case 3:
      oid = GSSName.NT_HOSTBASED_SERVICE;

      break;
    default:
      I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, stringTable[18], new Integer[] { new Integer(nametype) });
    }

    return oid;
  }

  /**
   * User names and krb5NameTypeOid map to 1, and either host-based service Oid maps to 3.
   */
  private static int nameTypeOf(Oid oid) throws GSSException
  {
    if ((oid.equals(GSSName.NT_USER_NAME)) || (oid.equals(krb5NameTypeOid)))
      return 1;
    if ((oid.equals(GSSName.NT_HOSTBASED_SERVICE)) || (oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)))
    {
      return 3;
    }

    return 0;
  }

  private String canonicalizeHost(String name)
    throws GSSException
  {
    try {
      String atString = String.valueOf('@');
      int index;
      String hostPart;
      String servicePart;
      if ((index = name.indexOf('@')) == -1) {
        hostPart = InetAddress.getLocalHost().getHostName();
        servicePart = name;
      }
      else
      {
        // A leading or trailing '@' would leave an empty service or host part.
        if ((name.startsWith(atString)) || (name.endsWith(atString)))
        {
          I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[13], new String[] { name, atString });
        }

        // An '@' preceded by a backslash is escaped and is not accepted as the separator.
        if (name.charAt(index - 1) == '\\') {
          I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[15], new String[] { name, atString });
        }

        // Only one '@' is allowed, so a second one after the first is rejected.
        if (name.indexOf('@', index + 1) != -1) {
          I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[10], new String[] { name, atString });
        }

        hostPart = name.substring(index + 1);
        servicePart = name.substring(0, index);
      }

      // Resolve the host to its address and back to obtain the canonical host name
      String inetHost;
      try {
        String inetAddr = InetAddress.getByName(hostPart).getHostAddress();
        inetHost = InetAddress.getByName(inetAddr).getHostName();

        this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[11] + inetHost);
      }
      catch (Exception ee)
      {
        // A failed lookup is not an error; the host part stays as given.
        this.debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[12]);
        inetHost = null;
      }

      if (inetHost != null) {
        hostPart = inetHost;
      }

      return servicePart + atString + hostPart.toLowerCase();
    }
    catch (GSSException ge)
    {
      // Validation errors above pass through unchanged, while other failures, such as the local
      // host lookup, become FAILURE.
      throw ge;
    }
    catch (Exception ee)
    {
      I18NException.throwGSSException(GSSException.FAILURE, 0, stringTable[14], new String[] { ee.toString() });
    }
    return null;
  }

  /**
   * Uses the principal's own realm and falls back to getDefaultRealm when there is no principal or
   * it carries no realm.
   */
  String getRealm() {
    String result = null;
    if (this.principal != null) {
      result = this.principal.getRealmString();
    }

    if (result == null) {
      result = getDefaultRealm();
    }
    return result;
  }

  PrincipalName getPrincipal()
  {
    return this.principal;
  }

  static String toPrincipalString(String host)
    throws GSSException
  {
    return toPrincipal(host).toString();
  }

  /**
   * Runs the full host-based path, including DNS canonicalization and realm lookup; a null host
   * uses stringTable[9].
   */
  static PrincipalName toPrincipal(String host) throws GSSException
  {
    if (host == null) {
      host = stringTable[9];
    }
    return new Krb5Name(host, GSSName.NT_HOSTBASED_SERVICE).getPrincipal();
  }

  /**
   * Returns null when Config cannot be loaded; otherwise a value from PropertyAction takes
   * priority over the Config default realm.
   */
  static String getDefaultRealm()
  {
    Config c = null;
    try {
      c = Config.getInstance();
    } catch (KrbException e) {
      return null;
    }
    String realmName = (String)AccessController.doPrivileged(new PropertyAction());

    if (realmName == null) {
      realmName = c.getDefault(stringTable[3], stringTable[2]);
    }

    return realmName;
  }

  /**
   * Holds charset names, Config keys, debug text and error templates, addressed by index. It must
   * stay declared above the static block, which reads entry 32.
   */
  private static final String[] stringTable =
  {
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
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")) };

  /**
   * Left null if the Oid cannot be built from stringTable[32]; that failure is only logged.
   */
  private static Oid krb5NameTypeOid;
  private static final Oid[] supportedNameTypes;

  // Single-character strings are masked with 0x10 here; longer ones are returned unchanged
  private static char[] decodeChars(String s)
  {
    char[] carray = s.toCharArray();
    int clen;
    do
    {
      clen = carray.length;
      if (clen != 1)
        return carray;
    } while (clen == 0);
    carray[0] ^= 16;
    return carray;
  }

  /**
   * XORs each char in place with one of five keys chosen by index modulo 5 and returns the
   * interned result, which overwrites the argument array; an empty array returns at once.
   */
  private static String decodeString(char ca[])
  {
    int i = 0;
    int len = ca.length;
    if (len == 0) return "";
    do
    {
      char c = ca[i];
      switch(i % 5)
      {
      case 0:
        c ^= 0x3f;
        break;

      case 1:
        c ^= 0x46;
        break;

      case 2:
        c ^= 0x66;
        break;

      case 3:
        c ^= 0x5e;
        break;

      default:
        c ^= 0x10;
        break;
      }
      ca[i] = c;
      i++;
    } while (i < len);

    return (new String(ca)).intern();
  }

  /**
   * Static initializers run in textual order, so stringTable is filled before this block reads it.
   * supportedNameTypes gets five entries, the last being krb5NameTypeOid even when it is null.
   */
  static 
  {
    try
    {
      krb5NameTypeOid = new Oid(stringTable[32]);
    } catch (Exception e) {
      new Debug().out(Debug.OPTS_CAT_CREDENTIAL, decodeString(decodeChars("")) + e);
    }

    supportedNameTypes = new Oid[] { GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME, GSSName.NT_EXPORT_NAME, GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743, krb5NameTypeOid };
  }
}
