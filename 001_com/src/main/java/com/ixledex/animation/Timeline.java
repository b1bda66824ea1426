/*
 * Tracks a playback time with an optional duration and a dirty flag that records whether the time
 * or duration has changed. update advances the time, clamps it to the duration, and returns and
 * clears that flag. The progression methods map the time to and from a fraction of the duration.
 */
package com.ixledex.animation;

public class Timeline implements IUpdatable {
	protected double time;
	private double duration;
	
	private boolean dirty;
	
	
	public Timeline() {
		// A duration of -1 means no end: update only clamps when the duration is 0 or more.
		duration = -1;
		dirty = true;
	}
	
	@Override
	public final Timeline clone() {
		Timeline timeline = new Timeline();
		timeline.set(this);
		return timeline;
	}
	
	public void set(final Timeline timeline) {
		time = timeline.time;
		duration = timeline.duration;
		dirty = true;
	}
	
	public final void setDuration(double duration) {
		if(this.duration != duration) {
			this.duration = duration;
			dirty = true;
		}
	}
	
	public final void setTime(final double time) {
		if(this.time != time) {
			this.time = time;
			dirty = true;
		}
	}
	
	public final float getTimeAsFloat() {
		return (float)time;
	}
	
	public final float getProgression() {
		if(duration <= 0) {
			return 0;
		}
		// The ratio is capped at 1, so a time of 3 with a duration of 2 gives 1 rather than 1.5.
		float c = (float)(time / duration);
		if (c > 1) c = 1;
		return c;
	}
	
	public final void setProgression(float progression) {
		setTime(duration <= 0 ? 0 : duration * progression);
	}
	
	public final boolean isAtEnd() {
		return duration > 0 && time >= duration;
	}

	@Override
	public final boolean update(long deltaTime) {
		// deltaTime is divided by 1000, so a delta of 16 adds 0.016 to the time.
		double ttime = (time + deltaTime / 1000.0);
		if(duration >= 0 && ttime > duration) {
			ttime = duration;
		}
		setTime(ttime);
    	// Reports whether the time or duration changed since the last update, including the change
    	// made just above, then clears the flag.
    	boolean bool = dirty;
    	dirty = false;
		return bool;
	}
	public double getTime() {
		return time;
	}
	public double getDuration() {
		return duration;
	}
	
	
	
	
}
