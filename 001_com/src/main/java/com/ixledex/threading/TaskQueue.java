package com.ixledex.threading;

import com.ixledex.io.log.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

// Registers itself as state change listener of every task it queues and tracks until they are done
public class TaskQueue<T> implements Task.StateChangeListener<T>
{
	/*
	 * Fields
	 */

	// Lock for barrier waiting
	private final ReentrantLock lock;

	// Condition
	private final Condition condition;

	// Remaining tasks to complete
	private final ConcurrentLinkedQueue<Task<T>> queue;

	// Constructor
	public TaskQueue()
	{
		queue = new ConcurrentLinkedQueue<>();
		lock = new ReentrantLock();
		condition = lock.newCondition();
	}

	// Queue a new Task to the WorkerQueue given, if worker is null, will measure when it is done
	public final void queue( Task<T> task, IWorker worker )
	{
		// A task already tracked is ignored, so the listener and the worker see it only once while
		// it is pending.
		if ( queue.contains( task ) )
		{
			return;
		}

		// Register as listener
		task.addStateChangeListener( this );

		// Queue
		queue.offer( task );

		// Load into worker
		if ( worker != null )
		{
			// The listener was registered before this call, so a Ready/Failed change from a fast
			// worker still removes the task.
			worker.queue( task );
		}
		else
		{
			// With no worker, an already finished task will fire no further state change, so it is
			// dropped here or it would be waited on forever.
			Task.TaskState state = task.getState();

			if ( state == Task.TaskState.Ready || state == Task.TaskState.Failed )
			{
				queue.remove( task );
			}
		}
	}

	// Waits until the current queue is empty which every task is ready
	public final void waitQueueEmpty()
	{
		// The emptiness check is repeated under the lock. onStateChange signals under the same
		// lock, so a task finishing between the outer check and await() is not missed.
		while ( isComputing() )
		{
			lock.lock();
			
			try
			{
				if ( isComputing() )
				{
					try
					{
						condition.await();
					}
					catch ( InterruptedException e )
					{
						Log.printStack( e );
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
			finally
			{
				lock.unlock();
			}
		}
	}

	// Are tasks still computing?
	public final boolean isComputing()
	{
		// Not empty yet?
		return !queue.isEmpty();
	}

	// Return amount of tasks
	public final int getNumTasks()
	{
		return queue.size();
	}

	@Override
	public final void onStateChange( Task<T> task, Task.TaskState newState )
	{
		if ( newState == Task.TaskState.Ready || newState == Task.TaskState.Failed )
		{
			queue.remove( task );

			// We are empty again
			if ( !isComputing() )
			{
				lock.lock();

				try
				{
					// Wake up all waiting threads
					condition.signalAll();
				}
				finally
				{
					lock.unlock();
				}
			}
		}
	}
}
