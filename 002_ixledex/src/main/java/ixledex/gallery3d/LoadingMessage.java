package ixledex.gallery3d;

/**
 * Texts shown on a room while it loads or when it failed; labels take them as text objects.
 */
enum LoadingMessage {
	loading("Loading"),
	loadingWaitX("Please wait"),
	errorX("Loading error");

	private final String text;

	private LoadingMessage (String text) {
		this.text = text;
	}

	@Override
	public String toString () {
		return text;
	}
}
