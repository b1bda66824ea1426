/*
 * A thread pool that, after each task ends, whether normally or with an exception, signals the
 * owning WorkerDispatcher's condition under its lock, so the dispatcher thread wakes and can hand
 * over further tasks.
 */
package com.ixledex.threading;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DispatcherExecutor extends ThreadPoolExecutor
{
	// Dispatcher we belong to
	private WorkerDispatcher dispatcher;

	public DispatcherExecutor( WorkerDispatcher dispatcher, int corePoolSize, int maximumPoolSize, TimeUnit unit, BlockingQueue workQueue, ThreadFactory threadFactory )
	{
		super( corePoolSize, maximumPoolSize, 900, unit, workQueue, threadFactory );
		this.dispatcher = dispatcher;
	}

	@Override
	protected final void afterExecute( Runnable r, Throwable t )
	{
		// Notify of finished task
		WorkerDispatcher.getLock( dispatcher ).lock();
		try
		{
			// Wakes one waiter; the signal must be sent while holding the lock, or it throws
			// IllegalMonitorStateException.
			WorkerDispatcher.getCondition( dispatcher ).signal();
		}
		finally
		{
			WorkerDispatcher.getLock( dispatcher ).unlock();
		}
	}
}
