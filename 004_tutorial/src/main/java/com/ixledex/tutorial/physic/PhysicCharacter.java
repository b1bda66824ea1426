package com.ixledex.tutorial.physic;

import com.ixledex.camera.ICamera;
import com.ixledex.gamekit.util.CharacterControllerDynamic;
import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.tutorial.util.io.World;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * A simple character controlled with a controller.
 * A third person view is always attached to this character
 */
class PhysicCharacter implements PhysicObject, ICamera
{
	// Character height, and view offset from the head spine
	private static final float CHARACTER_HEIGHT = 1.65f;
	/**
	 * Distance the camera is moved back along the character's Z axis.
	 */
	private static final float VIEW_OFFSET = 3.0f;
	
	// The physic world
	private PhysicWorld physic;
	// The dynamic character controller
	private final CharacterControllerDynamic controller; 
	// The character model instance
	private final ModelInstance instance;

	public PhysicCharacter(PhysicWorld physic,float characterRadius,float mass,AsyncModel model)
	{
		this.physic = physic;
		// Create a dynamic character controller
		controller = new CharacterControllerDynamic(physic,CHARACTER_HEIGHT,characterRadius,mass);
		// Passed to the controller's jump. A higher value gives a higher jump.
		controller.setJumpImpulse(4.0f);
		
		// The identity hash code names the instance, so each character gets its own name.
		instance = new ModelInstance(Integer.toString(hashCode()));
		// Instanciate the model asynchronously
		instance.instanciate(model);
	}

	@Override
	public void register(World world)
	{
		// Register the controller in the physic world directly because it is not a classic rigid
		physic.addController(controller);
		// Add the model instance in order to be rendered
		world.addInstance(instance);
	}

	@Override
	public void unregister(World world)
	{
		// Unregister the controller in the physic world
		physic.removeController(controller);
		// Remove the model instance from renderable
		world.removeInstances(instance);
		// Destroy asynchronously the model instance
		instance.destroyAsync();
	}

	/**
	 * Overwrites modelView with the character transform, then with the look-at matrix. For
	 * example, with the character at y 0, the target is at y 1.65 and the camera is at y 3.15, 3
	 * units back along -Z.
	 */
	@Override
	public final Mat4x4 getLookAt(Mat4x4 modelView)
	{
		Transform t = new Transform();
		Vec3 yAxis = new Vec3();
		Vec3 zAxis = new Vec3();
		Vec3 position = new Vec3();
		Vec3 centerView = new Vec3();
		
		controller.getTransform(t);
		t.getMatrix(modelView);
		
		modelView.getAxisY(yAxis);
		modelView.getAxisZ(zAxis);
		t.getPosition(position);
		
		// Compute a camera center view by looking at a point on the top of the character head
		position.addScale(position,yAxis,CHARACTER_HEIGHT);
		// The camera position is set above and behind the character head
		centerView.addScale(position,yAxis,1.5f);
		centerView.addScale(centerView,zAxis,-VIEW_OFFSET);
		
		// The camera sits at centerView and looks at the head point, using the character's Y axis
		// as up.
		return modelView.lookAt(centerView,position,yAxis);
	}

	public void setLookAt(Mat4x4 mat4x4) 
	{
	}
	
	/**
	 * The scene view and elapsed time are ignored. This only syncs the model to the controller.
	 */
	@Override
	public void update(SceneView sceneView,long elapsedMs)
	{
		// Update the model instance transform. No optional parameter for this kind of object
		update();
	}
	
	@Override
	public void update()
	{
		instance.setTransform(controller.getTransform(new Transform()));
	}

	/**
	 * Teleports the character to (0, 2, 0) and returns false, so a fallen character is always kept
	 * rather than removed.
	 */
	@Override
	public boolean onUnderGround()
	{
		// TODO : handle rigid body velocity and reset it in order to avoid an acceleration sequence when reactivating
		Transform t = new Transform();
		t.setPosition(new Vec3(0.0f,2.0f,0.0f));
		controller.teleport(t);
		// Updates the model at once so it does not show the old position for a frame.
		update();
		
		return false;
	}

	@Override
	public Box getVolume()
	{
		return Volumes.asBox(instance.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
	}

	@Override
	public void renderDebug(Renderer renderer,Lights lights,PhysicRenderer physicRenderer)
	{
		for (CollisionObject kinematicCollisionObject:controller.getCollisionObjects())
		{
			physicRenderer.drawCollisionObjectDebug(renderer,kinematicCollisionObject,PhysicTutorial.debugRenderState,true,0.25f,lights,true);
		}
	}
	
	public CollisionObject getCharacterCollisionObject()
	{
		return controller.getCharacterBody();
	}
	
	public CharacterControllerDynamic getController()
	{
		return controller;
	}
}
