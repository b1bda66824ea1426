package com.ixledex.scene.octree;

import com.ixledex.IxleDex;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queues octree nodes and loads them on the engine's worker.
 * 
 * Nodes that are not visible are deferred to the next load call.
 */
public class OctreeLoader<T>{

	private final Octree<T> octree;
	private final OctreeLoaderFunction<T> loaderFunction;
	private final AtomicInteger loadedCount;

	/**
	 * The deque and set are concurrent because worker tasks touch them; deferred is used only
	 * inside queue and load.
	 */
	private final ConcurrentLinkedDeque<Long> pendingQueue;
	private final CopyOnWriteArraySet<Long> inFlight;
	private final LinkedList<Long> deferred;

	public OctreeLoader(Octree<T> octree, OctreeLoaderFunction<T> loaderFunction){
		this.octree = octree;
		this.loaderFunction = loaderFunction;
		this.loadedCount = new AtomicInteger();

		this.pendingQueue = new ConcurrentLinkedDeque<>();
		this.inFlight = new CopyOnWriteArraySet<>();
		this.deferred = new LinkedList<>();
	}

	/**
	 * Enqueues this octree to be processed from another thread.
	 */
	public void queue(Octree<T> octree){

		final Long id = octree.getId();
		// An id that is pending, in flight or deferred is not added again. push puts it at the
		// head, so the newest id is loaded first.
		synchronized(deferred){
			if(!inFlight.contains(id) && !deferred.contains(id) && !pendingQueue.contains(id)){
				pendingQueue.push(id);
			}
		}
	}

	public void load(){

		synchronized(deferred){
			deferred.clear();
		}

		final IWorker worker = IxleDex.get().getWorker();

		while(!pendingQueue.isEmpty()){

			final long id = pendingQueue.pop();
			// Marked in flight before the lookup so concurrent queue calls skip this id.
			inFlight.add(id);

			final Octree<T> node;
			// Ids whose node cannot be found are dropped.
			if((node = octree.find(id)) == null){

				inFlight.remove(id);
				continue;
			}

			if(node.isVisible()){

				worker.queue(new Task<Boolean>(task -> {

					// Visibility is checked again because it can change between scheduling and
					// running.
					if(node.isVisible()){

						// The counter is atomic because tasks run on the worker, not on the thread
						// calling load.
						loadedCount.addAndGet(loaderFunction.load(node));
						inFlight.remove(node.getId());
						
					}else{
						inFlight.remove(node.getId());
						queue(node);
					}

					return true;
				}));

			}else{

				// Hidden nodes are kept aside instead of being pushed back, otherwise the while
				// loop would pop them forever.
				synchronized(deferred){
					deferred.push(id);
				}
				inFlight.remove(id);
			}
		}

		// Deferred ids return to the queue only after the loop, ready for the next load call.
		synchronized(deferred){
			pendingQueue.addAll(deferred);
			deferred.clear();
		}
	}

	@FunctionalInterface
	public interface OctreeLoaderFunction<T>{

		/**
		 * Loads the data of the given {@link Octree} node.
		 * @return the amount of items loaded.
		 */
		int load(Octree<T> octree);
	}
}
