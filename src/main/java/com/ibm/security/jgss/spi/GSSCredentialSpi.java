package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's element of a credential.
 */
public interface GSSCredentialSpi {

	/**
	 * @return the name of the credential's principal
	 * @exception GSSException on error
	 */
	GSSNameSpi getName() throws GSSException;

	/**
	 * @return the remaining lifetime in seconds for initiating contexts
	 * @exception GSSException on error
	 */
	int getInitLifetime() throws GSSException;

	/**
	 * @return the remaining lifetime in seconds for accepting contexts
	 * @exception GSSException on error
	 */
	int getAcceptLifetime() throws GSSException;

	/**
	 * @return true if the credential can initiate contexts
	 * @exception GSSException on error
	 */
	boolean isInitiatorCredential() throws GSSException;

	/**
	 * @return true if the credential can accept contexts
	 * @exception GSSException on error
	 */
	boolean isAcceptorCredential() throws GSSException;

	/**
	 * @return the mechanism's oid
	 */
	Oid getMechanism();

	/**
	 * Releases the credential.
	 *
	 * @exception GSSException on error
	 */
	void dispose() throws GSSException;
}
