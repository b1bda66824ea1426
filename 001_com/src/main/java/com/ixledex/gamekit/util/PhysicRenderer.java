/*
 * Draws debug visuals for a physics world: contact points with impulse lines, and collision shapes
 * as filled and/or wired geometry. drawCollisionObjectDebug picks a color from the object's
 * activation state and removes scale from the object's transform, then hands off to
 * drawCollisionShapeDebug. That method pushes the modelview and applies the given transform and
 * then the shape's own transform. Primitives are drawn through drawRepresentation, while convex
 * hulls and triangle meshes are drawn as models that are built once and kept in the cache.
 * Compound shapes recurse per child, with one child index optionally highlighted. debugColor and
 * the two RenderOptions are reused across all calls as shared mutable state.
 */
package com.ixledex.gamekit.util;

import com.ixledex.light.Lights;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.RenderMode;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.ContactPoints;
import com.ixledex.physics.IContactPointCallback;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.SoftBody;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Box;
import com.ixledex.shape.geometry.Capsule;
import com.ixledex.shape.geometry.Cone;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.geometry.Sphere;

import java.util.HashMap;

public class PhysicRenderer implements IDestroyable{

	/**
	 * Null when caching is off; in that case convexHull and bvhTriangles shapes are not drawn at
	 * all, and getCache throws.
	 */
	private final HashMap<CollisionShape, Model> cache;
	private final AssetManager assetManager;
	private final RenderOptions softBodyOptions = new RenderOptions();
	private final RenderOptions wireOptions = new RenderOptions();
	private final Color4b debugColor = new Color4b();
	/**
	 * Index of the compound child drawn with its red channel zeroed; -1 matches no child.
	 */
	private int highlightCompoundChild;

	
	public PhysicRenderer(boolean cacheModels, AssetManager assetManager) {
		// A cache needs the asset manager, because createCollisionModel builds models and
		// generates their shaders through it.
		if(cacheModels && assetManager==null) throw new IllegalArgumentException();
		this.cache = cacheModels ? new HashMap<CollisionShape, Model>() : null;
		this.assetManager = assetManager;
		this.highlightCompoundChild = -1;
	}
	
	/**
	 * Returns null for a shape that has not been drawn yet.
	 */
	public final Model getCache(CollisionShape shape){
		if(cache==null) throw new IllegalStateException();
		return cache.get(shape);
	}
	
	@Override
	public final void destroy(IGLApi api) {
		if(cache!=null) {
			// Values are copied and the map is cleared before any model is destroyed, so the cache
			// is already empty even if one destroy call throws.
			Object[] arr = cache.values().toArray();
			cache.clear();
			for(Object obj : arr)
				if(obj!=null) 
					((IDestroyable)obj).destroy(api);
		}
	}
	
