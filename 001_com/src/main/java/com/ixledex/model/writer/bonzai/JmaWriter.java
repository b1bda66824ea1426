/*
 * Writes a model as a zip archive whose first entry, model.jmf, holds the model in the JMF layout,
 * and whose later entries hold the textures gathered by TextureWriter. The model passes through
 * the JMF layers inside a wrapper that never closes the archive, and each texture is then copied
 * in as its own entry.
 */
package com.ixledex.model.writer.bonzai;

import com.ixledex.io.IByteOutputStream;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class JmaWriter implements IModelWriter {

	public JmaWriter() {
	}

	@Override
	public final void write(Model m, ModelWriterSettings settings) throws IOException {
		settings.preProcessBeforeTexture(m);
		TextureWriter textureWriter = TextureWriter.create(settings, m, false, -1);
		settings.preProcessAfterTexture(m);
		final Stream s = settings.stream;
		try (ZipOutputStream zos = new ZipOutputStream(s.openOut())) {
			settings.fireStreamAccess_(s);
			// Level 0 is used when compression is off or LZMA already compresses the model;
			// otherwise DEFLATED + 1 equals 9, the strongest deflate level.
			if ((settings.compressed == false) || (settings.lzmaCompression == true))
				zos.setLevel(ZipOutputStream.STORED);
			else
				zos.setLevel(ZipOutputStream.DEFLATED + 1);
			zos.putNextEntry(new ZipEntry("model.jmf"));
			// Closing the model's streams ends their layers but leaves the archive open for the
			// textures.
			try (OutputStream os = JmfWriter.toJmfOs(settings, new FilterOutputStream(zos) {
						@Override
						public void write(byte[] b, int off, int len) throws IOException {
							// Forwards the whole array at once, where FilterOutputStream would
							// pass it on one byte at a time.
							out.write(b, off, len);
						}

						@Override
						public void close() throws IOException {
							flush();
						}
					});
					IByteOutputStream out = IByteOutputStream.of(os)) {
				m.write(out);
			}
			// The level for texture entries depends only on compressed, not on LZMA.
			if (settings.compressed)
				zos.setLevel(ZipOutputStream.DEFLATED + 1);
			else
				zos.setLevel(ZipOutputStream.STORED);
			for (Map.Entry<String, Stream> entry : textureWriter.getTextures()) {
				String textureName = entry.getKey();
				Stream texture = entry.getValue();
				try {
					texture.open();
					zos.putNextEntry(new ZipEntry(textureName));
					texture.copyTo(zos);
				} catch (Throwable t) {
					Log.printStack(t);
				} finally {
					texture.close();
				}
			}
		}
	}
}
