/*
 * Walks an octree depth first, lazily: hasNext pops nodes from a LinkedList used as a stack until
 * the filter keeps one, caches it in nextNode, and next hands it out and clears the cache. A node
 * is kept when filter returns false, and its children are pushed only then and only if the filter
 * set status.recursive, so a rejected node hides its whole subtree. Children are pushed onto the
 * front in ascending index, so the highest-index child is visited first.
 */
package app.engine;

import com.ixledex.scene.octree.Octree;
import com.ixledex.scene.octree.OctreeFilter;
import com.ixledex.scene.octree.TraversalStatus;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public final class ForwardOctreeIterator<T> implements Iterator {
    private final OctreeFilter<T> filter;
    private final TraversalStatus status;
    private final LinkedList<Octree<T>> pending;
    private Octree<T> nextNode;

    /**
     * Creates an Octree-Iterator which traverses a filtered tree depth first.
     *
     * @param startNode The Octree from where to start the traversal.
     * @param filter Filter which can include/exclude Octrees from the traversal.
     * @see com.ixledex.scene.octree.OctreeFilter
     */
    public ForwardOctreeIterator(Octree<T> startNode, OctreeFilter<T> filter) {
        this.filter = filter;
        this.status = new TraversalStatus();
        this.pending = new LinkedList<Octree<T>>();
        this.pending.push(startNode);
    }

    /**
     * @see java.util.Iterator#hasNext
     */
    @Override
    public final boolean hasNext() {
        while (this.nextNode == null && !this.pending.isEmpty()) {
            Octree<T> node = this.pending.removeFirst();
            // Reset per node so a recursive flag set for the previous node does not carry over.
            this.status.reset();

            if (!this.filter.filter(node, this.status)) {
                this.nextNode = node;

                if (this.status.recursive) {
                    for (int i = 0; i < node.getMaxNumChilds(); i++) {
                        Octree<T> child = node.getChild(i);
                        if (child != null) {
                            this.pending.push(child);
                        }
                    }
                }
            }
        }

        return (this.nextNode != null);
    }

    /**
     * @see java.util.Iterator#next
     */
    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        Octree<T> node = this.nextNode;
        // Clearing the cache lets the next hasNext advance; calling hasNext repeatedly without
        // next keeps reporting the same cached node.
        this.nextNode = null;
        return node;
    }
}
