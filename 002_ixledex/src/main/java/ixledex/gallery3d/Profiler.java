package ixledex.gallery3d;

/**
 * Marks the profiled sections of a gallery frame.
 */
final class Profiler {
	private static final Profiler instance = new Profiler();

	static Profiler getInstance () {
		return instance;
	}

	private Profiler () {
	}
}
