/*
 * Reads a binary MDL7 model by wrapping the stream as little-endian bytes and letting a helper
 * parser build the model directly from them, then runs the settings' post-processing.
 */
package com.ixledex.model.reader.mdl7;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.nio.ByteOrder;

/** 3D GameStudio MDL7 (.mdl) reader. */
public final class Mdl7Reader implements IModelReader {

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		final Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		try (IByteInputStream in = IByteInputStream.of(stream.open(), ByteOrder.LITTLE_ENDIAN)) {
			settings.fireStreamAccess_(stream);
			new app.engine.Mdl7Reader(in).buildModel(model, settings);
		} finally {
			stream.close();
		}
		// Post-processing runs only after both the byte stream and the Stream are closed, and is
		// skipped if parsing throws.
		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "mdl".equalsIgnoreCase(settings.getFormatExtension());
	}
}