	/**
	 * Each contact becomes a line from the point to point + 0.2 × impulse, drawn without depth
	 * test. Afterwards the default state is set, not whatever state was active before.
	 */
	public static final void drawCollisionContactsDebug(final Renderer renderer, final PhysicWorld world){
		renderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST);
		world.contactPoints(new IContactPointCallback() {
			@Override
			public final void contact(ContactPoints points) {
				final int num = points.getNumContacts();
				if(num==0) return;
				LocalMemory localMemory = LocalMemory.get();
				Vec3Array lines = new Vec3Array(num << 1); //each contact is two vertex cause of the impulse line
				int idx = 0;
				for(int i=0;i<num;i++){
					Vec3 p = points.getContactPoint(i, localMemory.vec_1);
					Vec3 imp = points.getContactImpulse(i, localMemory.vec_2);
					Vec3 pimp = localMemory.vec_3;
					// Example: impulse (0,10,0) at p (1,0,0) gives pimp (0,2,0), and after the add
					// the end point is (1,2,0).
					pimp.multiply(imp, 0.2f);
					pimp.add(p, pimp);
					lines.set(idx++, p);
					lines.set(idx++, pimp);
				}
				ShapeRenderer.renderShape(renderer, false, false, null, new Lines(lines));
			}
		});
		renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
	}
	
	/**
	 * A soft body without a collision shape renders its model instance transparent-outlined. Any
	 * other object without a shape draws nothing.
	 */
	public final void drawCollisionObjectDebug(final Renderer renderer, final CollisionObject object, final RenderState renderState, boolean useStateColor, float transparency, Lights<?> lights, boolean showWire){
		final CollisionShape shape = object.getCollisionShape();
		if(shape==null) {
			if(object instanceof SoftBody) {
				ModelInstance mi = ((SoftBody)object).getModelInstance();
				softBodyOptions.setRenderMode(RenderMode.TransparentOutlined.mode);
				softBodyOptions.setLights(lights);
				renderer.render(mi.getModel(), softBodyOptions);
				// Clears the lights so the reused softBodyOptions keeps no reference to them
				// between calls.
				softBodyOptions.setLights(null);
			}
			return;
		}
		if(useStateColor){
			switch(object.getActivationState()){ //differentiate state, draw correct color
				case activeTag:
					debugColor.set(1, 1, 1, transparency);
				break;
				case islandSleeping:
					debugColor.set(0, 1, 0, transparency);
				break;
				case wantsDeactivation:
					debugColor.set(0, 1, 1, transparency);
				break;
				case disableDeactivation:
					debugColor.set(1, 0, 0, transparency);
				break;
				case disableSimulation:
					debugColor.set(1, 1, 0, transparency);
				break;
				default:
					debugColor.set(1, 0, 0, transparency);
				break;
			}
			// The chosen color is written into the caller's renderState.color and stays there
			// after the call.
			debugColor.get(renderState.color);
		}
		final boolean hasContactResponse = object.hasContactResponse();
		if(!hasContactResponse) showWire = true; //objects without contact response are always drawn as wire
		Transform transform = MemoryStack.useTransform();
		object.getTransform(transform);
		transform.setScale(null); //no scale applied, raw CollisionShape
		drawCollisionShapeDebug(renderer, shape, transform, renderState, useStateColor, lights, hasContactResponse, showWire);
		// Transforms taken with useTransform must be returned in pairs; the same holds for the
		// matrix in drawCollisionShapeDebug.
		MemoryStack.freeTransform(transform);
	}
	
	public final void drawCollisionShapeDebug(final Renderer renderer, final CollisionShape shape, final Transform applyTransform, final RenderState renderState, boolean useStateColor, Lights<?> lights, final boolean allowFill, final boolean allowWire){
		LocalMemory localMemory = LocalMemory.get();
		Mat4x4 matrix = MemoryStack.useMat();
		Transform transform2 = MemoryStack.useTransform();
		// The push is matched by the pop at the end, so each shape's transforms stay local.
		// Compound children nest their child transform on top of the parent's.
		final MatrixStack model = renderer.getCurrentContext().getGL().getGLc().getModelview();
		model.push();
		if(applyTransform!=null && !applyTransform.isIdentity()){
			applyTransform.getMatrix(matrix);
			model.multiply(matrix);
		}
		shape.getTransform(transform2);
		if(!transform2.isIdentity()){
			transform2.getMatrix(matrix);
			model.multiply(matrix);
		}
		// Both temporaries are freed before drawing, because only the modelview needs the result.
		MemoryStack.freeTransform(transform2);
		MemoryStack.freeMat(matrix);
		// With state colors, debugColor keeps the value set by drawCollisionObjectDebug or by an
		// enclosing compound pass.
		if(!useStateColor)
			debugColor.set(renderState.color);
		switch(shape.getType()){
			case box: {
				shape.getBox(localMemory.box);
				drawRepresentation(renderer, renderState, lights, allowFill, allowWire, Box.of(localMemory.box));
			} break;
			case sphere: {
				shape.getSphere(localMemory.sphere);
				drawRepresentation(renderer, renderState, lights, allowFill, allowWire, Sphere.of(localMemory.sphere, 10, 10));
			} break;
			case cylinder: {
				shape.getCylinder(localMemory.cylinder);
				drawRepresentation(renderer, renderState, lights, allowFill, allowWire, Cone.of(localMemory.cylinder, 10, false));
			} break;
			case capsule: {
				shape.getCapsule(localMemory.capsule);
				drawRepresentation(renderer, renderState, lights, allowFill, allowWire, new Capsule(localMemory.capsule, 10));
			} break;
			case convexHull:
				// Each hull's model is built on first draw and reused afterwards. Without a cache
				// nothing is drawn for this type.
				if(cache!=null){
					Model cacheCollision = cache.get(shape);
					if(cacheCollision==null){
						cacheCollision = createCollisionModel(shape.getConvexHullVolume());
						cache.put(shape, cacheCollision);
					} 
					if(cacheCollision!=null){
						// Cached models take their color from renderState.color, not debugColor.
						// The fill pass uses default options and the wire pass uses wireOptions.
						setModelColor(cacheCollision, renderState.color);
						cacheCollision.update(0); //model matrix set @Transform
						if(allowFill) renderer.render(cacheCollision, null);
						if(allowWire){
							wireOptions.setRenderMode(RenderMode.Wire.mode);
							renderer.render(cacheCollision, wireOptions);
						}
					}
				}
			break;
			case bvhTriangles:
				if(cache!=null){
					Model cacheCollision = cache.get(shape);
					if(cacheCollision==null){
						cacheCollision = createCollisionModel(shape.getBvhTriangles());
						cache.put(shape, cacheCollision);
					} 
					if(cacheCollision!=null){
						setModelColor(cacheCollision, renderState.color);
						cacheCollision.update(0); //model matrix set @Transform
						if(allowFill) renderer.render(cacheCollision, null);
						if(allowWire){
							wireOptions.setRenderMode(RenderMode.Wire.mode);
							renderer.render(cacheCollision, wireOptions);
						}
					}
				}
			break;
			case compound:
				Transform compTransform = MemoryStack.useTransform();
				// A snapshot of the current debug color, so the highlighted child's change can be
				// undone.
				final Color4 stateColor = new Color4();
				debugColor.get(stateColor);
				for(int i=0,size=shape.getNumChildShapes();i<size;i++){
					final boolean highlight = i==highlightCompoundChild;
					float colorR = renderState.color.r;
					// Highlighting zeroes red in renderState.color and, when state colors are in
					// use, in debugColor; both are restored after the child. Example: white
					// (1,1,1) turns cyan (0,1,1). Nested compounds compare the same index at every
					// level.
					if(highlight) renderState.color.r = 0;
					if(highlight && useStateColor){
						final float stateR = stateColor.r;
						stateColor.r = 0;
						debugColor.set(stateColor);
						stateColor.r = stateR;
					}
					shape.getChildTransform(i, compTransform);
					PhysicRenderer.this.drawCollisionShapeDebug(renderer, shape.getChildShape(i), compTransform, renderState, useStateColor, lights, allowFill, allowWire);
					renderState.color.r = colorR;
					if(highlight && useStateColor) debugColor.set(stateColor);
				}
				MemoryStack.freeTransform(compTransform);
			break;
			default:
			break;
		}
		model.pop();
	}
	
	/**
	 * Primitive shapes use debugColor, applied to the representation before either pass.
	 */
	private void drawRepresentation(Renderer renderer, RenderState renderState, Lights<?> lights, final boolean allowFill, final boolean allowWire, IShapeRepresentation<?> rep){
		// The wire pass is forced opaque in both colors. Both colors are restored
		// afterwards.
		rep.withColor(debugColor);
		if(allowFill){
			ShapeRenderer.renderShape(renderer, false, true, lights, rep);
		}
		if(allowWire){
			final float oldA = renderState.color.a;
			final Color4 oldDebugColor = new Color4();
			debugColor.get(oldDebugColor);
			renderState.color.a = 1;
			// A byte of -1 is 0xFF, the full alpha value for a byte color.
			debugColor.setA((byte) -1);
			ShapeRenderer.renderShape(renderer, false, true, lights, rep.wired());
			renderState.color.a = oldA;
			debugColor.set(oldDebugColor);
		}
	}
	
	/**
	 * Builds a model named "collision" holding one mesh with the given face data and one default
	 * standard material. Shader generation is started through the asset manager before the model
	 * is returned.
	 */
	private final Model createCollisionModel(GeometryData data){
		final String name = "collision";
		Mesh mesh = new Mesh();
		mesh.name = name;
		mesh.addGeometry(new GeometryData(data.getFaceData(), 0));
		MaterialStandard mtl = new MaterialStandard("default");
		Model model = new Model(assetManager);
		model.name = name;
		model.addMesh(0, mesh);
		model.addMaterial(mtl);
		assetManager.generateShadersAsync(model);
		return model;
	}
	
	/**
	 * Material 0's default surface gets the color as diffuse and 1 − alpha as transparency. For
	 * example, alpha 0.25 gives transparency 0.75.
	 */
	private static final void setModelColor(Model model, Color4 color){
		SurfaceStandard standard = model.getMaterial(0).getSurfaceDefault();
		standard.diffuse.set(color);
		standard.setTransparency(1f - color.a);
	}

	public int getHighlightCompoundChild() {
		return highlightCompoundChild;
	}

	public void setHighlightCompoundChild(int highlightCompoundChild) {
		this.highlightCompoundChild = highlightCompoundChild;
	}

}
