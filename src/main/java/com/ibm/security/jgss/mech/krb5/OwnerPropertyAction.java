/*
 * Reads one system property, whose name is set in propertyName when the class loads, when run
 * through AccessController.doPrivileged; Krb5Name.qualifyName uses the result as its first choice
 * of realm for host-based service names.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class OwnerPropertyAction
  implements PrivilegedAction
{
  private final Krb5Name owner;

  OwnerPropertyAction(Krb5Name owner)
  {
    this.owner = owner;
  }

  public Object run() {
    return System.getProperty(propertyName);
  }

  private static String propertyName = decodeString("".toCharArray()).intern();

  /**
   * XORs each char in place with one of five keys picked by index modulo 5, then interns the
   * result.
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
        c ^= 0x50;
        break;

      case 1:
        c ^= 2;
        break;

      case 2:
        c ^= 0x5c;
        break;

      case 3:
        c ^= 0x27;
        break;

      default:
        c ^= 0x44;
        break;
      }
      ca[i] = c;
      i++;
    } while (i < len);

    return (new String(ca)).intern();
  }
}
