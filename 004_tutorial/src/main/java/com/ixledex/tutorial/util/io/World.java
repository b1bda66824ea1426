/*
 * Holds a named set of model instances that share one asset manager, and drives their per-frame
 * update, frustum culling and two-pass rendering. Instances stay in insertion order, and any add
 * or remove marks them dirty. The next update or render then copies them into a working list,
 * which update sorts through Visibility, and grows the per-instance alpha flag array. Render draws
 * every visible, unculled instance in that order, then draws those that left transparent batches
 * in reverse order. Instances can be derived from another instance, and removal and re-instancing
 * follow those links one level deep. A visible bit and a culled bit in one int decide whether the
 * world renders at all.
 */
package com.ixledex.tutorial.util.io;

import com.ixledex.math.Mat4x4;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Picker;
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

import java.util.HashSet;
import java.util.Iterator;

public final class World implements Cloneable, Comparable<World>, ICullableNode{
	/**
	 * The world renders only when this bit is set and WORLD_FLAG_CULLED is clear.
	 */
	private static final int WORLD_FLAG_VISIBLE = 1;
	private static final int WORLD_FLAG_CULLED  = 2;
	
	private String name;

	public final AssetManager assets;
	
	private final Array<ModelInstance> instances;
	private final RenderOptions pickingRenderOptions;
	
	/**
	 * Starts as WORLD_FLAG_VISIBLE alone, so a new world renders until it is hidden or culled.
	 */
	private int flag;

	private final Visibility visibility;
	
	/** temp-vars for rendering. are recreated if instances are added/removed */
	private final Array<ModelInstance> sorted;
	/**
	 * Indexed like sorted; during the opaque pass each slot records whether that instance left
	 * transparent batches. The array only grows, so it can be longer than sorted.
	 */
	private boolean[] sortedAlphaBlendPacket;

	/**
	 * Set by every add and remove and cleared only by syncSortedIfDirty; re-instancing does not
	 * set it.
	 */
	private boolean instancesDirty;

	public World(AssetManager assets)
	{
		this.assets = assets;
		this.instances = new Array<>();
		this.flag = WORLD_FLAG_VISIBLE;

		pickingRenderOptions = new RenderOptions();
		pickingRenderOptions.setPicking(true);
		visibility = new Visibility();
		visibility.setFrustumCullingMaxDepth(0);

		sorted = new Array<>();
		sortedAlphaBlendPacket = new boolean[0];
	}

	@Override
	public final String toString(){
		return name;
	}

	public final String getName(){
		return name;
	}

	public final void setName(String name){
		this.name = name;
	}

	@Override
	public final int compareTo(World o){
		// A null name on either side throws NullPointerException, as String.compareTo does.
		return name.compareTo(o.name);
	}
	
	/**
	 * Returns the backing list itself, so changes made through it do not set instancesDirty.
	 */
	public final Iterable<ModelInstance> instancesIterator()
	{
		return instances;
	}

	public final int getNumInstances()
	{
		return this.instances.size();
	}

	public final void addInstance(ModelInstance instance)
	{
		// The name must be non-null, non-empty and unused by any current instance, so adding the
		// same instance twice also throws.
		if(!this.isInstanceNameAvailable(instance.getInstanceName())){
			throw new IllegalArgumentException();
		}
		this.instances.add(instance);
		this.instancesDirty = true;
	}
	
	/**
	 * Removes the instance and each instance whose source is that exact object, one level deep.
	 * The given instance comes first in the result if it was present, and dependants are removed
	 * even if it was not.
	 */
	public final Array<ModelInstance> removeInstances(ModelInstance instance)
	{
		Array<ModelInstance> removed = new Array<>();
		if(this.instances.remove(instance)){
			removed.add(instance);
		}
		Iterator<ModelInstance> iter = this.instances.iterator();
		for(ModelInstance inst = null; iter.hasNext(); ){
			inst = iter.next();
			if(inst.getFromInstance() == instance){
				iter.remove();
				removed.add(inst);
			}
		}
		this.instancesDirty = true;
		return removed;
	}
	
