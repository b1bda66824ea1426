/*
 * Writes a set of lights to the settings stream in the same layout as JafWriter, with JLF in the
 * header; lzmaCompression and key from the settings choose the extra layers.
 */
package com.ixledex.model.writer.bonzai;

import com.ixledex.io.IByteOutputStream;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.model.writer.WriterSettings;

import java.io.IOException;
import java.io.OutputStream;

public final class JlfWriter {

	public JlfWriter() {
	}

	public final void write(Lights<Light> l, WriterSettings settings) throws IOException {
		try (OutputStream stream = settings.stream.openOut();
				OutputStream os = JmfWriter.toOS(stream, "jlf", settings.lzmaCompression, settings.key);
				IByteOutputStream out = IByteOutputStream.of(os)) {
			l.write(out);
		}
	}
}
