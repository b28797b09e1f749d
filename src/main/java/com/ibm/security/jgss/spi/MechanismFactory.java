package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Makes the name, credential and context elements of one mechanism.
 * A provider names its class under the GSS provider property of the
 * mechanism's oid; it has a public constructor without arguments.
 */
public interface MechanismFactory {

	/**
	 * @return the name types that the mechanism can process
	 */
	Oid[] getNameTypes();

	/**
	 * @param nameStr the printable form of the name
	 * @param nameType the type of the name
	 * @return the name element
	 * @exception GSSException on error
	 */
	GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException;

	/**
	 * @param name the name's bytes
	 * @param nameType the type of the name
	 * @return the name element
	 * @exception GSSException on error
	 */
	GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

	/**
	 * @param name the principal, or null for the default one
	 * @param initLifetime the desired lifetime for initiating contexts
	 * @param acceptLifetime the desired lifetime for accepting contexts
	 * @param usage one of the GSSCredential usages
	 * @return the credential element
	 * @exception GSSException on error
	 */
	GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime, int usage)
			throws GSSException;

	/**
	 * @param peer the acceptor's name
	 * @param myCred the initiator's credential, or null for the default one
	 * @param lifetime the desired lifetime of the context
	 * @return an initiator's context element
	 * @exception GSSException on error
	 */
	GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime)
			throws GSSException;

	/**
	 * @param myCred the acceptor's credential, or null for the default one
	 * @return an acceptor's context element
	 * @exception GSSException on error
	 */
	GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) throws GSSException;

	/**
	 * @param myCred the acceptor's credential, or null for the default one
	 * @param gssContext the context that the element belongs to
	 * @return an acceptor's context element
	 * @exception GSSException on error
	 */
	GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext gssContext) throws GSSException;

	/**
	 * @param exported the mechanism's exported context
	 * @return the imported context element
	 * @exception GSSException on error
	 */
	GSSContextSpi getMechanismContext(byte[] exported) throws GSSException;
}
