package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Command interface command handler
 * @see com.lanteza.wms.server.ICommandInterfaceCommand
 * @see com.lanteza.wms.server.CommandInterfaceRequestMessage
 */
public class CommandInterfaceCommandHandler 
{
    private Map<String, List<ICommandInterfaceCommand>> commands = new HashMap<String, List<ICommandInterfaceCommand>>();
    private Object lock = new Object();
	
	public CommandInterfaceCommandHandler()
	{
	}
	
	/**
	 * Adds a class based command to the command handler.
	 * @param command the command name used from the request string
	 * @param className the name of the class to load as the handler of the command
	 */
	public void addCommand(String command, String className)
	{
		addCommand(command, className, -1);
	}
	
	/**
	 * Adds an object instance command implementation to the command handler.
	 * @param command the command name used from the request string
	 * @param newCmd the object instance of the command implementation
	 */
	public void addCommand(String command, ICommandInterfaceCommand newCmd)
	{
		addCommand(command, newCmd, -1);
	}
	
	/**
	 * Adds a class based command to the command handler.
	 * @param command the command name used from the request string
	 * @param className the name of the class to load as the handler of the command
	 * @param index the position at which this command is inserted in the list for its name
	 */
	public void addCommand(String command, String className, int index)
	{
		ICommandInterfaceCommand newCmd = null;
		try
		{
			Class<?> cl = Class.forName(className);
			if (cl != null)
			{
				newCmd = (ICommandInterfaceCommand)cl.newInstance();
				if(newCmd == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.copyValueOf(60 - 39, "")+className);					
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.insert("", 62 - 25)+className);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(FileChunk.copyValueOf(25 - -12, "") + e.toString());
		}
		
		if(newCmd != null)
			addCommand(command, newCmd, index);
	}
	
	/**
	 * Adds an object instance command implementation to the command handler.
	 * @param command the command name used from the request string
	 * @param newCmd the object instance of the command implementation
	 * @param index the position at which this command is inserted in the list for its name
	 */
	public void addCommand(String command, ICommandInterfaceCommand newCmd, int index)
	{
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> listForCmd = commands.get(command);
			if(listForCmd == null)
			{
				listForCmd = new ArrayList<ICommandInterfaceCommand>();
				commands.put(command, listForCmd);
			}
			
			if(index >= 0 && index < listForCmd.size())
			{
				listForCmd.add(index, newCmd);
			}
			else
			{
				listForCmd.add(newCmd);
			}
		}
	}
	
	/**
	 * Gets all the commands by name that are currently registered in the command handler.
	 * @return the set of all registered commands by name
	 */
	public Set<String> getCommandNames()
	{
		Set<String> cmds = new HashSet<String>();
		synchronized (lock)
		{
			cmds.addAll(commands.keySet());
		}
		return cmds;
	}
	
	/**
	 * Gets a list of commands by name that are currently registered in the command handler.
	 * @param command the command name used to register the command implementation
	 * @return the list of command implementations for the selected command
	 */
	public List<ICommandInterfaceCommand> getCommands(String command)
	{
		List<ICommandInterfaceCommand> listForCmd = new ArrayList<ICommandInterfaceCommand>();
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> listForCmd1 = commands.get(command);
			if(listForCmd1 != null)
			{
				listForCmd.addAll(listForCmd1);
			}
		}
		return listForCmd;
	}
	
	/**
	 * Gets a command implementation that can handle the command and request message
	 * @param command the command name used to register the command implementation
	 * @param message the request message
	 * @return the command implementation for the selected command and request message
	 */
	public ICommandInterfaceCommand getCommand(String command, CommandInterfaceRequestMessage message)
	{
		ICommandInterfaceCommand resultCmd = null;
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> listForCmd = commands.get(command);
			if(listForCmd != null)
			{
				for(ICommandInterfaceCommand curCommand : listForCmd)
				{
					boolean result = false;
					try
					{
						result = curCommand.canHandle(message);
					}
					catch(Exception e)
					{
					}
					
					if(result == true)
					{
						resultCmd = curCommand;
						break;
					}
				}
			}
		}	
		return resultCmd;
	}
}
