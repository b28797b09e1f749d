/*
 * Reads one system property named by propertyName inside AccessController.doPrivileged;
 * Krb5Name.getDefaultRealm uses a non-null result as the realm before it consults Config.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class PropertyAction
  implements PrivilegedAction
{
  public Object run()
  {
    return System.getProperty(propertyName);
  }

  private static String propertyName = decodeString("".toCharArray()).intern();

  /**
   * XORs each char in place with one of five keys picked by index modulo 5.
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
        c ^= 0xf;
        break;

      case 1:
        c ^= 0x7b;
        break;

      case 2:
        c ^= 0x37;
        break;

      case 3:
        c ^= 0x28;
        break;

      default:
        c ^= 0x7a;
        break;
      }
      ca[i] = c;
      i++;
    } while (i < len);

    return (new String(ca)).intern();
  }
}
