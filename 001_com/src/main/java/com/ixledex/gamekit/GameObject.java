package com.ixledex.gamekit;

import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.ICollisionComponent;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;
import com.ixledex.util.ITree;
import com.ixledex.util.Trees;

/**
 * A node of a GameScreen's scene graph: a transform relative to its parent, children and
 * components.
 *
 * <p>Lifecycle, driven by the GameScreen: {@link #init(GameScreen)} once the object is in the
 * scene (components are initialized, the collision component first), {@link #start()} before its
 * first update (components are started, then activated if the object is active),
 * {@link #setNodeActive(boolean)} activates or deactivates the components of the subtree, and
 * {@link #destroyNow()} deactivates and destroys them. A destroyed object leaves the tree at the
 * next {@link #synchronize()}.</p>
 */
public class GameObject implements ITree<GameObject> {

	/**
	 * Components with a role in the engine, set by addComponent.
	 */
	public ICollisionComponent collision;
	public RenderableComponent renderable;
	public CameraComponent camera;
	public final Array<ScriptComponent> scripts = new Array<ScriptComponent>();

	private String name;
	private GameObject parent;
	private final Array<GameObject> children = new Array<GameObject>();
	private final Array<IComponent> components = new Array<IComponent>();
	// Relative to the parent.
	private final Transform transform = new Transform();
	// Cached world matrix, valid while worldDirty is false.
	private final Mat4x4 worldMatrix = new Mat4x4();
	private boolean worldDirty = true;
	private GameScreen gameScreen;
	private boolean initialized, started, activated, destroyed;
	private boolean nodeActive = true, nodeVisible = true;

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name != null ? name : super.toString();
	}

	// -----------------------------------------------------//
	// Tree
	// -----------------------------------------------------//

	/**
	 * Moves the child under this object, keeping its transform relative to its parent.
	 */
	@Override
	public final void addChild(GameObject child) {
		if (child.parent != null) {
			child.parent.children.remove(child);
		}
		child.parent = this;
		children.add(child);
		child.markWorldDirty();
	}

	@Override
	public final GameObject getChild(int index) {
		return children.get(index);
	}

	@Override
	public final int getNumChilds() {
		return children.size();
	}

	public final GameObject getParent() {
		return parent;
	}

	// -----------------------------------------------------//
	// Components
	// -----------------------------------------------------//

	/**
	 * Adds the component; it is initialized with this object by {@link #init(GameScreen)}, or by
	 * the caller when the object is already initialized.
	 */
	public final void addComponent(IComponent component) {
		components.add(component);
		if (component instanceof ICollisionComponent) {
			collision = (ICollisionComponent) component;
		}
		if (component instanceof RenderableComponent) {
			renderable = (RenderableComponent) component;
		}
		if (component instanceof CameraComponent) {
			camera = (CameraComponent) component;
		}
		if (component instanceof ScriptComponent) {
			scripts.add((ScriptComponent) component);
		}
	}

	/**
	 * @return the first component that is an instance of the class, or null
	 */
	public final <T> T getComponent(Class<T> clazz) {
		for (int i = 0; i < components.size(); i++) {
			IComponent component = components.get(i);
			if (clazz.isInstance(component)) {
				return clazz.cast(component);
			}
		}
		return null;
	}

	/**
	 * Adds to out every component that is an instance of the class.
	 */
	public final <T> void getComponents(Class<T> clazz, Array<? super T> out) {
		for (int i = 0; i < components.size(); i++) {
			IComponent component = components.get(i);
			if (clazz.isInstance(component)) {
				out.add(clazz.cast(component));
			}
		}
	}

	/**
	 * Adds to out every component that implements the interface, which need not extend
	 * IComponent.
	 */
	public final <T> void getComponentsFromInterface(Class<T> clazz, Array<? super T> out) {
		getComponents(clazz, out);
	}

	// -----------------------------------------------------//
	// Lifecycle
	// -----------------------------------------------------//

	public final GameScreen getGameScreen() {
		return gameScreen;
	}

	/**
	 * Initializes the components once; later calls do nothing.
	 */
	public final void init(GameScreen gameScreen) {
		if (initialized) {
			return;
		}
		this.gameScreen = gameScreen;
		initialized = true;
		// Constraint components read the collision object in their init.
		if (collision != null) {
			collision.init(this);
		}
		for (int i = 0; i < components.size(); i++) {
			IComponent component = components.get(i);
			if (component != collision) {
				component.init(this);
			}
		}
	}

	/**
	 * Starts the components once, after init, then activates them if the object is active.
	 */
	public final void start() {
		if (!initialized || started || destroyed) {
			return;
		}
		for (int i = 0; i < components.size(); i++) {
			components.get(i).start();
		}
		started = true;
		updateActivation();
	}

	/**
	 * True once started and until destroyed.
	 */
	public final boolean isReady() {
		return started && !destroyed;
	}

	/**
	 * True when this object and all its parents are active.
	 */
	public final boolean isActive() {
		return nodeActive && (parent == null || parent.isActive());
	}

	public final boolean isNodeActive() {
		return nodeActive;
	}

	/**
	 * The components of the subtree are activated or deactivated as the objects become active or
	 * not.
	 */
	public final void setNodeActive(boolean active) {
		if (nodeActive == active) {
			return;
		}
		nodeActive = active;
		for (GameObject object : Trees.list(this)) {
			object.updateActivation();
		}
	}

	private final void updateActivation() {
		boolean activate = isReady() && isActive();
		if (activate == activated) {
			return;
		}
		activated = activate;
		for (int i = 0; i < components.size(); i++) {
			if (activate) {
				components.get(i).onActivate();
			} else {
				components.get(i).onDeactivate();
			}
		}
	}

	/**
	 * True when this object and all its parents are visible.
	 */
	public final boolean isVisible() {
		return nodeVisible && (parent == null || parent.isVisible());
	}

	public final boolean isNodeVisible() {
		return nodeVisible;
	}

	public final void setNodeVisible(boolean visible) {
		nodeVisible = visible;
	}

	/**
	 * Deactivates and destroys the components of this object only; its children are destroyed by
	 * their own call. The object leaves the tree at the next synchronize of an ancestor.
	 */
	public final void destroyNow() {
		if (destroyed) {
			return;
		}
		destroyed = true;
		updateActivation();
		if (initialized) {
			for (int i = 0; i < components.size(); i++) {
				components.get(i).onDestroy();
			}
		}
	}

	public final boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * Drops destroyed objects from the subtree and refreshes the world matrices.
	 */
	public final void synchronize() {
		for (int i = children.size() - 1; i >= 0; i--) {
			GameObject child = children.get(i);
			if (child.destroyed) {
				children.remove(i);
				child.parent = null;
			} else {
				child.synchronize();
			}
		}
		getWorldMatrix(worldMatrix);
	}

	public final void processInputs(IInput input) {
		for (int i = 0; i < scripts.size(); i++) {
			ScriptComponent script = scripts.get(i);
			if (script.isEnabled()) {
				script.processInputs(input);
			}
		}
	}

	/**
	 * Called before each physic step.
	 */
	public final void updateStep(long elapsed) {
		if (collision != null) {
			collision.updateStep(elapsed);
		}
		for (int i = 0; i < scripts.size(); i++) {
			ScriptComponent script = scripts.get(i);
			if (script.isEnabled()) {
				script.updateStep(elapsed);
			}
		}
	}

	public final void update(long elapsed) {
		for (int i = 0; i < scripts.size(); i++) {
			ScriptComponent script = scripts.get(i);
			if (script.isEnabled()) {
				script.update(elapsed);
			}
		}
		if (renderable != null) {
			renderable.update(elapsed);
		}
	}

	public final void updateEnd(long elapsed) {
		for (int i = 0; i < scripts.size(); i++) {
			ScriptComponent script = scripts.get(i);
			if (script.isEnabled()) {
				script.updateEnd(elapsed);
			}
		}
	}

	/**
	 * Copies the transform of the collision object after the world stepped.
	 */
	public final void updatePhysicTransform() {
		if (collision != null) {
			collision.updatePhysicTransform();
		}
	}

	/**
	 * Runs the sensor of the collision component after each physic step.
	 */
	public final void updatePhysicSensor() {
		if (collision != null) {
			collision.updatePhysicSensor();
		}
	}

	/**
	 * Reports the error to the screen, with this object as its source.
	 */
	public final void log(Throwable throwable) {
		gameScreen.log(this, throwable);
	}

	// -----------------------------------------------------//
	// Transform
	// -----------------------------------------------------//

	/**
	 * Transform relative to the parent.
	 */
	public final Transform getTransform(Transform result) {
		return result.set(transform);
	}

	public final void setTransform(Transform transform) {
		this.transform.set(transform);
		onTransformChanged();
	}

	public final Transform getWorldTransform(Transform result) {
		if (parent == null) {
			return result.set(transform);
		}
		parent.getWorldTransform(result);
		return result.multiply(result, transform);
	}

	public final void setWorldTransform(Transform world) {
		if (parent == null) {
			transform.set(world);
		} else {
			Transform parentWorld = parent.getWorldTransform(new Transform());
			// local = inverse(parentWorld) * world
			transform.multiplyInverse(new Transform(), parentWorld).multiply(transform, world);
		}
		onTransformChanged();
	}

	public final Mat4x4 getWorldMatrix(Mat4x4 result) {
		if (worldDirty) {
			Transform world = getWorldTransform(new Transform());
			world.getMatrix(worldMatrix);
			worldDirty = false;
		}
		return result.set(worldMatrix);
	}

	/**
	 * The subtree moved: its world matrices are recomputed, and its collision objects follow it.
	 */
	private final void onTransformChanged() {
		for (GameObject object : Trees.list(this)) {
			object.worldDirty = true;
			if (object.collision != null && object.initialized && !object.destroyed) {
				object.collision.updateRenderToPhysic();
			}
		}
	}

	private final void markWorldDirty() {
		for (GameObject object : Trees.list(this)) {
			object.worldDirty = true;
		}
	}
}
