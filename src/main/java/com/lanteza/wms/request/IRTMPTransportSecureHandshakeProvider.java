/*
 * Pluggable provider that RequestConnectHandshake loads by class name to choose the reply type and
 * to write into the server's first handshake block before it is signed.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte handshakeType);

	public void generateServerHandshake(byte[] secureS1, Client client, byte[] c1, int offset, int schemaType);
}
