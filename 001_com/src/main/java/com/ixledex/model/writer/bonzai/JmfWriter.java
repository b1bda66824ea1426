/*
 * Writes a model as a JMF file: a plain header made of the upper-case extension and a flags byte,
 * then the model data passed through optional key and LZMA layers. When a motions folder is set,
 * animations are first split into separate JAF files and removed from the model. The JAF, JLF and
 * TEX writers also use toOS, so a change to its header or layer order changes all of those
 * formats.
 */
package com.ixledex.model.writer.bonzai;

import app.engine.BlockXorOutputStream;
import cipher.BlockReverseOutputStream;

import com.ixledex.animation.Animation;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.model.writer.WriterSettings;
import com.ixledex.util.Reflection;

import java.io.IOException;
import java.io.OutputStream;

public final class JmfWriter implements IModelWriter {

	/**
	 * These are extra flag bits that TexWriter ORs into the header byte; they do not overlap the
	 * 0x1, 0x2 and 0x4 bits set in toOS.
	 */
	protected static final int VERSION_TEX_MODES = 0x08;

	protected static final int VERSION_TEX_NOFLIP = 0x10;

	public JmfWriter() {
	}

	@Override
	public final void write(Model m, ModelWriterSettings settings) throws IOException {
		settings.preProcessBeforeTexture(m);
		TextureWriter textureWriter = TextureWriter.create(settings, m, true, -1);
		settings.preProcessAfterTexture(m);
		final Stream s = settings.stream;
		try (OutputStream stream = s.openOut()) {
			settings.fireStreamAccess_(s);
			if (settings.motionsDir != null) {
				// The loop runs from the last animation down, so removeAnimation(i) only shifts
				// entries that were already visited; with three animations, index 2 is removed
				// before 1 and 0 are read.
				for (int i = m.getNumAnimations() - 1; i >= 0; i--) {
					Animation a = m.getAnimation(i);
					Motion mo = Utils.extractMotion(m, a);
					if (mo != null) {
						// The animation is removed once its motion is written. A failed write
						// keeps it in the model and fails the whole write.
						String name = (new Stream(a.name)).getName();
						// The motion file takes the name part of the animation name plus .jaf
						// inside motionsDir, and uses the same compression and key as the model.
						Stream motionStream = new Stream(settings.motionsDir.getPath(), name + ".jaf");
						WriterSettings ws = new WriterSettings();
						ws.stream = motionStream;
						ws.lzmaCompression = settings.lzmaCompression;
						ws.key = settings.key;
						try {
							(new JafWriter()).write(mo, ws);
							settings.motionsOut.add(ws.stream);
							m.removeAnimation(i);
						} catch (Throwable t) {
							throw ParserUtils.toIOException(t);
						}
					}
				}
				Utils.removeMotions(m);
			}
			try (OutputStream os = toJmfOs(settings, stream);
					IByteOutputStream out = IByteOutputStream.of(os)) {
				m.write(out);
			}
		}
		textureWriter.waitAsync();
	}

	protected static final OutputStream toJmfOs(ModelWriterSettings settings, OutputStream stream) throws IOException {
		return toOS(stream, "jmf", settings.lzmaCompression, settings.key);
	}

	protected static final OutputStream toOS(OutputStream stream, String ext, boolean lzmaCompression, byte[] key)
			throws IOException {
		return toOS(stream, ext, lzmaCompression, key, 0);
	}

	protected static final OutputStream toOS(OutputStream stream, String ext, boolean lzmaCompression, byte[] key,
			int flags) throws IOException {
		OutputStream os = stream;
		if (key != null) {
			// Keys of up to 1024 bytes use the XOR layer and set 0x4; longer keys use the reverse
			// layer and set 0x2.
			if (key.length <= 1024) {
				flags |= 0x4;
				os = new BlockXorOutputStream(os, key);
			} else {
				flags |= 0x2;
				os = new BlockReverseOutputStream(os, key);
			}
		}
		// LZMA wraps the key layer, so data is compressed before the key layer sees it. The class
		// is loaded by name only when LZMA is requested, and if it is missing the write fails with
		// an IOException.
		if (lzmaCompression) {
			try {
				flags |= 0x1;
				os = (OutputStream) Reflection
						.newInstance(
								((Class<?>) Class.forName("net.contrapunctus.lzma.LzmaOutputStream")).getDeclaredConstructor(OutputStream.class),
								os);
			} catch (Throwable t) {
				throw ParserUtils.toIOException("net.contrapunctus.lzma.LzmaOutputStream not available", t);
			}
		}
		// Plain header: upper-case extension followed by the flags byte
		stream.write(ext.toUpperCase().getBytes());
		stream.write(flags & 0xff);
		return os;
	}
}
