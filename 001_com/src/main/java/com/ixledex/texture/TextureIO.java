package com.ixledex.texture;

import app.engine.ImageIoTextureIO;
import app.engine.PsdTextureIO;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registry of texture readers and writers. DDS, PSD and the ImageIO formats are registered by
 * default; a later registration is asked first.
 */
public final class TextureIO {

	/** Decode JPEG files through the AWT toolkit, which also reads CMYK JPEGs. */
	public static boolean JPG_CMYK_SUPPORT = true;

	private static final TextureIO INSTANCE = new TextureIO();

	private final List<ITextureIO> ios = new ArrayList<>();

	public static TextureIO get() {
		return INSTANCE;
	}

	private TextureIO() {
		register(ImageIoTextureIO.class);
		register(PsdTextureIO.class);
		register(Dds.class);
	}

	/**
	 * Creates the IO with its no-argument constructor. Returns false if that class is already
	 * registered.
	 */
	public synchronized boolean register(Class<? extends ITextureIO> ioClass) {
		for (ITextureIO io : ios) {
			if (io.getClass() == ioClass) {
				return false;
			}
		}
		try {
			ios.add(0, ioClass.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(ioClass.getName(), e);
		}
		return true;
	}

	public synchronized boolean unregister(Class<? extends ITextureIO> ioClass) {
		return ios.removeIf(io -> io.getClass() == ioClass);
	}

	private synchronized ITextureIO find(Stream stream, boolean read) {
		for (ITextureIO io : ios) {
			if (read ? io.isReadSupported(stream) : io.isWriteSupported(stream)) {
				return io;
			}
		}
		return null;
	}

	/**
	 * Returns null, logging why, when no reader takes the stream or reading fails.
	 */
	public ITexture readTexture(Stream stream) {
		final ITextureIO io = find(stream, true);
		if (io == null) {
			Log.printf("No texture reader for %s\n", stream);
			return null;
		}
		// The stream is opened here: readers that open it again get the same open stream.
		try {
			stream.open();
			return io.readTexture(stream);
		} catch (IOException e) {
			Log.printStack(e, "Texture not read: " + stream);
			return null;
		} finally {
			stream.close();
		}
	}

	public void writeTexture(TextureWriterParam param, ITexture texture) throws IOException {
		final ITextureIO io = find(param.stream, false);
		if (io == null) {
			throw new IOException("No texture writer for " + param.stream);
		}
		io.writeTexture(param, texture);
	}
}
