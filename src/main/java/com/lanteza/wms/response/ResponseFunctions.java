package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of pending response messages, guarded by the list's own lock and drained in insertion
 * order.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public ResponseFunctions()
	{
	}

	public void add(ResponseFunction function)
	{
		synchronized(this.functions)
		{
			this.functions.add(function);
		}
	}

	public void clear()
	{
		synchronized(this.functions)
		{
			this.functions.clear();
		}
	}

	public boolean isPending()
	{
		synchronized(this.functions)
		{
			return this.functions.size() > 0;
		}
	}

	public int output(IFasterByteArrayOutputStream out, int chunkSize)
	{
		if (out == null)
			return 0;

		List<ResponseFunction> toSend = new ArrayList<ResponseFunction>();
		synchronized(this.functions)
		{
			// Dequeueing stops after a message with doBreak set, so later messages wait for the
			// next call.
			while (this.functions.size() > 0)
			{
				ResponseFunction function = this.functions.remove(0);
				toSend.add(function);
				if (function.doBreak)
					break;
			}
		}

		int bytesWritten = 0;
		// Writes run outside the lock so add is not blocked. A failing message is logged and
		// skipped.
		for (ResponseFunction function : toSend)
		{
			try
			{
				bytesWritten += function.write(out, true, chunkSize);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ResponseFunctions.class).error("ResponseFunctions.output: "+e.toString());
			}
		}
		return bytesWritten;
	}
}
