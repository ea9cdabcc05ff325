package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

/**
 * Encrypted RTMP handshake (RTMPE): puts the server's Diffie-Hellman public key into the server handshake block
 * and sets up the client's RC4 ciphers from the shared secret.
 */
public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte handshakeType);

	public void generateServerHandshake(byte[] secureS1, Client client, byte[] c1, int offset, int schemaType);
}
