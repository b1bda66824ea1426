/*
 * Reads a COLLADA document by streaming its XML tags into a helper parser, then turns the parsed
 * scene nodes into the model's meshes, materials and animations. Mesh building reports back
 * through out-parameters: the longest animation duration, whether any geometry was triangulated,
 * and the bind shape matrix of each skinned mesh. Skinned models get skeleton animations built and
 * the skeleton re-sorted; unskinned ones get at most one plain animation spanning the duration.
 */
package com.ixledex.model.reader.dae;

import app.engine.ColladaReader2;

import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.math.Mat4x4;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** COLLADA (.dae) reader. */
public final class ColladaReader implements IModelReader {

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		read(model, settings, false);
	}

	/**
	 * @param resolveTexturePathAsFilename texture paths are resolved against
	 *            {@link ModelReaderSettings#prependTexturePath} and flattened, as inside an archive */
	public final void read(Model model, ModelReaderSettings settings, boolean resolveTexturePathAsFilename) throws IOException {
		final Stream stream = settings.stream;
		// A name the caller already set is kept; only an unnamed model takes the stream id.
		if (model.name == null) model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());

		final ColladaReader2 parser = new ColladaReader2(settings, model.assets, resolveTexturePathAsFilename);
		InputStream in = stream.open();
		settings.fireStreamAccess_(stream);
		try {
			XmlTagParser.parse(parser, in);
		} finally {
			stream.close();
		}

		if (parser.materialList != null) model.setMaterials(parser.materialList);

		// Single-element arrays let buildMeshes hand the duration and the triangulation flag back
		// through its arguments.
		final float[] globalDuration = new float[1];
		final boolean[] hasAnyTriangulated = new boolean[1];
		final HashMap<Mesh, Mat4x4> skinMatrices = new HashMap<Mesh, Mat4x4>();
		parser.buildMeshes(model.getMeshes(), null, parser.rootNodes, globalDuration, hasAnyTriangulated, skinMatrices);

		// The bind shape matrices of skinned meshes are baked into their vertices.
		if (!skinMatrices.isEmpty()) {
			HashSet<VertexData> shared = new HashSet<VertexData>(), all = new HashSet<VertexData>();
			for (Mesh mesh : model.getMeshes())
				ColladaReader2.collectSharedVertexData(mesh, shared, all);
			for (Map.Entry<Mesh, Mat4x4> entry : skinMatrices.entrySet())
				ColladaReader2.transformMeshVertices(entry.getKey(), entry.getValue(), shared);
		}

		boolean skinned = false;
		// Only level of detail 0 of this model is checked, without child models, and one vertex
		// buffer with skinning is enough to treat the model as skinned.
		for (VertexData vertices : Utils.listVertexDatas(Utils.listGeometryDatas(Utils.listMeshes(model, 0, false))))
			skinned |= vertices.hasSkinning();

		if (skinned) {
			HashMap<Integer, Integer> order = parser.buildSkeletonAnimations(model);
			// A null order leaves the skeleton's joints as they were built.
			if (order != null) model.skeleton.applySort(model, order);
		} else if (settings.animated && globalDuration[0] > 0) {
			Animation animation = new Animation();
			animation.name = settings.getDefaultSkinAnimName();
			animation.end = globalDuration[0];
			model.addAnimation(animation);
		}

		ColladaReader2.fixTransparency(model);
		settings.postProcess(model);
		// After post-processing, the last animation becomes the current one unless an animation
		// graph already drives the context.
		if (model.getNumAnimations() > 0 && model.getAnimationContext().getAnimGraph() == null)
			model.getAnimationContext().setAnimation(model.getAnimation(model.getNumAnimations() - 1));
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "dae".equalsIgnoreCase(settings.getFormatExtension());
	}
}
