package com.ixledex.animation;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;

/**
 * A track that plays an animation along a timeline, with an optional loop, a time offset and speed and weight keys.
 */
public class AnimationTrack {

	/** Delay in-between the timeline start and the track start. */
	private float timeOffset;

	/** Duration in between end of this animation and the iteration. Could be zero or greater */
	private float loopPause;

	/** Whether to loop the animation when reaching iteration end. */
	private boolean loop;

	/** The playing speed of the animation. */
	private KeyFrame<Percent> speedKeys;

	/** The weight of the animation. */
	private KeyFrame<Percent> weightKeys;

	private final KeyRange<Percent> keyRange = new KeyRange<>();
	private final Percent percent = new Percent();

	public AnimationTrack() {
		this.timeOffset = 0;
		this.loop = false;
		this.speedKeys = null;
		this.weightKeys = null;
	}

	/**
	 * Sets the time offset and loop state from an animation.
	 * 
	 * @param animation
	 *            or null to reset the time offset and disable the loop
	 */
	public final void useAnimation(Animation animation) {
		if (animation != null) {
			// Makes getStartTime return 0, so the track starts at timeline time 0. E.g. start 3
			// gives an offset of -3.
			this.timeOffset = -animation.start;
			this.loop = animation.isLoop();
		} else {
			this.timeOffset = 0;
			this.loop = false;
		}
	}

	/**
	 * Typically used to update the overall node transform or morph state used in the current frame. May return -1 in
	 * case the track is not active for given animation.
	 */
	public final double getTime(Timeline timeline, Animation animation) {
		double time = toAnimationTime(animation, timeline.getTime());
		// -1 marks the track as inactive, and getSpeed and getWeight then return 0.
		if (time < animation.start) return -1;
		if (time <= animation.end) return time;

		// Check out of the loop
		if (!loop) {
			// A tiny tolerance past end still returns end, so a non-looping track keeps its last
			// frame despite rounding. Beyond that tolerance it returns -1.
			if (time < animation.end + 0.000001) {
				return animation.end;
			} else {
				return -1;
			}
		}

		final float timelineLoop = animation.end + animation.loopDuration;
		// A negative loop pause counts as no pause.
		final float dnt = MathFunc.max(loopPause, 0);
		if (time > timelineLoop) {
			// E.g. start 0, end 10, loop 4, with no loopDuration or pause: time 13 maps to 4 + (13
			// - 10) % 6 = 7.
			time = animation.getLoopTime() + (time - (timelineLoop + dnt)) % (animation.getLengthInLoop() + dnt);
			if (time > timelineLoop || time < animation.getLoopTime()) {
				time = animation.getLoopTime();
			}
		}

		return time;
	}

	/**
	 * @return usually the actual playing speed of a node in the hierarchy in the current frame
	 */
	public final float getSpeed(Timeline timeline, double animationTime) {
		double timelineTime = timeline.getTime();
		// The speed keys are sampled at timeline time, not animation time.
		return animationTime == -1 ? 0 : getSpeedAt(timelineTime);
	}

	/**
	 * @return usually the actual blending weight of a node in the hierarchy in the current frame
	 */
	public final float getWeight(Timeline timeline, double animationTime) {
		double timelineTime = timeline.getTime();
		if (animationTime == -1) return 0;

		if (weightKeys != null) {
			weightKeys.getKeyRange(keyRange, (float) timelineTime);
			keyRange.getValue(percent);
			return percent.get();
		} else {
			return 1;
		}
	}

