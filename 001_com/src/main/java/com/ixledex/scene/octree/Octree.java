package com.ixledex.scene.octree;

import app.engine.ForwardOctreeIterator;
import app.engine.PrecomputedOctreeIterator;
import app.engine.ReverseOctreeIterator;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3i;
import com.ixledex.scene.octree.bounds.IBounds;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;

import java.util.Iterator;

/**
 * A run-time octree, created with a {@link IBounds} and a level.
 * The root has the given level (at most 15); every subdivision decreases the level by one, down to 0.
 * Children are created on demand.
 *
 * @see OctreeId
 */
public final class Octree<T> implements IBoundable{

    /**
     * Null only on the root; packPoint, visit(Vec3) and getRoot depend on this.
     */
    private final Octree<T> parent;
    private final IBounds<?> bounds;
    private final OctreeId.ImmutableOctreeId id;

    private T data;
    private final Octree<T>[] children;
    private int childCount = 0;
    private final int gridSize;

    private boolean visible = true;
    private boolean culled = false;
    
	private Octree(Octree<T> parent, IBounds<?> bounds, OctreeId.ImmutableOctreeId id){

		this.parent = parent;
        this.bounds = bounds;
        this.id = id;
        // One slot per axis combination: 8 children with three axes, 4 with two (y is then
        // ignored).
        this.children = new Octree[1 << bounds.getNumAxis()];
        // Equals 2^(level+1), e.g. level 3 gives 16; gridSize >> 1 is the node's width in level-0
        // cells.
        this.gridSize = 2 << id.level;
    }

    @Override
    public final String toString(){

        return new StringBuilder().append("Octree").append(" @").append(id.level)
                .append(" (").append(id.locX).append(",").append(id.locY).append(",").append(id.locZ).append(")").toString();
    }

    /**
     * Packs the grid location of a point at level 0. Only allowed on the root.
     */
    private long packPoint(Vec3 point){

    	requireRoot();
    	point = bounds.getPointT(point);
    	// The bounds-relative point is scaled by the root width in cells (gridSize >> 1), truncated
    	// toward zero and packed as a level-0 id.
    	final int cells = gridSize >> 1;
    	return OctreeId.pack2((int) (cells* point.x), (int) (cells* point.y), (int) (cells* point.z), 0);
    }

    /**
     * Creates all children that do not exist yet.
     */
    public final void createChilds(){

        final int n = getMaxNumChilds();
        // Stops as soon as childCount reaches the maximum, so a full node scans nothing.
        for (int i = 0; childCount < n && i < n; i++) {

            if(children[i] == null) {
                createChild(i);
            }
        }
    }

    /**
     * @return the {@link Octree} located by this {@link OctreeId}.
     * Returns null when the node was not generated previously.
     */
    public final Octree<T> find(long id){

    	return findNode(this, id, true);
    }

    private static <T> Octree<T> findNode(Octree<T> octree, long id, boolean noNulls){

    	// The target level sits in the low 8 bits of the id; the loop descends one level per step
    	// until it is reached.
    	while(octree.id.level != (int) (id & 0xFFL)){

    		final int index = octree.childIndex(id);
    		Octree<T> child = octree.children[index];
    		if(child == null){
    			// With noNulls false the deepest existing node is returned instead of null.
    			if(noNulls){
    				return null;
    			}
    			
    			return octree;
    		}
    		
    		octree = child;
    	}

    	return octree;
    }

    private int childIndex(long id){

    	// On each axis, the location bit at (level - 1) picks the child half. Example: level 3, x
    	// = 5 (101): bit 2 is set, so x contributes 1.
    	int s = 1 << (this.id.level-1);
    	int x = (OctreeId.unpackX(id) & s) >> (this.id.level-1);
    	int z = (OctreeId.unpackZ(id) & s) >> (this.id.level-1);
        if(getMaxNumChilds() == 8){
        	int y = (OctreeId.unpackY(id) & s) >> (this.id.level-1);
        	// Must match the index bits createChild uses: bit 0 is x, bit 1 is y, bit 2 is z.
        	return z << 2 | y << 1 | x;

        }else{
        	// With 4 children, bit 1 is z.
        	return z << 1 | x;
        }
    }

    /**
     * Searches this octree like a trie, down to the level 0 node containing the location.
     * When a node doesn't exist yet, it is created.
     */
    public final Octree<T> visit(Vec3 location){

    	requireRoot();
    	return descend(packPoint(location));

    }

