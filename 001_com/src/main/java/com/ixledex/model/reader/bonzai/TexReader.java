/*
 * Reads a DDS texture held in a tex container. The shared header check yields the flag byte, the
 * optional mode bytes and the DDS header are read without decryption, and the remaining pixel data
 * goes through JmfReader's cipher and LZMA layers. The flip flag is stored on each read and
 * reported by isAllowFlip, so it reflects the last stream read. Writing is refused.
 */
package com.ixledex.model.reader.bonzai;

import com.ixledex.IxleDex;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.util.Reflection;

import lombok.SneakyThrows;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteOrder;

public final class TexReader extends Dds {

	public static final String TEX_EXT = "tex";

	private boolean noFlip;

	@Override
	public final boolean isReadSupported(Stream stream) {
		return TEX_EXT.equalsIgnoreCase(stream.getExtension());
	}

	@Override
	@SneakyThrows
	public final byte[] read(Stream stream, Dds.DdsHeader header) throws IOException {
		// A key is requested for every file, encrypted or not; toIs leaves it unused when the flag
		// byte sets no cipher.
		final byte[] key = IxleDex.get().requestKey(stream);
		try(InputStream is = stream.open()) {
			final int version = JmfReader.readHeader(is, TEX_EXT.toUpperCase());
			final boolean versionTexModes = (version & JmfReader.VERSION_TEX_MODES) != 0;
			noFlip = (version & JmfReader.VERSION_TEX_NOFLIP) != 0;
			// 124 byte DDS header, preceded by the two mode bytes when present
			final int limitSize = 124 + (versionTexModes ? 2 : 0);
			// FilterInputStream's constructor is protected, so it is created reflectively; the
			// wrapper reads from is, which then continues at the pixel data for toIs.
			try(IByteInputStream dis = IByteInputStream.of(Reflection.newInstance(Reflection.getConstructor(FilterInputStream.class, InputStream.class), is), ByteOrder.nativeOrder(), limitSize)) {
				if(versionTexModes) {
					// Each mode byte is used as an index into the enum values.
					header.rgb = TextureID.RgbMode.values()[dis.readByte()];
					header.alpha = TextureID.AlphaMode.values()[dis.readByte()];
				}
				header.read(dis);
				try(InputStream cis = JmfReader.toIs(is, key, stream, version)) {
					return Stream.readFully(cis);
				}
			} catch(IllegalAccessException | InvocationTargetException | InstantiationException e) {
				throw new IOException(e);
			}
		} finally {
			stream.close();
		}
	}

	@Override
	public final boolean isAllowFlip() {
		return !noFlip;
	}

	@Override
	public final boolean isWriteSupported(Stream stream) {
		return false;
	}

	@Override
	public final void write(TextureWriterParam textureWriterParam, Dds.DdsHeader ddsHeader, ITexture texture, byte[] key) throws IOException {
		throw new IOException();
	}

}
