package com.ixledex.spline;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.IUpdatable;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;

/**
 * Moves a transform along a {@link Spline}. The spline is played as an animation from its first
 * to its last control point time, through a track on a timeline.
 */
public class SplineAnimator implements IUpdatable {
	private final Spline spline;
	private final Animation animation = new Animation();
	private final AnimationTrack track = new AnimationTrack();
	private final Timeline timeline = new Timeline();
	private final AnimNode node;
	private boolean active;

	/** Plays the spline at the speed of its control point times. */
	public SplineAnimator(Spline spline) {
		this(spline, -1);
	}

	/**
	 * Plays the whole spline in duration seconds.
	 * 
	 * @param duration The duration, zero or less for the control point times.
	 */
	public SplineAnimator(Spline spline, float duration) {
		this.spline = spline;
		KeyFrame<ControlPoint> keys = spline.getControlPoints();
		animation.start = keys.isEmpty() ? 0 : keys.getTimeAt(0);
		animation.end = keys.getEndTime();
		if (duration > 0 && animation.end > animation.start)
			animation.speed = (animation.end - animation.start) / duration;
		track.useAnimation(animation);
		node = new AnimNode(animation, track);
	}

	/** Advances the timeline while active. Returns true if the animated time changed. */
	@Override
	public final boolean update(long deltaTime) {
		if (!active) return false;
		// Without loop, the timeline stops where the animation ends.
		timeline.setDuration(track.isLoop() ? -1 : track.toTimelineTime(animation, animation.end));
		boolean changed = timeline.update(deltaTime);
		return node.update(null, timeline) || changed;
	}

	/** Sets result to the spline transform at the current time. */
	public final Transform getTransform(Transform result) {
		if (spline.size() == 0) return result;
		double time = track.getTime(timeline, animation);
		if (time < 0) time = timeline.getTime() > track.getStartTime(animation) ? animation.end : animation.start;
		KeyFrame<ControlPoint> keys = spline.getControlPoints();
		int index0 = keys.getKeyIndexBefore((float) time);
		int index1 = MathFunc.min(index0 + 1, keys.size() - 1);
		float t0 = keys.getTimeAt(index0), t1 = keys.getTimeAt(index1);
		float t = t1 > t0 ? MathFunc.clamp((float) (time - t0) / (t1 - t0), 0, 1) : 0;
		spline.getTransform(result, index0, index1, t);
		return result;
	}

	public final Spline getSpline() {
		return spline;
	}

	public final AnimationTrack getTrack() {
		return track;
	}

	public final Timeline getTimeline() {
		return timeline;
	}

	public final AnimNode getNode() {
		return node;
	}

	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}
}
