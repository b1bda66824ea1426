package com.ixledex.model;

import com.ixledex.IxleDex;
import com.ixledex.animation.IUpdatable;
import com.ixledex.animation.KeyFrame;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.spline.SplineAnimator;
import com.ixledex.util.Array;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;

/**
 * A model instance is an instance of a given model with its own life cycle.
 * <p>
 * Initially a model can be an asynchronous loading model or the instance of an
 * other model and has to be resolved before it can be used and rendered.<br>
 * The resources owned by the instance are released by calling
 * {@link #destroy(IGLApi)} on the given model instance.
 * </p>
 */
public final class ModelInstance implements IUpdatable, ITransformable, IDestroyable, ICullableNode, ILod, Cloneable, Comparable<ModelInstance>
{
	// ============================================================================
	//  Variables
	// ============================================================================
	
	/**
	 * Name of the instance.
	 */
	private String name;
	
	/**
	 * Set if the model was created from an asynchronous loading model.
	 */
	private AsyncModel asyncModel;
	
	/**
	 * Other instance this instance was created from.
	 * <p>
	 * This is valid if the model was instanced from an other instance.
	 * </p>
	 */
	private ModelInstance fromInstance;
	
	/**
	 * Flags defining how instancing will be processed.
	 */
	private boolean shareAnimations, copyMaterials, copyMeshes;
	
	/**
	 * Flags captured when the instance is resolved.
	 */
	private boolean shareSkeleton, shareMaterialsFlag;
	
	/**
	 * Load listeners of this instance.
	 */
	private final OnLoad<ModelInstance> loadListeners;
	
	/**
	 * Render options used when rendering this instance.
	 */
	public RenderOptions renderOptions;
	
	/**
	 * Wrapper model this instance renders. The resolved model is attached to it as child.
	 */
	private final Model model;
	
	/**
	 * Initialization flag to indicate that the instance has to be resolved.
	 */
	private volatile boolean pending;
	
	/**
	 * Optional animator used to transform the given model instance.
	 */
	private SplineAnimator animator;
	
	
	// ============================================================================
	//  Constructors
	// ============================================================================
	
	/**
	 * Creates an unnamed model instance with no original model set.
	 * <p>
	 * The instance has to be resolved by adding a model reference to it.
	 * </p>
	 * @see #ModelInstance(String)
	 */
	public ModelInstance ()
	{
		this(null);
	}
	
	/**
	 * Creates a model instance with given name.
	 * <p>
	 * The instance has to be resolved by adding a model reference to it.
	 * </p>
	 * @param name Given name of the model instance.
	 * @see #ModelInstance()
	 */
	public ModelInstance (String name)
	{
		this.name = name;
		this.loadListeners = new OnLoad<ModelInstance>();
		
		// The manager is needed only while the wrapper initialises. The wrapper is detached from
		// it just below and later takes the resolved model's assets.
		this.model = new Model(new AssetManager());
		this.model.name = name;
		
		// A single identity key at time 0 gives the wrapper a static transform until an animator
		// rewrites the keys in update.
		KeyFrame<Transform> transforms = new KeyFrame<Transform>(1);
		transforms.insert(0f, new Transform());
		model.setTransforms(transforms);
		
		model.initialize();
		model.update(0);
		
		// Unlink manager from this model.
		
		model.assets = null;
	}
	
	
	
	// ============================================================================
	//  Model instancing
	// ============================================================================
	
	/**
	 * @return Name string of the this instance.
	 * @see Object#toString()
	 */
	@Override
	public final String toString ()
	{
		// Gives the name followed by "@" and the async model, or only one of the two. Gives an
		// empty string when neither is set.
		final String id = (this.asyncModel == null ? "" : "@"+this.asyncModel.toString());
		return (this.name == null ? id : this.name+id);
	}
	
	/**
	 * Comparable implementation using the names of this model instances.
	 * @see Comparable#compareTo(Object)
	 */
	@Override
	public final int compareTo (ModelInstance o)
	{
		// Needs non-null names on both instances; an unnamed instance throws NullPointerException
		// here.
		return this.name.compareTo(o.name);
	}
	
