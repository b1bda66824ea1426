/*
 * Contract for workers that run Tasks; the default queue recursively queues every dependency
 * before the task itself.
 */
package com.ixledex.threading;

public interface IWorker
{
	public abstract boolean queueWithoutDependencies( Task<?> task );

	public default void queue( Task<?> task )
	{
		// Queue all dependencies as well
		for ( Task<?> dep : task.getDependencies() )
		{
			queue( dep );
		}

		// Skips tasks already Queued or Computing, which queueWithoutDependencies would reject, as
		// when tasks share a dependency.
		if ( !task.isComputing() )
		{
			queueWithoutDependencies( task );
		}
	}

	public abstract int getQueueSize();

	public abstract boolean isQueueEmpty();
	public abstract boolean isWorking();

	public abstract void waitQueueEmpty();

	public abstract void pause( boolean pause );

	public abstract void stop();
}
