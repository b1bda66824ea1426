package app.engine;

import com.ixledex.IxleDex;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.VertexDataMapper;
import com.ixledex.util.Array;

public final class MeshOptimizer
{
    public final void optimizeModel(Model model)
    {
        for (int a=0; a <model.getNumLodLevels(); a++)
            for (Mesh mesh: model.getMeshes(a))
                optimizeMesh(mesh);
        for (Model m: model.getChilds())
            optimizeModel(m);
    }

    private void optimizeMesh(Mesh mesh)
    {
        final Array<GeometryData> geometries = mesh.getGeometries();
        final int count = geometries.size();
        for (int a=0; a <count; a++)
        {
            final GeometryData before = geometries.get(a);
            final GeometryData after = removeDegenerateFaces(before);
            if (before != after)
            {
                IxleDex.get().recycle(before);
                geometries.set(a, after);
            }
        }
        for (Mesh child: mesh.getChilds())
            optimizeMesh(child);
    }

    /**
     * Removes degenerate faces and unused vertices.
     *
     * @param geometry
     * @return the given geometry if no changes have been made,
     * otherwise a new {@link GeometryData} instance built from it with the new face data.
     */
    private static GeometryData removeDegenerateFaces(GeometryData geometry)
    {
        final FaceData faceData = geometry.getFaceData();

        final Faces faces = faceData.faces;
        final VertexData vertices = faceData.getVertices();
        final int numFaces = faces.getNumFaces();
        final int numVertices = vertices.getNumVertices();

        int numFacesRemoved = 0;
        final int[] indices = new int[3];
        int newNumVertices = 0;
        boolean[] isRemoved = new boolean[numFaces];
        boolean[] isVertexUsed = new boolean[numVertices]; // is the vertex used by any remaining face?
        for (int a=0; a <numFaces; a++)
        {
            faces.get(a, indices);
            final boolean removed = indices[0] == indices[1] ||
                                    indices[0] == indices[2] ||
                                    indices[1] == indices[2];
            isRemoved[a] = removed;
            if (removed)
            {
                numFacesRemoved++;
                continue;
            }
            // mark vertices used
            for (int i: indices)
                if (!isVertexUsed[i])
                {
                    isVertexUsed[i] = true;
                    newNumVertices++;
                }
        }

        if (newNumVertices == numVertices)
            isVertexUsed = null;
        if (numFacesRemoved == 0)
            // no degenerate faces found
            isRemoved = null;

        int[] newVertexIndices = null;
        int newNumVertices2 = newNumVertices;
        // does any index change?
        final VertexDataMapper mapper = new VertexDataMapper(vertices, isVertexUsed);
        if (mapper.hasMapping())
        {
            // removed unused vertices
            newVertexIndices = mapper.getOldToNewIndex();
            newNumVertices2 = mapper.getSize();
        }
        if (newVertexIndices == null && isVertexUsed != null)
        {
            // prune unused vertices
            newVertexIndices = new int[numVertices];
            int b = 0;
            for (int a=0; a <numVertices; a++)
                newVertexIndices[a] = isVertexUsed[a] ? b++ : -1;
        }

        if (numFacesRemoved == 0 && newVertexIndices == null)
            // no change => keep @param object
            return geometry;

        // rebuild faces without the degenerate ones
        final Faces newFaces = new Faces(numFaces - numFacesRemoved);
        int b = 0;
        for (int a=0; a <numFaces; a++)
        {
            if (isRemoved == null || !isRemoved[a])
            {
                // copy position indices, remapped if needed
                faces.get(a, indices);
                if (newVertexIndices != null)
                    for (int c=0; c <3; c++)
                        indices[c] = newVertexIndices[indices[c]];
                newFaces.set(b++, indices);
            }
        }

        final VertexData newVertices;
        if (newVertexIndices != null)
            newVertices = vertices.mapIndices(newVertexIndices, newNumVertices2);
        else
            newVertices = vertices;

        // create new faceData object from data from before
        final FaceData newFaceData = new FaceData(newFaces, newVertices);
        // handle tangent orientation from before
        newFaceData.tangentOrientation = faceData.tangentOrientation;

        // recreate data
        return geometry.with(newFaceData);
    }
}
