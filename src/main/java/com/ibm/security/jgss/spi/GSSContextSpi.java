package com.ibm.security.jgss.spi;

import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A mechanism's element of a security context. Each method does for the
 * mechanism what the GSSContext method of the same name does; names and
 * credentials are the mechanism's elements.
 *
 * @see org.ietf.jgss.GSSContext
 */
public interface GSSContextSpi {

	/** @see org.ietf.jgss.GSSContext#requestMutualAuth */
	void requestMutualAuth(boolean state) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#requestReplayDet */
	void requestReplayDet(boolean state) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#requestSequenceDet */
	void requestSequenceDet(boolean state) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#requestCredDeleg */
	void requestCredDeleg(boolean state) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#requestAnonymity */
	void requestAnonymity(boolean state) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#requestConf */
	void requestConf(boolean state) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#requestInteg */
	void requestInteg(boolean state) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#requestLifetime */
	void requestLifetime(int lifetime) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#setChannelBinding */
	void setChannelBinding(ChannelBinding cb) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#getCredDelegState */
	boolean getCredDelegState();

	/** @see org.ietf.jgss.GSSContext#getMutualAuthState */
	boolean getMutualAuthState();

	/** @see org.ietf.jgss.GSSContext#getReplayDetState */
	boolean getReplayDetState();

	/** @see org.ietf.jgss.GSSContext#getSequenceDetState */
	boolean getSequenceDetState();

	/** @see org.ietf.jgss.GSSContext#getAnonymityState */
	boolean getAnonymityState();

	/** @see org.ietf.jgss.GSSContext#isTransferable */
	boolean isTransferable() throws GSSException;

	/** @see org.ietf.jgss.GSSContext#isProtReady */
	boolean isProtReady();

	/** @see org.ietf.jgss.GSSContext#getConfState */
	boolean getConfState();

	/** @see org.ietf.jgss.GSSContext#getIntegState */
	boolean getIntegState();

	/** @see org.ietf.jgss.GSSContext#getLifetime */
	int getLifetime();

	/** @see org.ietf.jgss.GSSContext#isInitiator */
	boolean isInitiator() throws GSSException;

	/** @see org.ietf.jgss.GSSContext#isEstablished */
	boolean isEstablished();

	/** @see org.ietf.jgss.GSSContext#initSecContext(byte[], int, int) */
	byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#initSecContext(InputStream, OutputStream) */
	int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#acceptSecContext(byte[], int, int) */
	byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#acceptSecContext(InputStream, OutputStream) */
	void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#getWrapSizeLimit */
	int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#wrap(byte[], int, int, MessageProp) */
	byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#wrap(InputStream, OutputStream, MessageProp) */
	void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#unwrap(byte[], int, int, MessageProp) */
	byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#unwrap(InputStream, OutputStream, MessageProp) */
	void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#getMIC(byte[], int, int, MessageProp) */
	byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#getMIC(InputStream, OutputStream, MessageProp) */
	void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#verifyMIC(byte[], int, int, byte[], int, int, MessageProp) */
	void verifyMIC(byte[] inToken, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
			MessageProp msgProp) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#verifyMIC(InputStream, InputStream, MessageProp) */
	void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException;

	/** @see org.ietf.jgss.GSSContext#export */
	byte[] export() throws GSSException;

	/** @return the initiator's name element */
	GSSNameSpi getSrcName() throws GSSException;

	/** @return the acceptor's name element */
	GSSNameSpi getTargName() throws GSSException;

	/** @return the mechanism's oid */
	Oid getMech() throws GSSException;

	/** @return the delegated credential element, or null */
	GSSCredentialSpi getDelegCred() throws GSSException;

	/** @see org.ietf.jgss.GSSContext#dispose */
	void dispose() throws GSSException;
}