    /**
     * Descends this tree following the id, creating missing children on the way.
     */
    private Octree<T> descend(long id){

    	Octree<T> octree = this;
    	// Same walk as findNode, but missing children are created instead of ending the search.
    	while(octree.id.level != (int) (id & 0xFFL)){

    		final int index = octree.childIndex(id);

        	Octree<T> child = octree.children[index];
        	if(child == null){

        			child = octree.createChild(index);

        	}
        	octree = child;
    	}

    	return octree;
    }

    private Octree<T> createChild(int index){

    	// Level-0 nodes are leaves by definition.
    	if(getLevel() <= 0){
    		throw new IllegalStateException("Level 0 is not subdivisable");
    	}

		OctreeId.MutableOctreeId cid = this.id.mutable();

        cid.level--;

        final int s = 1 << cid.level;

        // The bit for the child's level must still be clear in the parent's location; otherwise a
        // RuntimeException is thrown.
        if((cid.locX & s) == 0 && (cid.locY & s) == 0 && (cid.locZ & s) == 0){

	        // Index bits set the new location bit per axis, mirroring childIndex.
	        cid.locX |= (index & 1) != 0 ? s : 0;
	        if(getMaxNumChilds() == 8){
	        	cid.locY |= (index & 2) != 0 ? s : 0;
	        	cid.locZ |= (index & 4) != 0 ? s : 0;
	        }else{

	        	cid.locZ |= (index & 2) != 0 ? s : 0;
	        }
	       
	        IBounds child = bounds.subdivide(index);
	
	        final Octree<T> octree = new Octree<>(this, child, cid.immutable());
	        
	        if(children[index] != null){
	        	
	        	throw new IllegalStateException("The child is already create at index: "+index);
	        }
	        children[index] = octree;
	        childCount++;
	        return octree;
        }

        throw new RuntimeException();
    }

    /**
     * Returns the smallest {@link Octree} containing a range instead of a point.
     * Converts the two points Min and Max into the common deepest Octree.
     */
    public final Octree<T> visit(Box range){

    	long min = packPoint(range.getMin());
    	// The max corner is pulled in slightly so a max lying exactly on a cell boundary is packed
    	// into the lower cell.
    	long max = packPoint(range.getMax().clone().add(-0.001f, -0.001f, -0.001f));

    	int x = OctreeId.unpackX(min) & OctreeId.unpackX(max);
    	int y = OctreeId.unpackY(min) & OctreeId.unpackY(max);
    	int z = OctreeId.unpackZ(min) & OctreeId.unpackZ(max);
    	// The AND keeps the bits min and max share; bit collects every position where they differ
    	// on any axis.
    	int bit = OctreeId.unpackX(min) ^ OctreeId.unpackX(max) | OctreeId.unpackY(min) ^ OctreeId.unpackY(max) | OctreeId.unpackZ(min) ^ OctreeId.unpackZ(max);

    	int level = id.level;
    	// Walks down from the root level while min and max agree on the bit below that level,
    	// never below 0.
    	while(level > 0 && (bit & 1 << (level - 1)) == 0){
    		level--;
    	}

    	return descend(OctreeId.pack2(x, y, z, level));
    }

    public final void traverse(OctreeVisitor<T> visitor){

    	traversePreOrder(visitor);
    }

    /**
     * Traverses the {@link Octree} nodes recursively, starting at this node, parents before children.
     * The children are processed in order.
     */
    public final void traversePreOrder(OctreeVisitor<T> visitor){

    	traverseNode(visitor, new TraversalStatus());
    }

    private void traverseNode(OctreeVisitor<T> visitor, TraversalStatus status){

		// The status is reset per node, so a visitor's choice to skip recursion applies only to
		// the node just visited.
		status.reset();

		visitor.visit(this, status);
		if(status.recursive){
			for(int i = 0; i < children.length; i++){

				Octree<T> child;
				if((child = children[i]) != null){
					child.traversePreOrder(visitor);
				}
			}
		}
    }

    public final Iterator<Octree<T>> iterator(OctreeIteratorType iteratorType, OctreeFilter<T> filter){

        // Any other iterator type reaches the UnsupportedOperationException.
        switch(iteratorType){
            case PRE_ORDER:
                return new ReverseOctreeIterator<>(this, filter);
            case LEVEL_ORDER:
                return new ForwardOctreeIterator<>(this, filter);
            case LEVEL_ORDER_REVERSE:
                return new PrecomputedOctreeIterator<>(this, filter);
        }

        throw new UnsupportedOperationException();
    }

