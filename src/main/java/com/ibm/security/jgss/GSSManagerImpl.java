package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSManagerImpl extends GSSManager {

	public static Oid MECH_TYPE_KRB5;
	public static Oid MECH_TYPE_KRB5_RFC1510;
	public static Oid MECH_TYPE_SPKM1;
	public static Oid MECH_TYPE_SPKM2;
	public static Oid MECH_TYPE_SPNEGO;

	private MechanismRegistry mechRegistry = null;

	private static String[] encodedStrings = { decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
	};

	/**
	 *  Creates the mechanism oids and keeps them
	 *  statically for later use.
	 */
	static {
		try {
			MECH_TYPE_KRB5 = new Oid(encodedStrings[3]);

			MECH_TYPE_KRB5_RFC1510 = new Oid(encodedStrings[4]);
			MECH_TYPE_SPKM1 = new Oid(encodedStrings[5]);
			MECH_TYPE_SPKM2 = new Oid(encodedStrings[7]);
			MECH_TYPE_SPNEGO = new Oid(encodedStrings[6]);
		} catch (Exception e) {
			new Debug().out(Debug.OPTS_CAT_CREDENTIAL, decodeString(decodeChars(""))
					+ e);
		}
	}

	/**
	 * Prefix of GSS provider properties and its length.
	 */
	public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";

	public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN = GSS_PROVIDER_PROPERTY_PREFIX.length();

	/**
	 *  Creates an instance of the mechanism registry object.
	 */
	public GSSManagerImpl() throws GSSException {
		mechRegistry = new MechanismRegistry();
	}

	/**
	 *  Returns an array of Oids of all mechanisms activated at this 
	 *  GSSManager.
	 *
	 *  @return set of mechanisms supported by this impl.
	 */
	public Oid[] getMechs() {
		return mechRegistry.getMechs();
	}

	/**
	 *  Used to determine what mechanisms may be able to process names
	 *  of the requested type. Returns an array of Oids corresponding 
	 *  to the mechanisms that support names of the requested type.
	 *
	 *  @param nameType 
	 *  @return set of mechanisms' OIDs that can process names of type
	 * 	<CODE>nameType</CODE>
	 */
	public Oid[] getMechsForName(Oid nameType) {
		return mechRegistry.getMechsForName(nameType);
	}

	/**
	 *  Returns an array of nametypes that the given mechanism can process. 
	 *
	 *  @param mech (Oid) The Oid of the mechanism to be queried
	 *  @return an array of Oids that define the nametypes supported by
	 * 	the given mechanism.
	 *  @exception GSSException
	 *  @see org.ietf.jgss.GSSName
	 */
	public Oid[] getNamesForMech(Oid mech) throws GSSException {
		return mechRegistry.getNamesForMech(mech);
	}

	/**
	 *  Creates a GSSName object which corresponds to the specified 
	 *  string.
	 *
	 *  @param nameStr A string that has a printable form of the 
	 * 	name to be created.
	 *  @param nameType Oid specifying the type of the name provided.
	 *  @return A GSSName representing the requested name.
	 *  @exception GSSException
	 *  @see org.ietf.jgss.GSSName
	 */
	public GSSName createName(String nameStr, Oid nameType) throws GSSException {
		return new GSSNameImpl(this, nameStr, nameType);
	}

	/**
	 *  Create a GSSName object which corresponds to the specified name.
	 *
	 *  @param name A byte array containing the name to be created.
	 *  @param nameType Oid specifying the type of the name provided.
	 *  @return A GSSName representing the requested name.
	 *  @exception GSSException
	 */
	public GSSName createName(byte[] name, Oid nameType) throws GSSException {
		return new GSSNameImpl(this, name, nameType);
	}

	/**
	 *  Returns a GSSName object which corresponds to the specified 
	 *  string and is intended to be used by a specific mechanism.
	 *
	 *  @param nameStr A String representing the name to be created.
	 *  @param nameType Oid specifying the type of the name provided.
	 *  @param mech Oid of the MechanismName.
	 *  @return A GSSName representing the requested name.
	 *  @exception GSSException
	 */
	public GSSName createName(String nameStr, Oid nameType, Oid mech) throws GSSException {
		return new GSSNameImpl(this, nameStr, nameType, mech);
	}

	/**
	 *  Returns a GSSName object which corresponds to the specified 
	 *  mechanism name.
	 *
	 *  @param name A byte array representing a 
	 * 	Mechanism Name to be created.
	 *  @param nameType Oid specifying the type of the name provided.
	 *  @param mech Oid of the MechanismName.
	 *  @return A GSSName representing the requested name.
	 *  @exception GSSException
	 */
	public GSSName createName(byte[] name, Oid nameType, Oid mech) throws GSSException {
		return new GSSNameImpl(this, name, nameType, mech);
	}

	/**
	 *  Creates a credential for the default principal.
	 *
	 *  @param usage integer specifing whether the credential is to be
	 * 	used for initiating a security context, accepting a 
	 * 	security context, or both.
	 *  @return A Credential.
	 *  @exception GSSException
	 *  @see org.ietf.jgss.GSSCredential
	 */
	public GSSCredential createCredential(int usage) throws GSSException {
		return new GSSCredentialImpl(this, usage);
	}

	/**
	 *  Creates a credential to be used with a specific mechanism.
	 *
	 *  @param aName GSSName corresponding to the desired principal.
	 *  @param lifetime Number of seconds credentials should remain
	 * 	valid.
	 *  @param mech Oid for desired mechanism.
	 *  @param usage One of GSSCredential.INITIATE_AND_ACCEPT,
	 * 	GSSCredential.ACCEPT_ONLY, or 
	 * 	GSSCredential.INITIATE_ONLY.
	 *  @return Credential for the given mechanism.
	 *  @exception GSSException
	 */
	public GSSCredential createCredential(GSSName aName, int lifetime, Oid mech, int usage) throws GSSException {
		return new GSSCredentialImpl(this, aName, lifetime, mech, usage);
	}

	/**
	 *	Create credentials using multiple mechanisms.
	 *  @param aName GSSName corresponding to the desired principal.
	 *  @param lifetime Number of seconds credentials should remain
	 * 	valid.
	 *  @param mechs Oid array for desired mechanisms.
	 *  @param usage One of GSSCredential.INITIATE_AND_ACCEPT,
	 * 	GSSCredential.ACCEPT_ONLY, or 
	 * 	GSSCredential.INITIATE_ONLY.
	 *  @return Credential for the given mechanisms.
	 *  @exception GSSException
	 */
	public GSSCredential createCredential(GSSName aName, int lifetime, Oid[] mechs, int usage) throws GSSException {
		return new GSSCredentialImpl(this, aName, lifetime, mechs, usage);
	}

	/** 
	 *  Creates a context on the initiator's side.
	 *
	 *  @param peer Represents the name of the context acceptor.
	 *  @param mech Represents the desired mechanism to be used for
	 * 	securing communications.
	 *  @param myCred Credential to be used as the initiator's credential.
	 *  @param lifetime Number of seconds of requested lifetime. 
	 *  @return GSSContext
	 *  @exception GSSException
	 */
	public GSSContext createContext(GSSName peer, Oid mech, GSSCredential myCred, int lifetime) throws GSSException {
		return new GSSContextImpl(this, peer, mech, myCred, lifetime);
	}

	/** 
	 *  Creates a context on the acceptor's side.
	 *
	 *  @param myCred Credential to be used as the acceptor's 
	 * 	credential.
	 *  @return GSSContext for use with receiving tokens.
	 *  @exception GSSException
	 */
	public GSSContext createContext(GSSCredential myCred) throws GSSException {
		return new GSSContextImpl(this, myCred);
	}

	/**
	 *  Creates a context given a previously exported context.
	 *  
	 *  @param interProcessToken Token previously produced by the
	 * 	export method.
	 *  @return GSSContext for use with further context operations.
	 *  @exception GSSException
	 *  @see org.ietf.jgss.GSSContext#export
	 */
	public GSSContext createContext(byte[] interProcessToken) throws GSSException {
		return new GSSContextImpl(this, interProcessToken);
	}

	/**
	 * Adds a mechanism provider to the front of the mechanism registry.
	 *
	 * @param addProvider Security provider used to supply the mechanism.
	 * @param oid  Mechanism's OID
	 * @exception GSSException on error
	 */
	public void addProviderAtFront(Provider addProvider, Oid oid) throws GSSException {
		mechRegistry.addProviderAtFront(addProvider, oid);
	}

	/**
	 * Adds a mechanism provider to the end of the mechanism registry.
	 *
	 * @param addProvider Security provider used to supply the mechanism
	 * @param oid Mechanism's OID
	 * @exception GSSException on error
	 */
	public void addProviderAtEnd(Provider addProvider, Oid oid) throws GSSException {
		mechRegistry.addProviderAtEnd(addProvider, oid);
	}

	/**
	 * Reads the subject-credentials-only setting in a privileged block.
	 * If the setting is not present, <code>true</code> is returned.
	 *
	 * @return true if the setting is true, or it is not set.
	 */
	public static boolean useSubjectCredsOnly() {
		String propertyValue = (String) AccessController.doPrivileged(new SubjectCredsPropertyReader());

		if (propertyValue == null) {
			return true;
		} else {
			return Boolean.parseBoolean(propertyValue);
		}
	}

	/**
	 * Exposes the value of this krb5 oid
	 * 
	 * @return the krb5 mechanism Oid
	 */
	static final Oid getKrb5MechType() {
		return MECH_TYPE_KRB5;
	}

	/**
	 * Returns the mechanism factory for a mechanism
	 *
	 * @param uid the mechanism oid
	 */
	MechanismFactory getMechFactory(Oid uid) {
		return mechRegistry.getMechFactory(uid);
	}

	/**
	 * Creates a name element
	 *
	 * @param nameStr name to be instantiated
	 * @param typeOid the type of name to be created
	 * @param uid the id of the mech factory corresponding to the type of name
	 * @exception GSSException on error
	 * @return a NameElement
	 */
	GSSNameSpi createNameElement(String nameStr, Oid typeOid, Oid uid) throws GSSException {
		MechanismFactory mechFactory = this.getMechFactory(uid);
		if (mechFactory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH, 0, encodedStrings[0],
					new String[] { uid.toString() });
		}
		return mechFactory.getNameElement(nameStr, typeOid);
	}

	/**
	 * Creates a name element
	 *
	 * @param name name to be instantiated
	 * @param typeOid the type of name to be created
	 * @param uid the id of the mech factory corresponding to the type of name
	 * @exception GSSException on error
	 * @return a NameElement
	 */
	GSSNameSpi createNameElement(byte[] name, Oid typeOid, Oid uid) throws GSSException {
		MechanismFactory mechFactory = this.getMechFactory(uid);
		if (mechFactory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH, 0, encodedStrings[0],
					new String[] { uid.toString() });
		}
		return mechFactory.getNameElement(name, typeOid);
	}

	/**
	 * Creates a credential element
	 *
	 * @param aName the principal name to be instantiated
	 * @param initLft initiator's desired credential lifetime
	 * @param acceptLft acceptor's desired credential lifetime
	 * @param usage desired credential usage, one of INITIATE_ONLY,
	 *        ACCEPT_ONLY, or INITIATE_AND_ACCEPT
	 * @param uid the id of the mech factory corresponding to the type
	 *        of credential to be created
	 * @exception GSSException on error
	 * @return a CredentialElement
	 */
	public GSSCredentialSpi createMechCredential(GSSNameSpi aName, int initLft, int acceptLft, int usage, Oid uid)
			throws GSSException {
		MechanismFactory mechFactory = this.getMechFactory(uid);
		if (mechFactory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH, 0, encodedStrings[1],
					new String[] { uid.toString() });
		}

		return mechFactory.getCredentialElement(aName, initLft, acceptLft, usage);
	}

	/**
	 * Creates a security context
	 *
	 * @param peer the target name of this context
	 * @param myCred the credential of the context initiator
	 * @param lifetime the context lifetime
	 * @param uid the mechanism oid
	 * @exception GSSException on error
	 */
	public GSSContextSpi createMechContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime, Oid uid)
			throws GSSException {
		MechanismFactory mechFactory = this.getMechFactory(uid);
		if (mechFactory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH, 0, encodedStrings[2],
					new String[] { uid.toString() });
		}

		return mechFactory.getMechanismContext(peer, myCred, lifetime);
	}

	/**
	 * Creates a security context
	 *
	 * @param myCred the credential of the context acceptor
	 * @param uid the oid of the mechanism to be retrieved
	 * @exception GSSException on error
	 */
	public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid uid) throws GSSException {
		MechanismFactory mechFactory = this.getMechFactory(uid);
		if (mechFactory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH, 0, encodedStrings[2],
					new String[] { uid.toString() });
		}
		return mechFactory.getMechanismContext(myCred);
	}

	/**
	 * Creates a security context for the given GSSContext.
	 * 
	 * @param myCred the credential of the context acceptor
	 * @param uid the oid of the mechanism to be retrieved
	 * @param gssContext the context the mechanism context belongs to
	 * @exception GSSException on error
	 */
	public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid uid, GSSContext gssContext)
			throws GSSException {
		MechanismFactory mechFactory = this.getMechFactory(uid);
		if (mechFactory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH, 0, encodedStrings[2],
					new String[] { uid.toString() });
		}
		return mechFactory.getMechanismContext(myCred, gssContext);
	}

	/**
	 * Imports a security context
	 *
	 * @param exported the context data as exported
	 * @param uid the mechanism oid
	 * @exception GSSException on error
	 */
	public GSSContextSpi createMechContext(byte[] exported, Oid uid) throws GSSException {
		MechanismFactory mechFactory = this.getMechFactory(uid);
		if (mechFactory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH, 0, encodedStrings[2],
					new String[] { uid.toString() });
		}
		return mechFactory.getMechanismContext(exported);
	}

	/**
	 * Create a name
	 *
	 * @param ne the mechanism's name element
	 * @exception GSSException on error
	 */
	public GSSNameImpl createName(GSSNameSpi ne) throws GSSException {
		return new GSSNameImpl(this, ne);
	}

	/**
	 * @param credElement the mechanism's credential element
	 * @return a credential wrapping the element
	 */
	GSSCredentialImpl createCredentialImpl(GSSCredentialSpi credElement) throws GSSException {
		return new GSSCredentialImpl(this, credElement);
	}

	/**
	 * String support methods.
	 * First step of the in-memory decode of strings hard-coded in source:
	 * single-character strings get their character decoded here.
	 */
	private static char[] decodeChars(String dblBytes) {
		char[] tmpChars = dblBytes.toCharArray();
		if (tmpChars.length == 1) {
			tmpChars[0] ^= 0x5e;
		}
		return tmpChars;
	}

	/**
	 * Second step of the in-memory decode of strings.
	 */
	private static String decodeString(char[] tmpChars) {
		for (int charPtr = 0; charPtr < tmpChars.length; charPtr++) {
			switch (charPtr % 5) {
			case 0:
				tmpChars[charPtr] ^= 0x73;
				break;
			case 1:
				tmpChars[charPtr] ^= 0x05;
				break;
			case 2:
				tmpChars[charPtr] ^= 0x3b;
				break;
			case 3:
				tmpChars[charPtr] ^= 0x36;
				break;
			default:
				tmpChars[charPtr] ^= 0x5e;
				break;
			}
		}
		return (new String(tmpChars).intern());
	}

}
