package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's element of a name.
 */
public interface GSSNameSpi {

	/**
	 * @return the provider of the mechanism
	 */
	Provider getProvider();

	/**
	 * @param name another element
	 * @return true if both elements name the same entity
	 * @exception GSSException on error
	 */
	boolean equals(GSSNameSpi name) throws GSSException;

	/**
	 * @return the mechanism's part of the exported name
	 * @exception GSSException on error
	 */
	byte[] export() throws GSSException;

	/**
	 * @return the mechanism's oid
	 */
	Oid getMechanism();

	/**
	 * @return the printable form of the name
	 */
	String toString();

	/**
	 * @return true if this is the anonymous name
	 */
	boolean isAnonymousName();

	/**
	 * @return the name type of the printable form
	 */
	Oid getStringNameType();
}
