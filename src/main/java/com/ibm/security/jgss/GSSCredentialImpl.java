/*
 * Gathers one credential element per mechanism, keyed by oid in a LinkedHashMap, so insertion
 * order is kept and the first mechanism added is what getName() uses. Every constructor except the
 * element one goes through add, which asks the manager for the element and refuses a second
 * element of the same mechanism. Per-mechanism getters go through getElement and so throw NO_CRED
 * for a mechanism not held; whole-credential getters fold over all elements under the object's
 * lock.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * GSSCredentialImpl holds a credential's element of each of its
 * mechanisms, each acquired through the manager. Where no mechanism is
 * given, the manager's first mechanism is used.
 */
public class GSSCredentialImpl implements GSSCredential {

	private GSSManagerImpl manager;
	private Map<Oid, GSSCredentialSpi> elements = new LinkedHashMap<>();
	private Debug debug = new Debug();

	GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
		// No name and no mechanism: one element of the manager's first mechanism, with
		// DEFAULT_LIFETIME as both init and accept lifetime.
		this(manager, null, DEFAULT_LIFETIME, (Oid[]) null, usage);
	}

	GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage)
			throws GSSException {
		this(manager, name, lifetime, (mech == null) ? null : new Oid[] { mech }, usage);
	}

	GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
			throws GSSException {
		this.manager = manager;
		if (mechs == null) {
			mechs = new Oid[] { manager.getMechs()[0] };
		}
		for (Oid mech : mechs) {
			// The one lifetime serves as both init and accept lifetime; an oid repeated in mechs
			// stops construction with DUPLICATE_ELEMENT.
			add(name, lifetime, lifetime, mech, usage);
		}
	}

	GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element) {
		this.manager = manager;
		// Keyed by the element's own mechanism, so getElement finds it under that oid.
		elements.put(element.getMechanism(), element);
	}

	/**
	 * @param mech the mechanism's oid
	 * @return the credential's element of the mechanism
	 * @exception GSSException NO_CRED if the credential has none
	 */
	synchronized GSSCredentialSpi getElement(Oid mech) throws GSSException {
		GSSCredentialSpi element = elements.get(mech);
		if (element == null) {
			I18NException.throwGSSException(GSSException.NO_CRED, 0, "noCredForMech", new Object[] { mech });
		}
		return element;
	}

	public synchronized void dispose() throws GSSException {
		for (GSSCredentialSpi element : elements.values()) {
			element.dispose();
		}
		// Afterwards getMechs is empty and per-mechanism getters throw NO_CRED.
		elements.clear();
	}

	public GSSName getName() throws GSSException {
		return getName(getMechs()[0]);
	}

	public GSSName getName(Oid mech) throws GSSException {
		GSSNameSpi name = getElement(mech).getName();
		return (name == null) ? null : manager.createName(name);
	}

	public synchronized int getRemainingLifetime() throws GSSException {
		// Starts at INDEFINITE_LIFETIME and keeps the smallest lifetime of each role that any
		// element holds; with no elements the start value is returned. An initiator element with
		// 600 and an acceptor element with 300 give 300.
		int lifetime = INDEFINITE_LIFETIME;
		for (GSSCredentialSpi element : elements.values()) {
			if (element.isInitiatorCredential()) {
				lifetime = Math.min(lifetime, element.getInitLifetime());
			}
			if (element.isAcceptorCredential()) {
				lifetime = Math.min(lifetime, element.getAcceptLifetime());
			}
		}
		return lifetime;
	}

	public int getRemainingInitLifetime(Oid mech) throws GSSException {
		return getElement(mech).getInitLifetime();
	}

	public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
		return getElement(mech).getAcceptLifetime();
	}

	public synchronized int getUsage() throws GSSException {
		boolean initiate = false;
		boolean accept = false;
		for (GSSCredentialSpi element : elements.values()) {
			initiate |= element.isInitiatorCredential();
			accept |= element.isAcceptorCredential();
		}
		return usage(initiate, accept);
	}

	public int getUsage(Oid mech) throws GSSException {
		GSSCredentialSpi element = getElement(mech);
		return usage(element.isInitiatorCredential(), element.isAcceptorCredential());
	}

	private static int usage(boolean initiate, boolean accept) {
		if (initiate && accept) {
			return INITIATE_AND_ACCEPT;
		}
		// With neither flag set, as happens with no elements, the result is ACCEPT_ONLY.
		return initiate ? INITIATE_ONLY : ACCEPT_ONLY;
	}

	public synchronized Oid[] getMechs() throws GSSException {
		return elements.keySet().toArray(new Oid[0]);
	}

	public synchronized void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage)
			throws GSSException {
		// Checked before the manager is called, so a duplicate never makes an element.
		if (elements.containsKey(mech)) {
			I18NException.throwGSSException(GSSException.DUPLICATE_ELEMENT, 0, "duplicateCredElement",
					new Object[] { mech });
		}
		GSSNameSpi nameElement = (name == null) ? null : ((GSSNameImpl) name).getElement(mech);
		debug.out(Debug.OPTS_CAT_CREDENTIAL, mech + " " + name + " " + usage);
		elements.put(mech, manager.createMechCredential(nameElement, initLifetime, acceptLifetime, usage, mech));
	}

	public boolean equals(Object another) {
		// Map equality ignores order, so the same oids mapped to equal elements compare equal in
		// any insertion order.
		return (another instanceof GSSCredentialImpl) && elements.equals(((GSSCredentialImpl) another).elements);
	}

	public int hashCode() {
		return elements.hashCode();
	}
}
