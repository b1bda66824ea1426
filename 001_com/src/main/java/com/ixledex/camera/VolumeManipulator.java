/*
 * Drives a camera that orbits a pivot placed at the center of a volume's axis-aligned bounding
 * box, keeping the camera as a rotation, a position and that pivot. getLookAt builds the view
 * matrix from a world translation by position + pivot, the rotation and a local translation by
 * −pivot, so the rotation turns the scene about the pivot. Gestures attached through setGesture
 * read input, either polled in update or through key and mouse events. They bracket each drag with
 * acquireEdition and discardEdition and move the camera through helpers inherited from
 * CameraGesture. Framing methods such as fitToFrustum and setViewForward rewrite the same three
 * values from the bounding box and the view's projection. Every mutator raises a changed flag that
 * hasChanged reads and clears.
 */
package com.ixledex.camera;

import app.engine.CameraGesture;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;
import com.ixledex.scene.SceneView;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public class VolumeManipulator implements IActivableCamera {
    /**
     * Target view whose projection is read by fitToFrustum and adjustProjection; both do nothing
     * useful while it is null.
     */
    private View view;
    /**
     * Volume whose bounding-box center becomes the pivot in alignPivot, setLookAt and the framing
     * methods; null leaves the pivot where it is.
     */
    private IBoundable volume;

    /**
     * Camera orientation; the framing methods overwrite it in place and getRotation hands out this
     * same object.
     */
    private final Quat rotation = new Quat();
    /**
     * Offset such that position + pivot is where the pivot lands in view space; the framing
     * methods set it so that sum is (0, 0, −distance).
     */
    private final Vec3 position = new Vec3();
    /**
     * Center of rotation, kept equal to the bounding-box center of the volume or boundable last
     * aligned.
     */
    private final Vec3 pivot = new Vec3();

    /**
     * Parameters forwarded unchanged to PerspectiveProjection.adjust; the constructor defaults are
     * nearPlane 0.1, nearPlaneMin 1e-6, farPlane 10 and minZoom −1.
     */
    private float nearPlaneMin;
    private float nearPlane;
    private float minZoom;
    private float farPlane;

    /**
     * When false, update skips the gesture and the event gestures ignore input.
     */
    private boolean active = true;
    /**
     * True between acquireEdition and discardEdition, so repeated calls during one drag lock or
     * unlock the pointer only once.
     */
    private boolean editing;
    /**
     * Decides whether an edition locks the pointer; it is read both when the edition starts and
     * when it ends.
     */
    private boolean mouseControlledInEdition;
    /**
     * Dirty flag raised by each mutator and consumed by hasChanged.
     */
    private boolean changed;

    private Gesture gesture;

    /**
     * Delegates to setProjectionParameters, whose argument order differs from the field order
     * (nearPlane, nearPlaneMin, farPlane, minZoom).
     */
    public VolumeManipulator() {
        setProjectionParameters(0.1f, 1e-6f, 10f, -1f);
    }

    public final void setProjectionParameters(final float nearPlane, final float nearPlaneMin, final float farPlane, final float minZoom) {
        this.nearPlane = nearPlane;
        this.nearPlaneMin = nearPlaneMin;
        this.farPlane = farPlane;
        this.minZoom = minZoom;
    }

    @SuppressWarnings({"unchecked"})
    public <T extends Gesture> T getGesture() {
        return (T) gesture;
    }

    public void setGesture(Gesture gesture) {
        // The manipulator is bound before the gesture is stored, so a gesture never runs unbound;
        // passing null throws here and leaves the old gesture in place.
        gesture.setVolumeManipulator(this);
        this.gesture = gesture;
    }

    public void registerGesture(IInput input) {
        // A null view configuration makes world-up rotation use the Y axis.
        setGesture(new DefaultInputGesture(input, null));
    }

    public void setSceneView(final SceneView view) {
        setView(view.getView());
    }

    public boolean setVolume(final IBoundable volume) {
        // Compares references, not equality, so a different but equal volume still counts as a
        // change; the manipulator's own changed flag is not touched.
        final boolean changed = this.volume != volume;
        this.volume = volume;
        return changed;
    }

    public void reset() {
        // Identity rotation with zero position and pivot puts both translations of getLookAt at
        // zero.
        rotation.setIdentity();
        position.setZero();
        pivot.setZero();
        changed = true;
    }

    public void moveToCenter() {
        // Re-centers the pivot on the volume first; then position = −pivot makes position + pivot
        // zero, so the pivot lands on the view-space origin.
        alignPivot(volume);
        position.multiply(pivot, -1f);
        changed = true;
    }

    public void setViewForward(final Vec3 forward, final Vec3 up) {
        // Aligning first keeps position + pivot meaningful as the pivot's view-space location
        // before its distance is measured below.
        alignPivot(volume);

        final Mat4x4 matrix = MemoryStack.useMat();
        final Vec3 scale = MemoryStack.useVec3();

        // Only the rotation part of the look-at matrix is kept; the scale is read into a scratch
        // vector and discarded.
        matrix.lookAt(Vec3.ZERO, forward, up);
        matrix.getRotationAndScale(rotation, scale);

        MemoryStack.freeMat(matrix);
        MemoryStack.freeVec3(scale);

        // Keeps the current distance to the pivot but puts the pivot straight ahead: with pivot
        // (1,2,3) and position (−1,−2,−8) the sum is (0,0,−5), the distance is 5, and position
        // becomes (0,0,−5) − (1,2,3) = (−1,−2,−8).
        position.add(pivot);
        final float distance = position.magnitude();
        position.set(0f, 0f, -distance);
        position.subtract(pivot);

        changed = true;
    }

    /**
     * Lets the perspective projection tune its planes from this camera and the current volume; it
     * is a no-op without a view.
     */
    public final void adjustProjection() {
        if (view == null)
            return;

        final PerspectiveProjection perspective = view.projection.getPerspective();
        perspective.adjust(this, getVolume(), nearPlane, nearPlaneMin, farPlane, minZoom);
        changed = true;
    }

    /**
     * Frames the current volume; see the overload for the distance computation.
     */
    public boolean fitToFrustum() {
        return fitToFrustum(volume);
    }

    public boolean fitToFrustum(final IBoundable boundable) {
        // alignPivot runs before the null check, so a non-null boundable re-centers the pivot even
        // when false is returned because no view is set.
        alignPivot(boundable);
        final Box bb = getBoundingBox(boundable);

        if (view == null || bb == null)
            return false;

        // compute size
        final Vec3 size = MemoryStack.useVec3();
        final Mat4x4 rot = MemoryStack.useMat();
        bb.getSize(size);
        // Multiplying the box size by the absolute rotation matrix gives the extents of the
        // rotated box along the view axes. For example, a 90° turn about Y swaps width and depth.
        rot.setRotation(rotation);
        rot.abs3x3();
        rot.transform(size, size);

        final float w = size.x, h = size.y, d = size.z;

        MemoryStack.freeVec3(size);
        MemoryStack.freeMat(rot);

        // compute perspective distance
        final PerspectiveProjection perspective = view.projection.getPerspective();
        final float tanYaw = MathFunc.tan(perspective.getFovXInRadians() / 2f);
        final float tanPitch = MathFunc.tan(perspective.getFovYInRadians() / 2f);
        // Distance at which the wider of the two fields of view just contains the box, plus half
        // its depth. For example, w=4, h=2, d=2 with both fields at 90° (tan 45° = 1) gives max(2,
        // 1) + 1 = 3.
        final float pDist = d / 2f + MathFunc.max(w / (2f * tanYaw), h / (2f * tanPitch));

        // position = −center − (0,0,pDist) and pivot = center, so position + pivot = (0,0,−pDist):
        // the box center sits on the view axis at that distance.
        bb.getCenter(position);
        position.multiply(-1f);
        position.z -= pDist;

        // orthographic zoom
        if (view.projection.isOrthographic()) {
            final OrthographicProjection ortho = view.projection.getOrthographic();
            // Zoom ratio of box extent to view span on each axis, taking the larger. For example,
            // w=4 over a span of 2 gives 2, h=2 over 2 gives 1, so the zoom is 2.
            final float za = (w / (ortho.getRight() - ortho.getLeft()));
            final float zb = (h / (ortho.getTop() - ortho.getBottom()));

            ortho.setZoom(MathFunc.max(za, zb));
        }

        changed = true;
        return true;
    }

    @Override
    public void update(final SceneView sceneView, final long deltaMillis) {
        // Polling gestures do their work here; event-driven gestures leave update empty.
        if (active && gesture != null)
            gesture.update();
    }

    public final boolean hasChanged() {
        // Reading clears the flag, so only the first caller after a change sees true.
        final boolean changed = this.changed;
        this.changed = false;
        return changed;
    }

    public final void acquireEdition(IInput input) {
        if (!editing) {
            editing = true;
            // Locks the pointer at a clone of its current position, so later pointer changes do
            // not move the lock point.
            if (mouseControlledInEdition)
                input.lockPointer(input.getPointer().clone());
        }
    }

    public final void discardEdition(IInput input) {
        if (editing) {
            editing = false;
            if (mouseControlledInEdition)
                input.lockPointer(null);
        }
    }

    /**
     * Moves the pivot to the center of the given volume and compensates the position
     * so that the current view does not jump.
     */
    private void alignPivot(final IBoundable boundable) {
        final Box bb = getBoundingBox(boundable);
        if (bb == null)
            return;

        final Vec3 oldPivot = MemoryStack.useVec3();
        final Vec3 diffPivot = MemoryStack.useVec3();

        oldPivot.set(pivot);
        bb.getCenter(pivot);

        // The two scratch vectors hold the old pivot and the compensation; the offset is rotated
        // in place before it is subtracted.
        Vec3 micPivot = oldPivot.subtract(pivot);
        diffPivot.set(micPivot);
        diffPivot.subtract(rotation.rotate(micPivot, micPivot));

        translate(diffPivot);

        MemoryStack.freeVec3(oldPivot);
        MemoryStack.freeVec3(diffPivot);
    }

    @Override
    public Mat4x4 getLookAt(final Mat4x4 result) {
        // One scratch vector serves twice: first as position + pivot for the world translation,
        // then overwritten with −pivot for the local translation.
        final Vec3 t = MemoryStack.useVec3();

        result.setTranslationWorld(t.add(position, pivot));
        result.setRotation(rotation);
        result.translateLocal(t.multiply(pivot, -1f));

        result.m[3] = 0.0f;
        result.m[7] = 0.0f;
        result.m[11] = 0.0f;
        result.m[15] = 1.0f;

        MemoryStack.freeVec3(t);
        return result;
    }

    @Override
    public void setLookAt(Mat4x4 lookAt) {
        // Without a volume the pivot falls back to the origin.
        final Box bb = getBoundingBox(volume);
        if (bb != null) {
            bb.getCenter(pivot);
        } else {
            pivot.setZero();
        }

        // Sets position + pivot equal to the image of the pivot under lookAt, so getLookAt maps
        // the pivot where the given matrix does; any scale in the matrix is dropped.
        position.setZero();
        position.subtract(pivot);
        position.add(lookAt.transform(new Vec3(), pivot));

        lookAt.getRotationAndScale(rotation, new Vec3());
        changed = true;
    }

    /**
     * Adds directly to position without re-aligning the pivot; alignPivot itself uses this to
     * apply its compensation.
     */
    public void translate(final Vec3 dv) {
        position.add(dv);
        changed = true;
    }

    public void rotate(final Vec3 y) {
        // The pivot is re-aligned first so the turn happens about the current volume center
        // without a jump.
        alignPivot(volume);
        final Quat p = rotation.clone();
        // The increment is built from the three angles and multiplied with the previous rotation,
        // the increment on the left, replacing it rather than accumulating angles.
        rotation.setAnglesXYZ(y.x, y.y, y.z);
        rotation.multiply(rotation, p);
        changed = true;
    }

    public void setRotation(final Quat rotation) {
        alignPivot(volume);
        this.rotation.set(rotation);
        changed = true;
    }

    /**
     * Length of position + pivot, i.e. how far the pivot lies from the view origin; a fresh vector
     * is allocated on every call.
     */
    protected final float distanceToPivot() {
        Vec3 t = new Vec3();
        t.add(position, pivot);
        return t.magnitude();
    }

    /**
     * Returns null for a null boundable, which callers treat as having no box and skip
     * re-centering.
     */
    public static final Box getBoundingBox(final IBoundable boundable) {
        if (boundable == null)
            return null;

        return Volumes.asBox(boundable.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
    }

    /**
     * Contract between the manipulator and an input handler: setGesture binds the handler, and
     * update is called each frame while the manipulator is active.
     */
    public static interface Gesture {
        void setVolumeManipulator(VolumeManipulator volumeManipulator);

        void update();
    }

    /**
     * Polled gesture that applies one mode, chosen by setMode, to drags of button 0.
     */
    public static class SimpleGesture extends CameraGesture {
        private final IInput input;

        private Mode mode;

        public SimpleGesture(IInput input) {
            this.input = input;
        }

        @Override
        public void update() {
            // Releasing button 0 ends the edition even if no drag happened.
            if (! (input.isButtonPressed(0) > 0f)) {
                volumeManipulator.discardEdition(input);
                return;
            }

            final Point drag = input.getPointerDrag(0);
            final int xDrag = - drag.x;
            final int yDrag = drag.y;
            // A still pointer does not start an edition, so a mere press never locks the pointer.
            if (xDrag == 0 && yDrag == 0)
                return;

            volumeManipulator.acquireEdition(input);

            // The mode must be set before the first drag, because switching on a null enum throws
            // a NullPointerException.
            switch (mode) {
                case ROTATE:
                    rotate(Vec3.AXIS_Y, -xDrag);
                    rotate(Vec3.AXIS_X, yDrag);
                    break;
                case MOVE:
                    move(xDrag, yDrag);
                    break;
                case ZOOM:
                    zoom(yDrag);
                    break;
            }
        }

        public Mode getMode() {
            return mode;
        }

        public void setMode(Mode mode) {
            this.mode = mode;
        }

        public static enum Mode {
            ROTATE,
            MOVE,
            ZOOM
        }
    }

    /**
     * Default mouse control rotate, move and zoom, polled from an input<br>
     * <br>
     * button 0 alone : rotate the view around current pivot<br>
     * button 1 alone : zoom along main view direction<br>
     * button 2 alone : move the view (pan) into the view plane<br>
     * <br>
     * button 0 + shift : constrain rotation to horizontal<br>
     * button 0 + ctrl : rotate around the world up axis<br>
     * button 0 without ctrl : constrain rotation to horizontal or vertical when the drag is mainly one way<br>
     */
    public static class DefaultInputGesture extends CameraGesture {
        private final IInput input;
        private final IViewConfiguration viewConfiguration;

        @Override
        public void update() {
            // Exactly one button must be down to drag; any combination, like no button, ends the
            // edition.
            final boolean leftButton = input.isButtonPressed(0) > 0f;
            final boolean middleButton = input.isButtonPressed(1) > 0f;
            final boolean rightButton = input.isButtonPressed(2) > 0f;
            final boolean rotateDrag = leftButton && !middleButton && !rightButton;
            final boolean zoomDrag = !leftButton && middleButton && !rightButton;
            final boolean moveDrag = !leftButton && !middleButton && rightButton;
            if (!rotateDrag && !moveDrag && !zoomDrag) {
                volumeManipulator.discardEdition(input);
                return;
            }
            // The drag is read from the button that selected the action: 0 for rotate, 2 for move,
            // 1 for zoom.
            final Point drag = input.getPointerDrag(rotateDrag ? 0 : moveDrag ? 2 : 1);
            int xDrag = - drag.x;
            int yDrag = drag.y;
            if (xDrag == 0 && yDrag == 0)
                return;

            volumeManipulator.acquireEdition(input);

            if (moveDrag) {
                move(xDrag, yDrag);
            } else if (zoomDrag) {
                zoom(yDrag);
            } else if(rotateDrag) {
                // key 17: control, key 16: shift
                final boolean rotateAroundWorldUp = input.isKeyPressed(17) > 0f;
                final boolean lockHorizontalView = input.isKeyPressed(16) > 0f;
                if (lockHorizontalView) {
                    yDrag = 0;
                }
                if (rotateAroundWorldUp) {
                    rotateWorld(viewConfiguration != null && viewConfiguration.isZUp() ? Vec3.AXIS_Z : Vec3.AXIS_Y, -xDrag);
                    rotate(Vec3.AXIS_X, yDrag);
                    return;
                }
                // drag is mainly X oriented => Y rotate only
                final boolean isHorizontalDrag = MathFunc.abs(xDrag) > MathFunc.abs(3f * yDrag);
                if (isHorizontalDrag)
                    yDrag = 0;
                // drag is mainly Y oriented => X rotate only
                final boolean isVerticalDrag = MathFunc.abs(yDrag) > MathFunc.abs(3f * xDrag);
                if (isVerticalDrag)
                    xDrag = 0;
                rotate(Vec3.AXIS_Y, -xDrag);
                rotate(Vec3.AXIS_X, yDrag);
            }
        }

        public DefaultInputGesture(final IInput input, final IViewConfiguration viewConfiguration) {
            this.input = input;
            this.viewConfiguration = viewConfiguration;
        }
    }

    /**
     * Default mouse and keyboard control rotate, move and zoom, driven by events<br>
     * <br>
     * button 1 : rotate the view around current pivot<br>
     * button 2 or 3 : move the view (pan) into the view plane<br>
     * wheel : zoom along main view direction (finer steps with shift)<br>
     * <br>
     * button 1 + shift : constrain rotation to horizontal<br>
     * button 1 + ctrl : rotate around the world up axis<br>
     * button 1 without ctrl : constrain rotation to horizontal or vertical when the drag is mainly one way<br>
     * <br>
     * keys 0 to 5 (digits or numpad) : default, front, left and top views, fit, toggle orthographic<br>
     * ctrl inverts the view direction<br>
     */
    public static class DefaultEventGesture extends CameraGesture implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
        /**
         * Null is treated as Y-up by isZUp.
         */
        private final IViewConfiguration viewConfiguration;

        /**
         * Optional; the orthographic toggle key is consumed even when no controller is set.
         */
        private ProjectionController projectionController;

        /**
         * Non-null only while a drag started by buttons 1 to 3 is in progress; drag and release
         * events without it are ignored.
         */
        private Point dragStart = null;
        /**
         * Last pointer position seen, so each event applies only the motion since the previous
         * one.
         */
        private final Point lastPosition = new Point();

        @Override
        public void update() {
        }

        @Override
        public boolean mousePressed(final MouseEvent event) {
            if (volumeManipulator == null || !volumeManipulator.isActive()) {
                dragStart = null;
                return false;
            }
            if (event.getButton() != 1
                    && event.getButton() != 2
                    && event.getButton() != 3) {
                dragStart = null;
                return false;
            }

            dragStart = event.getPoint();
            lastPosition.set(dragStart);

            return true;
        }

        @Override
        public boolean mouseReleased(final MouseEvent event) {
            if (volumeManipulator == null || !volumeManipulator.isActive()) {
                dragStart = null;
                return false;
            }
            if (dragStart == null) {
                dragStart = null;
                return false;
            }

            dragStart = null;

            // The release still applies its final increment after the drag state is cleared.
            dragBy(event);

            return true;
        }

        @Override
        public boolean mouseDragged(final MouseEvent event) {
            if (volumeManipulator == null || !volumeManipulator.isActive()) {
                dragStart = null;
                return false;
            }
            if (dragStart == null) {
                return false;
            }

            dragBy(event);

            return true;
        }

        private void dragBy(final MouseEvent event) {
            // Both axes are negated here, unlike the polled gestures, which negate only X.
            int xDrag = - (event.getX() - lastPosition.getX());
            int yDrag = - (event.getY() - lastPosition.getY());
            // Updated before acting, so an early return below does not make the next event
            // re-apply this delta.
            lastPosition.set(event.getX(), event.getY());

            final boolean ctrlPressed = event.isControlDown();
            final boolean shiftPressed = event.isShiftDown();

            // Only buttons 1 to 3 act; other values leave the camera unchanged.
            switch (event.getButton()) {
                case 1:
                    final boolean lockHorizontalView = shiftPressed;
                    final boolean rotateAroundWorldUp = ctrlPressed;
                    if (lockHorizontalView) {
                        yDrag = 0;
                    }
                    if (rotateAroundWorldUp) {
                        rotateWorld(isZUp() ? Vec3.AXIS_Z : Vec3.AXIS_Y, -xDrag);
                        rotate(Vec3.AXIS_X, yDrag);
                        return;
                    }
                    // drag is mainly X oriented => Y rotate only
                    final boolean isHorizontalDrag = MathFunc.abs(xDrag) > MathFunc.abs(3f * yDrag);
                    if (isHorizontalDrag)
                        yDrag = 0;
                    // drag is mainly Y oriented => X rotate only
                    final boolean isVerticalDrag = MathFunc.abs(yDrag) > MathFunc.abs(3f * xDrag);
                    if (isVerticalDrag)
                        xDrag = 0;
                    rotate(Vec3.AXIS_Y, -xDrag);
                    rotate(Vec3.AXIS_X, yDrag);
                    break;
                case 2:
                case 3:
                    move(xDrag, yDrag);
                    break;
            }
        }

        @Override
        public boolean mouseWheelMoved(final MouseWheelEvent event) {
            if (volumeManipulator == null || !volumeManipulator.isActive()) {
                return false;
            }
            // Shift gives steps ten times finer. For example, one wheel notch of +1 zooms by −100,
            // or −10 with shift.
            final int ZOOM_SPEED = event.isShiftDown() ? 10 : 100;
            zoom(- event.getWheelRotation() * ZOOM_SPEED);
            return true;
        }

        @Override
        public boolean keyPressed(final KeyEvent event) {
            if (volumeManipulator == null || !volumeManipulator.isActive()) {
                return false;
            }
            boolean consumed = false;
            // Control negates every direction vector passed to the view presets, which looks at
            // the scene from the opposite side.
            int multiplier = event.isControlDown() ? -1 : 1;
            // key codes 48-53 are the digits 0-5, 96-101 the numpad digits 0-5
            switch (event.getKeyCode()) {
                case 48:
                case 96:
                    consumed = view(multiplier);
                    break;
                case 49:
                case 97:
                    consumed = viewFront(multiplier);
                    break;
                case 50:
                case 98:
                    consumed = viewLeft(multiplier);
                    break;
                case 51:
                case 99:
                    consumed = viewTop(multiplier);
                    break;
                case 52:
                case 100:
                    consumed = fit();
                    break;
                case 53:
                case 101:
                    if (projectionController != null) {
                        projectionController.setOrtho(!projectionController.isOrtho());
                    }
                    consumed = true;
                    break;
            }
            return consumed;
        }

        public boolean fit() {
            if (volumeManipulator == null || !volumeManipulator.isActive()) {
                return false;
            }
            // Fitting and adjustment run only for a perspective view, even though fitToFrustum
            // also handles orthographic zoom.
            if (volumeManipulator.view == null || !volumeManipulator.view.projection.isPerspective())
                return false;
            
            volumeManipulator.fitToFrustum();
            return true;
        }

        public boolean adjustProjection() {
            if (volumeManipulator == null || !volumeManipulator.isActive()) {
                return false;
            }
            if (volumeManipulator.view == null || !volumeManipulator.view.projection.isPerspective())
                return false;
            
            volumeManipulator.adjustProjection();
            return true;
        }

        public boolean view(int multiplier) {
            if (volumeManipulator == null || !volumeManipulator.isActive()) {
                return false;
            }
            final boolean zUp = isZUp();
            if (zUp) {
                // Looks along the negated diagonal, (−1,−1,−1) or (1,1,1) with control, keeping
                // the configured up axis.
                volumeManipulator.setViewForward(new Vec3(-multiplier, -multiplier, -multiplier), Vec3.AXIS_Z);
            } else {
                volumeManipulator.setViewForward(new Vec3(-multiplier, -multiplier, -multiplier), Vec3.AXIS_Y);
            }
            return true;
        }

        public boolean viewTop(int multiplier) {
            if (volumeManipulator == null || !volumeManipulator.isActive()) {
                return false;
            }
            final boolean zUp = isZUp();
            if (zUp) {
                // The up vector is negated along with the forward vector, so control flips both.
                volumeManipulator.setViewForward(new Vec3(0f, 0f, -multiplier), new Vec3(-multiplier, 0f, 0f));
            } else {
                volumeManipulator.setViewForward(new Vec3(0f, -multiplier, 0f), new Vec3(-multiplier, 0f, 0f));
            }
            return true;
        }

        public boolean viewLeft(int multiplier) {
            if (volumeManipulator == null || !volumeManipulator.isActive()) {
                return false;
            }
            final boolean zUp = isZUp();
            if (zUp) {
                // The forward axis depends on the up convention: +Y with Z-up, −Z with Y-up.
                volumeManipulator.setViewForward(new Vec3(0f, multiplier, 0f), Vec3.AXIS_Z);
            } else {
                volumeManipulator.setViewForward(new Vec3(0f, 0f, -multiplier), Vec3.AXIS_Y);
            }
            return true;
        }

        public boolean viewFront(int multiplier) {
            if (volumeManipulator == null || !volumeManipulator.isActive()) {
                return false;
            }
            final boolean zUp = isZUp();
            if (zUp) {
                // Both conventions look along −X, so only the up axis differs.
                volumeManipulator.setViewForward(new Vec3(-multiplier, 0f, 0f), Vec3.AXIS_Z);
            } else {
                volumeManipulator.setViewForward(new Vec3(-multiplier, 0f, 0f), Vec3.AXIS_Y);
            }
            return true;
        }

        private boolean isZUp() {
            final boolean zUp;
            // True only with a configuration that reports Z-up; null means Y-up.
            if (viewConfiguration != null && viewConfiguration.isZUp()) {
                zUp = true;
            } else {
                zUp = false;
            }
            return zUp;
        }

        public DefaultEventGesture(final IViewConfiguration viewConfiguration) {
            this.viewConfiguration = viewConfiguration;
        }

        public ProjectionController getProjectionController() {
            return projectionController;
        }

        public void setProjectionController(final ProjectionController projectionController) {
            this.projectionController = projectionController;
        }

        /**
         * External switch between orthographic and perspective, used by the toggle key.
         */
        public static interface ProjectionController {
            boolean isOrtho();

            void setOrtho(boolean ortho);
        }
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public IBoundable getVolume() {
        return volume;
    }

    public Quat getRotation() {
        // Returns the live internal object; changing it directly raises no changed flag and skips
        // pivot alignment.
        return rotation;
    }

    public Vec3 getPosition() {
        // Live internal vector, with the same caveat as getRotation.
        return position;
    }

    public Vec3 getPivot() {
        // Live internal vector, with the same caveat as getRotation.
        return pivot;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEditing() {
        return editing;
    }

    public boolean isMouseControlledInEdition() {
        return mouseControlledInEdition;
    }

    public void setMouseControlledInEdition(final boolean mouseControlledInEdition) {
        // Changing this during an edition also changes whether discardEdition unlocks the pointer.
        this.mouseControlledInEdition = mouseControlledInEdition;
    }
}