	/**
	 * Empties the list from the front, so the result keeps the original order.
	 */
	public final Array<ModelInstance> removeInstances()
	{
		Array<ModelInstance> removed = new Array<>();
		while(!this.instances.isEmpty()){
			removed.add(this.instances.remove(0));
		}
		this.instancesDirty = true;
		return removed;
	}
	
	/**
	 * A null modelId throws NullPointerException once the list has any instance.
	 */
	public final Array<ModelInstance> removeInstances(String modelId)
	{
		Array<ModelInstance> removed = new Array<>();
		Iterator<ModelInstance> iter = this.instances.iterator();
		for(ModelInstance instance = null; iter.hasNext(); ){
			instance = iter.next();
			if(modelId.equals(instance.getModelID())){
				iter.remove();
				removed.add(instance);
			}
		}
		this.instancesDirty = true;
		return removed;
	}
	
	/**
	 * After re-instancing from the asset, direct dependants are rebuilt from it so they follow the
	 * new source.
	 */
	public final void instanciate(ModelInstance instance, AsyncModel asyncModel)
	{
		instance.instanciate(asyncModel);
		this.reInstanciate(instance);
	}
	
	public final boolean instanciate(ModelInstance instance, ModelInstance instanciateFrom)
	{
		for(ModelInstance cur: this.instances){
			if(cur.getFromInstance() == instance){
				return false; // don't allow to instanciate an instance which already has instances.
			}
		}
		instance.instanciate(instanciateFrom);
		this.reInstanciate(instance);
		return true;
	}
	
	/**
	 * Rebuilds only the direct dependants; instances derived from those are not revisited.
	 */
	private final void reInstanciate(ModelInstance instance)
	{
		for(ModelInstance inst: this.instances){
			if(inst.getFromInstance() == instance){
				inst.instanciate(instance);
			}
		}
	}
	
	/**
	 * A null modelId matches every instance. Roots are rebuilt from the asset manager, and a root
	 * whose model is missing is left unchanged and not counted. Derived instances are matched only
	 * against roots in this same call. Example: root r and derived d both using model "a" give
	 * true; if d's source has a different model, d counts as unresolved and the result is false.
	 */
	public final boolean reloadInstances(String modelId)
	{
		Array<ModelInstance> root = new Array<>(), duplicated = new Array<>();
		for(ModelInstance instance: this.instances){
			if(modelId == null || modelId.equals(instance.getModelID())){
				if(instance.isCreatedFromInstance()){
					duplicated.add(instance);
				}else{
					root.add(instance);
				}
			}
		}
		int count = 0;
		for(ModelInstance inst: root){
			AsyncModel asyncModel = this.assets.models.get(inst.getModelID());
			if(asyncModel != null){
				inst.instanciate(asyncModel);
			}
		}
		// count the duplicated instances whose source instance could not be found
		for(ModelInstance inst: duplicated){
			boolean found = false;
			for(ModelInstance from: root){
				if(inst.isCreatedFromInstance(from)){
					inst.instanciate(from);
					found = true;
					break;
				}
			}
			if(!found){
				count++;
			}
		}
		return count == 0;
	}
	
	public final Visibility getVisibility()
	{
		return this.visibility;
	}

	/**
	 * @param frustum can be null
	 * @return true, if an instance received its update
	 */
	public final boolean update(long timePassedMS, Frustum frustum)
	{
		// Visibility is updated once, before any instance is culled against the frustum.
		final boolean hasFrustum = frustum != null;
		if(hasFrustum){
			visibility.update(frustum);
		}
		
		boolean update = false;
		for(int i = 0, n = this.instances.size(); i < n; i++){
			ModelInstance instance = this.instances.get(i);
			// The |= does not short-circuit, so every instance is updated even after one has
			// reported true.
			update |= instance.update(timePassedMS);
			if(hasFrustum){
				boolean doCull = instance.isLoaded() && instance.isVisible();
				if(doCull){
					visibility.cull(instance);
				}else{
					// Unloaded or hidden instances are marked culled without a test, so render
					// skips them. With no frustum, each instance keeps its earlier culled state.
					instance.setCulled(true);
				}
			}
		}
		// Sync must come first so the sort sees the current instances.
		syncSortedIfDirty();
		if(hasFrustum){
			// The same list is passed as source and destination.
			visibility.sortAndLodLevel(sorted, sorted, true);
		}
		return update;
	}
	
