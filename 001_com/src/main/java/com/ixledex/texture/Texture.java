package com.ixledex.texture;

/**
 * A named, reference-counted handle on a texture. The TextureID is set once the texture is on the
 * GL side and may be replaced on reload; get() is null until then.
 */
public class Texture {

	public final String name;

	private volatile TextureID id;

	private int refCount;

	public Texture(String name) {
		this.name = name;
	}

	/**
	 * An unnamed handle on an existing texture object.
	 */
	public Texture(TextureID id) {
		this(id != null ? id.getName() : null);
		this.id = id;
	}

	@Override
	public String toString() {
		return "Texture(" + name + ", " + id + ")";
	}

	public TextureID get() {
		return id;
	}

	public void set(TextureID id) {
		this.id = id;
	}

	public synchronized void use() {
		refCount++;
	}

	public synchronized void release() {
		if (refCount > 0) {
			refCount--;
		}
	}

	public synchronized int getRefCount() {
		return refCount;
	}
}
