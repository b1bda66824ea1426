package com.ixledex.scene.visibility;

import com.ixledex.camera.ICamera;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.util.Array;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.MOrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * Visibility structure, it contains data related to frustum culling and traversing the scene
 * Contexts are:
 * -update: calculate a frustum for a camera
 * -cull: test volumes with frustum to cull invisible nodes
 * -sorting: sort boundables by their distance to the view
 */
public final class Visibility
{
	/**
	 * Frustum used by every cull and distance query. Both update methods overwrite it in place, so
	 * earlier results only stay valid until the next update.
	 */
	private final Frustum     frustum = new Frustum();
	private final Mat4x4      lookAt = new Mat4x4();
	private int               nodesVisited;
	private int               nodesInvisible;
	private int               nodesCulled;
	private final MatrixStack matrixStack = new MatrixStack();
	private final Mat4x4      tempMatrix = new Mat4x4();
	/**
	 * Scratch state is reused on every call, so one instance must not cull or sort from two
	 * threads at once.
	 */
	private final MOrientedVolume orientedVolume = new MOrientedVolume();
	private float[]           distances;

	private boolean           undefinedVolumeInsideFrustum = false;
	/**
	 * A negative value means no depth limit. With 0 only the root is tested; with 1 the root's
	 * direct children are tested too, and so on.
	 */
	private int               frustumCullingMaxDepth = -1;
	private int               currentDepth = 0;

	public Visibility()
	{	}

	public final Frustum getFrustum() {
		return frustum;
	}

	public final void update(Frustum frustum)
	{
		this.frustum.set(frustum);
	}

	@Deprecated
	public final void update(ICamera camera, Mat4x4 projection)
	{
		camera.getLookAt(lookAt);
		frustum.update(projection, lookAt);
	}

	public final void setFrustumCullingMaxDepth(int maxDepth) {
		frustumCullingMaxDepth = maxDepth;
	}

	public final int getFrustumCullingMaxDepth() {
		return frustumCullingMaxDepth;
	}

    /**
     * Sets if a node with undefined volume is inside/outside of the frustum
     * @param inside  True if such a node counts as inside the frustum.
     */
    public final void setUndefinedVolumeInsideFrustum(boolean inside) {
        undefinedVolumeInsideFrustum = inside;
    }

    public final boolean getUndefinedVolumeInsideFrustum() {
        return undefinedVolumeInsideFrustum;
    }

	/**
	 * Returns the amount of cullable nodes inside the frustum.
	 * The result is valid after calling {@link #cull(ICullableNode)}.
	 * It is the difference between visited - culled nodes.
	 *
	 * @return Returns the amount of cullable nodes inside the frustum.
	 */
	public final int getNodeInsideFrustum() {
		return (nodesVisited - nodesCulled);
	}

	/**
	 * Returns the amount culled nodes.
	 * The result is valid after calling {@link #cull(ICullableNode)}.
	 *
	 * @return The amount culled nodes.
	 */
	public final int getNodesCulled() {
		return nodesCulled;
	}

	/**
	 * Returns the amount invisible nodes and leafs.
	 * The result is valid after calling {@link #cull(ICullableNode)}.
	 *
	 * @return Returns the amount invisible nodes and leafs.
	 */
	public final int getNodesInvisible() {
		return nodesInvisible;
	}

	/**
	 * Test volume with frustum and cull the given node.
	 *
	 * @param node  The node to cull, all visible childs will be cull too.
	 */
	public final void cull(ICullableNode node)
	{
		// Counters are reset on each call, so the getters report only the most recent cull.
		resetCounters();
		cullNode(node);
	}

	private final void resetCounters() {
		nodesVisited   = 0;
		nodesInvisible = 0;
		nodesCulled    = 0;
		currentDepth   = 0;
		matrixStack.clear();
	}

