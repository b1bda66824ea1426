/*
 * Flattens a model hierarchy into one triangle GeometryData. It walks models and meshes
 * recursively, accumulating their matrices on a MatrixStack, and transforms each referenced vertex
 * by the current top matrix. Positions are deduplicated through HashVec3, so faces from different
 * meshes can share indices.
 */
package com.ixledex.gamekit.util;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.HashVec3;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.Map;

public class PhysicUtil {

	private PhysicUtil(){}

	/**
	 * The flag selects which meshes are collected and also sizes the vertex set up front.
	 */
	public static final GeometryData modelToGeometry(Model model, final int flag){
		HashVec3 vertices = new HashVec3(Utils.getNumTotalVertices(model, flag));
		Array<int[]> faces = new Array<>();
		collectModel(model, flag, new MatrixStack(), faces, vertices);
		VertexData v = new VertexData();
		v.positions = vertices.build();
		Faces f = new Faces(faces.size());
		for(int i=0;i<faces.size();i++)
			f.set(i, faces.get(i));
		return new GeometryData(new FaceData(f, v), -1);
	}

	private static final void collectModel(Model model, final int flag, MatrixStack matrix, Array<int[]> faces, HashVec3 vertices){
		Mat4x4 temp;
		// The stack is pushed only when a matrix exists, and the pop below is guarded the same
		// way; children inherit the combined matrix.
		if((temp=model.getMatrix())!=null){
			matrix.push();
			matrix.multiply(temp);
		}
		for(Mesh mesh : model.getMeshes(flag)){
			collectMesh(mesh, matrix, faces, vertices);
		}
		for(Model child : model.getChilds()){
			collectModel(child, flag, matrix, faces, vertices);
		}
		if(temp!=null)
			matrix.pop();
	}

	private static final void collectMesh(Mesh mesh, MatrixStack matrix, Array<int[]> faces, HashVec3 vertices){
		Mat4x4 temp;
		if((temp=mesh.getMatrix())!=null){
			matrix.push();
			matrix.multiply(temp);
		}
		for(GeometryData geom : mesh.getGeometries()){
			collectGeometry(geom, matrix, faces, vertices);
		}
		for(Mesh child : mesh.getChilds()){
			collectMesh(child, matrix, faces, vertices);
		}
		if(temp!=null)
			matrix.pop();
	}

	private static final void collectGeometry(GeometryData geo, MatrixStack matrix, Array<int[]> faces, HashVec3 vertices){
		// A null top matrix leaves positions untransformed.
		Mat4x4 mat = matrix.peek();
		Faces face = geo.getFaceData().faces;
		Vec3Array vec = geo.getVertices().positions;
		Vec3 v = new Vec3();
		// Maps geometry-local indices to global ones, so each local vertex is transformed and
		// added only once. Example: faces (0,1,2) and (2,1,3) transform only vertex 3 for the
		// second face. vertices.add may return the index of an equal position already present.
		Map<Integer, Integer> temp = new HashMap<Integer, Integer>();
		for(int i=0;i<face.getNumFaces();i++){
			// Every face is read as exactly three indices.
			int[] f = new int[3];
			face.get(i, f);
			for(int j=0;j<3;j++){
				Integer idx = temp.get(f[j]);
				if(idx!=null){
					f[j] = idx;
					continue;
				}
				idx = f[j];
				vec.get(idx, v);
				if(mat!=null)
					mat.multiply(v, v);
				idx = vertices.add(v);
				temp.put(f[j], idx);
				f[j] = idx;
			}
			faces.add(f);
		}
	}

}
