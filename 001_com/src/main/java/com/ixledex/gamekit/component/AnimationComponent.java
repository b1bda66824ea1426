/*
 * Animation setup for a GameObject whose renderable is a ModelComponent. Once the model instance
 * loads, init installs the optional anim graph, gives the model its own copy of the skeleton, and
 * loads each motion into the model. After each motion loads, the optional motionLoad listeners are
 * notified. selectMotionOnLoad builds on those notifications to make one motion's animation
 * current.
 */
package com.ixledex.gamekit.component;

import com.ixledex.animation.Animation;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.model.asset.OnLoadListener;

public final class AnimationComponent implements IComponent
{
	@SerializableField(value = "Animations", desc = "")
	public AsyncMotion[] motions;
	@SerializableField(value = "Anim graph", desc = "")
	public AnimGraph animGraph;
	
	private OnLoad<AsyncMotion[]> motionLoad;
	
	/**
	 *  Owner gameObject
	 */
	private GameObject gameObject;

	@Override
	public final void init(GameObject gameObject)
	{
		this.gameObject = gameObject;		
		
		// Without a model renderable there is nothing to animate, so both fields are ignored.
		if(gameObject.renderable instanceof ModelComponent == false)
			return;
		
		ModelComponent modelComponent = (ModelComponent)gameObject.renderable;

		modelComponent.modelInstance.onLoad((mi) ->
		{
			Model model = mi.getInternalModelIfLoaded();
			
			if(animGraph != null)
				model.getAnimationContext().setAnimGraph(animGraph);
			
			if(motions != null)
			{
				// The skeleton is duplicated before motions are loaded, so the model gets its own
				// skeleton instance instead of the one it referenced.
				if(model.skeleton != null)
					model.skeleton = model.skeleton.duplicate();

				for(AsyncMotion m : motions)
				{
					m.get();
					m.onLoad((motion) ->
					{
						motion.load(model);
						// Listeners get the whole motions array each time any single motion
						// finishes, so they fire once per motion and must check which entries are
						// ready themselves.
						if(motionLoad != null)
							motionLoad.fireProgressLoad(motions);
					});
				}

			}

		});
	}

	@Override
	public final GameObject getGameObject()
	{
		return gameObject;
	}

	@Override
	public final void start()
	{
		//do nothing
	}

	@Override
	public final void onActivate()
	{
		//do nothing
	}

	@Override
	public final void onDeactivate()
	{
		//do nothing
	}

	@Override
	public final void onDestroy()
	{
		//do nothing
	}
	
	public final void update(long delta)
	{
		//do nothing
	}

	/**
	 * The OnLoad holder is created lazily on the first listener. The method is synchronized so
	 * that two concurrent first registrations do not each create a holder.
	 */
	public final synchronized void addOnMotionLoadListener(OnLoadListener<AsyncMotion[]> onMotionLoad)
	{
		if(motionLoad == null)
			motionLoad = new OnLoad<>();
		
		motionLoad.addOnLoadListener(onMotionLoad);
	}
	
	/**
	 * index must be below anim.motions.length, and motions must be non-null because its length is
	 * read here. The listener returns early while motions[index] has no motion yet, and acts once
	 * it does.
	 */
	public static void selectMotionOnLoad(ModelComponent model, AnimationComponent anim, int index)
	{
		if(anim.motions.length <= index)
			throw new IllegalArgumentException();
		
		anim.addOnMotionLoadListener(motions -> 
		{
			Motion motion = motions[index].get();
			if(motion == null)
				return;
			
			model.modelInstance.onLoad((mi) ->
			{
				Model m = mi.getInternalModelIfLoaded();
				// The model's animation is looked up by the loaded motion's animation name and set
				// as current on the model's animation context.
				Animation animation = m.getAnimation(motion.animation.name);

				m.getAnimationContext().setAnimation(animation);
			});
		});
	}

}
