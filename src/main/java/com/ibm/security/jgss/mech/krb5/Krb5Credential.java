/*
 * Wraps a runtime GSSCredential as the Kerberos credential element, answering every query by
 * asking the wrapped credential about the mechanism oid from Krb5MechFactory and turning its name
 * back into a Krb5Name.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The Kerberos credential element: a Kerberos V5 credential of the Java runtime.
 */
class Krb5Credential implements GSSCredentialSpi {

	/**
	 * Package-visible so that Krb5MechFactory can unwrap it when it builds runtime contexts.
	 */
	GSSCredential credential;

	Krb5Credential(GSSCredential credential) {
		this.credential = credential;
	}

	public GSSNameSpi getName() throws GSSException {
		return Krb5MechFactory.toKrb5Name(credential.getName());
	}

	public int getInitLifetime() throws GSSException {
		// A credential that cannot initiate reports 0 here without asking the runtime.
		return isInitiatorCredential() ? credential.getRemainingInitLifetime(getMechanism()) : 0;
	}

	public int getAcceptLifetime() throws GSSException {
		return isAcceptorCredential() ? credential.getRemainingAcceptLifetime(getMechanism()) : 0;
	}

	public boolean isInitiatorCredential() throws GSSException {
		// Any usage but ACCEPT_ONLY, so INITIATE_ONLY or INITIATE_AND_ACCEPT, counts as
		// initiating; isAcceptorCredential mirrors this by excluding INITIATE_ONLY.
		return credential.getUsage(getMechanism()) != GSSCredential.ACCEPT_ONLY;
	}

	public boolean isAcceptorCredential() throws GSSException {
		return credential.getUsage(getMechanism()) != GSSCredential.INITIATE_ONLY;
	}

	public Oid getMechanism() {
		return Krb5MechFactory.getMechOid();
	}

	public void dispose() throws GSSException {
		credential.dispose();
	}
}
