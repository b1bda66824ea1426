/*
 * Loads an MD5 model or animation file into a Model, chosen by the format extension. An md5anim
 * file becomes a one-keyframe skeleton, the bind pose and that motion. An md5mesh file is
 * tokenized into joints, meshes, vertices, weights and triangles. Each vertex position is then the
 * bias-weighted sum of weight offsets moved by their joints, and geometry and materials are built
 * from these. When animation is enabled, the joints become a parent-relative skeleton and motions
 * from the main and additional streams are attached. Bind-pose matrices and an active animation
 * are set last, before post-processing.
 */
package com.ixledex.model.reader.md5;

import engine.Md5Parser;
import engine.Md5Parser.Md5Data;
import engine.Md5Parser.Md5Mesh;
import engine.Md5Parser.Md5Motion;
import engine.Md5Parser.Md5Vertex;
import engine.Md5Parser.Md5Weight;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.util.Utils;

import java.io.IOException;

public final class Md5Reader implements IModelReader
{
	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException
	{
		model.name = settings.getId();
		
		// Registered before any material is created, because the textures set later go through the
		// same model.assets.
		settings.registerPath(model.assets, settings.stream.getLocation());

	    // Set in both branches; it decides the skeleton work at the end of the method.
	    boolean hasAnimation;

		// Only its settings are used in the mesh branch, for lighting and texture names.
		Md5Parser parser = new Md5Parser(settings);
		if ("md5anim".equalsIgnoreCase(settings.getFormatExtension()))
		{
			// No skeleton exists yet, so null is passed and the motion's own joints define one.
			Motion motion = Md5Parser.toMotion(Md5Parser.readMotion(settings, model, settings.stream), null);
			// The clone is trimmed below, so motion.jointMotion stays whole for addAnimation.
			JointMotion jointMotion = motion.jointMotion.clone();
			
			// Each joint keeps only its first key, so the skeleton is built from the first frame's
			// pose; a joint with no keys would fail at getIndex(0).
			for (Joint joint : jointMotion.joints)
			{
				KeyData local = joint.keys.getIndex(0);
				joint.keys = new KeyFrame<>(1);
				joint.keys.insert(local);
			}
			
			model.skeleton = new Skeleton(jointMotion);
			model.addAnimationBindPose();
			model.addAnimation(motion.animation, motion.jointMotion);
			
			hasAnimation = true;
		}
		else
		{
	        Stream stream = settings.stream;
	
			FileTokenizer tk = new FileTokenizer(stream);
			// Closed in the finally block at the end of parsing, even when a check throws.
			tk.open();

			settings.fireStreamAccess_(stream);
		
			Md5Data data;
			try
			{
				Md5Parser.readHeader(tk);
				data = new Md5Data();
		
				int meshNum     = 0;
				// Only tokens at depth 0 are read as keywords; a '}' with no matching '{' ends
				// parsing.
				int braceLevel  = 0;
	
				while (tk.hasMoreTokens())
				{
		            String token = tk.nextString();
		
					if (token.equals("//"))
		            {
		                tk.ignoreLine();
		                continue;
		            }
					else if (token.equals("{"))
					{
		                ++braceLevel;
						continue;
					}
					else if (token.equals("}"))
		            {
		                --braceLevel;
		                if (braceLevel < 0) 
		                    break;
		                continue;
		            }
		            if (braceLevel != 0) 
		                continue;
		
		            if ("commandline".equals(token))
		                tk.nextStringWithSpace(null);
		            else if ("numJoints".equals(token))
		                data.joints = new Joint[checkCount(tk.nextInt(), 1)];
					else if ("joints".equals(token))
					{
		                // Inside the block each depth-1 line is one joint: name, parent, a
		                // parenthesised position and a parenthesised quaternion. Joints fill
		                // data.joints in order, and checkIndex throws if there are more than
		                // numJoints.
		                int jointNum = 0;
		                int currLevel = 0;
		                while (tk.hasMoreTokens())
		                {
		                    token = tk.nextString();
                            if (token.equals("//"))
                            {
                                tk.ignoreLine();
                                continue;
                            }
                            else if (token.equals("{"))
                            {
                                ++currLevel;
                                continue;
                            }
							else if (token.equals("}"))
		                    {
		                        --currLevel;
		                        if (currLevel <= 0) 
		                            break;
		                        continue;
		                    }
		                    if (currLevel != 1) 
		                        continue;
		
		                    Transform local = new Transform();
		                    // The token already read is passed in as the start of the name, and
		                    // the result is trimmed.
		                    String name   = tk.nextStringWithSpace(token).trim();
			                int    parent = tk.nextInt();
		                    // Skips the '(' before the position.
		                    tk.ignoreToken();
		                    local.setPosition(new Vec3(tk.nextFloat(), tk.nextFloat(), tk.nextFloat()));
		                    // These two skips pass the ')' after the position and the '(' before
		                    // the quaternion.
		                    tk.ignoreToken();
		                    tk.ignoreToken();
		                    float qx = tk.nextFloat();
			                float qy = tk.nextFloat();
			                float qz = tk.nextFloat();
	                        float qw;
		                    // Only x, y and z are stored, so w is rebuilt for a unit quaternion as
		                    // the negative root of 1 - x² - y² - z², clamped to 0 when that is not
		                    // positive. Example: x=0.6, y=z=0 gives 0.64 and w=-0.8.
		                    qw = 1.0f - qx * qx - qy * qy - qz * qz;
	                        qw = (qw <= 0f) ? 0f : -MathFunc.sqrt(qw);
			                local.setRotation(new Quat().set(qx, qy, qz, qw));
		                    tk.ignoreToken();
		
		                    // A parent of -1 marks a root; any other value must index data.joints.
		                    // The check comes after all of the joint's tokens are consumed.
		                    if (parent < -1 || parent >= data.joints.length)
		                        throw new IOException("Invalid joint parent: " + parent);
		                    Joint joint = new Joint(name);
			                joint.setParent(parent);
			                // The bind transform is stored as the key at time 0, which the vertex
			                // loop later reads with getValueAt(0).
			                joint.keys.insert(0.0f, local);
		                    data.joints[checkIndex(jointNum++, data.joints.length)] = joint;
						}
						continue;
					}
					else if ("numMeshes".equals(token))
		            {
		                data.meshes = new Md5Mesh[checkCount(tk.nextInt(), 1)];
						continue;
					}
		            else if ("mesh".equals(token))
		            {
		                // Same brace counting as the joints block; the keywords below are read
		                // only at depth 1 inside the mesh.
		                int currLevel = 0;
		                Md5Mesh submesh = new Md5Mesh();
		                while (tk.hasMoreTokens())
		                {
		                    token = tk.nextString();
                            if (token.equals("//"))
                            {
                                tk.ignoreLine();
                                continue;
                            }
                            else if (token.equals("{"))
                            {
                                ++currLevel;
                                continue;
                            }
							else if (token.equals("}"))
		                    {
		                        --currLevel;
		                        if (currLevel <= 0) 
		                            break;
		                    }
							else if (currLevel == 1)
		                    {
		                        if (token.equals("shader"))
								{
									// Only the text after the last '/' is kept: "a/b/skin" gives
									// "skin", and a name with no '/' stays whole because
									// lastIndexOf returns -1.
									submesh.name = ModelReaderSettings.materialName(tk.nextStringWithSpace(null));
									int index = submesh.name.lastIndexOf("/");
									submesh.name = submesh.name.substring(index + 1);
								}                 
								else if (token.equals("numverts"))
									submesh.vertices = new Md5Vertex[checkCount(tk.nextInt(), 1)];
								else if (token.equals("vert"))
		                        {
		                            Md5Vertex v = new Md5Vertex();
		                            int vi = tk.nextInt();
		                            tk.ignoreToken();
		                            // The first ignoreToken skips '('. The V coordinate is
		                            // flipped, so a stored 0.25 becomes 0.75.
		                            v.texCoord = new Vec2(tk.nextFloat(), 1.0f - tk.nextFloat());
		                            tk.ignoreToken(); // ')'
		                            // A vertex uses the weights firstWeight up to firstWeight +
		                            // weightCount - 1; the stride-1 count check only rejects
		                            // negative counts.
		                            v.firstWeight  = tk.nextInt();
		                            v.weightCount  = checkCount(tk.nextInt(), 1);
		                            submesh.vertices[checkIndex(vi, submesh.vertices.length)] = v;
		                        }
		                        else if (token.equals("numtris"))
		                            submesh.triangles = new int[checkCount(tk.nextInt(), 3)];
		                        else if (token.equals("tri"))
		                        {
		                            // triangles holds three ints per triangle, so the index is
		                            // checked against length / 3.
		                            int ti = checkIndex(tk.nextInt(), submesh.triangles.length / 3);
		                            int v0 = tk.nextInt();
		                            int v1 = tk.nextInt();
		                            int v2 = tk.nextInt();
		                            // The second and third vertices are swapped to reverse the
		                            // winding: "tri 0 4 5 6" stores 4, 6, 5.
		                            submesh.triangles[ti * 3 + 0] = v0;
		                            submesh.triangles[ti * 3 + 1] = v2;
		                            submesh.triangles[ti * 3 + 2] = v1;
		                        }
		                        else if (token.equals("numweights"))
		                            submesh.weights = new Md5Weight[checkCount(tk.nextInt(), 1)];
		                        else if (token.equals("weight"))
		                        {
		                            Md5Weight weight = new Md5Weight();
		                            int   index = tk.nextInt();
		                            weight.jointIndex = tk.nextInt();
		                            weight.bias = tk.nextFloat();
		                            tk.ignoreToken(); // '('
									weight.position = new Vec3(tk.nextFloat(), tk.nextFloat(), tk.nextFloat());
		                            tk.ignoreToken(); // ')'
		                            submesh.weights[checkIndex(index, submesh.weights.length)] = weight;
		                        }
		                    }
		                }
		                // Every triangle vertex index must be below the vertex count; a mesh is
		                // stored only once it has triangles.
		                if (submesh.triangles != null)
		                {
		                    int vertexCount = submesh.vertices != null ? submesh.vertices.length : 0;
		                    for (int t : submesh.triangles)
		                        checkIndex(t, vertexCount);
		                    data.meshes[checkIndex(meshNum++, data.meshes.length)] = submesh;
		                }
					}
				}
			}
			finally
			{
				tk.close();
			}
			
			// Skinning and a skeleton are built only when animation is enabled and a main
			// animation stream is given.
			hasAnimation = settings.animated && settings.animationStream != null;

			Md5Parser md5Parser = parser;
			Md5Data md = data;
	
			// Default lighting becomes SmoothAngle when a positive smooth angle is set, otherwise
			// PerVertex.
			LightingMode lightingMode = md5Parser.settings.lighting;
			if (lightingMode == LightingMode.Default)
				lightingMode = md5Parser.settings.lightingSmoothAngle > 0f ? LightingMode.SmoothAngle : LightingMode.PerVertex;
			
			if (hasAnimation)
			{
				// Each vertex's weights are copied into a SkinVertex as joint ids and biases, and
				// each weight index is checked against the mesh's weights.
				for (Md5Mesh submesh : md.meshes)
				{
					int vertexCount = submesh.vertices.length;
					SkinData skinData = new SkinData(vertexCount);
					SkinVertex skinVert;
					for (int v = 0; v < vertexCount; v++)
					{
						Md5Vertex x = submesh.vertices[v];
				
						skinVert = new SkinVertex(x.weightCount);
						for (int w = 0; w < x.weightCount; w++)
						{
							Md5Weight weight = submesh.weights[checkIndex(x.firstWeight + w, submesh.weights.length)];
							skinVert.ids[w] = weight.jointIndex;
							skinVert.weights[w] = weight.bias;
						}
				
						skinVert.weld();
						skinData.skinVertices.set(v, skinVert);
					}
					submesh.skinData = skinData;
				}
			}
			
			// Both vectors are reused for every vertex; position is cleared with setZero for each
			// one.
			Vec3 position = new Vec3();
			Vec3 tmp      = new Vec3();
	
			int meshCount = 0;
			for (Md5Mesh submesh : md.meshes)
			{
				VertexData vertexData = new VertexData();
                vertexData.positions = new Vec3Array(submesh.vertices.length);
                vertexData.texCoords = new Vec2Array(submesh.vertices.length);
	            for (int i = 0; i < submesh.vertices.length; i++)
	            {
                    Md5Vertex v = submesh.vertices[i];
	                position.setZero();
	                // Each weight's offset is moved by its joint's bind transform and added at its
	                // bias. Two weights of bias 0.5 whose moved points are (2,0,0) and (0,2,0)
	                // give (1,1,0).
	                for (int j = 0, z = v.weightCount; j < z; j++)
	                {
	                    Md5Weight weight = submesh.weights[checkIndex(v.firstWeight + j, submesh.weights.length)];
	                    md.joints[checkIndex(weight.jointIndex, md.joints.length)].keys.getValueAt(0).multiply(tmp, weight.position);
	                    position.addScale(position, tmp, weight.bias);
	                }
					vertexData.positions.set(i, position);
                    vertexData.texCoords.set(i, v.texCoord);
	            }
                // Stays null when there is no animation, since skinData is set only in the block
                // above.
                vertexData.skin = submesh.skinData;
	
	            // An existing material with the submesh's name is reused. Otherwise a new one gets
	            // diffuse, normal, height and specular maps from the name plus _d, _local, _h and
	            // _s .tga, and its index is the material count before adding it.
	            int materialIndex = Utils.getMaterialIndex(model, submesh.name);
	            if (materialIndex < 0)
	            {
					AssetManager assets = model.assets;
					String matName = submesh.name;
	                MaterialStandard mtl = new MaterialStandard(matName);
					MapList mapList = mtl.getSurfaceDefault().getMapList();
	                {
						Map map = new Map(Map.MapType.Diffuse);
						map.setTexture(assets, md5Parser.settings.textureName(matName + "_d.tga"));
						mapList.put(map);
	                }
	                {
		                Map map = new Map(Map.MapType.Normal);
		                map.setTexture(assets, md5Parser.settings.textureName(matName + "_local.tga"));
		                mapList.put(map);
	                }
	                {
		                Map map = new Map(Map.MapType.Height);
		                map.setTexture(assets, md5Parser.settings.textureName(matName + "_h.tga"));
		                mapList.put(map);
	                }
	                {
		                Map map = new Map(Map.MapType.Specular);
						map.setTexture(assets, md5Parser.settings.textureName(matName + "_s.tga"));
		                mapList.put(map);
	                }
	                materialIndex = model.getNumMaterials();
	                model.addMaterial(mtl);
	            }
	
	            Mesh mesh = new Mesh();
	            // Meshes are named mesh-0, mesh-1 and so on, in the order of data.meshes.
	            mesh.name = "mesh-" + meshCount++;
	            {
		            // The same triangle index array is passed for three index arguments, with null
		            // for the other.
		            GeometryIndexed geom = new GeometryIndexed(lightingMode,  md5Parser.settings.lightingSmoothAngle);
		            {
		                // Build faces / part
		                geom.setFaces(submesh.triangles, submesh.triangles, null, submesh.triangles, materialIndex);
	                }
		            mesh.getGeometries().addAll(geom.buildGeometry(vertexData, false));
	            }
                model.getMeshes().add(mesh);
	        }

	        // Rotate -90 degrees around the X axis
			Transform transform = new Transform();
	        // The turn is applied before the skeleton and animations are attached in the block
	        // below.
	        transform.setRotation(new Quat().setAxisAngle(Vec3.AXIS_X, -1.5707964f));
	        model.transform(transform);
	
	        if (hasAnimation)
	        {
	            // The joints hold the transforms used directly for vertex positions above; they
	            // are turned into parent-relative ones for the skeleton.
	            JointMotion jointMotion = new JointMotion("bind-pose", md.joints);
		        jointMotion.absoluteToRelative();

	            Skeleton skeleton = new Skeleton(jointMotion);
	            model.skeleton = skeleton;
		        model.addAnimationBindPose();
	            
				Md5Motion motion;
	
				// A null result from readMotion means no animation is added from that stream.
				if (settings.animationStream != null && (motion = Md5Parser.readMotion(settings, model, settings.animationStream)) != null)
				{
					Motion m = Md5Parser.toMotion(motion, skeleton);
					model.addAnimation(m.animation, m.jointMotion);
				}
				
				if (settings.animationAdditional != null)
				{
					// Each extra stream is read and converted against the same skeleton as the
					// main one.
					for (Stream streamAdd : settings.animationAdditional)
					{
						if ((motion = Md5Parser.readMotion(settings, model, streamAdd)) != null)
						{
							Motion m = Md5Parser.toMotion(motion, skeleton);
							model.addAnimation(m.animation, m.jointMotion);
						}
					}
				}
	        }
		}

        if (hasAnimation)
        {
		    // Runs after either branch, once model.skeleton has been set.
		    model.skeleton.makeBindPoseMatrices();
   
			// Index 1 is chosen when more than one animation exists, else index 0; both branches
			// call addAnimationBindPose before any addAnimation.
			Animation animation = model.getAnimation(model.getNumAnimations() > 1 ? 1 : 0);
            model.getAnimationContext().setAnimation(animation);
        }

        // Runs after every mesh, material and animation has been added.
        settings.postProcess(model);
	}

	/**
	 * Returns index when 0 <= index < length, so length 3 accepts 0 to 2 and throws for 3 or -1.
	 * The IOException reports bad file data as a read failure.
	 */
	private static int checkIndex(int index, int length) throws IOException
	{
		if (index < 0 || index >= length)
			throw new IOException("Index out of range: " + index);
		return index;
	}

	/**
	 * Returns count * stride, rejecting negative counts and any product past Integer.MAX_VALUE.
	 * With stride 3, a count of 10 gives 30, and any count above 715827882 throws.
	 */
	private static int checkCount(int count, int stride) throws IOException
	{
		if (count < 0 || count > Integer.MAX_VALUE / stride)
			throw new IOException("Invalid count: " + count);
		return count * stride;
	}

	/**
	 * Both extensions are matched case-insensitively, so "MD5MESH" is accepted too.
	 */
	@Override
	public final boolean isSupported(ModelReaderSettings settings)
	{
		String extension = settings.getFormatExtension();
		return "md5mesh".equalsIgnoreCase(extension) || "md5anim".equalsIgnoreCase(extension);
	}
}
