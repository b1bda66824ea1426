/*
 * Builds a physics demo scene. loadTutorial sets texture defaults, lighting and a blended debug
 * render state. loadWorld then requests the models, and initPhysic creates the physic world, the
 * ground, three dropped boxes, a kinematic moving platform, the character, a soft ball and a
 * trigger sensor, adding each to gameObjects and the world. On each unpaused frame, renderTutorial
 * moves the platform, steps the physics by the elapsed milliseconds and syncs the game objects,
 * then draws either the models or translucent collision shapes, plus optional contacts and a text
 * overlay. processInput toggles the flags that rendering and camera choice read, fires new rigid
 * bodies through shoot, and steers the character while the character view is on.
 */
package com.ixledex.tutorial.physic;

import com.ixledex.camera.ICamera;
import com.ixledex.camera.View;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.io.Stream;
import com.ixledex.io.input.IInput;
import com.ixledex.light.Light;
import com.ixledex.math.Color3;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.physics.SoftBody;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.IComponent;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureParam;
import com.ixledex.tutorial.Tutorial;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.tutorial.TutorialWithCamera;
import com.ixledex.tutorial.util.io.World;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;

import java.io.IOException;

/**
 * Initialize physic world with dynamic, static, kinematic, softbody objects, sensor, etc.
 * Test collision detection.
 * Render physic shapes over model.
 * 
 * Controls:
 *     S: shoot on platform
 *     B: change shoot object: sphere or box
 *     V: change view: character or rotation camera
 *     P: change platform
 *     T: teleport on platform
 *     R: draw physic shapes
 *     C: draw physic contacts
 *     +/-: change ball pressure
 *     Left mouse button click: shoot
 *     
 * Camera character controls:
 *     Arrow keys: move character
 *     Left mouse button drag: rotate character
 *     J: jump
 *     Space: pause
 */
@Tutorial("Physic")
public class PhysicTutorial extends TutorialWithCamera {
	public final static float PHYSIC_DEBUG_ALPHA = 0.25f;
	
	private final static float CHARACTER_MASS = 65.0f;
	/**
	 * Turns horizontal pointer drag into a change of turn angle: a drag of 100 changes the angle
	 * by -0.8.
	 */
	private final static float DRAG_FACTOR = 0.008f;
	private final static float GROUND_WIDTH = 10.0f;
	private final static float SHOOT_WEIGHT = 5.0f;
	
	private AsyncModel characterAsyncModel;
	private AsyncModel floorAsyncModel;
	private AsyncModel sphereAsyncModel;
	private AsyncModel sphere2AsyncModel;
	private AsyncModel cubeAsyncModel;
	private AsyncModel cylinderAsyncModel;
	
	/**
	 * Static and package-visible, assigned in loadTutorial; it culls back faces and alpha-blends,
	 * so debug shapes appear translucent over the scene.
	 */
	static RenderState debugRenderState;
	
	private World world;
	private PhysicWorld physic;
	private PhysicRenderer physicRenderer;
	private GameObjects gameObjects;
	private PhysicCharacter character;
	private Platform platform;
	private PhysicSoftObject softBall;
	
	/**
	 * Starting true makes the three shots in initPhysic boxes; B flips it for later shots and for
	 * sensor drops.
	 */
	private boolean shootBox = true;
	private boolean viewCharacter = false;
	private boolean drawShapes, drawContacts;
	
	
	public PhysicTutorial(TutorialSelector scene) throws IOException {
		super(scene);
	}	
	

	@Override
	protected IBoundable getCameraVolume() {
		return world;
	}
	
	@Override
	protected void loadTutorial() throws IOException {
		// Without physics support the tutorial exits at once, and none of the fields below get
		// set.
		if (!PhysicWorld.isAvailable()) {
			scene.exitTutorial();
			return;
		}
			
		TextureParam params = new TextureParam();
		params.setMipmap(true);
		params.setAnisotropicDegree(8.0f);
		// Set before loadWorld requests the models, so their textures can pick up mipmapping and
		// 8x anisotropy from this default.
		assets.textures.setDefaultTextureParam(params);
		
		// lights
		Light light = (Light) renderOptions.getLights().getLight(0);
		light.setAmbient(new Color3(.8f, .8f, .8f));

		debugRenderState = new RenderState();
		debugRenderState.cull = RenderState.Cull.BACK;
		debugRenderState.blending = TextureID.AlphaMode.AlphaBlend;
		
		// Order matters, because initPhysic reads world and the async model fields that loadWorld
		// fills.
		loadWorld(); 
		initPhysic();
	}

