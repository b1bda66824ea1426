package com.ixledex.scene.octree;

/**
 * Level 0 is the deepest level; the root has the highest level.
 */
final class OctreeId{

    /**
     * Packs a location and a level into one id:
     * 16 bits each for the x, y and z location and 8 bits for the level.
     */
    public static long pack2(int locX, int locY, int locZ, int level){

    	// Layout: level in bits 0-7, x in 8-23, y in 24-39, z in 40-55; the top 8 bits stay zero.
    	// Each field is masked, so out-of-range values wrap. Example: pack2(1, 2, 3, 4) =
    	// 0x0000_0300_0200_0104.
    	return (long) (locX & 0xFFFF) << 8L 
    			| (long) (locY & 0xFFFF) << 24L
    			| (long) (locZ & 0xFFFF) << 40L
    			| (long) level & 0xFF;
    }

    public static int unpackX(long id){
    	// The unsigned shift plus the mask return 0..65535 whatever the high bits hold.
    	return (int) ((id >>> 8L) & 0xFFFF);
    }

    public static int unpackY(long id){
    	return (int) ((id >>> 24L) & 0xFFFF);
    }

    public static int unpackZ(long id){
    	return (int) ((id >>> 40L) & 0xFFFF);
    }

    public static final class ImmutableOctreeId{

   		/**
   		 * The location in the grid.
   		 */
    	public final int locX;
    	public final int locY;
    	public final int locZ;
    	public final int level;

    	public ImmutableOctreeId(int locX, int locY, int locZ, int level){

    		this.locX = locX;
    		this.locY = locY;
    		this.locZ = locZ;
        	this.level = level;
    	}

    	public final MutableOctreeId mutable(){

    		return new MutableOctreeId(locX, locY, locZ, level);
    	}

    	public final int loc(int i){
    		switch(i){
    			case 0:
    				return locX;
    			case 1:
    				return locY;
    			case 2:
    				return locZ;
    		}

    		// Only axis indices 0 (x), 1 (y) and 2 (z) are valid.
    		throw new IllegalArgumentException();
    	}

    	public final long pack(){
    		return pack2(locX, locY, locZ, level);
    	}
    }

    /**
     * Mutable variant, used while building the ids of new children.
     */
    public static final class MutableOctreeId{

    	/**
    	 * Edited in place by createChild, then frozen with immutable().
    	 */
    	public int locX, locY, locZ;
    	public int level;

		public MutableOctreeId(){
			this(0, 0, 0, -1);
		}

    	public MutableOctreeId(int x, int y, int z, int level){
    		this.locX = x;
    		this.locY = y;
    		this.locZ = z;
    		this.level = level;
    	}

    	public final ImmutableOctreeId immutable(){

    		return new ImmutableOctreeId(locX, locY, locZ, level);

    	}
    }

}
