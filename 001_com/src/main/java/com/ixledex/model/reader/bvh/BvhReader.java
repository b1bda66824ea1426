/*
 * Reads a BVH text file by scanning tokens: each ROOT token starts a joint hierarchy parsed by a
 * helper parser, and the MOTION token hands the rest of the stream to its motion reader. The
 * tokenizer is closed before the parsed data is built into the model and post-processed.
 */
package com.ixledex.model.reader.bvh;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

/** BVH motion capture (.bvh) reader: a skeleton with one motion. */
public final class BvhReader implements IModelReader {

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		final Stream stream = settings.stream;
		model.name = settings.getId();

		final app.engine.BvhReader parser = new app.engine.BvhReader();
		FileTokenizer tokenizer = new FileTokenizer(stream);
		tokenizer.open();
		settings.fireStreamAccess_(stream);
		try {
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextString();
				if ("ROOT".equals(token)) {
					// The null parent marks a root joint, and the token right after ROOT is taken
					// as its name.
					parser.parseNode(tokenizer, null, tokenizer.nextString(), false);
				} else if ("MOTION".equals(token)) {
					parser.readMotion(tokenizer);
					// Parsing stops after the motion block, so any tokens after it are never read.
					break;
				}
			}
		} finally {
			tokenizer.close();
		}
		parser.buildModel(model, settings);
		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "bvh".equalsIgnoreCase(settings.getFormatExtension());
	}
}