	/** Convert timeline animation time to this track local animation time. */
	public final double toAnimationTime(Animation animation, double time1) {
		final double trackStart = getStartTime(animation);
		double time0 = trackStart;
		double anim0 = 0;
		double anim1 = time1 - time0;
		// !(x > 0) also catches NaN. Up to the track start, speed keys are ignored, and with a
		// positive speed the result is at most animation.start.
		if (!(anim1 > 0)) {
			// Before the track start, the elapsed time is used without the speed keys
			return animation.start + anim1 * animation.speed;
		}

		if (speedKeys == null || speedKeys.isEmpty()) {
			anim1 = anim0 + (time1 - time0);
		} else {
			anim1 = anim0;
			int index1 = speedKeys.getKeyIndexBefore((float) time0);
			int index2 = speedKeys.getKeyIndexAfter((float) time1);

			double time = time0;
			float lastTime = speedKeys.getTimeAt(index1);
			float percent = speedKeys.getValueAt(index1).get();

			// Before the first speed key, that key's speed holds.
			if (time0 < lastTime) {
				double duration = lastTime - time0;
				anim1 += duration * percent;
				time += duration;
			}

			for (int index = index1; index < index2; ++index) {

				final float keyTime = speedKeys.getTimeAt(index + 1);
				final float nextPercent = speedKeys.getValueAt(index + 1).get();

				// Compute the sub-key range
				double t1 = Math.max(lastTime, time);
				double t2 = Math.min(keyTime, time1);
				double duration = t2 - t1;

				// Integrate the interpolated percent along duration
				anim1 += duration * (percent + (nextPercent - percent) * (t1 + t2 - lastTime * 2f) / (2f * (keyTime - lastTime)));

				time += duration;
				lastTime = keyTime;
				percent = nextPercent;
			}

			// After the last key, its speed holds until time1.
			anim1 += (time1 - time) * percent;
		}

		return animation.start + anim1 * animation.speed;
	}

	/** Convert this track local animation time to timeline animation time. */
	public final double toTimelineTime(Animation animation, double timeAnimation) {
		final double targetTime = (timeAnimation - animation.start) / animation.speed;

		final double timeStart = getStartTime(animation);
		double timeRound = timeStart;
		double timeTarget = targetTime + 0;
		// Without speed keys, the timeline time is the track start plus the animation elapsed time
		// with animation.speed divided out.
		if (speedKeys == null || speedKeys.isEmpty()) {
			return timeStart + targetTime;
		}

		double time = 0;
		while (time < timeTarget) {
			final int index = speedKeys.getKeyIndexBefore((float) timeRound);
			int index2 = speedKeys.getKeyIndexAfter((float) timeRound);
			float keyTime = speedKeys.getTimeAt(index);
			float p1 = speedKeys.getValueAt(index).get();
			// When sitting exactly on a key, index2 moves to the next key so the segment starting
			// here is used. At the last key it stays put, and the constant branch below applies.
			if (index == index2 && timeRound == keyTime) {
				index2 = MathFunc.min(index2 + 1, speedKeys.size - 1);
			}
			if (index == index2 && timeRound >= keyTime) {
				// last constant value
				if (p1 == 0) {
					break;
				}
				timeRound += (timeTarget - time) / p1;
				time = timeTarget;
				continue;
			} else if (index == index2 && timeRound < keyTime) {
				// first constant value
				if (p1 == 0) {
					break;
				}
				double duration = time + (keyTime - timeRound) * p1;
				if (duration > timeTarget) {
					timeRound += (keyTime - timeRound) * ((timeTarget - time) / (duration - time));
					time = timeTarget;
				} else {
					timeRound = keyTime;
					time = duration;
				}
				continue;
			}

			final float nextKeyTime = speedKeys.getTimeAt(index2);
			final float p2 = speedKeys.getValueAt(index2).get();
			// With zero speed the target is never reached, so the loop stops and returns the
			// timeline time reached so far. The same holds for the two constant branches above.
			if (p1 == 0 && p2 == 0) {
				break;
			}

			// Compute the sub-key range
			double timeStart2 = Math.max(keyTime, timeRound);
			double timeEnd = nextKeyTime;
			double p3 = p1 + (p2 - p1) * (timeStart2 - keyTime) / (nextKeyTime - keyTime);
			// The speed p3 at timeRound and p2 at the next key are averaged to find the animation
			// time reached at that key.
			double duration = time + (timeEnd - timeRound) * ((p2 + p3) / 2);
			if (duration > timeTarget) {
				// Solve the remaining time on the linear speed curve
				double timeRemaining = timeTarget - time;
				float slope = (p2 - p1) / (nextKeyTime - keyTime);
				float b = p1 - slope * keyTime;
				if (slope == 0) {
					timeRound += (timeEnd - timeRound) * (timeRemaining / (duration - time));
				} else {
					float a2 = 2 * b / slope;
					// Integrating slope*t + b from timeRound to t and setting it equal to
					// timeRemaining gives t² + a2*t - (timeRound² + a2*timeRound +
					// 2*timeRemaining/slope) = 0, where a2 = 2b/slope. delta is the discriminant
					// of that equation.
					float delta = a2 * a2 - 4 * -(float) (timeRound * timeRound + a2 * timeRound + 2 * timeRemaining / slope);
					if (delta == 0) {
						timeRound = (float) -a2 / 2;
					} else if (delta > 0) {
						float root1 = MathFunc.sqrt(delta);
						float tmin = (-a2 - root1) / 2;
						float tmax = (-a2 + root1) / 2;
						// The root inside (timeRound, timeEnd) is preferred; otherwise the larger
						// root is used.
						if (tmin > timeRound && tmin < timeEnd) {
							timeRound = tmin;
						} else {
							timeRound = tmax;
						}
					} else {
						// With no real root, this falls back to the same proportional step used
						// for a flat slope.
						timeRound += (timeEnd - timeRound) * (timeRemaining / (duration - time));
					}
				}
				time = timeTarget;
			} else {
				time = duration;
				timeRound = nextKeyTime;
			}
		}

		return timeRound;
	}