	/**
	 * Replaces sorted with the current instances. Example: after five instances drop to three, the
	 * flag array keeps length five and only slots 0 to 2 are used.
	 */
	private final void syncSortedIfDirty()
	{
		if(instancesDirty){
			this.sorted.set(this.instances);
			int numInstances = sorted.size();
			if(sortedAlphaBlendPacket.length < numInstances){
				sortedAlphaBlendPacket = new boolean[numInstances];
			}
			instancesDirty = false;
		}
	}
	
	/**
	 * When picking, every drawn instance uses pickingRenderOptions with the caller's render mode
	 * and bounding-volume options, all passes at once and its picker color. Otherwise the caller's
	 * options, when given, override each instance's own options.
	 */
	public final void render(IGLApi glApi, RenderOptions renderOptions)
	{
		// The early return comes before start, so start and end stay paired.
		if(!isRendered()){
			return;
		}
		final Renderer pipeline = Renderer.get();
		pipeline.start(glApi);
		
		final boolean isPicking = (renderOptions != null) && renderOptions.isPicking();
		final Picker picker = renderOptions != null ? renderOptions.getPickingPicker() : null;
		if(isPicking){
			this.pickingRenderOptions.setRenderMode(renderOptions.getRenderMode());
			this.pickingRenderOptions.setBoundingVolumeOptions(renderOptions.getBoundingVolumeOptions());
		}
		
		final GLc glc = glApi.getGL().getGLc();
		boolean renderOpaque = true;
		boolean renderTransparent = true;
		Renderer.Pass opaquePass = isPicking ? Renderer.Pass.All : Renderer.Pass.Opaque;
		
		this.syncSortedIfDirty();
		final int numInstances = this.sorted.size();
		boolean hasInstancesWithAlpha = false;
		for(int i = 0; i < numInstances; i++){
			final ModelInstance instance = this.sorted.get(i);
			boolean alphaPacket = false;
			if(instance.isVisibleAndNotCulled()){
				Model model = instance.getModel();
				RenderOptions options = renderOptions != null ? renderOptions : instance.renderOptions;

				if(isPicking){
					options = this.pickingRenderOptions;
					if(picker != null){
						int color = picker.getColorId(instance);
						glc.setColor(color);
					}
				}
				pipeline.render(model, options, opaquePass);
				// The pipeline reports transparent batches left over from the render call just
				// made, so this is read once per instance.
				alphaPacket = pipeline.getNumBatchForTransparentPass() > 0;
				hasInstancesWithAlpha |= alphaPacket;
			}
			// Written for every index, including skipped instances, so flags from earlier frames
			// never trigger a transparent draw.
			this.sortedAlphaBlendPacket[i] = alphaPacket;
		}
		
		if(hasInstancesWithAlpha && !isPicking){
			// The transparent pass walks the sorted list backwards; picking never reaches it.
			for(int i = numInstances-1; i >= 0; i--){
				if(this.sortedAlphaBlendPacket[i]){
					ModelInstance instance = this.sorted.get(i);
					Model model = instance.getModel();
					RenderOptions options = renderOptions != null ? renderOptions : instance.renderOptions;
					pipeline.render(model, options, Renderer.Pass.Transparent);
				}
			}
		}

		if(isPicking && picker != null){
			// Restores white after the picking colors set per instance.
			glc.setColor(1f, 1f, 1f, 1f);
		}

		pipeline.end();
	}
	