	/**
	 * @return The name of the instance.
	 */
	@Deprecated
	public final String getInstanceName ()
	{
		return this.name;
	}
	
	/**
	 * Instantiates this model from given async model with the default instancing flags.
	 * @param model Given {@link AsyncModel} to load into this model instance.
	 */
	public final void instanciate (AsyncModel model)
	{
		// Defaults: animations are shared, materials are not copied, meshes are copied.
		instanciate(model, true, false, true);
	}
	
	/**
	 * Instantiates this model from given async model. The model is duplicated when the instance is resolved.
	 * @param model Given {@link AsyncModel} loading and providing the instantiable model.
	 * @param shareAnimations Set if animation data has to be shared.
	 * @param copyMaterials Set if materials are also copied.
	 * @param copyMeshes Set if meshes are also copied.
	 * @see #ModelInstance(String)
	 */
	public final void instanciate (AsyncModel model, boolean shareAnimations, boolean copyMaterials, boolean copyMeshes)
	{
		// Clearing fromInstance matters because resolveModel prefers the async model. pending is
		// volatile and written last, so a thread that sees it true also sees the flags set before
		// it.
		this.fromInstance = null;
		setAsyncModel(model);
		this.shareAnimations = shareAnimations;
		this.copyMaterials = copyMaterials;
		this.copyMeshes = copyMeshes;
		
		this.pending = true;
	}
	
	/**
	 * @param instance The instance this instance is modeled on.
	 */
	public final void instanciate (ModelInstance instance)
	{
		this.fromInstance = instance;
		setAsyncModel((AsyncModel) null);
		this.shareAnimations = false;
		this.copyMaterials = false;
		this.copyMeshes = false;
		
		this.pending = true;
	}
	
	/**
	 * Replaces the async model of this instance, using the new one and releasing the previous one.
	 * @param asyncModel The async model to load and to continue with.
	 */
	private final void setAsyncModel (AsyncModel asyncModel)
	{
		// Keeps exactly one use per held async model. The new model is used before the old one is
		// released. Passing the current model does nothing, so its count is unchanged.
		if ( this.asyncModel != asyncModel )
		{
			AsyncModel oldModel = this.asyncModel;
			
			this.asyncModel = asyncModel;
			
			if ( asyncModel != null )
				asyncModel.use();
			if ( oldModel != null )
				oldModel.release();
		}
	}
	
	/**
	 * Adds a load listener to the given model instance. The listeners are fired
	 * once the instance is resolved.
	 * @param listener The listener to add.
	 */
	public final void onLoad (OnLoadListener<ModelInstance> listener)
	{
		isLoaded();
		this.loadListeners.addOnLoadListener(listener);
	}
	
	
	// ============================================================================
	//  Update
	// ============================================================================
	
	/**
	 * The update method will resolve this model instance if it is pending, applies
	 * the animator and updates the wrapper model.
	 * @param dt The delta time step to update this model instance.
	 * @return Result of updating the wrapper model.
	 */
	@Override
	public final boolean update (long dt)
	{
		// Resolving first lets the listener check and the model update below see a newly attached
		// model.
		resolveModel();
		
		// Fires the load listeners once the instance is resolved.
		
		if ( !pending )
			this.loadListeners.fireLoad(this);
		
		if ( animator != null )
		{
			animator.update(dt);
			
			Transform transform = new Transform();
			animator.getTransform(transform);
			
			KeyFrame<Transform> transforms = model.getTransforms();
			transforms.clear();
			
			// An identity result leaves the key frame empty rather than storing an identity key.
			if ( !transform.isIdentity() )
				transforms.insert(0, transform);
			
			model.setTransforms(transforms);
		}
		
		// Instances created from another instance are updated with a zero time step.
		
		long modelDt = 0;
		
		if ( !isCreatedFromInstance() )
			modelDt = dt;
		else
			model.onHierarchyChanged();
		
		return model.update(modelDt);
	}

