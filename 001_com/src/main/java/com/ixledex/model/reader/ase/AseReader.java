/*
 * Reads an ASE model by scanning tokens from a FileTokenizer and passing material lists, geometry
 * objects and shape objects to AseParser. The loop decides where each parsed mesh goes in the
 * model tree, and shares one materials map across all parser calls.
 */
package com.ixledex.model.reader.ase;

import parser.AseParser;

import com.ixledex.io.Stream;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;

import java.io.IOException;
import java.util.HashMap;

/**
 * ASE (.ase) reader.
 * 
 */
public final class AseReader implements IModelReader {

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		final Stream stream = settings.stream;

		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());

		FileTokenizer tokenizer = new FileTokenizer(stream);
		tokenizer.open();

		// Fire delegate to track if the stream is a temporary access
		settings.fireStreamAccess_(stream);

		try {
			AseParser parser = new AseParser(settings, tokenizer);
			// This single map is filled by readMaterials and read by every readMesh call.
			HashMap materials = new HashMap<>();
			while (parser.tokenizer.hasMoreTokens()) {
				String token = parser.tokenizer.nextString();
				if ("*MATERIAL_LIST".equals(token)) {
					parser.readMaterials(model, materials);
				} else if ("*GEOMOBJECT".equals(token)) {
					// readMesh writes the parent's name here and leaves it empty when there is
					// none.
					StringBuilder parentName = new StringBuilder();
					Mesh mesh = parser.readMesh(parentName, materials);
					if (mesh != null) {
						// Attach to the parent mesh when one is named and found
						Mesh parent = null;
						// The parent is looked up among meshes already in the model, so a parent
						// that appears later in the file is not found.
						if (parentName.length() > 0)
							parent = Utils.getMesh(model, parentName.toString(), 0);
						if (parent != null)
							parent.addChild(mesh);
						else
							model.getMeshes().add(mesh);
					}
				} else if ("*SHAPEOBJECT".equals(token)) {
					// Without an extra asset, the shape object's tokens are not consumed here, and
					// the loop keeps scanning from the next token.
					IExtraAsset extraAsset = parser.settings.extraAsset;
					if (extraAsset != null)
						parser.readSplines(extraAsset);
				}
			}
		} finally {
			// The tokenizer is closed even on failure; postProcess runs only on success.
			tokenizer.close();
		}

		// Post process
		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "ase".equalsIgnoreCase(settings.getFormatExtension());
	}
}
