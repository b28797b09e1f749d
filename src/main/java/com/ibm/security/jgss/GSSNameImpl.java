/*
 * Represents a GSS name in two layers: a printable string with its type, and a cache of
 * per-mechanism elements that getElement fills through the manager on first request. The
 * constructors taking a mechanism, the element constructor and the exported-name import all make a
 * mechanism name through setMechElement. That method also takes the printable form from the
 * element where none was given. Because equals and canonicalize go through getElement, they may
 * create and cache elements as a side effect.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * GSSNameImpl keeps the printable form of a name and its type, and the
 * name's element of each mechanism, made through the manager when a
 * mechanism first needs it. A mechanism name (MN) holds the element of its
 * mechanism from the start; it exports as, and imports from, RFC 2743's
 * exported name: 04 01, the two-byte length of the mechanism's DER oid, the
 * oid, then the element's own export.
 */
public class GSSNameImpl implements GSSName {

	/**
	 * The host-based service name type of RFC 2743.
	 */
	public static Oid NT_HOSTBASED_SERVICE_RFC2743;

	static {
		try {
			// Where the oid string is rejected, the field stays null and the error goes only to
			// the debug log.
			NT_HOSTBASED_SERVICE_RFC2743 = new Oid("1.3.6.1.5.6.2");
		} catch (GSSException e) {
			new Debug().out(Debug.OPTS_CAT_APPLICATION, e.toString());
		}
	}

	private GSSManagerImpl manager;
	private String printableName = null;
	private Oid printableType = null;
	/**
	 * mechOid and mechElement stay null unless the name is a mechanism name; elements caches every
	 * mechanism's element, that one included.
	 */
	private Oid mechOid = null;
	private GSSNameSpi mechElement = null;
	private Map<Oid, GSSNameSpi> elements = new HashMap<>();

	GSSNameImpl(GSSManagerImpl manager, String nameStr, Oid nameType) throws GSSException {
		this(manager, nameStr, nameType, null);
	}

	GSSNameImpl(GSSManagerImpl manager, String nameStr, Oid nameType, Oid mech) throws GSSException {
		if (nameStr == null) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, "nullName");
		}
		this.manager = manager;
		// The given string and type are kept even where the element's printable form differs,
		// because setMechElement fills only fields that are still null.
		printableName = nameStr;
		printableType = nameType;
		if (mech != null) {
			setMechElement(manager.createNameElement(nameStr, nameType, mech));
		}
	}

	GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType) throws GSSException {
		this(manager, name, nameType, null);
	}

	GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType, Oid mech) throws GSSException {
		if (name == null) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, "nullName");
		}
		this.manager = manager;
		// A given mechanism takes precedence over NT_EXPORT_NAME: the bytes go to the manager
		// unchanged.
		if (mech != null) {
			setMechElement(manager.createNameElement(name, nameType, mech));
		} else if (GSSName.NT_EXPORT_NAME.equals(nameType)) {
			importName(name);
		} else {
			// Other byte names are decoded with the platform's default charset.
			printableName = new String(name);
			printableType = nameType;
		}
	}

	GSSNameImpl(GSSManagerImpl manager, GSSNameSpi element) {
		this.manager = manager;
		setMechElement(element);
	}

	private void setMechElement(GSSNameSpi element) {
		mechElement = element;
		mechOid = element.getMechanism();
		elements.put(mechOid, element);
		if (printableName == null) {
			printableName = element.toString();
			printableType = element.getStringNameType();
		}
	}

	private void importName(byte[] name) throws GSSException {
		// The oid length is the big-endian value of bytes 2 and 3, or -1 where there are fewer
		// than four bytes, so the check below fails. For 04 01 00 0B and an 11-byte oid, the oid
		// is bytes 4 to 14 and the mechanism's part starts at byte 15.
		int oidLen = (name.length < 4) ? -1 : ((name[2] & 0xFF) << 8) + (name[3] & 0xFF);
		if (oidLen == -1 || name[0] != 0x04 || name[1] != 0x01 || name.length < 4 + oidLen) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, "badExportedName");
		}
		Oid mech = new Oid(Arrays.copyOfRange(name, 4, 4 + oidLen));
		byte[] mechPart = Arrays.copyOfRange(name, 4 + oidLen, name.length);
		setMechElement(manager.createNameElement(mechPart, GSSName.NT_EXPORT_NAME, mech));
	}

	/**
	 * Returns the name's element of a mechanism, making it where there is none.
	 *
	 * @param mech the mechanism's oid
	 * @return the element
	 * @exception GSSException if the mechanism cannot process the name
	 */
	synchronized GSSNameSpi getElement(Oid mech) throws GSSException {
		GSSNameSpi element = elements.get(mech);
		if (element == null) {
			// Made from the printable form and type, then cached, so later calls return the same
			// element.
			element = manager.createNameElement(printableName, printableType, mech);
			elements.put(mech, element);
		}
		return element;
	}

	/**
	 * Two names are equal when their elements of a mechanism are, where
	 * either is a mechanism name, else when their printable forms and types are.
	 */
	public boolean equals(GSSName another) throws GSSException {
		if (!(another instanceof GSSNameImpl)) {
			return false;
		}
		GSSNameImpl that = (GSSNameImpl) another;
		if (mechOid != null || that.mechOid != null) {
			Oid mech = (mechOid != null) ? mechOid : that.mechOid;
			// The other side's element of that mechanism is made if it is missing, which can
			// throw; equals(Object) turns such a throw into false.
			return getElement(mech).equals(that.getElement(mech));
		}
		return printableName.equals(that.printableName) && Objects.equals(printableType, that.printableType);
	}

	public boolean equals(Object another) {
		try {
			return (another instanceof GSSName) && equals((GSSName) another);
		} catch (GSSException e) {
			return false;
		}
	}

	/**
	 * A name may equal another of a different printable form through their
	 * mechanism elements, so all names share one hash code.
	 */
	public int hashCode() {
		return 0;
	}

	public GSSName canonicalize(Oid mech) throws GSSException {
		// The new name is a mechanism name holding only this one element.
		return new GSSNameImpl(manager, getElement(mech));
	}

	public byte[] export() throws GSSException {
		if (mechElement == null) {
			I18NException.throwGSSException(GSSException.NAME_NOT_MN, 0, "nameNotMN");
		}
		byte[] oid = mechOid.getDER();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x04);
		out.write(0x01);
		// Two bytes, high then low, since write keeps only the low eight bits: an 11-byte oid
		// gives 00 0B, which importName reads back.
		out.write(oid.length >>> 8);
		out.write(oid.length);
		out.writeBytes(oid);
		out.writeBytes(mechElement.export());
		return out.toByteArray();
	}

	public String toString() {
		return printableName;
	}

	public Oid getStringNameType() throws GSSException {
		return printableType;
	}

	public boolean isAnonymous() {
		// A mechanism name asks its element; any other name counts as anonymous only if its type
		// is NT_ANONYMOUS.
		return (mechElement != null) ? mechElement.isAnonymousName() : GSSName.NT_ANONYMOUS.equals(printableType);
	}

	public boolean isMN() {
		return mechElement != null;
	}
}