	private final void cullNode(ICullableNode node)
	{
		// Every node reached counts as visited, invisible ones included.
		++nodesVisited;
		if (node.isVisible()) {
			// The push comes before this node's matrix is applied, and the pop restores the parent
			// transform for the next sibling. The two must stay paired on every visible path.
			matrixStack.push();
			matrixStack.multiply3x4(node.getMatrix(tempMatrix));

			// Children of a node that fails the test are never reached, so they count toward
			// neither visited nor culled.
			if (testVolume(node))
			{
				if ((frustumCullingMaxDepth >= 0) && (currentDepth >= frustumCullingMaxDepth))
				{
					// max depth reached: children are not tested
				}
				else
				{
					for (ICullable child : node.getCullableNodes())
					{
						// Children see the parent's depth plus one. The decrement restores it for
						// the next sibling.
						++currentDepth;
						if (child instanceof ICullableNode) {
							cullNode(((ICullableNode)child));
						}
						else {
							cullLeaf(child);
						}
						--currentDepth;
					}
				}
			}
			else {
				++nodesCulled;
			}

			matrixStack.pop();
		}
		else {
			++nodesInvisible;
		}
	}

	private final void cullLeaf(ICullable leaf)
	{
		++nodesVisited;
		if (leaf.isVisible()) {
			if (!testVolume(leaf)) {
				++nodesCulled;
			}
		}
		else {
			++nodesInvisible;
		}
	}

	/**
	 * Returns true if the volume is inside the frustum.
	 */
	private final boolean testVolume(ICullable cullable)
	{
		boolean isCulled = true;
		// The oriented volume is moved by the stack top, which already includes this node's
		// matrix.
		IVolume volume = cullable.getVolume(VolumeOptions.orientedVisible(VolumeType.DEFAULT));
		if (volume != null)
		{
			orientedVolume.internalSet(volume, matrixStack.peek());
			isCulled = orientedVolume.insideFrustum(frustum);
		}
		else {
			// A node without a volume passes or fails according to undefinedVolumeInsideFrustum.
			isCulled = undefinedVolumeInsideFrustum;
		}

		// The test returns true when the volume is inside, and setCulled receives the negation.
		cullable.setCulled(!isCulled);
		return isCulled;
	}

	/**
	 * Test boundable volume with frustum and cull it.
	 * The Cullable phase will test with a axis aligned volume.
	 */
	public final CullTest cull(ICullable cullable)
	{
		resetCounters();

		boolean isVisible;
		++nodesVisited;
		if (cullable.isVisible())
		{
			// This single-object test uses the axis-aligned volume and ignores the matrix stack.
			IVolume volume = cullable.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
			isVisible = (volume != null) ? volume.insideFrustum(frustum)
			                             : undefinedVolumeInsideFrustum;

			cullable.setCulled(!isVisible);
			if (!isVisible) {
				++nodesCulled;
			}

			return (isVisible) ? CullTest.Visible : CullTest.Culled;
		}
		else {
			++nodesInvisible;
			return CullTest.Invisible;
		}
	}

	@SuppressWarnings("unchecked")
	public final <T extends IBoundable> void sort(Array<T> nodes, Array<T> unsortedNodes, boolean ascending)
	{
		if (nodes != unsortedNodes) {
			nodes.set(unsortedNodes);
		}
		sortNodes(nodes.fastAccess(), nodes.size(), ascending, false);
	}

   /**
    * Sort boundables by distance to camera
    * @param boundables  The boundables to sort.
    * @param ascending   True to sort by ascending distance.
    */
   public final <T extends IBoundable> void sort(T[] boundables, boolean ascending)
   {
      sortNodes(boundables, boundables.length, ascending, false);
   }

	@SuppressWarnings("unchecked")
	public final <T extends ILod> void sortAndLodLevel(Array<T> nodes, Array<T> unsortedNodes, boolean ascending)
	{
		if (nodes != unsortedNodes) {
			nodes.set(unsortedNodes);
		}
		sortNodes(nodes.fastAccess(), nodes.size(), ascending, true);
	}