	private void loadWorld() throws IOException {
		ModelLibraryIO modelLibrary = ModelLibraryIO.read(new Stream("/tutorial.model.xml"));
		
		characterAsyncModel = assets.models.use(assets, modelLibrary.find("mia(mixamo)"));
		// When the character model arrives it gets a uniform 0.01 scale, so a mesh 180 units tall
		// shows as 1.8 units.
		characterAsyncModel.onLoad((object) -> {
			Model model = (Model) object;

			float scale = 0.01f;
			Transform t = new Transform();
			t.setScale(new Vec3(scale, scale, scale));
			model.setTransform(t);
		});
		
		floorAsyncModel = assets.models.use(assets, modelLibrary.find("ground"));
		sphereAsyncModel = assets.models.use(assets, modelLibrary.find("sphere"));
		sphere2AsyncModel = assets.models.use(assets, modelLibrary.find("sphere2"));
		cubeAsyncModel = assets.models.use(assets, modelLibrary.find("cube"));
		cylinderAsyncModel = assets.models.use(assets, modelLibrary.find("cylinder"));
				
		world = new World(assets);
	}
	
	private void initPhysic() {
		physic = new PhysicWorld();
		physicRenderer = new PhysicRenderer(false, null);
		
		gameObjects = new GameObjects();

		
		// ground
		float groundH = 1.0f;
		CollisionShape shape = physic.createBoxCollisionShape(new Vec3(GROUND_WIDTH, groundH, GROUND_WIDTH));
		// The offset goes on the shape while the body keeps an identity transform, moving the box
		// down by half its height, here -0.5.
		shape.setTransform(new Transform().setPosition(new Vec3(0, -groundH/2, 0)));
		// Zero mass, like the platform, but the ground is never made kinematic, so it keeps its
		// creation pose.
		RigidBody body = physic.createRigidBody(shape, new Transform(), 0.0f);
		gameObjects.add(new PhysicRigidObject(physic, body, floorAsyncModel, null), world);
		
		// shoot
		shoot(SHOOT_WEIGHT, 0.0f, 0.2f, new Line().setDirection(new Vec3(2, 1, 2), new Vec3(0, -1, 0)));
		shoot(SHOOT_WEIGHT, 0.0f, 0.6f, new Line().setDirection(new Vec3(3, 1, 1), new Vec3(0, -1, 0)));
		shoot(SHOOT_WEIGHT, 0.0f, 0.4f, new Line().setDirection(new Vec3(1, 1, 1), new Vec3(0, -1, 0)));
		
		// platform
		Vec3 size = new Vec3(2, 0.3f, 2);
		Transform t = new Transform();
		t.setPosition(new Vec3(0.0f, 0.9f, -2.5f));
		// Tilted about Z at a height of 0.9; the P key switches between this pose and a flat one
		// at 0.2.
		t.setRotation(new Quat().setAxisAngle(Vec3.AXIS_Z, 0.15707964f));
		body = physic.createRigidBody(physic.createBoxCollisionShape(size), t, 0.0f);
		// Kinematic, so its pose comes from setTransform calls in Platform.move rather than from
		// the solver.
		body.setKinematic(true);
		platform = new Platform(physic, body, cubeAsyncModel, size);
		platform.getRigidBody().setFriction(1.0f);
		platform.getRigidBody().setRollingFriction(0.1f);
		gameObjects.add(platform, world);
		
		// character
		float radius = 0.25f;
		character = new PhysicCharacter(physic, radius, CHARACTER_MASS, characterAsyncModel);
		// Starts 3 units above the origin and falls onto the ground.
		character.getController().teleport(new Transform().setPosition(new Vec3(0, 3.0f, 0)));
		gameObjects.add(character, world);

		// soft body
		Transform modelT = new Transform();
		modelT.setScale(new Vec3(2.0f, 2.0f, 2.0f));
		// The callback configures the soft body it receives: mass 5, bending constraints, 64
		// clusters, then a move to (0, 2, 3).
		softBall = new PhysicSoftObject(physic, sphere2AsyncModel, modelT, (object) -> {
			SoftBody softBody = (SoftBody) object;
			
			softBody.setTotalMass(SHOOT_WEIGHT, true);
			softBody.generateBendingConstraints(2);
			softBody.setNumSolverPositionIterations(2);
			softBody.setDynamicFriction(1);
			softBody.setCollisionInteractionFlags(34);
			softBody.generateClusters(64);
			softBody.randomizeConstraints();

			Transform initialT = new Transform();
			initialT.setPosition(new Vec3(0, 2, 3));
			softBody.transform(initialT);
		});
		gameObjects.add(softBall, world);
		
		// sensors		
		Vec3 ghostSize = new Vec3(0.7f, 0.3f, 0.7f);
		Vec3 modelSize = new Vec3(1.0f, 0.1f, 1.0f);
		CollisionShape shape1 = physic.createBoxCollisionShape(ghostSize);		
		// Anonymous subclass: when the character's collision object enters the ghost box, a 1-mass
		// body of size 0.4 drops from 2.5 above the sensor; exit does nothing.
		Sensor sensor = new Sensor(physic, shape1, cylinderAsyncModel, modelSize) {
			@Override
			public void onCollisionObjectEnter(CollisionObject collisionObject) {
				if (collisionObject == character.getCharacterCollisionObject()) {
					Transform t = new Transform();
					instance.getTransform(t);
					Vec3 pos = t.getPosition(new Vec3());
					pos.add(new Vec3(0, 2.5f, 0));
					Line ray = new Line();
					ray.setDirection(pos, new Vec3(0, -1, 0));
					shoot(1.0f, 0, 0.4f, ray);
				}
			}
			
			@Override
			public void onCollisionObjectExit(CollisionObject collisionObject) {
				if (collisionObject == character.getCharacterCollisionObject()) {
					
				}
			}
		};
		// Places the sensor at (-4, 0.15, 4), half the ghost box height above y=0.
		sensor.setTransform(new Transform().setPosition(new Vec3(-4, ghostSize.y / 2, 4)));
		gameObjects.add(sensor, world);		
	}
	
