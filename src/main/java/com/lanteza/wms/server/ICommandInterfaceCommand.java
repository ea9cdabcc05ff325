/*
 * A command-interface command: canHandle reports whether it applies to a request, and invoke fills
 * in the response.
 */
package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
	public boolean canHandle(CommandInterfaceRequestMessage request);
}
