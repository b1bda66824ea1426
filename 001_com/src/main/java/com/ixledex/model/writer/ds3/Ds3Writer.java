/*
 * Writes a model as a binary 3DS file, a tree of nested chunks. Textures are extracted first,
 * between the two preprocess hooks of the settings. The main chunk then wraps a version chunk, the
 * editor chunk and, only for animated content, a keyframer chunk. Each chunk is begun, filled
 * through the encoder's shared `out` writer, ended and then attached to its parent. The file is
 * closed in `finally` before the texture writer is awaited.
 */
package com.ixledex.model.writer.ds3;

import app.engine.ChunkedFileWriter;
import app.engine.Ds3Encoder;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.util.Array;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Ds3Writer Writer for 3DS binary models.
 */
public class Ds3Writer implements IModelWriter {

	@Override
	public void write(Model model, ModelWriterSettings settings) throws IOException {
		// extract textures
		settings.preProcessBeforeTexture(model);
		// Texture extraction runs between the two preprocess hooks, and the returned writer is
		// awaited only after the model file is closed.
		TextureWriter textureWriter = TextureWriter.create(settings, model, true, 12);
		settings.preProcessAfterTexture(model);
		
		Ds3Encoder encoder = new Ds3Encoder();
		Stream stream = settings.stream;
		File file = new File(stream.getPath());
		settings.fireStreamAccess_(stream);
		File parent = file.getParentFile();
		// `getParentFile` returns null for a bare file name, so directories are created only when
		// the path has a parent.
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			// The encoder methods write through `encoder.out`, so it must be set before any chunk
			// is begun.
			encoder.out = new ChunkedFileWriter(new RandomAccessFile(file, "rw"));

			// main chunk
			ChunkedFileWriter.Chunk mainChunk = new ChunkedFileWriter.Chunk(0x4D4D);
			encoder.out.beginChunk(mainChunk);

			// version chunk
			ChunkedFileWriter.Chunk versionChunk = new ChunkedFileWriter.Chunk(0x0002);
			encoder.out.beginChunk(versionChunk);
			// The version value 3 is written as a 4-byte int, and the assert checks that payload
			// size (it is checked only when assertions are enabled).
			encoder.out.writeInt(versionChunk, 3);
			assert versionChunk.size == 4;
			encoder.out.endChunk(versionChunk);
			ChunkedFileWriter.addChild(mainChunk, versionChunk);

			// editor chunk
			ChunkedFileWriter.Chunk editChunk = new ChunkedFileWriter.Chunk(0x3D3D);
			encoder.out.beginChunk(editChunk);
			// The object array returned here is reused both for the animation test and by the
			// keyframer chunk.
			Array objects = encoder.writeEditChunk(model, editChunk);
			encoder.out.endChunk(editChunk);
			ChunkedFileWriter.addChild(mainChunk, editChunk);

			// keyframer chunk, only when something is animated
			if (Ds3Encoder.isAnimated(objects) || encoder.hasAnimation(model)) {
				ChunkedFileWriter.Chunk keyframeChunk = new ChunkedFileWriter.Chunk(0xB000);
				encoder.out.beginChunk(keyframeChunk);
				encoder.writeKeyframeChunk(model, objects, keyframeChunk);
				encoder.out.endChunk(keyframeChunk);
				ChunkedFileWriter.addChild(mainChunk, keyframeChunk);
			}

			// The main chunk is ended only after all its children have been written and added.
			encoder.out.endChunk(mainChunk);
		} finally {
			// The underlying `RandomAccessFile` is closed even when encoding throws, and `out` is
			// cleared afterwards.
			if (encoder.out != null) {
				encoder.out.file.close();
				encoder.out = null;
			}
		}
		
		textureWriter.waitAsync();
	}
}
