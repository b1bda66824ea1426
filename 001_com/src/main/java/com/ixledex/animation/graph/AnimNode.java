package com.ixledex.animation.graph;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.Timeline;
import com.ixledex.model.Model;

/**
 * Plays one animation of the model along the graph timeline, through an {@link AnimationTrack}.
 * The animation is found on the model by its name.
 */
public class AnimNode extends GraphNode {
	private String animationName;
	private AnimationTrack track = new AnimationTrack();

	private Animation animation;
	private boolean resolve = true;
	private double currentTime = -1;
	private float currentSpeed;
	private float currentWeight;

	public AnimNode() {
	}

	public AnimNode(Animation animation, AnimationTrack track) {
		this.animation = animation;
		this.animationName = animation == null ? null : animation.name;
		if (track != null) this.track = track;
	}

	/**
	 * Computes the animation time, speed and weight at the timeline time.
	 * 
	 * @return true if the time or the weight changed
	 */
	public final boolean update(Model model, Timeline timeline) {
		if (resolve || animation == null) {
			Animation found = (animationName != null && model != null) ? model.getAnimation(animationName) : null;
			if (found != null) animation = found;
			resolve = false;
		}
		if (animation == null) return false;
		double time = track.getTime(timeline, animation);
		float weight = track.getWeight(timeline, time);
		currentSpeed = track.getSpeed(timeline, time);
		boolean changed = time != currentTime || weight != currentWeight;
		currentTime = time;
		currentWeight = weight;
		return changed;
	}

	/** Reads the animation time at the timeline time at once; the timeline reports the change on its next update. */
	final void seek(Timeline timeline) {
		currentTime = track.getTime(timeline, animation);
	}

	/** The animation is looked up again by its name on the next update. */
	final void sync() {
		resolve = true;
	}

	public final String getAnimationName() {
		return animationName;
	}

	public final void setAnimationName(String animationName) {
		this.animationName = animationName;
		resolve = true;
	}

	public final AnimationTrack getTrack() {
		return track;
	}

	public final void setTrack(AnimationTrack track) {
		this.track = track;
	}

	/** The played animation, null until found. */
	public final Animation getAnimation() {
		return animation;
	}

	/** Animation time of the last update, -1 while the track is not playing. */
	public final double getCurrentTime() {
		return currentTime;
	}

	public final float getCurrentSpeed() {
		return currentSpeed;
	}

	public final float getCurrentWeight() {
		return currentWeight;
	}
}