	/**
	 * Spawns a box with edge size or a sphere of radius size/2, so both fill the same span. Size
	 * 0.6 gives edges of 0.6 or a radius of 0.3. The model is scaled by size, and velocity is the
	 * ray direction set to length speed.
	 */
	private void shoot(float mass, float speed, float size, Line ray) {
		AsyncModel asyncModel = shootBox ? cubeAsyncModel : sphereAsyncModel;
		CollisionShape shape = shootBox ? physic.createBoxCollisionShape(new Vec3(size, size, size)) : physic.createSphereCollisionShape(size / 2);
		RigidBody rigidBody;
		Transform transform = new Transform();
		transform.setPosition(ray.getOrigin());
		rigidBody = physic.createRigidBody(shape, transform, mass);
		
		Vec3 velocity = new Vec3();
		velocity.set(ray.getDirection());
		// Rescales the direction to length speed; speed 0 gives a body that simply falls from the
		// ray origin.
		velocity.magnitude(speed);
		rigidBody.setLinearVelocity(velocity);
		rigidBody.setFriction(1);
		rigidBody.setRollingFriction(0.7f);
		Vec3 modelScale = new Vec3(size, size, size);

		PhysicRigidObject physicObject = new PhysicRigidObject(physic, rigidBody, asyncModel, modelScale);
		gameObjects.add(physicObject, world);
	}

	
	@Override
	public ICamera getCameraController() {
		// While paused, the base camera is used even in character view.
		if (viewCharacter && !pause) {
			return character;
		}
		return super.getCameraController();
	}
	