	/**
	 * Resolves this model instance and integrates the source model into this instance. After successful
	 * update the pending state is cleared and the model instance is applied and representable.
	 */
	private final synchronized void resolveModel ()
	{
		if ( !pending )
			return;
		
		// Removes old instance before replacing with new instance.
		// The derived models may hold OpenGL objects.
		
		releaseChildren(null);
		
		// Read out models from handles.
		
		Model correctedModel = null;
		
		if ( this.asyncModel != null )
			correctedModel = this.asyncModel.get();
		else if ( this.fromInstance != null )
			correctedModel = this.fromInstance.getInternalModelIfLoaded();
		
		// Duplicates the source model if it is available.
		
		if ( correctedModel != null )
		{
			// The flags are captured at resolve time so releaseChildren frees these children with
			// the flags they were duplicated with, even if instanciate has been called again
			// since.
			this.shareSkeleton = this.shareAnimations;
			this.shareMaterialsFlag = this.copyMaterials;
			correctedModel = correctedModel.duplicate(shareSkeleton, copyMeshes, copyMeshes, shareMaterialsFlag);
		}
		
		// Attaches the duplicated model to the wrapper model and clears the pending flag.
		
		if ( correctedModel != null )
		{
			// Set assets from given model.
			
			model.assets = correctedModel.assets;
			
			model.addChild(correctedModel);
			model.onAnimationChanged();
			model.onHierarchyChanged();
			model.update(0);
			
			// Cleared only after the child is attached and updated once.
			this.pending = false;
		}
	}
	
	private final void releaseChildren (final IGLApi api)
	{
		// Detaches the children and returns the previous ones. Only these returned models are
		// released below.
		Array<Model> childs = model.setChilds(null);
		
		// Unlink manager from model.
		
		model.assets = null;
		
		// Remove, clean up and recycle old model.
		
		if ( childs != null && childs.size() > 0 )
		{
			// Copied into finals so a deferred release is not affected by a later resolve that
			// changes the flags.
			final boolean removeSkeleton = shareSkeleton;
			final boolean removeMaterials = shareMaterialsFlag;
			
			if ( api != null )
			{
				for (int n=0, s=childs.size() ; n < s ; n++)
					childs.get(n).releaseResources(api, removeSkeleton, removeMaterials);
			}
			else
			{
				// Without a GL api, the release is deferred to the engine, which passes its own GL
				// api to the callback.
				IxleDex.get().recycle(gl ->
				{
					for (int n=0, s=childs.size() ; n < s ; n++)
						childs.get(n).releaseResources(gl, removeSkeleton, removeMaterials);
				});
			}
		}
	}
	
	// ============================================================================
	//  Render
	// ============================================================================
	
	/**
	 * Renders the model instance using the given renderer. The method first queries the current
	 * model instance with {@link #getModelIfLoaded()} and finally renders the returned model.<br>
	 * <br>
	 * If the instance is not resolved yet, this method evaluates to nothing.
	 * @param renderer The renderer to render the model.
	 */
	public final void render (Renderer renderer)
	{
		Model model;
		
		if ( (model=getModelIfLoaded()) != null )
			renderer.render(model, this.renderOptions);
	}
	
	
	// ============================================================================
	//  Destruction
	// ============================================================================
	
	/**
	 * Releases all allocated resources of the given model instance. The model instance itself
	 * is in the same state as before a model was actually assigned to it.
	 */
	@Override
	public final void destroy (IGLApi gl)
	{
		// Releases immediately with the given api, so the resolve inside destroyAsync finds no
		// children left.
		releaseChildren(gl);
		
		destroyAsync();
	}
	
	/**
	 * Releases all allocated resources of the given model instance. The model instance itself
	 * is in the same state as before a model was actually assigned to it.
	 */
	@Deprecated
	public final void destroyAsync ()
	{
		// With both sources cleared, the instance stays pending with nothing to resolve. It
		// remains unloaded until instanciate is called again.
		instanciate((ModelInstance) null);
		resolveModel();
	}
	
