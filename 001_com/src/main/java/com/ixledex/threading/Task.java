package com.ixledex.threading;

import com.ixledex.io.log.Check;
import com.ixledex.io.log.Log;
import com.ixledex.util.Sets;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Task<T> implements Comparable<Task<?>>, Runnable
{
	// Process we use to compute
	private final TaskProcessor<T	> processor;

	// The priority of this task, high = runs early
	private int priority;

	// Current state and result
	private volatile TaskState state;
	private volatile T result;
	private volatile Throwable exception;

	// Set to true when invalidated
	private volatile boolean invalidated;

	// Set to true when the task should be aborted
	private volatile boolean killed;

	// StateChangeListeners
	private final CopyOnWriteArraySet<StateChangeListener<T>> stateListeners;

	// Dependencies of this Task
	private final Set<Task<?>> dependencies = Sets.concurrent();

	public Task( TaskProcessor<T> processor )
	{
		this.processor = processor;

		this.priority = 0;
		this.result = null;
		this.invalidated = false;
		this.stateListeners = new CopyOnWriteArraySet<>();

		reset();
	}

	/**
	 * The comparison is reversed, so priority 5 sorts before priority 1 and a
	 * PriorityBlockingQueue hands out high priorities first.
	 */
	@Override
	public int compareTo( Task<?> other )
	{
		return Integer.compare( other.getPriority(), getPriority() );
	}

	/**
	 * Returns without work if the task is Ready or killed. A Failed or Waiting task runs again.
	 */
	@Override
	public final void run()
	{
		// No use to repeat
		if ( isReady() || killed )
		{
			return;
		}

		// Mark that we are in progress
		setState( TaskState.Computing );

		T theResult;
		Throwable theException;
		boolean wasInvalidated;

		// Do-while so it is run at least once
		do
		{
			// Cleared on each pass so an exception from an earlier pass cannot be paired with a
			// later successful result.
			theResult = null;
			theException = null;

			// Try to process it
			try
			{
				theResult = processor.processTask( this );
			}
			catch ( Throwable ex )
			{
				theException = ex;
				Log.printStack( ex );
			}

			// Disable invalidate for now, if it was invalidated while we processed we try again
			wasInvalidated = invalidated;
			invalidated = false;

			// Re-process if this Task was invalidated mid-calculation
		}
		while ( wasInvalidated && !killed );

		// Was killed during processing?
		if ( killed )
		{
			// Was killed or advised to kill
			setState( TaskState.Waiting );
		}
		else
		{
			// Finished normally, or exceptionally
			if ( theException == null )
			{
				// The result is written before the Ready state so that isReady() callers and
				// listeners see it.
				result = theResult;
				setState( TaskState.Ready );
			}
			else
			{
				// The exception is written before Failed for the same reason.
				exception = theException;
				setState( TaskState.Failed );
			}
		}
	}

	// Called to abort execution, does not guarantee that it will abort
	public void kill()
	{
		// Is not immediately aborted but at the discretion of the worker thread
		this.killed = true;
	}

	// Called to invalidate job result
	public void invalidate()
	{
		// Set to invalidated, checked after TaskProcessor#processTask() returns
		invalidated = true;

		// Advise 
		onInvalidate();
	}

	// Is this Task ready to get its result?
	public final boolean isReady()
	{
		return state == TaskState.Ready;
	}

	// Called within constructor
	public final void reset()
	{
		TaskState state;

		// A Computing task is asked to reprocess instead. A Queued task keeps its state so the
		// worker still runs it. All other states, including the null state during construction, go
		// to Waiting.
		if ( ( state = this.state ) == TaskState.Computing )
		{
			invalidate();
		}
		else if ( state != TaskState.Queued )
		{
			setState( TaskState.Waiting );
		}

		// killed is cleared here, so a killed task can be queued and run again after reset().
		result = null;
		exception = null;
		killed = false;
	}

	// Internal state changer
	protected final void setState( TaskState state )
	{
		// Listeners fire only on a real change, and they run on the calling thread, which is often
		// a worker thread.
		if ( this.state != state )
		{
			this.state = state;

			TaskState finalState = state;
			Task<T> finalThis = this;

			// Advise
			onStateChange( state );

			if ( !finalThis.stateListeners.isEmpty() )
			{
				// Iterates a copy-on-write snapshot, so listeners added or removed during
				// notification do not affect this round.
				for ( StateChangeListener<T> listener : finalThis.stateListeners )
				{
					listener.onStateChange( finalThis, finalState );
				}
			}
		}
	}

	// Is this task being worked on at the moment?
	public final boolean isComputing()
	{
		TaskState state;
		return ( state = this.state ) == TaskState.Queued || state == TaskState.Computing;
	}

	// Fetch our result, synchroninzed to stay read-conform
	public final synchronized T get()
	{
		// Consumes the result: the task returns to Waiting, and a second get() fails the check.
		Check.checkState( state == TaskState.Ready, "Not ready" );

		T theResult = result;
		setState( TaskState.Waiting );
		result = null;

		return theResult;
	}

	// Try to get the result before it gets polled
	public final synchronized T peek()
	{
		// Leaves the state and result untouched, so peek() can be repeated.
		Check.checkState( state == TaskState.Ready, "Not ready" );
		return result;
	}

	// Fetch our Exception, synchroninzed to stay read-conform
	public final synchronized Throwable getException()
	{
		// Consumes the exception and returns the task to Waiting, like get().
		Check.checkState( state == TaskState.Failed, "Not failed" );
		Throwable theException = exception;
		setState( TaskState.Waiting );
		exception = null;
		return theException;
	}

	// Advisory function
	public void onStateChange( TaskState state )
	{
	}

	// Add a listener to notifiy of state changes
	public final void addStateChangeListener( StateChangeListener<T> listener )
	{
		stateListeners.add( listener );
	}

	// Remove a listener from the notify list
	public final boolean removeStateChangeListener( StateChangeListener<T> listener )
	{
		return stateListeners.remove( listener );
	}

	// Advisory function
	public void onInvalidate()
	{
	}

	// Add a dependency; task will wait on dependencies until those are finished
	public final boolean addDependency( Task<?> task ) throws IllegalArgumentException
	{
		// Only a task depending directly on itself is rejected here.
		Check.checkArgument( task != this, "Cyclic dependency" );
		return dependencies.add( task );
	}

	// Remove a dependency from the list
	public final boolean removeDependency( Task<?> task )
	{
		return dependencies.remove( task );
	}

	// Remove all dependencies from the list
	public final void removeDependencies()
	{
		dependencies.clear();
	}

	// Returns true if all dependencies are done
	public final boolean isDependenciesReady()
	{
		// Recursive check: with A→B→C, A is held back until both B and C are Ready, even if B
		// alone is Ready.
		if ( !dependencies.isEmpty() )
		{
			for ( Task<?> dep : dependencies )
			{
				if ( !dep.isReady() || !dep.isDependenciesReady() )
				{
					return false;
				}
			}
		}
		return true;
	}

	// Returns the Dependency Array, can be heavy!
	public final Task<?>[] getDependencies()
	{
		// Copies the concurrent set; later changes to the dependencies do not show up in the
		// array.
		Task<?>[] array = new Task<?>[dependencies.size()];
		dependencies.toArray( array );

		return array;
	}

	// Return processor
	public TaskProcessor<T> getTaskProcessor()
	{
		return processor;
	}

	// Return priority
	public int getPriority()
	{
		return priority;
	}

	// Change the priority, if added to a WorkerDispatcher, it takes effect upon the next queue() call
	public void setPriority( int priority )
	{
		// Priority is only read when the task is compared inside a priority queue.
		this.priority = priority;
	}

	// Return state
	public TaskState getState()
	{
		return state;
	}

	// Returns if task currently has the kill flag set
	public boolean isKilled()
	{
		return killed;
	}

	/*
	 * Enums and Interfaces
	 */

	// States in which the task can be
	public static enum TaskState
	{
		Waiting,
		Queued,
		Computing,
		Ready,
		Failed
	}

	// Listener interface for state changes
	public static interface StateChangeListener<T>
	{
		public abstract void onStateChange( Task<T> task, TaskState newState );
	}

	// Interface which handles processing tasks
	public static interface TaskProcessor<T>
	{
		// This is our promised result
		public abstract T processTask( Task<T> task ) throws Throwable;
	}
}