	@Override
	protected void renderTutorial(IGLApi glApi, View view, Frustum frustum) {
		long timePassedMs = scene.getTimer().getTimePassedMillis();
		
		// Zero-length frames skip the step. The platform moves first so the physics step already
		// sees its new pose, and gameObjects sync after the step.
		if (!pause && timePassedMs > 0) {
			platform.move(timePassedMs);
			
			physic.update(timePassedMs);
			gameObjects.update(world);
		}
		
		// World animation gets a zero time step while paused; the frustum is passed only when
		// frustumCulling is on.
		world.update(pause ? 0 : scene.getTimer().getTimePassedMillis(), frustumCulling ? frustum : null);
		
		// Shape mode replaces the models instead of drawing over them.
		if (!drawShapes) {
			world.render(glApi, renderOptions);
		}

		// debug render
		if (drawShapes || drawContacts) {
			Renderer renderer = Renderer.get();
			
			renderer.start(glApi);

			if (drawShapes) {
				renderer.setRenderState(debugRenderState);
				for (GameObject gameObject : gameObjects) {
					if (gameObject instanceof PhysicObject) {
						((PhysicObject) gameObject).renderDebug(renderer, renderOptions.getLights(), physicRenderer);
					}
				}
				// Restores the default state so later drawing is not culled and blended like the
				// debug shapes.
				renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);				
			}

			if (drawContacts) {
				PhysicRenderer.drawCollisionContactsDebug(renderer, physic);
			}
			
			renderer.end();
		}
		
