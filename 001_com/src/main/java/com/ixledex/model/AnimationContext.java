package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;

public final class AnimationContext {
	private final Model model;
	private AnimGraph animGraph;
	private boolean graphChanged;

	/** When set, the {@link #animGraph} is synced once with its animation on the next {@link #update(long)}. */
	boolean syncPending;

	AnimationContext(Model model) {
		this.model = model;
	}

	/**
	 * Gives the copy its own clone of the source graph and flags it changed, so the copy's first
	 * update reports a change.
	 */
	AnimationContext(Model model, AnimationContext from) {
		this.model = model;
		if (from.animGraph != null) {
			this.animGraph = from.animGraph.clone();
			graphChanged = true;
		}
	}

	/** Use the given animation to animate this {@link Model}. Passing null removes the animation graph. */
	public final void setAnimation(Animation animation) {
		if (animation != null)
			setAnimGraph(AnimGraph.create(animation));
		else
			setAnimGraph(null);
	}

	/** @return The actual played animation.<br>
	 *         Null if no animation is applied. */
	public final Animation getAnimation() {
		AnimNode node;
		String name;
		// Null when there is no graph, no key frame node or no animation name on that node;
		// otherwise the animation is looked up on the model by that name.
		return (name = (node = (animGraph == null) ? null : animGraph.getKeyFrameNode()) == null ? null : node.getAnimationName()) == null ? null : model.getAnimation(name);
	}

	public final Timeline getAnimationTimeline() {
		return animGraph == null ? null : animGraph.getTimeline();
	}

	/** Returns the current time of the key frame node of the animation graph. */
	public final double getAnimationContextTime() {
		// Requires a graph with a key frame node; with no graph set this throws
		// NullPointerException.
		return animGraph.getKeyFrameNode().getCurrentTime();
	}

	/** Set the key frame time of the animation graph.<br>
	 * Does nothing if no animation graph is set. */
	public final void setAnimationTime(float time) {
		if (animGraph == null) return;
		animGraph.setKeyFrameTime(time);
	}

	/** Use the given array of tracks to animate this model. Null or empty tracks remove the animation graph.
	 * 
	 * @param tracks The tracks
	 * @param animations The animations passed to the created graph.
	 * @param time The time passed to the created graph */
	public final void setTracks(AnimationTrack[] tracks, Animation[] animations, double time) {
		if (tracks == null || tracks.length <= 0)
			setAnimGraph(null);
		else
			setAnimGraph(AnimGraph.create(tracks, animations, time));
	}

	public final void setAnimGraph(AnimGraph newGraph) {
		// Only a different instance counts as a change, since identity is compared, not equality.
		graphChanged |= animGraph != newGraph;
		this.animGraph = newGraph;
	}

	public final boolean isAnimated() {
		return animGraph != null;
	}

	/** Called internally to update the animation graph.
	 * 
	 * @param time The time passed to the animation graph update
	 * @return true if the graph changed since the last update */
	public final boolean update(long time) {
		// The pending sync is consumed even when no graph is set, so it does not carry over to a
		// graph set later.
		boolean syncReset = syncPending;
		syncPending = false;
		if (animGraph != null) {
			if (syncReset) animGraph.syncAnimation();

			// The OR keeps a change flagged by setAnimGraph even when the graph update itself
			// reports none.
			graphChanged |= animGraph.update(model, time);
		}

		// The flag is cleared after reading, so each change is reported by exactly one update
		// call.
		boolean valueCache = graphChanged;
		graphChanged = false;
		return valueCache;
	}

	public final AnimGraph getAnimGraph() {
		return animGraph;
	}

}
