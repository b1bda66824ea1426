package com.ixledex.gamekit;

/**
 * A failure raised by a game object, carrying the object it came from.
 */
public class GameObjectException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient GameObject source;

	public GameObjectException(Throwable cause, GameObject source) {
		super(source + ": " + cause, cause);
		this.source = source;
	}

	public final GameObject getSource() {
		return source;
	}
}