		if (printUi) {
			renderUi(glApi, view);
		}
	}
	
	private void renderUi(IGLApi glApi, View view) {
		IFont font = scene.getFont();		
		// Returns before beginOrtho, so begin and end ortho always stay paired.
		if (font == null) {
			return;
		}

		IComponent c = glApi.getSceneTarget().getComponent();
		// The viewport height anchors the top-left text at height - 10, e.g. 710 for a 720-high
		// view.
		int height = c.getSize().height;
			
		ViewHelper.beginOrtho(glApi, view.viewport);

		Vec3 pos = new Vec3();
		String botLeft = "";
		botLeft += "FPS=" + TutorialSelector.percent(scene.getTimer().getFPS()) + "\n";		
		font.render(glApi, new FontPacket(botLeft, Anchor.BotLeft, TextAlign.OnLine, pos.set(10.0f, 10.0f, 0)), false);

		String topLeft = "";
		// The V and B labels name the mode the key switches to, not the current one: with
		// viewCharacter true it reads "camera".
		topLeft += "V: view " +  (viewCharacter ? "camera" : "character") + "\n";
		topLeft += "S: shoot on platform\n";
		topLeft += "B: shoot " +  (shootBox ? "sphere" : "box") + "\n";
		topLeft += "P: platform orientation\n";
		topLeft += "T: teleport on platform\n";
		topLeft += "R: draw physic shapes" + TutorialSelector.b(drawShapes) + "\n";
		topLeft += "C: draw contacts" + TutorialSelector.b(drawContacts) + "\n";
		topLeft += "+/-: ball pressure (" + softBall.getPressure() + ")\n";
		// The jump hint shows only while the controller reports ground contact.
		if (character.getController().isOnGround()) {
			topLeft += "J: jump\n";			
		}
		topLeft += "Space: pause" + TutorialSelector.b(pause) + "\n";
		
		font.render(glApi, new FontPacket(topLeft, Anchor.TopLeft, TextAlign.OnLine, pos.set(10.0f, height - 10.0f, 0)), false);
		
		ViewHelper.endOrtho(glApi);
	}
		
	@Override
	public void unload(IGLApi glApi) {
		// Physics is destroyed before the models are released, and the base unload runs last.
		physic.destroy();
		
		characterAsyncModel.release(); 
		floorAsyncModel.release();
		sphereAsyncModel.release();
		sphere2AsyncModel.release();
		cubeAsyncModel.release();
		cylinderAsyncModel.release();

		super.unload(glApi);
	}		
	
	@Override
	protected void processInput(IGLApi glApi, IInput input) {
		// Base input runs first, which keeps its handling such as pause ahead of the toggles
		// below.
		super.processInput(glApi, input);
		
		// key codes: B, V, R, C, J
		if (input.isKeyClicked(66) > 0) shootBox = !shootBox;
		if (input.isKeyClicked(86) > 0) viewCharacter = !viewCharacter;		
		if (input.isKeyClicked(82) > 0) drawShapes = !drawShapes;
		if (input.isKeyClicked(67) > 0) drawContacts = !drawContacts;
		// The jump also needs canJump, so a click in the air does nothing.
		if (input.isKeyClicked(74) > 0 && character.getController().canJump()) character.getController().jump();
		
		// key codes: numpad + and -
		if (input.isKeyClicked(107) > 0)
			softBall.setPressure(MathFunc.min(softBall.getPressure() + 5.0f, 100.0f));
		if (input.isKeyClicked(109) > 0)
			softBall.setPressure(MathFunc.min(softBall.getPressure() - 5.0f, 100.0f));

		// switch platform transform (P)
		if (input.isKeyClicked(80) > 0) {
			// Edits the platform's cached transform in place, then setTransform pushes it to the
			// body. Only y and rotation change, because move keeps rewriting x.
			Transform t = platform.getTransform();
			Vec3 pos = new Vec3();
			t.getPosition(pos);
			if (t.hasRotation()) {
				pos.y = 0.2f;
				t.setRotation(null);
			} else {
				pos.y = 0.9f;
				t.setRotation(new Quat().setAxisAngle(Vec3.AXIS_Z, 0.15707964f));
			}
			t.setPosition(pos);
			platform.setTransform(t);
		}
		
		// shoot on platform (S)
		if (input.isKeyClicked(83) > 0) {
			// Drops a 0.6 body from 0.5 above the platform's centre, wherever its swing has taken
			// it.
			Vec3 pos = platform.getTransform().getPosition(new Vec3());
			pos.y += 0.5f;
			Line ray = new Line().setDirection(pos, new Vec3(0, -1, 0));
			shoot(SHOOT_WEIGHT, 0.0f, 0.6f, ray);
		}
		
		// teleport to platform (T)
		if (input.isKeyClicked(84) > 0) {
			// Copies so the platform's own transform is untouched. Rotation is dropped so the
			// character stays upright, and it appears 0.5 above the platform.
			Transform t = new Transform();
			t.set(platform.getTransform());
			t.setRotation(null);
			t.setPosition(t.getPosition(new Vec3()).add(new Vec3(0, 0.5f, 0)));
			character.getController().teleport(t);
		}
		
		if (viewCharacter) { // input for character controls
			// camera direction
			float dragLeft = input.getPointerDrag(0).x;
			// Dragging right lowers the turn angle; zero drag leaves it unchanged.
			if (dragLeft != 0) {
				float angle = character.getController().getTurnAngle();
				angle += -dragLeft * DRAG_FACTOR;
				character.getController().setTurnAngle(angle);			
			}
			
			// character direction
			Transform t = character.getController().getTransform(new Transform());
			// Movement uses the character's own axes, with Z as forward and X as left.
			Mat4x4 m = t.getMatrix(new Mat4x4());
			Vec3 forward = m.getAxisZ(new Vec3());
			Vec3 left = m.getAxisX(new Vec3());
			
			// character moving and speed (arrow keys, shift)
			Vec3 direction = new Vec3();
			if (input.isKeyPressed(37) > 0.0f) {
				direction.add(left);
			} else if (input.isKeyPressed(39) > 0.0f) {
				direction.subtract(left);
			}
			if (input.isKeyPressed(38) > 0.0f) {
				direction.add(forward);
			} else if (input.isKeyPressed(40) > 0.0f) {
				direction.subtract(forward);
			}
			
			// Normalizing only non-zero input keeps idle at zero and stops diagonals from reaching
			// length √2, about 1.41.
			if (direction.magnitudeSqr() > 0.0f) {
				direction.normalize();
			}

			// Holding shift walks at 0.5 instead of 2.5.
			float speed = input.isKeyPressed(16) > 0.0f ? 0.5f : 2.5f;
			character.getController().move(direction, speed);
		} else {
			// shoot with mouse
			if (input.isButtonClicked(0) > 0 && input.isButtonPressed(2) == 0) {
				Point point = input.getPointer().clone();
				scene.getSceneView().getViewport().pointerToViewport(point, point);
				
				Line ray = new Line();
				scene.getSceneView().getView().getRayFromMouse(ray, point.x, point.y);
				shoot(SHOOT_WEIGHT, 10.0f, 0.6f, ray);				
			}
		}
	}
	
}
