package app.engine;

import com.ixledex.scene.octree.Octree;
import com.ixledex.scene.octree.OctreeFilter;
import com.ixledex.scene.octree.TraversalStatus;
import com.ixledex.util.Array;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Runs the whole filtered traversal in the constructor. Changes to the tree afterwards are not
 * seen.
 */
public final class PrecomputedOctreeIterator<T> implements Iterator {
    private final Array<Octree<T>> results;

    /**
     * Creates an Octree-Iterator which traverses a filtered tree depth first.
     * The Iterator pre-crawls the whole tree and buffers the results; next()
     * then takes the nodes from that buffer.
     *
     * @param startNode The Octree from where to start the traversal.
     * @param filter Filter which can include/exclude Octrees from the traversal.
     * @see com.ixledex.scene.octree.OctreeFilter
     */
    public PrecomputedOctreeIterator(Octree<T> startNode, OctreeFilter<T> filter) {
        LinkedList<Octree<T>> pending = new LinkedList<Octree<T>>();
        LinkedList<Octree<T>> order = new LinkedList<Octree<T>>();
        this.results = new Array<Octree<T>>();
        TraversalStatus status = new TraversalStatus();

        pending.push(startNode);

        while (!pending.isEmpty()) {
            Octree<T> node = pending.removeFirst();
            status.reset();

            // A node the filter rejects is left out together with its whole subtree.
            if (!filter.filter(node, status)) {
                order.add(node);

                // Children are queued only when the filter set recursive for this node.
                if (status.recursive) {
                    for (int i = 0; i < node.getMaxNumChilds(); i++) {
                        Octree<T> child = node.getChild(i);
                        if (child != null) {
                            pending.push(child);
                        }
                    }
                }
            }
        }

        // Buffer in reverse so that pop hands the nodes out in traversal order.
        while (!order.isEmpty()) {
            this.results.push(order.removeLast());
        }
    }

    /**
     * @see java.util.Iterator#hasNext
     */
    @Override
    public final boolean hasNext() {
        // No look-ahead is needed because the buffer empties as next consumes it.
        return !this.results.isEmpty();
    }

    /**
     * @see java.util.Iterator#next
     */
    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        // Each buffered node is handed out once, and the buffer is not refilled.
        return this.results.pop();
    }
}
