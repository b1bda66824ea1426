package com.ixledex.threading;

import java.util.concurrent.ThreadFactory;

// Thread factory required by the ThreadPoolExecutor
public final class DispatcherThreadFactory implements ThreadFactory
{
	// Amount of threads created by this factory
	private int threadCount;

	/**
	 * Daemon threads do not keep the JVM alive. Names are numbered from 0 per factory instance.
	 */
	@Override
	public final Thread newThread( Runnable r )
	{
		// Create thread
		Thread thread = new Thread( r, "DispatcherThread-" + ( threadCount++ ) );

		// Marks the thread as a daemon thread
		thread.setDaemon( true );

		// Sets the priority of the thread to NORM
		thread.setPriority( Thread.NORM_PRIORITY );

		return thread;
	}
}