	/**
	 * Forwards the context lost event to the assets of the resolved model.
	 */
	public final void onContextLost ()
	{
		Model model;
		
		if ( (model=getInternalModelIfLoaded()) != null )
			model.assets.onContextLost(model);
	}
	
	
	// ============================================================================
	//  Model (wrapper)
	// ============================================================================
	
	/**
	 * This is the model used for rendering and the parent model of the resolved instance.
	 * 
	 * @return The model representing the instance.
	 */
	public final Model getModel ()
	{
		return this.model;
	}	
	
	/**
	 * This is the model used for rendering of the resolved instance. This method
	 * returns the wrapper model only if the instance is loaded.
	 * 
	 * @return The model representing the instance, or null if it is not loaded.
	 */
	public final Model getModelIfLoaded ()
	{
		return (isLoaded() ? this.model : null);
	}	
	
	/**
	 * Returns the instantiated model if and only if the given instance is loaded.
	 * @return Model instantiated from the original model, or null if it is not loaded.
	 */
	public final Model getInternalModelIfLoaded ()
	{
		// Child 0 is the duplicated model, the only child a resolve attaches.
		return (isLoaded() ? this.model.getChilds().get(0) : null);
	}
	
	// ============================================================================
	//  Model statements
	// ============================================================================
	
	/**
	 * @return Set if this instance is currently loaded.
	 */
	public final boolean isLoaded ()
	{
		resolveModel();
		// Both conditions are needed: a resolve that found no source leaves pending true and no
		// child.
		return (!pending && model.getNumChilds() > 0);
	}
	
	/**
	 * @return Set if this instance is waiting for an asynchronous model loading process that failed.
	 */
	public final boolean isLoadingFailed ()
	{
		return (this.asyncModel != null && this.asyncModel.isFailed());
	}
	
	/**
	 * @return Set if the model is created or is based on an other instance.
	 */
	public final boolean isCreatedFromInstance ()
	{
		return (this.fromInstance != null);
	}
	
	/**
	 * @param from The instance to test if this instance is modelled on.
	 * @return True if this instance is modelled on given instance.
	 */
	public final boolean isCreatedFromInstance (ModelInstance from)
	{
		return (this.fromInstance == from);
	}
	
	/**
	 * @return Instance this instance is modelled on.
	 */
	public final ModelInstance getFromInstance ()
	{
		return this.fromInstance;
	}
	
	/**
	 * @return Set if the instance was created from an asynchronous model.
	 */
	public final boolean isCreatedFromModel ()
	{
		return (this.asyncModel != null);
	}
	
	/**
	 * @return Set if the given instance is modelled on given asynchronous model identifier.
	 */
	public final boolean isCreatedFromModel (String modelId)
	{
		return (this.asyncModel != null && this.asyncModel.getID().equals(modelId));
	}
	
	/**
	 * @return The model asynchronous instance this model is based on.
	 */
	public final AsyncModel getFromModel ()
	{
		return this.asyncModel;
	}
	
	/**
	 * @return This method searches for the given model identifier this instance is modeled on.
	 */
	public final String getModelID ()
	{
		// Follows the fromInstance chain to the first instance that has an async model. The chain
		// must not form a cycle, or this loop never ends.
		ModelInstance instance = this;
		
		while (instance.asyncModel == null)
		{
			if ( instance.fromInstance == null )
				return null;
			
			instance = instance.fromInstance;
		}
		
		return instance.asyncModel.getID();
	}
	
	
	// ============================================================================
	//  Statements
	// ============================================================================
	
	/**
	 * Returns the LoD distance of the resolved model.
	 * If this instance is not currently loaded, it returns {@link IxleDex#getDefaultLodDistance()}.
	 * @see com.ixledex.visibility.ILod#getLodDistance()
	 */
	@Override
	public final float getLodDistance ()
	{
		Model model;
		return (model=getInternalModelIfLoaded()) != null ? model.getLodDistance() : IxleDex.get().getDefaultLodDistance();
	}
	
