/*
 * Holds the model instances of a room and treats them as one cullable node. update advances each
 * instance and, when given a frustum, culls the loaded visible ones and reorders a sorted copy of
 * the list. render then draws that copy in two passes: opaque batches in list order, then
 * transparent batches in reverse order, for only the instances that produced transparent batches.
 * One bit field holds the group's visible and culled state. sortDirty marks that added instances
 * must be copied into the sorted list before it is next used.
 */
package ixledex.gallery3d;

import com.ixledex.math.Mat4x4;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.util.Array;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

final class InstanceGroup implements IDestroyable, ICullableNode, Cloneable, Comparable {

	private String name;
	private final AssetManager assetManager;
	private final Array<ModelInstance> instances;
	private final RenderOptions pickingRenderOptions;
	private final Visibility visibility;

	/**
	 * Copy of instances that visibility sorting reorders. It is recopied from instances only after
	 * an addition.
	 */
	private final Array<ModelInstance> sortedInstances;
	/**
	 * Indexed like sortedInstances, it records whether each instance queued transparent batches
	 * during the opaque pass. It grows but never shrinks.
	 */
	private boolean[] transparentFlags;
	private boolean sortDirty;

	private final static int FLAG_VISIBLE = 1 << 0;
	private final static int FLAG_CULLED = 1 << 1;

	/**
	 * Bit field of FLAG_VISIBLE and FLAG_CULLED. It starts visible and not culled.
	 */
	private int flags;

	public InstanceGroup(AssetManager assetManager) {
		super();
		this.assetManager = assetManager;
		instances = new Array<ModelInstance>();
		flags = FLAG_VISIBLE;
		pickingRenderOptions = new RenderOptions();
		pickingRenderOptions.setPicking(true);
		visibility = new Visibility();
		visibility.setFrustumCullingMaxDepth(0);
		sortedInstances = new Array<ModelInstance>();
		transparentFlags = new boolean[0];
	}

	@Override
	public final String toString() {
		return name;
	}

	@Override
	public final int compareTo(Object o) {
		InstanceGroup other = (InstanceGroup) o;
		return name.compareTo(other.name);
	}

	private int compareByName(InstanceGroup o) {
		return name.compareTo(o.name);
	}

	private String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	public final Iterable<ModelInstance> getInstances() {
		return instances;
	}

	private int getInstanceCount() {
		return instances.size();
	}

	public final void addInstance(ModelInstance instance) {
		instances.add(instance);
		sortDirty = true;
	}

	private Visibility getVisibility() {
		return visibility;
	}

	/**
	 * Returns true if any instance reported that it needs an update. A null frustum skips culling
	 * and sorting, and leaves the culled flags as they were.
	 */
	public final boolean update(long deltaMillis, Frustum frustum) {
		boolean needUpdate = false;
		boolean cull = false;

		cull = frustum != null;
		if (cull) {
			visibility.update(frustum);
		}

		for (ModelInstance instance : instances) {
			needUpdate |= instance.update(deltaMillis);
			if (cull) {
				// Instances still loading or hidden are marked culled, so render skips them until
				// a later update culls them normally.
				if (instance.isLoaded() && instance.isVisible()) {
					visibility.cull(instance);
				} else {
					instance.setCulled(true);
				}
			}
		}

		refreshSortedInstances();
		if (cull) {
			// Sorts and sets levels of detail in place, since the source and destination list are
			// the same.
			visibility.sortAndLodLevel(sortedInstances, sortedInstances, true);
		}
		return needUpdate;
	}

	/**
	 * Copies only when additions are pending: after three addInstance calls, one copy is made and
	 * the flags array grows to length 3.
	 */
	private void refreshSortedInstances() {
		if (sortDirty) {
			sortedInstances.set(instances);
			int size;
			size = sortedInstances.size();
			if (transparentFlags.length < size) {
				transparentFlags = new boolean[size];
			}
			sortDirty = false;
		}
	}

	public final void render(IGLApi gl) {
		if (!isVisible() || isCulled()) {
			return;
		}
		Renderer renderer;
		renderer = Renderer.get();
		renderer.start(gl);
		gl.getGL().getGLc();
		Renderer.Pass pass = Renderer.Pass.Opaque;
		refreshSortedInstances();

		int size;
		ModelInstance instance;

		size = sortedInstances.size();
		boolean transparency;
		boolean _transparency;
		_transparency = false;

		for (int i = 0; i < size; i++) {
			instance = sortedInstances.get(i);
			transparency = false;

			// Skipped instances still get a false flag, so a value left from an earlier frame
			// cannot trigger a transparent draw.
			if (instance.isVisibleAndNotCulled()) {
				renderer.render(instance.getModel(), instance.renderOptions, pass);
				// The renderer's transparent batch count after each opaque render shows whether
				// this instance needs the second pass.
				transparency = renderer.getNumBatchForTransparentPass() > 0;
				_transparency |= transparency;
			}
			transparentFlags[i] = transparency;
		}
		pass = Renderer.Pass.Transparent;

		// The transparent pass runs only if at least one instance queued transparent batches, and
		// walks the list from its end.
		if (_transparency) {
			for (int i = size - 1; i >= 0; i--) {

				if (transparentFlags[i]) {
					instance = sortedInstances.get(i);
					renderer.render(instance.getModel(), instance.renderOptions, pass);
				}
			}
		}

		renderer.end();
	}

	public final void destroy(IGLApi gl) {
		for (ModelInstance instance : instances) {
			instance.destroy(gl);
		}
	}

	public final void destroyAsync() {
		for (ModelInstance instance : instances) {
			instance.destroyAsync();
		}
	}

	private void onContextLost() {
		assetManager.onContextLost();
		for (ModelInstance instance : instances) {
			instance.onContextLost();
		}
	}

	@Override
	public final Iterable<? extends ICullableNode> getCullableNodes() {
		return instances;
	}

	@Override
	public final Mat4x4 getMatrix(Mat4x4 modelMatrix) {
		modelMatrix.setIdentity();
		return null;
	}

	@Override
	public final IVolume<?> getVolume(int volumeOptions) {
		// Defaults to a box and removes the oriented flag before building one volume that encloses
		// all instances.
		volumeOptions = VolumeOptions.withDefaultType(volumeOptions, VolumeType.BOX);
		volumeOptions = VolumeOptions.withoutOrientedFlag(volumeOptions);
		return Volumes.<ModelInstance>getVolume(volumeOptions, instances);
	}

	private boolean isRenderable() {
		if (isVisible() && !isCulled()) {
			return true;
		}
		return false;
	}

	public final boolean isVisible() {
		if ((flags & FLAG_VISIBLE) != 0) return true;
		return false;
	}

	private void setVisible(boolean visible) {
		// The bit changes only when the requested state differs from the current one.
		if (isVisible() != visible) {
			if (visible) {
				flags |= FLAG_VISIBLE;
			} else {
				flags &= ~FLAG_VISIBLE;
			}
		}
	}

	public final boolean isCulled() {
		if ((flags & FLAG_CULLED) != 0) return true;
		return false;
	}

	public final void setCulled(boolean culled) {
		// Same guarded bit toggle as setVisible, applied to FLAG_CULLED, which render checks
		// before drawing anything.
		if (isCulled() != culled) {
			if (culled) {
				flags |= FLAG_CULLED;
			} else {
				flags &= ~FLAG_CULLED;
			}
		}
	}

}
