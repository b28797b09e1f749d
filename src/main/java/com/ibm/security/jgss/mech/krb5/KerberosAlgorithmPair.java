package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;

import org.ietf.jgss.GSSException;

/**
 * A pair of encryption and checksum algorithm types.
 */
class KerberosAlgorithmPair
{

  public static final int TYPE_ONE
    = 1;

  public static final int TYPE_TWO
    = 2;

  public static final int TYPE_THREE
    = 3;

  public static final int TYPE_FOUR
    = 4;

  public static final int TYPE_FIVE
    = 5;

  public static final int TYPE_SIX
    = 6;

  public static final int TYPE_SEVEN
    = 7;

  public static final int TYPE_EIGHT
    = 8;

  public static final int TYPE_NINE
    = 9;


  public static final int DEFAULT_ENCRYPTION_TYPE = TYPE_FIVE;
  public static final int DEFAULT_CHECKSUM_TYPE = TYPE_EIGHT;

  static final int ENCRYPTION_TYPE_TWO_ALIAS = 2;
  static final int CHECKSUM_TYPE_TWO_ALIAS = 2;

  private int encryptionType;
  private int checksumType;

  private static final Debug debug;

  /**
   * An array of names indexed by type.
   */
  private static final String [] typeNames;

  private static String[] strings =
  {
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars(""))
  };

  //
  // The names are kept as simple encodings in the class file.
  //
  static
  {
      debug = new Debug();
      typeNames  = new String[] {strings[0], fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")) };

  }


  /**
   * Creates a new <code>KerberosAlgorithmPair</code> object with the specified
   * encryption and checksum types.
   * @param encryptionType  The encryption type. Must be an encryption type
   *                        supported by this class.
   * @param checksumType    The checksum type. Must be a checksum type
   *                        supported by this class.
   * @throws GSSException   On error.
   */
  public KerberosAlgorithmPair(int encryptionType, int checksumType)  throws GSSException
  {
    // Reject unsupported types
    if (isEncryptionType(encryptionType) == false)
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[2],
                                      new Integer[] {new Integer(encryptionType)});

    if (isChecksumType(checksumType) == false)
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[6],
                                      new Integer[] {new Integer(checksumType)});

    this.encryptionType = encryptionType;
    this.checksumType = checksumType;

    debug.out(Debug.OPTS_CAT_QOP, strings[14] +
                            typeNames[encryptionType] +
                            strings[15] +
                            typeNames[checksumType]);
  }


  /**
   * Gets the encryption type.
   * @return The encryption type.
   */
  public int getEncryptionType()
  {
    return encryptionType;
  }


  /**
   * Gets the checksum type.
   * @return The checksum type.
   */
  public int getChecksumType()
  {
    return checksumType;
  }


  /**
   * Gets the names corresponding to the encrytion and checksum types
   * of this object as a string.
   * @return A formatted string with both names.
   */
  public String toString()
  {
    PropertyResource pr = PropertyResource.getGeneralInstance();
    String encName = typeNames[encryptionType];
    String chkName = typeNames[checksumType];

    // Get the formatted string
    String[] o = new String[]
    { encName, chkName };

    return pr.getFormattedString(strings[13], o);
  }


  /**
   * Get the name corresponding to the given type.
   * @param algType     Either the encryption or checksum type.
   * @return The algorithm type name, or a default resource string if unrecognized
   */
  public static String getTypeName(int algType)
  {
    // Default
    if  (!isChecksumType(algType) && !isEncryptionType(algType))
      return PropertyResource.getGeneralInstance().
                             getString(strings[0]);

    return typeNames[algType];
  }


  /**
   * Get the default encryption type.
   * @return The default encryption type.
   */
  public int getDefaultEncryptionType()
  {
    return DEFAULT_ENCRYPTION_TYPE;
  }


  /**
   * Get the default checksum type.
   * @return The default checksum type.
   */
  public int getDefaultChecksumType()
  {
    return DEFAULT_CHECKSUM_TYPE;
  }


  /**
   * Convenience function to validate an encryption type.
   * @param encType  The encryption type to be validated.
   * @return true if this object supports the given encryption type, or
   *         false if not.
   * @see #isChecksumType
   */
  public static boolean isEncryptionType(int encType)
  {
    boolean rc = false;
    switch (encType)
    {
      case TYPE_FIVE:
      case TYPE_TWO:
      case TYPE_FOUR:
        rc = true;
    }
    return rc;
  }


  /**
   * Convenience function to validate a checksum type.
   * @param chkType  The checksum type to be validated.
   * @return true if this object supports the given checksum type, or
   *         false if not.
   * @see #isEncryptionType
   */
  public static boolean isChecksumType(int chkType)
  {
    boolean rc = false;
    switch (chkType)
    {
      case TYPE_EIGHT:
      case TYPE_SIX:
      case TYPE_SEVEN:
      case TYPE_NINE:
        rc = true;
    }
    return rc;
  }


  /**
   * Get the encryption type name.
   * @param type  The encryption type.
   * @return The encryption name, or a prefixed type number if the type is not recognized.
   */
  public static String getEncryptionName(int type)
  {
    if (isEncryptionType(type))
      return typeNames[type];
    return strings[4] + type;
  }


  /**
   * Get the encryption name for my enctype.
   * @return My encryption name.
   */
  public String getEncryptionName()
  {
    return getEncryptionName(encryptionType);
  }


  /**
   * Get the checksum type name.
   * @param type  The checksum type.
   * @return The checksum name, or a prefixed type number if the type is not recognized.
   */
  public static String getChecksumName(int type)
  {
    if (isChecksumType(type))
      return typeNames[type];
    return strings[11] + type;
  }


  /**
   * Get the checksum name for my checksum type.
   * @return My checksum name.
   */
  public String getChecksumName()
  {
    return getChecksumName(checksumType);
  }


  /**
   * Encode the encryption type to an octet string.
   * @return The octet string as a byte array.
   * @throws GSSException  If the type is not supported.
   */
  byte [] encodeEncryptionType()  throws GSSException
  {
    byte [] encType = new byte[2];
    encType[1] = 0;

    switch (encryptionType)
    {
      case KerberosAlgorithmPair.TYPE_ONE:
        encType[0] = 1;
        break;
      case KerberosAlgorithmPair.TYPE_TWO:
        encType[0] = 0;
        break;
      case KerberosAlgorithmPair.TYPE_THREE:
        encType[0] = 2;
        break;
      case KerberosAlgorithmPair.TYPE_FOUR:
        encType[0] = 17;
        break;
      case KerberosAlgorithmPair.TYPE_FIVE:
        encType[0] = 4;
        break;
      default:
          I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[2],
                                          new Integer[] {new Integer(encryptionType)});
    }

    debug.out(Debug.OPTS_CAT_QOP, strings[1] + encryptionType + strings[3]);
    debug.out(Debug.OPTS_CAT_QOP, encType);

    return encType;
  }//encodeEncryptionType


  /**
   * Decode the octet string for an encryption type.
   * @param encType  The encoded octet string.
   * @return The decoded encryption type.
   * @throws GSSException  If the octet string is not recognized.
   */
  static int decodeEncryptionType(byte [] encType) throws GSSException
  {
    if (encType == null)
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[10]);

    if (encType.length < 2)
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[7],
                                      new Integer[] {new Integer(encType.length), new Integer(2)});

    if (encType[1] != 0)
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[8],
                                      new String[] {Byte.toString(encType[0]) +
                                                    Byte.toString(encType[1])});

    int decodedType = -1;
    switch (encType[0])
    {
      case 0:
        decodedType = TYPE_TWO;
        break;
      case 1:
        decodedType = TYPE_ONE;
        break;
      case 2:
        decodedType = TYPE_THREE;
        break;
      case 4:
        decodedType = TYPE_FIVE;
        break;
      case 17:
        decodedType = TYPE_FOUR;
        break;
      default:
          I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[8],
                                          new String[] {Byte.toString(encType[0]) +
                                                        Byte.toString(encType[1])});
    }

    debug.out(Debug.OPTS_CAT_QOP, strings[1] + decodedType + strings[9]);
    debug.out(Debug.OPTS_CAT_QOP, encType);

    return decodedType;
  }//decodeEncryptionType



  /**
   * Encode the checksum type to an octet string.
   * @return The octet string as a byte array.
   * @throws GSSException  If the type is not supported.
   */
  byte [] encodeChecksumType()  throws GSSException
  {
    byte [] chkBuf = new byte[2];

    if (checksumType == TYPE_EIGHT)
    {
      chkBuf[0] = 2;
      chkBuf[1] = 0;
    }
    else if (checksumType == TYPE_SIX)
    {
      chkBuf[0] = 0;
      chkBuf[1] = 0;
    }
    else if (checksumType == TYPE_SEVEN)
    {
      chkBuf[0] = 16;
      chkBuf[1] = 0;
    }
    else if (checksumType == TYPE_NINE)
    {
      chkBuf[0] = (byte)0xff;
      chkBuf[1] = (byte)0xff;
    }
    else
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[6],
                                        new Integer[] {new Integer(checksumType)});

    debug.out(Debug.OPTS_CAT_QOP, strings[5] + checksumType + strings[3]);
    debug.out(Debug.OPTS_CAT_QOP, chkBuf);

    return chkBuf;
  }//encodeChecksumType



  /**
   * Decode the octet string for a checksum type.
   * @param chkType  The octet string to decode.
   * @return The decoded checksum type.
   * @throws GSSException  If the octet string is not recognized.
   */
  static int decodeChecksumType(byte [] chkType) throws GSSException
  {
    int decodedType = -1;

    if (chkType == null)
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[10]);

    if (chkType.length < 2)
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[7],
                                      new Integer[] {new Integer(chkType.length), new Integer(2)});

    if (chkType[0] == 2 && chkType[1] == 0)
      decodedType = TYPE_EIGHT;
    else if (chkType[0] == 0 && chkType[1] == 0)
      decodedType = TYPE_SIX;
    else if (chkType[0] == 16 && chkType[1] == 0)
      decodedType = TYPE_SEVEN;
    else if (chkType[0] == (byte)0xff && chkType[1] == (byte)0xff)
      decodedType = TYPE_NINE;
    else
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[12],
                                        new String[] {Byte.toString(chkType[0]) + Byte.toString(chkType[1])});

    debug.out(Debug.OPTS_CAT_QOP, strings[5] + decodedType + strings[9]);
    debug.out(Debug.OPTS_CAT_QOP, chkType);

    return decodedType;
  }//decodeChecksumType

  /**
   * Convert a string to a char array, xoring it when it is a single char.
   */
  private static char[] toXorChars(String s)
  {
    char[] xorChars=s.toCharArray();
    if (xorChars.length == 1)
      xorChars[0]^=0x7a;
    return xorChars;
  }

  /**
   * Convert an xored char array to a string via  a trivial xor.
   */
  private static String fromXorChars(char[] s)
  {
    int[] xor=new int[]{0x0b, 0x71, 0x76, 0x35, 0x7a};
    for (int i=0;i<s.length;i++)
    {
      s[i]^=xor[i%xor.length];
    }
    return new String(s).intern();
  }
}
