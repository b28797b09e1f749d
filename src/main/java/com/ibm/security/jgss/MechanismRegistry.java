/*
 * Keeps two parallel lists, mechanism oids and their factories, which must stay index-aligned;
 * both add methods insert into both lists at the same position under the lock. A factory is made
 * by reflection from a class name that the provider lists, loaded through the provider's class
 * loader and built with its no-argument constructor. Lookups take the first entry of an oid, so an
 * entry added at the front overrides an earlier one, while getMechs lists each oid only once.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * MechanismRegistry keeps the mechanisms of a GSSManagerImpl in order of
 * preference. A provider supplies a mechanism through its property
 * <code>GSS_PROVIDER_PROPERTY_PREFIX</code> plus the mechanism's oid, which
 * names the mechanism's MechanismFactory class. The Kerberos mechanism is
 * there from the start; where a mechanism has several entries, the first
 * one is used.
 */
class MechanismRegistry {

	private List<Oid> mechOids = new ArrayList<>();
	private List<MechanismFactory> factories = new ArrayList<>();
	private Debug debug = new Debug();

	/**
	 * Creates the registry with the Kerberos mechanism.
	 *
	 * @exception GSSException if the Kerberos factory cannot be made
	 */
	MechanismRegistry() throws GSSException {
		// Construction fails where the Kerberos provider names no factory for its oid.
		addProviderAtEnd(Krb5MechFactory.getMechProvider(), Krb5MechFactory.getMechOid());
	}

	/**
	 * Adds a provider's mechanism before all others.
	 *
	 * @param provider the provider that names the mechanism's factory
	 * @param oid the mechanism's oid
	 * @exception GSSException if the provider names no usable factory
	 */
	synchronized void addProviderAtFront(Provider provider, Oid oid) throws GSSException {
		// The factory is made first, so a failure throws before either list changes, and the lists
		// stay aligned.
		factories.add(0, newFactory(provider, oid));
		mechOids.add(0, oid);
	}

	/**
	 * Adds a provider's mechanism after all others.
	 *
	 * @param provider the provider that names the mechanism's factory
	 * @param oid the mechanism's oid
	 * @exception GSSException if the provider names no usable factory
	 */
	synchronized void addProviderAtEnd(Provider provider, Oid oid) throws GSSException {
		factories.add(newFactory(provider, oid));
		mechOids.add(oid);
	}

	private MechanismFactory newFactory(Provider provider, Oid oid) throws GSSException {
		// The key is the prefix followed by the oid's dotted string form.
		String className = provider.getProperty(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + oid);
		if (className == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH, 0, "noMechFactory",
					new Object[] { provider.getName(), oid });
		}
		debug.out(Debug.OPTS_CAT_PROVIDER, provider.getName() + ": " + oid + " = " + className);
		try {
			// Any failure to load, initialize, cast or construct the class, including a class that
			// isn't a MechanismFactory, becomes FAILURE with the class name and the cause.
			Class<?> factoryClass = Class.forName(className, true, provider.getClass().getClassLoader());
			return (MechanismFactory) factoryClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "badMechFactory",
					new Object[] { className, e });
		}
		// Never reached, since the call above always throws.
		return null;
	}

	/**
	 * @param oid the mechanism's oid
	 * @return the first factory of the mechanism, or null
	 */
	synchronized MechanismFactory getMechFactory(Oid oid) {
		int index = mechOids.indexOf(oid);
		// indexOf finds the first equal oid, the same entry that getMechs places first.
		return (index == -1) ? null : factories.get(index);
	}

	/**
	 * @return the mechanisms' oids, each once, in order of preference
	 */
	synchronized Oid[] getMechs() {
		List<Oid> mechs = new ArrayList<>();
		for (Oid oid : mechOids) {
			if (!mechs.contains(oid)) {
				mechs.add(oid);
			}
		}
		return mechs.toArray(new Oid[0]);
	}

	/**
	 * @param nameType a name type
	 * @return the mechanisms that can process names of the type
	 */
	synchronized Oid[] getMechsForName(Oid nameType) {
		List<Oid> mechs = new ArrayList<>();
		for (Oid mech : getMechs()) {
			for (Oid type : getMechFactory(mech).getNameTypes()) {
				// A mechanism that lists the type twice is still added once.
				if (nameType.equals(type) && !mechs.contains(mech)) {
					mechs.add(mech);
				}
			}
		}
		return mechs.toArray(new Oid[0]);
	}

	/**
	 * @param mech the mechanism's oid
	 * @return the name types that the mechanism can process
	 * @exception GSSException BAD_MECH if the mechanism is not registered
	 */
	synchronized Oid[] getNamesForMech(Oid mech) throws GSSException {
		MechanismFactory factory = getMechFactory(mech);
		if (factory == null) {
			I18NException.throwGSSException(GSSException.BAD_MECH, 0, "unknownMech", new Object[] { mech });
		}
		return factory.getNameTypes();
	}
}
