/*
 * Process-wide holder for one IWorker: get returns the single instance, setWorker stores a
 * reference and getWorker hands it back, which is null until something has been set.
 */
package com.ixledex.procedural.util;

import com.ixledex.threading.IWorker;

public final class ProceduralThreading {
	private final static ProceduralThreading INSTANCE = new ProceduralThreading();

	// ---------------------------------------------------

	private IWorker worker;

	// ---------------------------------------------------

	private ProceduralThreading() {
	}

	public final static ProceduralThreading get() {
		return INSTANCE;
	}

	public final void setWorker(IWorker worker) {
		this.worker = worker;
	}

	public final IWorker getWorker() {
		return worker;
	}
}
