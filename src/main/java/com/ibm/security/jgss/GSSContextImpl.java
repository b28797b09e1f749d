/*
 * Fronts one GSS security context by handing each call to a mechanism context element held in
 * mechCtxt. The initiator constructor makes that element at once from the peer name and
 * credential, and the import constructor makes it from an exported token. The acceptor constructor
 * leaves it null until the first acceptSecContext call reads the mechanism oid from the incoming
 * token. Until the element exists, request calls are dropped, state getters answer false or 0, and
 * calls that need the element throw NO_CONTEXT through mech(); dispose brings the context back to
 * that state.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * GSSContextImpl does the work of a security context through the
 * context element of its mechanism. An initiator's context is bound to its
 * mechanism when it is created; an acceptor's context takes the mechanism
 * from the oid in the RFC 2743 header of the initial token. An exported
 * context is the mechanism's DER oid followed by the mechanism's export;
 * where the mechanism exports nothing, neither does the context.
 */
public class GSSContextImpl implements GSSContext {

	// the tag of RFC 2743's initial context token
	private static final int INITIAL_TOKEN_TAG = 0x60;

	private GSSManagerImpl manager;
	/**
	 * Null before an acceptor's first token and again after dispose; every delegating method
	 * either checks it or goes through mech().
	 */
	private GSSContextSpi mechCtxt = null;
	/**
	 * Fixed at construction, so isInitiator answers even before an acceptor's element exists: true
	 * for the initiator constructor, false for the acceptor one, and the imported element's own
	 * answer for an imported context.
	 */
	private boolean initiator;
	/**
	 * Only the acceptor constructor sets it; startAcceptor takes from it the element of whatever
	 * mechanism the first token names.
	 */
	private GSSCredentialImpl myCred = null;
	/**
	 * Kept so that a binding set on an acceptor before its element exists can still be applied in
	 * startAcceptor.
	 */
	private ChannelBinding channelBinding = null;
	private Debug debug = new Debug();

