/*
 * Writes one Motion to the settings stream through JmfWriter.toOS, which writes the JAF header and
 * adds the optional key and LZMA layers; the resources close innermost first.
 */
package com.ixledex.model.writer.bonzai;

import com.ixledex.io.IByteOutputStream;
import com.ixledex.model.Motion;
import com.ixledex.model.writer.WriterSettings;

import java.io.IOException;
import java.io.OutputStream;

public final class JafWriter {

	public JafWriter() {
	}

	public final void write(Motion m, WriterSettings settings) throws IOException {
		try (OutputStream stream = settings.stream.openOut();
				OutputStream os = JmfWriter.toOS(stream, "jaf", settings.lzmaCompression, settings.key);
				IByteOutputStream out = IByteOutputStream.of(os)) {
			m.write(out);
		}
	}
}
