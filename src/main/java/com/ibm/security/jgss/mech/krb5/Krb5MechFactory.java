/*
 * Builds the Kerberos mechanism's name, credential and context elements for the GSS framework,
 * handing credentials and contexts to the runtime's own GSSManager. Names cross the boundary as
 * printable strings: toRuntimeName turns an element's text into a runtime user name for the
 * Kerberos oid, and toKrb5Name parses a runtime name back through PrincipalName. Credentials cross
 * by wrapping in Krb5Credential and unwrapping its field. The static block sets the oid and
 * registers this class in PROVIDER under the GSS provider property of that oid, so the framework
 * can find the factory by oid.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The factory of the Kerberos V5 mechanism (RFC 1964). Its names are
 * Krb5Name; its credentials and contexts hand on to the Kerberos V5 GSS
 * mechanism of the Java runtime, names crossing as principal strings.
 */
public class Krb5MechFactory implements MechanismFactory {

	private static Oid mechOid = null;

	private static final Provider PROVIDER = new Provider(Krb5MechFactory.class.getName(), "1.0",
			Krb5MechFactory.class.getName()) {
		private static final long serialVersionUID = 1L;
	};

	/**
	 * One shared manager for every call; all runtime names, credentials and contexts come from it.
	 */
	private static final GSSManager RUNTIME_MANAGER = GSSManager.getInstance();

	static {
		try {
			mechOid = new Oid("1.2.840.113554.1.2.2");
		} catch (GSSException e) {
			new Debug().out(Debug.OPTS_CAT_PROVIDER, e.toString());
		}
		// The key is the framework's prefix followed by the oid's dotted form, and the value is
		// this class's name, which needs the public no-argument constructor it has.
		PROVIDER.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mechOid, Krb5MechFactory.class.getName());
	}

	/**
	 * @return the provider that names this factory for the Kerberos mechanism
	 */
	public static Provider getMechProvider() {
		return PROVIDER;
	}

	/**
	 * @return the oid of the Kerberos V5 mechanism
	 */
	public static Oid getMechOid() {
		return mechOid;
	}

	/**
	 * @return the runtime's name of a Kerberos name element, or null
	 */
	static GSSName toRuntimeName(GSSNameSpi name) throws GSSException {
		// The element's printable form goes over as NT_USER_NAME, so a principal a/b@R reaches the
		// runtime as that same string.
		return (name == null) ? null : RUNTIME_MANAGER.createName(name.toString(), GSSName.NT_USER_NAME, mechOid);
	}

	/**
	 * @return the Kerberos name element of a runtime's name, or null
	 */
	static Krb5Name toKrb5Name(GSSName name) throws GSSException {
		if (name == null) {
			return null;
		}
		try {
			// Text that does not parse, such as a name with an empty component, is passed to the
			// error helper as BAD_NAME with the Kerberos error code.
			return new Krb5Name(new PrincipalName(name.toString()));
		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), "badPrincipalName",
					new Object[] { name });
		}
		return null;
	}

	private static GSSCredential toRuntimeCred(GSSCredentialSpi cred) {
		// Expects only elements this factory made; null passes through so the runtime uses its
		// default credential.
		return (cred == null) ? null : ((Krb5Credential) cred).credential;
	}

	public Oid[] getNameTypes() {
		return Krb5Name.getSupportedNameTypes();
	}

	public GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException {
		return new Krb5Name(nameStr, nameType);
	}

	public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
		return new Krb5Name(name, nameType);
	}

	public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime, int usage)
			throws GSSException {
		// The runtime call takes one lifetime, so the accept lifetime is used only for ACCEPT_ONLY
		// and the init lifetime otherwise, including INITIATE_AND_ACCEPT.
		int lifetime = (usage == GSSCredential.ACCEPT_ONLY) ? acceptLifetime : initLifetime;
		return new Krb5Credential(RUNTIME_MANAGER.createCredential(toRuntimeName(name), lifetime, mechOid, usage));
	}

	public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime)
			throws GSSException {
		return new Krb5Context(RUNTIME_MANAGER.createContext(toRuntimeName(peer), mechOid, toRuntimeCred(myCred),
				lifetime));
	}

	public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) throws GSSException {
		return new Krb5Context(RUNTIME_MANAGER.createContext(toRuntimeCred(myCred)));
	}

	public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext gssContext) throws GSSException {
		// The framework's context is not passed on; the result is that of the one-argument
		// acceptor form.
		return getMechanismContext(myCred);
	}

	public GSSContextSpi getMechanismContext(byte[] exported) throws GSSException {
		// The exported bytes go straight to the runtime, which rebuilds the context from them.
		return new Krb5Context(RUNTIME_MANAGER.createContext(exported));
	}
}
