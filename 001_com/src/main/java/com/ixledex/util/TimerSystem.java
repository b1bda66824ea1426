package com.ixledex.util;

/**
 * Frame timer: update() is called once a frame and takes the time of that frame.
 */
public class TimerSystem
{
	private final long startMillis;
	private long timeMillis;
	private long timePassedMillis;

	private float fps;
	private int frames;
	private long fpsStartMillis;

	public TimerSystem()
	{
		this.startMillis = System.currentTimeMillis();
		this.timeMillis = startMillis;
		this.fpsStartMillis = startMillis;
	}

	public final void update()
	{
		final long now = System.currentTimeMillis();
		this.timePassedMillis = now - this.timeMillis;
		this.timeMillis = now;
		// The frame rate is counted over periods of at least one second.
		++this.frames;
		final long period = now - this.fpsStartMillis;
		if(period >= 1000L)
		{
			this.fps = this.frames * 1000f / period;
			this.frames = 0;
			this.fpsStartMillis = now;
		}
	}

	/** The time of the last update. */
	public final long getTimeMillis()
	{return this.timeMillis;}

	/** The time between the last two updates. */
	public final long getTimePassedMillis()
	{return this.timePassedMillis;}

	public final long getTimeSinceStartMillis()
	{return this.timeMillis - this.startMillis;}

	/** Frames per second over the last full second. */
	public final float getFPS()
	{return this.fps;}
}
