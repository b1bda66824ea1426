package com.ixledex.model.asset;

/**
 * Names an asset of an {@link AssetManager} library. Keys with the same name are equal.
 */
public final class AssetKey {
	private final String name;

	public AssetKey(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	@Override
	public final boolean equals(Object obj) {
		return obj instanceof AssetKey && java.util.Objects.equals(name, ((AssetKey) obj).name);
	}

	@Override
	public final int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public final String toString() {
		return name;
	}
}
