/*
 * Adapts a GSSContext to the GSSContextSpi that GSSContextImpl drives, passing each call straight
 * to the wrapped context with the same arguments, results and exceptions. Only three calls convert
 * their results: source and target names pass through Krb5MechFactory.toKrb5Name, and a delegated
 * credential is wrapped in Krb5Credential, so the layer above gets element types back. Flags,
 * lifetimes and token formats all come from the wrapped context, and dispose ends it.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The Kerberos context element: a Kerberos V5 context of the Java runtime,
 * whose names come back as Krb5Name and whose delegated credential comes
 * back as a Kerberos credential element.
 */
class Krb5Context implements GSSContextSpi {

	/**
	 * Passed in and never replaced, so all of the context's state lives in this object.
	 */
	private GSSContext context;

	Krb5Context(GSSContext context) {
		this.context = context;
	}

	/**
	 * Forwarded as they come; whether a request still takes effect at this point in the exchange
	 * is up to the wrapped context.
	 */
	public void requestMutualAuth(boolean state) throws GSSException {
		context.requestMutualAuth(state);
	}

	public void requestReplayDet(boolean state) throws GSSException {
		context.requestReplayDet(state);
	}

	public void requestSequenceDet(boolean state) throws GSSException {
		context.requestSequenceDet(state);
	}

	public void requestCredDeleg(boolean state) throws GSSException {
		context.requestCredDeleg(state);
	}

	public void requestAnonymity(boolean state) throws GSSException {
		context.requestAnonymity(state);
	}

	public void requestConf(boolean state) throws GSSException {
		context.requestConf(state);
	}

	public void requestInteg(boolean state) throws GSSException {
		context.requestInteg(state);
	}

	public void requestLifetime(int lifetime) throws GSSException {
		context.requestLifetime(lifetime);
	}

	public void setChannelBinding(ChannelBinding cb) throws GSSException {
		context.setChannelBinding(cb);
	}

	/**
	 * GSSContextImpl calls these getters only once it holds an element, answering false or 0
	 * itself before that.
	 */
	public boolean getCredDelegState() {
		return context.getCredDelegState();
	}

	public boolean getMutualAuthState() {
		return context.getMutualAuthState();
	}

	public boolean getReplayDetState() {
		return context.getReplayDetState();
	}

	public boolean getSequenceDetState() {
		return context.getSequenceDetState();
	}

	public boolean getAnonymityState() {
		return context.getAnonymityState();
	}

	public boolean isTransferable() throws GSSException {
		return context.isTransferable();
	}

	public boolean isProtReady() {
		return context.isProtReady();
	}

	public boolean getConfState() {
		return context.getConfState();
	}

	public boolean getIntegState() {
		return context.getIntegState();
	}

	public int getLifetime() {
		return context.getLifetime();
	}

	/**
	 * GSSContextImpl reads this after an import to set its own role.
	 */
	public boolean isInitiator() throws GSSException {
		return context.isInitiator();
	}

	public boolean isEstablished() {
		return context.isEstablished();
	}

	public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
		return context.initSecContext(inputBuf, offset, len);
	}

	public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
		return context.initSecContext(inStream, outStream);
	}

	/**
	 * For the first token GSSContextImpl passes the whole token, including the initial-token
	 * header it parsed to find this mechanism.
	 */
	public byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException {
		return context.acceptSecContext(inToken, offset, len);
	}

	/**
	 * For the first token the stream is GSSContextImpl's buffered copy of it, not the caller's
	 * stream.
	 */
	public void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
		context.acceptSecContext(inStream, outStream);
	}

	public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
		return context.getWrapSizeLimit(qop, confReq, maxTokenSize);
	}

	public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
		return context.wrap(inBuf, offset, len, msgProp);
	}

	public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
		context.wrap(inStream, outStream, msgProp);
	}

	public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
		return context.unwrap(inBuf, offset, len, msgProp);
	}

	public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
		context.unwrap(inStream, outStream, msgProp);
	}

	public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
		return context.getMIC(inMsg, offset, len, msgProp);
	}

	public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
		context.getMIC(inStream, outStream, msgProp);
	}

	public void verifyMIC(byte[] inToken, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
			MessageProp msgProp) throws GSSException {
		context.verifyMIC(inToken, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
	}

	public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException {
		context.verifyMIC(tokStream, msgStream, msgProp);
	}

	/**
	 * A null result makes GSSContextImpl's export return null with no oid prefix; otherwise these
	 * bytes follow that prefix and go back to the manager on import.
	 */
	public byte[] export() throws GSSException {
		return context.export();
	}

	public GSSNameSpi getSrcName() throws GSSException {
		return Krb5MechFactory.toKrb5Name(context.getSrcName());
	}

	public GSSNameSpi getTargName() throws GSSException {
		return Krb5MechFactory.toKrb5Name(context.getTargName());
	}

	/**
	 * GSSContextImpl writes this oid's DER form in front of an exported context.
	 */
	public Oid getMech() throws GSSException {
		return context.getMech();
	}

	public GSSCredentialSpi getDelegCred() throws GSSException {
		GSSCredential cred = context.getDelegCred();
		// Null means nothing was delegated, and GSSContextImpl then returns null too.
		return (cred == null) ? null : new Krb5Credential(cred);
	}

	/**
	 * GSSContextImpl drops its reference right after this call, so this element is not used again
	 * through that context.
	 */
	public void dispose() throws GSSException {
		context.dispose();
	}
}