	/**
	 * Destroys each instance's resources but leaves them in the list.
	 */
	public final void destroy(IGLApi glApi)
	{
		for(int i = 0, n = this.instances.size(); i < n; i++){
			ModelInstance instance = this.instances.get(i);
			instance.destroy(glApi);
		}
	}
	
	public final void onContextLost()
	{
		// Assets are notified before instances.
		this.assets.onContextLost();
		for(int i = 0, n = this.instances.size(); i < n; i++){
			ModelInstance instance = this.instances.get(i);
			instance.onContextLost();
		}
	}

	@Override
	public final Iterable<? extends ICullableNode> getCullableNodes(){
		return this.instances;
	}

	@Override
	public Mat4x4 getMatrix(Mat4x4 dst){
		// The world has no transform of its own, so dst becomes the identity.
		dst.setIdentity();
		return null;
	}

	@Override
	public final IVolume<?> getVolume(int bvOptions){
		// Box is the default volume type when none is given, and the oriented flag is always
		// stripped before the volume is built over all instances.
		bvOptions = VolumeOptions.withDefaultType(bvOptions, VolumeType.BOX);
		bvOptions = VolumeOptions.withoutOrientedFlag(bvOptions);
		return Volumes.getVolume(bvOptions, this.instances);
	}

	public final boolean isRendered() {
		// Example: flag 1 gives true; flag 3 (visible and culled) or 0 gives false.
		return (flag & (WORLD_FLAG_VISIBLE | WORLD_FLAG_CULLED)) == WORLD_FLAG_VISIBLE;
	}

	public final boolean isVisible(){
		return (flag & WORLD_FLAG_VISIBLE) != 0;
	}

	public final void setVisible(boolean visible){
		// Only the visible bit changes; the culled bit is untouched.
		if(isVisible() != visible){
			if(visible){
				flag |= WORLD_FLAG_VISIBLE;
			}else{
				flag &= ~WORLD_FLAG_VISIBLE;
			}
		}
	}

	public final boolean isCulled(){
		return (flag & WORLD_FLAG_CULLED) != 0;
	}

	public final void setCulled(boolean culled){
		if(isCulled() != culled){
			if(culled){
				flag |= WORLD_FLAG_CULLED;
			}else{
				flag &= ~WORLD_FLAG_CULLED;
			}
		}
	}

	public final boolean isInstanceNameAvailable(String instanceName){
		// Null or empty names are never available.
		return instanceName != null && instanceName.length() != 0 && getInstance(instanceName) == null;
	}

	/**
	 * Linear scan returning the first match; a null name throws NullPointerException once the list
	 * has any instance.
	 */
	public final ModelInstance getInstance(String name){
		for(ModelInstance instance: this.instances){
			if(name.equals(instance.getInstanceName())){
				return instance;
			}
		}
		return null;
	}

	public final Array<ModelInstance> getInstances(String modelId){
		Array<ModelInstance> vec = new Array<>();
		for(ModelInstance instance: instances){
			if(modelId.equals(instance.getModelID())){
				vec.add(instance);
			}
		}
		return vec;
	}

	/**
	 * Matches by reference, so only direct dependants of that exact object are returned.
	 */
	public final Array<ModelInstance> getInstances(ModelInstance fromInstance){
		Array<ModelInstance> vec = new Array<>();
		for(ModelInstance inst: this.instances){
			if(inst.getFromInstance() == fromInstance){
				vec.add(inst);
			}
		}
		return vec;
	}
	
	/**
	 * The HashSet keeps each AsyncModel once even when shared by several instances; instances
	 * without one are skipped.
	 */
	public final HashSet<AsyncModel> getAsyncModels(){
		HashSet<AsyncModel> models = new HashSet<>();
		for(int i = 0; i < getNumInstances(); i++){
			ModelInstance instance = this.instances.get(i);
			AsyncModel asyncModel = instance.getFromModel();
			if(asyncModel != null){
				models.add(asyncModel);
			}
		}
		return models;
	}
}
