/*
 * Walks a Kerberos GSS session from start to finish against the in-process KDC and prints each
 * result. It lists the manager's mechanisms and name types, then exports a canonical user name and
 * imports it back. It logs in alice and HTTP/localhost from the keytab and trades tokens between
 * an initiator and an acceptor until the initiator is established. Both sides then protect one
 * message with wrap and unwrap, and the KDC is stopped in finally even when a step throws.
 */
package com.ibm.security.jgss;

import static com.ibm.security.TestKdc.*;

import java.util.Arrays;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The library as a caller uses it: a GSSManagerImpl, its mechanisms, a
 * Kerberos user name exported and imported, and an initiator and an
 * acceptor that establish a context and wrap and unwrap one message,
 * against an in-process KDC.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        start();
        try {
            GSSManager manager = new GSSManagerImpl();
            // The first mechanism is Kerberos here because GSSManagerImplTest shows that a new
            // manager offers only that one.
            Oid krb5 = manager.getMechs()[0];
            System.out.println("mechanisms: " + Arrays.toString(manager.getMechs()));
            System.out.println("name types: " + Arrays.toString(manager.getNamesForMech(krb5)));

            // Canonicalizing first matters, because export() on a name that is not a mechanism
            // name fails with NAME_NOT_MN.
            GSSName user = manager.createName(USER, GSSName.NT_USER_NAME).canonicalize(krb5);
            GSSName imported = manager.createName(user.export(), GSSName.NT_EXPORT_NAME);
            System.out.println("imported name: " + imported + ", equal: " + imported.equals(user));

            Subject client = login(USER, true);
            Subject server = login(SERVICE, false);
            GSSName service = manager.createName(SERVICE, GSSName.NT_USER_NAME);
            GSSContext initiator = manager.createContext(service, krb5, null, GSSContext.DEFAULT_LIFETIME);
            initiator.requestMutualAuth(true);
            // A null credential makes the acceptor use the credentials held by the server Subject,
            // so the accept calls must run inside as(server, ...).
            GSSContext acceptor = manager.createContext((GSSCredential) null);
            // Each GSS call runs under its own side's Subject, which holds the keys that side
            // logged in with.
            byte[] token = as(client, () -> initiator.initSecContext(new byte[0], 0, 0));
            while (!initiator.isEstablished()) {
                // Copied into a local that never changes so that the lambda can capture it, since
                // token itself is reassigned each round. With mutual authentication the loop runs
                // once, because the acceptor's reply completes the initiator.
                byte[] request = token;
                byte[] reply = as(server, () -> acceptor.acceptSecContext(request, 0, request.length));
                token = as(client, () -> initiator.initSecContext(reply, 0, reply.length));
            }
            System.out.println("established: " + acceptor.getSrcName() + " -> " + initiator.getTargName()
                    + ", mutual: " + initiator.getMutualAuthState());

            byte[] message = "a message for the service".getBytes();
            // QOP 0 with privacy requested, so the message is encrypted as well as integrity
            // protected.
            byte[] wrapped = initiator.wrap(message, 0, message.length, new MessageProp(0, true));
            byte[] unwrapped = acceptor.unwrap(wrapped, 0, wrapped.length, new MessageProp(0, true));
            System.out.println("unwrapped: " + new String(unwrapped));
            initiator.dispose();
            acceptor.dispose();
        } finally {
            stop();
        }
    }
}
