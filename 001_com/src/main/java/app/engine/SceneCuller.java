/*
 * Collects, for one view, the renderables and lights of game objects that pass visibility tests.
 * CullPredicate.test handles one game object. A visible, ready object with a visible renderable
 * gets a pooled CullEntry that holds its combined world and node matrix; the entry is kept in
 * pendingEntries if the frustum culler finds it Visible and goes back to the pool otherwise. The
 * object's light components and light containers add visible, active lights to lights. view must
 * be set before testing, and clear empties both collections between passes.
 */
package app.engine;

import com.ixledex.camera.View;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.ILightComponent;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.gamekit.component.container.ILightContainer;
import com.ixledex.light.ILight;
import com.ixledex.light.LightType;
import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.memory.ObjectPool;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.util.Array;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;

import java.util.Comparator;
import java.util.HashMap;
import java.util.function.Predicate;

public final class SceneCuller {

    /**
     * Entries are reused across passes; releaseEntry resets an entry before giving it back here.
     */
    final ObjectPool<CullEntry> entryPool;

    public final Lights<ILight> lights = new Lights();

    public final LightIntensityComparator lightComparator = new LightIntensityComparator();

    public final Array<CullEntry> pendingEntries = new Array(128);

    public final CullPredicate collectVisitor = new CullPredicate();

    public final Visibility frustumCuller = new Visibility();

    public RenderOptions renderOptions;

    public final RenderOptions pickingOptions;

    public boolean cullingEnabled;

    public View view;

    public SceneCuller() {
        this.entryPool = new ObjectPool(16, () -> new CullEntry());
        this.frustumCuller.setFrustumCullingMaxDepth(0);
        this.cullingEnabled = true;
        this.renderOptions = new RenderOptions();
        this.pickingOptions = new RenderOptions();
        this.pickingOptions.setPicking(true);
    }

    public final void clear() {
        while (!this.pendingEntries.isEmpty()) {
            // Each pending entry is reset and pooled as it is removed, so the next pass starts
            // with no entries.
            releaseEntry(this.pendingEntries.removeLast());
        }
        this.lights.removeAll();
    }

    final void releaseEntry(CullEntry entry) {
        // The reset drops the wrapped cullable and the entry's lights, so a pooled entry holds no
        // reference to its last object.
        entry.reset();
        this.entryPool.release(entry);
    }

    /**
     * Directional lights sort first, and then the rest by descending value in intensities. Every
     * light compared needs an entry in intensities, directional pairs included, or the lookup
     * unboxing throws NullPointerException.
     */
    public static final class LightIntensityComparator implements Comparator {

        /**
         * Keyed by light instance; the map is public and is filled by its users, not by the
         * comparator.
         */
        public HashMap<ILight, Float> intensities = new HashMap();

        private LightIntensityComparator() {
        }

        @Override
        public final int compare(Object gameObject1, Object gameObject2) {
            int result;
            // A directional first argument against a non-directional second gives
            // Boolean.compare(false, true) = -1, so the directional light sorts first; two
            // directional lights give 0 and fall through to intensity.
            if ((result = Boolean.compare(((ILight) gameObject2).getLightType() == LightType.Directional, ((ILight) gameObject1).getLightType() == LightType.Directional))
                    != 0) {
                // first all lights that are directional lights
                return result;
            }
            // Arguments are swapped so the larger intensity sorts first. For example, 9.0 comes
            // before 2.5.
            return this.intensities.get(gameObject2).compareTo(this.intensities.get(gameObject1));
        }
    }

    final class CullPredicate implements Predicate {

        /**
         * Reused for each object's component lookups and cleared after each one, so results never
         * mix between objects.
         */
        private final Array<?> scratch = new Array();

        private SceneCuller owner;

        private CullPredicate() {
            // Kept so the helpers can reach the culler's view, frustum culler and light list.
            this.owner = SceneCuller.this;
        }

        private void addLights(Iterable<? extends ILight> iterable) {
            for (ILight light : iterable) {
                if (light.isVisible()) {
                    // isLightActive is checked only after the light has been updated to the view
                    // and culled.
                    light.updateToView(this.owner.view);
                    this.owner.frustumCuller.cull(light);
                    if (light.isLightActive()) {
                        this.owner.lights.addLight(light);
                    }
                }
            }
        }

