// Small stand-in for a class that the patched MINA library added (not in mina-core 1.0.10),
// written from its callers in this project: adapts a java.util.concurrent Executor to the
// backport Executor that mina-core 1.0.10's ExecutorFilter and datagram acceptor/connector take.
package org.apache.mina.filter.executor;

public class ExecutorExecutor implements edu.emory.mathcs.backport.java.util.concurrent.Executor
{
	private final java.util.concurrent.Executor executor;

	public ExecutorExecutor(java.util.concurrent.Executor executor)
	{
		if (executor == null)
			throw new NullPointerException("executor");
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		this.executor.execute(command);
	}

}
