package com.ixledex.threading;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Check;
import com.ixledex.io.log.Log;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

// The dispatcher hands queued jobs whose dependencies are ready, highest priority first, from its own thread to a ThreadPool of
// DispatcherThreads, which call Task.run()
public final class WorkerDispatcher implements IWorker
{
	// Index counter for thread names
	private static int dispatcherCount = 0;

	// Queue of Jobs
	private final PriorityBlockingQueue<Task<?>> queue;

	// Dispatcher thread
	private final Thread thread;

	// Paused or not?
	private volatile boolean paused = false;

	// Keep going?
	private volatile boolean running = true;

	// Lock used to notify dispatcher thread of new Jobs
	private final ReentrantLock lock;

	// Condition used to notify dispatcher thread of new Jobs
	private final Condition condition;

	// ThreadPool which handles job processing
	private final ThreadPoolExecutor executor;

	/*
	 * Constructors
	 */

	// Constructor with a default thread name
	public WorkerDispatcher( int numThreads )
	{
		this( numThreads, "Dispatcher-" + ( ++dispatcherCount ) );
	}

	// Public Constructor
	public WorkerDispatcher( int numThreads, String name )
	{
		// Queues
		queue = new PriorityBlockingQueue<>();

		// Lock, Condition and Thread
		lock = new ReentrantLock();
		condition = lock.newCondition();
		thread = new Thread( this::runLoop, name );
		thread.setDaemon( true );
		thread.setPriority( Thread.MIN_PRIORITY );
		thread.start();

		// Executor
		executor = new DispatcherExecutor( this, numThreads, numThreads, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new DispatcherThreadFactory() );
	}

	/*
	 * Queueing
	 */

	// Queues the task alone, without its dependencies
	@Override
	public final boolean queueWithoutDependencies( Task<?> task )
	{
		// Check running and computing state
		Check.checkState( running, "Not running" );
		// Queued or Computing tasks are rejected. IWorker.queue avoids this by checking
		// isComputing() first.
		Check.checkArgument( !task.isComputing(), "Task is already computing" );

		// Add to queue
		boolean result = queue.offer( task );

		// Notify dispatcher of new task
		if ( result )
		{
			task.setState( Task.TaskState.Queued );

			// Signalled under the lock so a dispatcher between its check and await() still wakes.
			lock.lock();
			try
			{
				condition.signal();
			}
			finally
			{
				lock.unlock();
			}
		}

		return result;
	}

	// Return the size of the current queue
	public final int getQueueSize()
	{
		return queue.size();
	}

	// Is the current queue empty?
	public final boolean isQueueEmpty()
	{
		return queue.isEmpty();
	}

	// Are tasks still waiting in or running on the executor?
	@Override
	public final boolean isWorking()
	{
		return !executor.getQueue().isEmpty() || executor.getActiveCount() > 0;
	}

	// Waits until the current queue is empty
	@Override
	public final void waitQueueEmpty()
	{
		// Polls every 200 ms instead of waiting on a condition. Interrupts are swallowed and
		// polling continues.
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

	// Flag the dispatcher as paused
	@Override
	public final void pause( boolean pause )
	{
		lock.lock();
		try
		{
			paused = pause;
			condition.signal();
		}
		finally
		{
			lock.unlock();
		}
	}

	// Flag the dispatcher as stopped
	@Override
	public final void stop()
	{
		lock.lock();
		try
		{
			running = false;
			condition.signal();
		}
		finally
		{
			lock.unlock();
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
	 * Dispatcher Thread logics
	 */

	// Method that loops until this Dispatcher is disabled
	private final void runLoop()
	{
		// Loop while not terminated or there are more tasks left
		while ( running || !queue.isEmpty() )
		{

			// Fetch and execute tasks while we aren't waiting for a previous batch
			if ( !paused && !queue.isEmpty() && executor.getQueue().isEmpty() )
			{
				// Get first element which satisfies all dependencies
				Task<?> task = null;

				// Tasks with unready dependencies stay in the queue and are checked again on the
				// next pass.
				for ( Iterator<Task<?>> it = queue.iterator(); it.hasNext(); )
				{
					Task<?> next = it.next();

					if ( next.isDependenciesReady() )
					{
						it.remove();
						task = next;
						break;
					}
				}

				// Execute if not null
				if ( task != null )
				{
					executor.execute( task );
				}
				// Otherwise yield at least
				else
				{
					// Nothing runnable: the loop does not wait in this case and keeps polling with
					// a yield until a dependency becomes ready.
					ParserUtils.yield();
				}
			}

			lock.lock();
			try
			{
				// Sleeps only when nothing can be handed out. It is woken by
				// queueWithoutDependencies or DispatcherExecutor.afterExecute. Once stopped it
				// never waits and drains the remaining tasks.
				if ( running && ( paused || queue.isEmpty() || !executor.getQueue().isEmpty() ) )
				{
					try
					{
						condition.await();
					}
					catch ( InterruptedException e )
					{
					}
				}
			}
			finally
			{
				lock.unlock();
			}
		}

		// Wait for all tasks to finish completion
		executor.shutdown();

		try
		{
			// Running tasks get up to one hour to finish after the queue is drained.
			executor.awaitTermination( 3600, TimeUnit.SECONDS );
		}
		catch ( InterruptedException e )
		{
			Log.printStack( e );
		}
	}

	/*
	 * Lock accessor
	 */

	public static ReentrantLock getLock( WorkerDispatcher dispatcher )
	{
		return dispatcher.lock;
	}

	/*
	 * Condition accessor
	 */

	public static Condition getCondition( WorkerDispatcher dispatcher )
	{
		return dispatcher.condition;
	}

}
