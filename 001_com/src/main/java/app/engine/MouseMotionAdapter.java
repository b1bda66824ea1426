/*
 * Forwards only NEWT drag and move events to an engine MouseMotionListener. It converts them to
 * com.ixledex.io.event.MouseEvent in the same way as MouseListenerAdapter, using KeyEventAdapter's
 * type and modifier mappings. The other mouse callbacks do nothing, so the same NEWT window can
 * also carry the click and wheel adapters without events being delivered twice.
 */
package app.engine;

import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.scene.IComponent;
import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.MouseListener;

final class MouseMotionAdapter implements MouseListener {

    private final IComponent component;
    /**
     * This field is assigned only in the constructor and receives both drag and move events.
     */
    private MouseMotionListener motionListener;

    MouseMotionAdapter(final MouseMotionListener l, final IComponent component) {
        this.component = component;
        this.motionListener = l;
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        motionListener.mouseDragged(convertMouseEvent(e));
    }

    @Override
    public final void mouseMoved(MouseEvent e) {
        motionListener.mouseMoved(convertMouseEvent(e));
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
// NOOP
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
// NOOP
    }

    @Override
    public final void mouseExited(MouseEvent e) {
// NOOP
    }

    @Override
    public final void mousePressed(MouseEvent e) {
// NOOP
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
// NOOP
    }

    @Override
    public final void mouseWheelMoved(MouseEvent e) {
// NOOP
    }

    /**
     * The modifier mask includes the held-button bits, so a drag reports which of buttons 1 to 3
     * are down.
     */
    private com.ixledex.io.event.MouseEvent convertMouseEvent(final MouseEvent e) {
        int type = KeyEventAdapter.mapActionType(e.getEventType());
        int modifiers = KeyEventAdapter.mapModifiers(e);
        return new com.ixledex.io.event.MouseEvent(component, type, e.getWhen(), modifiers, e.getX(),e.getY(), e.getClickCount(), e.getButton());
    }
}
