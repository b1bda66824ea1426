/*
 * Holds the requested settings for an OpenGL display and context: API flavour and version, vSync,
 * colour, depth, stencil and accumulation bit counts, multisampling and a few switches. Each field
 * is a plain value with a getter and a setter that does no validation, so callers set what they
 * need before the settings are read. Two helpers change several fields at once: setDefaultOpenGLEs
 * for a smaller colour and depth layout, and setVSyncMode for the coupled vSync flags.
 */
package com.ixledex.opengl;

/** flags for opengl display configuration */
public final class DisplayCapabilities {
	// open gl api version
	private boolean glEsApi					= false;
	/**
	 * Zero until setGLApiVersion is called; nothing in this class derives it from glEsApi or from
	 * the auto-detect flag.
	 */
	private int			glApiVersion				= 0;
	/**
	 * Has no initializer, so it starts false.
	 */
	private boolean glApiVersionAutoDetect;

	// vSync
	private boolean	forceVSync				= true;
	/**
	 * Starts true, as forceVSync does. setVSyncMode writes this only when forcing is on, while
	 * setVSync writes it unconditionally.
	 */
	private boolean	vSync							= true;

	// buffers and stencil
	private int			numDepthBits			= 24;
	/**
	 * The defaults describe an 8-8-8 colour buffer with no alpha, a 24-bit depth buffer, and no
	 * stencil or accumulation bits.
	 */
	private int			numRedBits				= 8;
	private int			numGreenBits			= 8;
	private int			numBlueBits				= 8;
	private int			numAlphaBits			= 0;
	private int			numStencilBits		= 0;
	private int			numAccumRedBits		= 0;
	private int			numAccumGreenBits	= 0;
	private int			numAccumBlueBits	= 0;
	private int			numAccumAlphaBits	= 0;

	private int			numSamples				= 0;
	private boolean	hardwareAcceleration	= true;
	private boolean	opaque						= true;
	/**
	 * This field and createLoaderContext have no initializer, so both start false.
	 */
	private boolean	useNvCsaa;
	private boolean	createLoaderContext;

	/**
	 * Switches colour to 5-6-5 bits, which is 16 bits per pixel, and depth to 16 bits. Alpha,
	 * stencil, accumulation and glEsApi are left unchanged, so setGLEsApi must still be called on
	 * its own.
	 */
	public final void setDefaultOpenGLEs () {
		numRedBits = 5;
		numGreenBits = 6;
		numBlueBits = 5;
		numDepthBits = 16;
	}

	/** sets the vSync options; the given vSync value is only applied when vSync is forced.
	 * 
	 * @param forceVSync - whether vSync is forced (default: true)
	 * @param vSyncValue - vSync value, applied only if forceVSync is true (default: true) */
	public final void setVSyncMode (final boolean forceVSync, final boolean vSyncValue) {
		// The flag is stored before the test, so a call with forceVSync false clears forcing but
		// leaves vSync at its previous value. From the defaults, setVSyncMode(false, false) gives
		// forceVSync false while vSync stays true.
		this.forceVSync = forceVSync;
		if (this.forceVSync) {
			vSync = vSyncValue;
		}
	}

	public final boolean isGLEsApi () {
		return glEsApi;
	}

	public final int getGLApiVersion () {
		return glApiVersion;
	}

	public final boolean isGLApiVersionAutoDetect () {
		return glApiVersionAutoDetect;
	}
	
	public final boolean isForceVSync () {
		return forceVSync;
	}

	public final boolean isVSync () {
		return vSync;
	}

	public final int getNumDepthBits () {
		return numDepthBits;
	}

	public final int getNumRedBits () {
		return numRedBits;
	}

	public final int getNumGreenBits () {
		return numGreenBits;
	}

	public final int getNumBlueBits () {
		return numBlueBits;
	}

	public final int getNumAlphaBits () {
		return numAlphaBits;
	}

	public final int getNumStencilBits () {
		return numStencilBits;
	}

	public final int getNumAccumRedBits () {
		return numAccumRedBits;
	}

	public final int getNumAccumGreenBits () {
		return numAccumGreenBits;
	}

	public final int getNumAccumBlueBits () {
		return numAccumBlueBits;
	}

	public final int getNumAccumAlphaBits () {
		return numAccumAlphaBits;
	}

	public final int getNumSamples () {
		return numSamples;
	}

	public final boolean isHardwareAcceleration () {
		return hardwareAcceleration;
	}

	public final boolean isOpaque () {
		return opaque;
	}

	public final boolean isUseNvCsaa () {
		return useNvCsaa;
	}

	public final boolean isCreateLoaderContext () {
		return createLoaderContext;
	}

	public final void setGLEsApi (final boolean glEsApi) {
		this.glEsApi = glEsApi;
	}
	
	public final void setGLApiVersion (final int value) {
		this.glApiVersion = value;
	}

	public final void setGLApiVersionAutoDetect (final boolean value) {
		this.glApiVersionAutoDetect = value;
	}

	/**
	 * Unlike setVSyncMode, this changes only the forcing flag and leaves vSync alone.
	 */
	public final void setForceVSync (final boolean value) {
		this.forceVSync = value;
	}

	public final void setVSync (final boolean value) {
		this.vSync = value;
	}

	/** @param value - number of bits in depth buffer */
	public final void setNumDepthBits (final int value) {
		// Stored as given with no range check, as in every bit-count and sample setter below.
		this.numDepthBits = value;
	}

	/** @param value - number of bits for red component */
	public final void setNumRedBits (final int value) {
		this.numRedBits = value;
	}

	/** @param value - number of bits for green component */
	public final void setNumGreenBits (final int value) {
		this.numGreenBits = value;
	}

	/** @param value - number of bits for blue component */
	public final void setNumBlueBits (final int value) {
		this.numBlueBits = value;
	}

	/** @param value - number of bits for alpha component */
	public final void setNumAlphaBits (final int value) {
		this.numAlphaBits = value;
	}

	public final void setNumStencilBits (final int value) {
		this.numStencilBits = value;
	}

	public final void setNumAccumRedBits (final int value) {
		this.numAccumRedBits = value;
	}

	public final void setNumAccumGreenBits (final int value) {
		this.numAccumGreenBits = value;
	}

	public final void setNumAccumBlueBits (final int value) {
		this.numAccumBlueBits = value;
	}

	public final void setNumAccumAlphaBits (final int value) {
		this.numAccumAlphaBits = value;
	}

	public final void setNumSamples (final int value) {
		this.numSamples = value;
	}

	public final void setHardwareAcceleration (final boolean value) {
		this.hardwareAcceleration = value;
	}

	public final void setOpaque (final boolean value) {
		this.opaque = value;
	}

	public final void setUseNvCsaa (final boolean value) {
		this.useNvCsaa = value;
	}

	public final void setCreateLoaderContext (final boolean value) {
		this.createLoaderContext = value;
	}
}