        @Override
        public final boolean test(Object arg) {
            GameObject gameObject = (GameObject) arg;
            boolean result;
            // The return value is the node's visibility alone: a visible object that is not ready
            // returns true but adds nothing.
            if ((result = gameObject.isNodeVisible()) && gameObject.isReady()) {
                RenderableComponent renderable;
                ICullableNode cullable;
                // Goes on only when the object has a renderable component with a visible node;
                // lights are still gathered below when it has none.
                if (!(((renderable = gameObject.renderable) == null) || !(cullable = renderable.getRenderable()).isVisible())) {
                    SceneCuller owner = this.owner;
                    ICullableNode node = cullable;
                    GameObject object = gameObject;
                    // A pooled entry must end either in pendingEntries or back in the pool.
                    CullEntry entry = owner.entryPool.use();
                    CullEntry entry1 = entry;
                    Mat4x4 worldMatrix = object.getWorldMatrix(entry1.worldBuffer);
                    Mat4x4 matrix = node.getMatrix(entry1.matrixBuffer);
                    Mat4x4 mat4x = worldMatrix;
                    ICullableNode node1 = node;
                    CullEntry entry2 = entry;
                    entry.cullable = node1;
                    entry2.worldMatrix = mat4x;
                    // finalMatrix starts as the node matrix alone and stays that way when the
                    // object gives no world matrix.
                    entry2.finalMatrix = matrix;

                    if (entry2.worldMatrix != null) {
                        // The world and node matrices are multiplied into matrixBuffer, which
                        // gives the matrix that getVolume applies to the node's volume.
                        entry2.finalMatrix = entry2.matrixBuffer.multiply(entry2.worldMatrix, entry2.matrixBuffer);
                    }

                    // Culling tests the entry's transformed volume. An entry that is not Visible goes
                    // straight back to the pool.
                    if (this.owner.frustumCuller.cull(entry) == CullTest.Visible) {
                        this.owner.pendingEntries.add(entry);
                    } else {
                        this.owner.releaseEntry(entry);
                    }
                }
                Array scratchArray = this.scratch;
                // Lights come from two sources, the object's light components and each light
                // container component, and both go through addLights.
                gameObject.getComponents(ILightComponent.class, scratchArray);
                addLights(scratchArray);
                // Cleared before reuse so the second lookup starts from an empty array.
                scratchArray.clear();
                scratchArray = this.scratch;
                gameObject.getComponentsFromInterface(ILightContainer.class, scratchArray);

                for (int i = 0; i < scratchArray.size(); i++) {
                    addLights(((ILightContainer) scratchArray.get(i)).getLights());
                }

                scratchArray.clear();
            }
            return result;
        }
    }

    /**
     * Pooled wrapper that lets the frustum culler test a cullable node under its object's
     * transform; visible and culled state pass straight through to the wrapped node.
     */
    public static final class CullEntry implements ICullable {

        /**
         * Storage owned by the entry, filled again on each use instead of a new matrix being
         * allocated.
         */
        final Mat4x4 worldBuffer = new Mat4x4();

        public Mat4x4 worldMatrix;

        final Mat4x4 matrixBuffer = new Mat4x4();

        Mat4x4 finalMatrix;

        public final Lights<ILight> lights = new Lights();

        /**
         * Set for each use and cleared on reset; the methods below need it non-null.
         */
        public ICullable cullable;

        private CullEntry() {
        }

        public final void reset() {
            this.cullable = null;
            this.lights.removeAll();
        }

        @Override
        public final IVolume<?> getVolume(int option) {
            // The wrapped node is always asked for its oriented volume; a caller that set the
            // oriented flag gets that volume unchanged.
            IVolume volume = this.cullable.getVolume(VolumeOptions.withOrientedFlag(option));
            if (VolumeOptions.hasOrientedFlag(option)) {
                return volume;
            }
            // Wrap the volume with the combined world and node matrix.
            return OrientedVolume.of(volume, this.finalMatrix);
        }

        @Override
        public final boolean isVisible() {
            return this.cullable.isVisible();
        }

        @Override
        public final boolean isCulled() {
            return this.cullable.isCulled();
        }

        @Override
        public final void setCulled(boolean culled) {
            this.cullable.setCulled(culled);
        }
    }
}