	public final <T extends ILod> void sortAndLodLevel(T[] nodes, boolean ascending)
	{
		sortNodes(nodes, nodes.length, ascending, true);
	}

	@SuppressWarnings("unchecked")
	private final <T extends IBoundable> void sortNodes(Object[] nodesArray,
			                                              int size, boolean ascending, boolean withLod)
	{
		float [] distances;
		int numNodes = size;
		// Descending order is done by negating distances and sorting ascending. For example, 2 and
		// 5 become -2 and -5, so 5 comes first.
		int index = ascending ? 1 : -1;

		// The buffer only grows. Entries at or beyond size are stale and never read.
		if ((this.distances == null) || (this.distances.length < numNodes)) {
			this.distances = new float[numNodes];
		}
		distances = this.distances;

		for (int i=0; i<numNodes;++i)
		{
			IBoundable cp = (IBoundable) nodesArray[i];
			float distance = distanceToView(cp, ascending);
			if (withLod) {
				lodLevelForDistance((ILod)cp, distance);
			}
			distances[i] = index * distance;
		}

		sortByDistance(nodesArray, numNodes, distances);
	}

	public final int lodLevel(ILod lod)
	{
		return lodLevelForDistance(lod, distanceToView(lod, true));
	}

	private final static int lodLevelForDistance(ILod node, float distance)
	{
		int numNodes = node.getNumLodLevels();
		// The level is the distance divided by the LOD distance, truncated and clamped to the
		// valid levels. With distance 25 and LOD distance 10 the level is 2; with 100 and 4 levels
		// it is clamped to 3.
		int level = (int)(distance / node.getLodDistance());
		level = MathFunc.clamp(level, 0, numNodes - 1);
		node.setLodLevel(level);

		return level;
	}

	public final float distanceToView(IBoundable cp, boolean ascending)
	{
		float distance;
		IVolume volume = cp.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));

		if (volume == null)
		{
			if (ascending) {
				distance = Float.MAX_VALUE;
			}
			else {
				distance = -Float.MAX_VALUE;
			}
		}
		else {
			distance = volume.distanceToPlane(frustum.getPlane(5), ascending);
		}

		return distance;
	}

	private final void sortByDistance(Object[] o, int size, float[] distances)
	{
		// When size is 0 the upper index is -1, so quickSort returns immediately.
		quickSort(o, distances, 0, size-1);
	}

	private final void quickSort(Object[] o, float[] distances, int lowerIndex, int higherIndex)
	{
		// nothing to sort for empty or single element ranges
		if (lowerIndex >= higherIndex) {
			return;
		}

		int i = lowerIndex;
		int j = higherIndex;

		// calculate pivot number, I am taking pivot as middle index number
		int pivot = i + (j-i)/2;
		// The pivot value is copied because the swaps below move the element stored at the pivot
		// index.
		float pivotDistance = distances[pivot];

		// Divide into two arrays
		while (i <= j)
		{
			while (distances[i] < pivotDistance) i++;	//no swap
		  while (distances[j] > pivotDistance) j--;	//no swap

			// When i equals j no swap is needed, but both indices still move so the loop ends.
			if (i <= j) {
				if (i != j) {
					swap(o, distances, i, j);
				}
				i++;
				j--;
		  }
		}

		//call quickSort() method recursively
		if (lowerIndex < j) quickSort(o, distances, lowerIndex, j);
		if (i<higherIndex)  quickSort(o, distances, i, higherIndex);
	}

	private final static void swap(Object[] o, float[] distances, int index1, int index2)
	{
			Object swapNode = o[index1];
      o[index1] = o[index2];
      o[index2] = swapNode;	//swap the elements!

      float swapDistance = distances[index1];
      distances[index1] = distances[index2];
      distances[index2] = swapDistance;
	}

}