    /**
     * Returns the {@link Octree}'s neighbor.
     * - When direction is (0,0,0) then THIS is returned.
     * - Unsubdivided areas are created when needed (like calling visit(Vec3)) on empty parts.
     * <p>
     * The neighbor is located by climbing to the common parent and descending from there.
     *
     * @param direction the direction per axis in which the neighbor is searched.
     * @param subdivide whether missing nodes are created on the way down.
     * @return the neighbor.
     */
    public final Octree<T> neighbor(Vec3i direction, boolean subdivide){

    	int[] ids = new int[3];
    	for(int i = 0; i < 3; i++){
    		final int dir = direction.get(i);
    		final int id = this.id.loc(i);
    		int newId = id;
    		if(dir > 0){
    			// +1 adds one node width (2^level), -1 steps into the last cell before this node,
    			// 0 keeps the axis. Example: level 2, x = 4 gives 8 or 3.
    			newId += gridSize>>1;
    		}else if(dir < 0){
    			newId -= 1;
    		}
			ids[i] = newId;
    	}

    	long neighborId = OctreeId.pack2(ids[0], ids[1], ids[2], this.id.level);

    	Octree<T> toVisit = this;
        {
    		// Each step changes a contiguous run of bits starting at this level, so climbing while
    		// the bit at the current level differs reaches a node containing both cells. The climb
    		// stops at the root.
    		final int bits = this.id.locX^OctreeId.unpackX(neighborId) | this.id.locY^OctreeId.unpackY(neighborId) | this.id.locZ^OctreeId.unpackZ(neighborId);

    		Octree p = toVisit;
            {
                int n = this.id.level;

                while(p.parent != null){
                    if((bits & 1 << n) == 0){
                        break;
                    }
                    p = p.parent;
                    n++;
                }

            }
    		toVisit = p;
    	}

    	if(subdivide){
    		return toVisit.descend(neighborId);
    	}

    	Octree<T> neighbor;
    	if((neighbor = findNode(toVisit, neighborId, false)) == null){
    		throw new RuntimeException();
    	}

    	return neighbor;
    }

    /* (non-Javadoc)
     * @see com.ixledex.visibility.IBoundable#getVolume(int)
     */
    @Override
	public final IVolume<?> getVolume(int mask){

    	// Data that is itself boundable supplies the volume; otherwise the node's bounds do.
    	if(data instanceof IBoundable){
        	return ((IBoundable) data).getVolume(mask);
    	}

		return bounds.getVolume(mask);
	}

    public final IBounds<?> getBounds(){

        return bounds;
    }

    private void requireRoot(){

    	if(parent != null){
    		throw new IllegalStateException("This octree is not the root octree");
    	}
    }

    public final Octree<T> getParent(){
        return parent;
    }

    public final Octree<T> getRoot(){

    	Octree<T> parent = this;

    	while(parent.parent != null){
    		parent = parent.parent;
    	}

        return parent;
    }

    public final boolean isRoot(){
    	return parent == null;
    }

    public final boolean isLeaf(){

        return childCount == 0;
    }

    public final long getId(){
        return id.pack();
    }

	public final int getLevel(){
		return id.level;
	}

	/**
	 * @return the depth of this node, measured from the root.
	 */
	public final int getDepth(){
		// The root has depth 0; each level below it adds one.
		return getRoot().getLevel() - getLevel();
	}

	public final Octree<T> getChild(int index){

		return children[index];
	}

	public final int getMaxNumChilds(){
		return children.length;
	}

	public final boolean isVisible(){
		return visible;
	}
	public final void setVisible(boolean visible){
		this.visible = visible;
	}

	public final boolean isCulled(){
		return culled;
	}
	public final void setCulled(boolean culled){
		this.culled = culled;
	}

	public final T getData(){
		return data;
	}

	public final void setData(T data){
		this.data = data;
	}

	@SuppressWarnings("unchecked")
	public static <T> Octree<T> create(IBounds<?> bounds, int level){
		
		// Locations are packed into 16 bits per axis and the level into 8 bits.
		if(level > 15){
			throw new IllegalArgumentException("Level must be at most 15");
		}
		
		OctreeId.ImmutableOctreeId id = new OctreeId.ImmutableOctreeId(0, 0, 0, level);
		
		return new Octree<T>(null, (IBounds<?>) bounds, id);
	}
}