	/** The moment of the timeline where the track starts. */
	public final float getStartTime(Animation animation) {
		return timeOffset + animation.start;
	}

	/* Getters and setters **/

	/** @return Keys giving the playing speed of the animation along the timeline. */
	public final KeyFrame<Percent> getSpeed() {
		return this.speedKeys;
	}

	public final void setSpeed(KeyFrame<Percent> speedKeys) {
		this.speedKeys = speedKeys;
	}

	public final void setSpeed(float speed) {
		KeyFrame<Percent> frame;
		// A speed of exactly 1 is stored as no keys, which getSpeedAt treats as a constant 1. Any
		// other speed becomes a single key at time 0.
		if (speed == 1) {
			frame = null;
		} else {
			frame = new KeyFrame<Percent>(1);
			frame.insert(0, new Percent(speed));
		}
		this.speedKeys = frame;
	}

	public final float getSpeedAt(double timelineTime) {
		if (speedKeys == null || speedKeys.isEmpty()) return 1;
		speedKeys.getKeyRange(keyRange, (float) timelineTime);
		keyRange.getValue(percent);
		return percent.get();
	}

	/** @return Keys giving the weight of the animation along the timeline. */
	public final KeyFrame<Percent> getWeight() {
		return this.weightKeys;
	}

	public final void setWeight(KeyFrame<Percent> weightKeys) {
		this.weightKeys = weightKeys;
	}

	public final void setWeight(float weight) {
		KeyFrame<Percent> frame;
		// A weight of exactly 1 is stored as no keys, which getWeightAt treats as a constant 1.
		if (weight == 1) {
			frame = null;
		} else {
			frame = new KeyFrame<Percent>(1);
			frame.insert(0, new Percent(weight));
		}
		this.weightKeys = frame;
	}

	public final float getWeightAt(double timelineTime) {
		if (weightKeys == null || weightKeys.isEmpty()) return 1;
		weightKeys.getKeyRange(keyRange, (float) timelineTime);
		keyRange.getValue(percent);
		return percent.get();
	}

	/** @return True if the animation keeps looping when the end is reached. */
	public final boolean isLoop() {
		return this.loop;
	}

	public final void setLoop(boolean loop) {
		this.loop = loop;
	}

	public final float getTimeOffset() {
		return this.timeOffset;
	}

	public final void setTimeOffset(float timeOffset) {
		this.timeOffset = timeOffset;
	}

	public final float getLoopPause() {
		return this.loopPause;
	}

	public final void setLoopPause(float loopDuration) {
		this.loopPause = loopDuration;
	}
}