	/**
	 * With no mechanism given, the manager's first mechanism is used. A null credential passes a
	 * null element, while a credential without an element of this mechanism makes getElement throw
	 * NO_CRED. The peer must be a GSSNameImpl.
	 */
	GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech, GSSCredential myCred, int lifetime)
			throws GSSException {
		this.manager = manager;
		initiator = true;
		if (mech == null) {
			mech = manager.getMechs()[0];
		}
		GSSCredentialSpi credElement = (myCred == null) ? null : ((GSSCredentialImpl) myCred).getElement(mech);
		mechCtxt = manager.createMechContext(((GSSNameImpl) peer).getElement(mech), credElement, lifetime, mech);
		debug.out(Debug.OPTS_CAT_CONTEXT, mech.toString());
	}

	/**
	 * The element stays null here because the mechanism is known only once acceptSecContext reads
	 * the first token's header.
	 */
	GSSContextImpl(GSSManagerImpl manager, GSSCredential myCred) {
		this.manager = manager;
		initiator = false;
		this.myCred = (GSSCredentialImpl) myCred;
	}

	/**
	 * Reads the layout that export writes: Oid(InputStream) takes the leading DER oid, and every
	 * byte after it goes to the manager as the mechanism's own export.
	 */
	GSSContextImpl(GSSManagerImpl manager, byte[] interProcessToken) throws GSSException {
		this.manager = manager;
		ByteArrayInputStream in = new ByteArrayInputStream(interProcessToken);
		Oid mech = new Oid(in);
		mechCtxt = manager.createMechContext(in.readAllBytes(), mech);
		initiator = mechCtxt.isInitiator();
	}

	/**
	 * throwGSSException always throws, so the return is reached only with an element in place.
	 */
	private GSSContextSpi mech() throws GSSException {
		if (mechCtxt == null) {
			I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, "noContext");
		}
		return mechCtxt;
	}

	/**
	 * Makes an acceptor's context element for the mechanism named in the
	 * header of the initial token: the tag, the DER length, the DER oid.
	 */
	private void startAcceptor(byte[] token, int offset, int len) throws GSSException {
		// The stream is bounded to the caller's slice, so reading the header never runs past len.
		ByteArrayInputStream in = new ByteArrayInputStream(token, offset, len);
		// Anything but the initial-token tag is DEFECTIVE_TOKEN, including an empty slice, where
		// read gives -1.
		if (in.read() != INITIAL_TOKEN_TAG) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "badInitialToken");
		}
		// A length byte below 0x80 is the length itself and nothing follows it; in the long form
		// the low seven bits count the length bytes, which are skipped because only the oid after
		// them is needed. For 0x82 the next two bytes are skipped.
		int lengthByte = in.read();
		if (lengthByte > 0x80) {
			in.skip(lengthByte & 0x7F);
		}
		Oid mech = new Oid(in);
		debug.out(Debug.OPTS_CAT_CONTEXT, mech.toString());
		mechCtxt = manager.createMechContext((myCred == null) ? null : myCred.getElement(mech), mech, this);
		// A binding set before the first token is applied before the element sees that token.
		if (channelBinding != null) {
			mechCtxt.setChannelBinding(channelBinding);
		}
	}

	/**
	 * Reads a whole initial token, whose DER length follows its tag.
	 */
	private static byte[] readInitialToken(InputStream in) throws GSSException {
		// Every byte read is copied into token, so the result is the whole initial token with its
		// header; startAcceptor parses it and the element is then given it again.
		ByteArrayOutputStream token = new ByteArrayOutputStream();
		try {
			token.write(in.read());
			int lengthByte = in.read();
			token.write(lengthByte);
			int length = lengthByte;
			// Long form: the length is built big-endian from as many bytes as the low seven bits
			// count. For 0x82 0x01 0x2C the loop gives (0x01 << 8) + 0x2C = 300.
			if (lengthByte > 0x80) {
				length = 0;
				for (int i = 0; i < (lengthByte & 0x7F); i++) {
					int b = in.read();
					token.write(b);
					length = (length << 8) + b;
				}
			}
			token.writeBytes(in.readNBytes(length));
		} catch (IOException | RuntimeException e) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "badInitialToken");
		}
		return token.toByteArray();
	}

	public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
		return mech().initSecContext(inputBuf, offset, len);
	}

	public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
		return mech().initSecContext(inStream, outStream);
	}

	/**
	 * Synchronized with the stream form so that two first tokens can't each make an element. The
	 * same slice, header included, then goes to the element.
	 */
	public synchronized byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException {
		if (mechCtxt == null) {
			startAcceptor(inToken, offset, len);
		}
		return mechCtxt.acceptSecContext(inToken, offset, len);
	}

	/**
	 * A stream can't be read twice, so the first token is buffered, parsed for its mechanism and
	 * then replayed from the buffer; later tokens go straight through from the caller's stream.
	 */
	public synchronized void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
		if (mechCtxt == null) {
			byte[] token = readInitialToken(inStream);
			startAcceptor(token, 0, token.length);
			inStream = new ByteArrayInputStream(token);
		}
		mechCtxt.acceptSecContext(inStream, outStream);
	}

	public boolean isEstablished() {
		return mechCtxt != null && mechCtxt.isEstablished();
	}

	/**
	 * Clearing the reference makes a second dispose a no-op and sends later calls to NO_CONTEXT.
	 */
	public synchronized void dispose() throws GSSException {
		if (mechCtxt != null) {
			mechCtxt.dispose();
			mechCtxt = null;
		}
	}

	public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
		return mech().getWrapSizeLimit(qop, confReq, maxTokenSize);
	}

	public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
		// Logs the whole input array, not just the offset..len slice; the stream forms log
		// nothing.
		debug.out(Debug.OPTS_CAT_WRAP, inBuf);
		return mech().wrap(inBuf, offset, len, msgProp);
	}

	public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
		mech().wrap(inStream, outStream, msgProp);
	}

	public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
		debug.out(Debug.OPTS_CAT_WRAP, inBuf);
		return mech().unwrap(inBuf, offset, len, msgProp);
	}

	public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
		mech().unwrap(inStream, outStream, msgProp);
	}

	public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
		debug.out(Debug.OPTS_CAT_MIC, inMsg);
		return mech().getMIC(inMsg, offset, len, msgProp);
	}

	public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
		mech().getMIC(inStream, outStream, msgProp);
	}

	public void verifyMIC(byte[] inToken, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
			MessageProp msgProp) throws GSSException {
		debug.out(Debug.OPTS_CAT_MIC, inToken);
		mech().verifyMIC(inToken, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
	}

	public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException {
		mech().verifyMIC(tokStream, msgStream, msgProp);
	}

	/**
	 * A null from the element means it doesn't export, and then no oid prefix is written.
	 * Otherwise the element's bytes follow its mechanism's DER oid, which the import constructor
	 * reads back.
	 */
	public byte[] export() throws GSSException {
		byte[] mechToken = mech().export();
		if (mechToken == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(mechCtxt.getMech().getDER());
		out.writeBytes(mechToken);
		return out.toByteArray();
	}

	/**
	 * With no element the request is dropped, so requests an acceptor makes before its first token
	 * have no effect; the other request methods behave the same way.
	 */
	public void requestMutualAuth(boolean state) throws GSSException {
		if (mechCtxt != null) {
			mechCtxt.requestMutualAuth(state);
		}
	}

	public void requestReplayDet(boolean state) throws GSSException {
		if (mechCtxt != null) {
			mechCtxt.requestReplayDet(state);
		}
	}

	public void requestSequenceDet(boolean state) throws GSSException {
		if (mechCtxt != null) {
			mechCtxt.requestSequenceDet(state);
		}
	}

	public void requestCredDeleg(boolean state) throws GSSException {
		if (mechCtxt != null) {
			mechCtxt.requestCredDeleg(state);
		}
	}

	public void requestAnonymity(boolean state) throws GSSException {
		if (mechCtxt != null) {
			mechCtxt.requestAnonymity(state);
		}
	}

	public void requestConf(boolean state) throws GSSException {
		if (mechCtxt != null) {
			mechCtxt.requestConf(state);
		}
	}

	public void requestInteg(boolean state) throws GSSException {
		if (mechCtxt != null) {
			mechCtxt.requestInteg(state);
		}
	}

	public void requestLifetime(int lifetime) throws GSSException {
		if (mechCtxt != null) {
			mechCtxt.requestLifetime(lifetime);
		}
	}

	/**
	 * An acceptor's binding is kept until its mechanism is known.
	 */
	public void setChannelBinding(ChannelBinding cb) throws GSSException {
		channelBinding = cb;
		if (mechCtxt != null) {
			mechCtxt.setChannelBinding(cb);
		}
	}

	public boolean getCredDelegState() {
		return mechCtxt != null && mechCtxt.getCredDelegState();
	}

	public boolean getMutualAuthState() {
		return mechCtxt != null && mechCtxt.getMutualAuthState();
	}

	public boolean getReplayDetState() {
		return mechCtxt != null && mechCtxt.getReplayDetState();
	}

	public boolean getSequenceDetState() {
		return mechCtxt != null && mechCtxt.getSequenceDetState();
	}

	public boolean getAnonymityState() {
		return mechCtxt != null && mechCtxt.getAnonymityState();
	}

	public boolean isTransferable() throws GSSException {
		return mechCtxt != null && mechCtxt.isTransferable();
	}

	public boolean isProtReady() {
		return mechCtxt != null && mechCtxt.isProtReady();
	}

	public boolean getConfState() {
		return mechCtxt != null && mechCtxt.getConfState();
	}

	public boolean getIntegState() {
		return mechCtxt != null && mechCtxt.getIntegState();
	}

	public int getLifetime() {
		return (mechCtxt == null) ? 0 : mechCtxt.getLifetime();
	}

	public GSSName getSrcName() throws GSSException {
		GSSNameSpi name = mech().getSrcName();
		return (name == null) ? null : manager.createName(name);
	}

	public GSSName getTargName() throws GSSException {
		GSSNameSpi name = mech().getTargName();
		return (name == null) ? null : manager.createName(name);
	}

	/**
	 * Unlike getSrcName, this answers null instead of throwing NO_CONTEXT when there is no
	 * element.
	 */
	public Oid getMech() throws GSSException {
		return (mechCtxt == null) ? null : mechCtxt.getMech();
	}

	/**
	 * A delegated credential element comes back wrapped by the manager; null means nothing was
	 * delegated.
	 */
	public GSSCredential getDelegCred() throws GSSException {
		GSSCredentialSpi cred = mech().getDelegCred();
		return (cred == null) ? null : manager.createCredentialImpl(cred);
	}

	public boolean isInitiator() throws GSSException {
		return initiator;
	}
}
