package com.ixledex.model.reader;

import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.util.FacesIndexed;
import com.ixledex.model.reader.util.GeometryIndexed.FaceStorage;
import com.ixledex.model.reader.util.VertexDataBuilder;
import com.ixledex.util.Array;

import java.util.LinkedHashMap;
import java.util.Map;

/** Indexed faces of a file, by mesh name and material index, turned into meshes once all vertices are read. */
public final class MeshStorage {

	private final LinkedHashMap<String, FaceStorage> meshes = new LinkedHashMap<String, FaceStorage>();

	public MeshStorage() {
	}

	/** @return The faces of the given mesh (which may be null) with the given material. */
	public final FacesIndexed getFacesIndexed(String meshName, int materialIndex) {
		FaceStorage storage = meshes.get(meshName);
		if (storage == null) meshes.put(meshName, storage = new FaceStorage());
		return storage.getStorage(Integer.valueOf(materialIndex));
	}

	/** @return One mesh per mesh name that has faces, its geometries built from the shared vertices. */
	public final Array<Mesh> convert(VertexDataBuilder vertexBuilder, LightingMode lighting, float smoothAngle) {
		Array<Mesh> result = new Array<Mesh>(meshes.size());
		VertexData vertices = vertexBuilder.build();
		boolean positionsUnique = vertexBuilder.positionHasNoDuplicate();
		for (Map.Entry<String, FaceStorage> entry : meshes.entrySet()) {
			Array<GeometryData> geometries = entry.getValue().convertGeometry(lighting, smoothAngle, vertices, positionsUnique);
			if (geometries.isEmpty()) continue;
			Mesh mesh = new Mesh();
			mesh.name = entry.getKey();
			mesh.getGeometries().addAll(geometries);
			result.add(mesh);
		}
		return result;
	}

	public final void clear() {
		meshes.clear();
	}
}
