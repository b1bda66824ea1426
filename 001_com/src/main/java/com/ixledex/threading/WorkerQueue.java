package com.ixledex.threading;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;

import java.util.concurrent.CopyOnWriteArraySet;

// Worker which runs queued Tasks one by one on its own thread, in the order they were queued once their dependencies are ready.
public final class WorkerQueue implements IWorker
{
	// Index counter for thread names
	private static int queueCount = 0;

	// Worker thread
	private final Thread thread;

	// Paused or not?
	private volatile boolean paused;

	// Keep going?
	private volatile boolean running = true;

	// Is a task being run right now?
	private volatile boolean executing;

	// Queue of Jobs
	private final CopyOnWriteArraySet<Task<?>> tasks;

	/*
	 * Constructors
	 */

	// Constructor with a default thread name
	public WorkerQueue()
	{
		this( "WorkerQueue-" + ( ++queueCount ) );
	}

	public WorkerQueue( String name )
	{
		this( name, Thread.NORM_PRIORITY );
	}

	// Public constructor
	public WorkerQueue( String name, int priority )
	{
		// Queues
		tasks = new CopyOnWriteArraySet<>();

		// Thread
		thread = new Thread( new Runnable()
		{
			@Override
			public final void run()
			{
				internalRun();
			}
		}, name );

		thread.setDaemon( true );
		thread.setPriority( priority );
		thread.start();
	}

	/*
	 * Queueing
	 */

	// Adds the given task to the queue and wakes the worker thread
	@Override
	public final boolean queueWithoutDependencies( Task<?> task )
	{
		// Check running and computing state
		if ( !running )
		{
			throw new IllegalStateException( "Not running" );
		}
		// Queued or Computing tasks are rejected. Adding a task already in the set returns false
		// and leaves its state unchanged.
		if ( task.isComputing() )
		{
			throw new IllegalArgumentException( "Task is already computing" );
		}

		// Add to queue
		boolean result = tasks.add( task );

		// Notify of new job
		if ( result )
		{
			task.setState( Task.TaskState.Queued );

			// notifyAll is done under the same monitor the worker waits on, so a wakeup between
			// its check and wait() is not lost.
			synchronized ( thread )
			{
				thread.notifyAll();
			}
		}

		return result;
	}

	// Return the size of the current queue
	@Override
	public final int getQueueSize()
	{
		return tasks.size();
	}

	// Is the current queue empty?
	@Override
	public final boolean isQueueEmpty()
	{
		return tasks.isEmpty();
	}

	// Waits until the current queue is empty
	@Override
	public final void waitQueueEmpty()
	{
		while ( !isQueueEmpty() || isWorking() )
		{
			try
			{
				Thread.sleep( 200 );
			}
			catch ( InterruptedException e )
			{
			}
		}
	}

	// Flag the worker as paused
	@Override
	public final void pause( boolean pause )
	{
		synchronized ( thread )
		{
			paused = pause;

			thread.notifyAll();
		}
	}

	// Flag the worker as stopped
	@Override
	public final void stop()
	{
		synchronized ( thread )
		{
			running = false;

			thread.notifyAll();
		}
	}

	// Ensure thread is stopped
	@Override
	protected final void finalize() throws Throwable
	{
		// Not running any more
		stop();

		super.finalize();
	}

	/*
	 * Worker Thread logics
	 */

	// Method that loops until this Worker is disabled
	public final void internalRun()
	{
		// Loop while not terminated or there are more tasks left
		while ( running || !tasks.isEmpty() )
		{
			// Fetch and execute tasks
			int count = 0;

			// CopyOnWriteArraySet iterates a snapshot in insertion order. Removing inside the loop
			// is allowed, and tasks added meanwhile are seen on the next pass.
			for ( Task<?> task : tasks )
			{
				// Pause was requested.
				if ( paused )
				{
					break;
				}

				// Check if Task can run
				if ( !task.isDependenciesReady() )
				{
					continue;
				}

				// Otherwhise; execute and remove
				tasks.remove( task );

				// Run the task
				executing = true;
				try
				{
					// The task has already left the set, so isQueueEmpty() can be true while it
					// runs. waitQueueEmpty() therefore also checks executing.
					task.run();
				}
				catch ( Throwable e )
				{
					// Should never happen, exceptions should be handled by the Task
					Log.printStack( e );
				}
				executing = false;

				// Advise of run end
				synchronized ( task )
				{
					// Wakes threads that wait on the task object itself.
					task.notifyAll();
					count++;
				}
			}

			// Yield if no queued task could run
			if ( count == 0 && !tasks.isEmpty() && !paused )
			{
				// Avoids a tight spin while only blocked tasks remain, since the loop below does
				// not wait in that case.
				ParserUtils.yield();
			}

			// Wait for new Tasks or shutdown
			synchronized ( thread )
			{
				// Waits only while running. After stop() the loop drains the remaining tasks
				// without sleeping.
				if ( running && ( paused || tasks.isEmpty() ) )
				{
					try
					{
						thread.wait();
					}
					catch ( InterruptedException e )
					{
					}
				}
			}
		}
	}

	@Override
	public final boolean isWorking()
	{
		// True only while a task runs on the worker thread.
		return executing;
	}
}
