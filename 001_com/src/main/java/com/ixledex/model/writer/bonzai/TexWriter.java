/*
 * Writes textures only: the TEX header from JmfWriter.toOS with the texture-mode and no-flip
 * flags, then the unencoded channel-mode bytes and DDS header, then the pixel data through the
 * optional key and LZMA layers. Without a key or LZMA the header is TEX followed by 0x18.
 */
package com.ixledex.model.writer.bonzai;

import com.ixledex.IxleDex;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.io.Stream;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureWriterParam;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public final class TexWriter extends Dds {

	public static final String TEX_EXT = "TEX";

	public TexWriter() {
	}

	@Override
	public final boolean isReadSupported(Stream s) {
		return false;
	}

	@Override
	public final byte[] read(Stream s, DdsHeader h) throws IOException {
		throw new IOException();
	}

	@Override
	public final boolean isWriteSupported(Stream s) {
		String ext = s.getExtension();
		// The extension is matched regardless of case, so .tex and .TEX both qualify.
		return ext.toUpperCase().equals(TEX_EXT);
	}

	@Override
	public final void write(TextureWriterParam p, DdsHeader h, ITexture t, byte[] data) throws IOException {
		try (OutputStream stream = p.stream.openOut();
				OutputStream os = JmfWriter.toOS(stream, TEX_EXT, p.useLzmaCompression, p.encryptionKey,
						JmfWriter.VERSION_TEX_MODES | JmfWriter.VERSION_TEX_NOFLIP)) {
			try (IByteOutputStream out = IByteOutputStream.of(new FilterOutputStream(stream),
					ByteOrder.nativeOrder(), 126)) {
				int alphaTestThreshold = IxleDex.get().getTextureAlphaTestTreshold();
				// The modes are stored as enum ordinals, so reordering those enums changes the
				// files written.
				out.writeByte((byte) t.getRgbMode(alphaTestThreshold).ordinal());
				out.writeByte((byte) t.getAlphaMode(alphaTestThreshold).ordinal());
				h.write(out);
				// The flush pushes the header onto the raw stream before any data enters the key
				// and LZMA layers, which keeps the header ahead of the data.
				out.flush();
				try (IByteOutputStream dataOut = IByteOutputStream.of(os)) {
					dataOut.writeBytes(data, 0, data.length);
				}
			}
		}
	}

	@Override
	public final void storeChannelModes(ITexture outputTexture, ITexture inputTexture) {
		// Uses the same alpha-test threshold as write, so the stored modes match what write
		// records.
		int alphaTestThreshold = IxleDex.get().getTextureAlphaTestTreshold();
		outputTexture.setChannelMode(inputTexture.getRgbMode(alphaTestThreshold),
				inputTexture.getAlphaMode(alphaTestThreshold));
	}

	@Override
	public final boolean isAllowFlip() {
		return false;
	}
}