	/**
	 * Returns the currently active level of details.
	 * If the instance is not currently loaded, it returns 0.
	 * @see com.ixledex.visibility.ILod#getLodLevel()
	 * @see Model#getLodLevel()
	 * @see Model#setLodLevel(int)
	 */
	@Override
	public final int getLodLevel ()
	{
		Model model;
		return (model=getInternalModelIfLoaded()) != null ? model.getLodLevel() : 0;
	}
	
	/**
	 * Returns the number of available levels of detail of the resolved model.
	 * If the instance is not currently loaded, it returns 1.
	 * @see com.ixledex.visibility.ILod#getNumLodLevels()
	 * @see Model#getNumLodLevels()
	 * @see Model#setLodLevel(int)
	 */
	@Override
	public final int getNumLodLevels ()
	{
		Model model;
		return (model=getInternalModelIfLoaded()) != null ? model.getNumLodLevels() : 1;
	}
	
	/**
	 * Sets the level of detail directly. Only applies if the internal model was actually resolved.
	 * @see com.ixledex.visibility.ILod#setLodLevel(int)
	 * @see Model#getLodLevel()
	 */
	@Override
	public final void setLodLevel (int level)
	{
		Model model;
		if ( (model=getInternalModelIfLoaded()) != null )
			model.setLodLevel(level);
	}
	
	/**
	 * @return True if the associated model is visible and not hidden.
	 */
	public final boolean isVisibleAndNotCulled ()
	{
		return this.model.isVisibleAndNotCulled();
	}

	/**
	 * @return True if this instance is visible.
	 */
	@Override
	public final boolean isVisible ()
	{
		return this.model.isVisible();
	}

	/**
	 * Sets the visibility of the model.
	 * @param visible  True to make this instance visible, false to make it invisible.
	 */
	public final void setVisible (boolean visible)
	{
		this.model.setVisible(visible);
	}

	/**
	 * @return True if the associated model is culled and hidden for rendering.
	 */
	@Override
	public final boolean isCulled ()
	{
		return this.model.isCulled();
	}

	/**
	 * Sets the culling state of the model.
	 * @param culled True to hide and prevent the model from rendering.
	 */
	@Override
	public final void setCulled (boolean culled)
	{
		this.model.setCulled(culled);
	}
	
	/**
	 * @param index Index of the volume to get.
	 * @return Given volume via index.
	 */
	@Override
	public final IVolume<?> getVolume (int index)
	{
		resolveModel();
		return this.model.getVolume(index);
	}

	/**
	 * @return Cullable nodes of the model.
	 */
	@Override
	public final Iterable<? extends ICullableNode> getCullableNodes ()
	{
		return this.model.getCullableNodes();
	}
	
	/**
	 * Computes the transformation of the model instance into the specified matrix.
	 * @see ModelInstance#getTransform(Transform)
	 */
	@Override
	public final Mat4x4 getMatrix (Mat4x4 result)
	{
		return model.getMatrix(result);
	}

	/**
	 * Computes the transformation of the model instance into the specified transform.
	 * @see ModelInstance#getMatrix(Mat4x4)
	 */
	@Override
	public final Transform getTransform (Transform result)
	{
		return model.getTransform(result);
	}
	
	/**
	 * Sets the local transformation of the model instance.
	 */
	@Override
	public final void setTransform (Transform transform)
	{
		model.setTransform(transform);
	}
	
	/**
	 * @see ModelInstance#setTransform(Transform)
	 * @param transform The transform to apply on model instance.
	 */
	@Override
	public final void transform (Transform transform)
	{
		model.transform(transform);
	}
	
	/**
	 * @return Animator of the spline model instance.
	 */
	public final SplineAnimator getAnimator ()
	{
		return this.animator;
	}
	
	/**
	 * @param animator The animator to set to this model instance.
	 */
	public final void setAnimator (SplineAnimator animator)
	{
		this.animator = animator;
	}
}
