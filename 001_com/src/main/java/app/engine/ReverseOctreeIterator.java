package app.engine;

import com.ixledex.scene.octree.Octree;
import com.ixledex.scene.octree.OctreeFilter;
import com.ixledex.scene.octree.TraversalStatus;
import com.ixledex.util.Array;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Lazily yields nodes the filter does not reject, keeping pending nodes on an Array stack.
 */
public final class ReverseOctreeIterator<T> implements Iterator {
    private final OctreeFilter<T> filter;
    private final TraversalStatus status;
    private final Array<Octree<T>> stack;
    private Octree<T> nextNode;

    /**
     * Creates an Octree-Iterator which traverses a filtered tree depth first,
     * pushing the children in descending index order.
     *
     * @param startNode The Octree from where to start the traversal.
     * @param filter Filter which can include/exclude Octrees from the traversal.
     * @see com.ixledex.scene.octree.OctreeFilter
     */
    public ReverseOctreeIterator(Octree<T> startNode, OctreeFilter<T> filter) {
        this.filter = filter;
        this.status = new TraversalStatus();
        this.stack = new Array<Octree<T>>();
        this.stack.push(startNode);
    }

    /**
     * @see java.util.Iterator#hasNext
     */
    @Override
    public final boolean hasNext() {
        // Skips rejected nodes. nextNode holds one look-ahead, so repeated hasNext calls do not
        // advance.
        while (this.nextNode == null && !this.stack.isEmpty()) {
            Octree<T> node = this.stack.pop();
            // Reset per node because the filter writes recursive into the status.
            this.status.reset();

            if (!this.filter.filter(node, this.status)) {
                this.nextNode = node;

                // Children are pushed only when the filter set recursive. A rejected node's
                // subtree is skipped entirely.
                if (this.status.recursive) {
                    for (int i = node.getMaxNumChilds() - 1; i >= 0; --i) {
                        Octree<T> child = node.getChild(i);
                        if (child != null) {
                            this.stack.push(child);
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
        // Cleared so the following hasNext fetches a new node.
        this.nextNode = null;
        return node;
    }
}
