/*
 * Forwards NEWT click, enter, exit, press and release events to an engine MouseListener as
 * com.ixledex.io.event.MouseEvent objects. The type and modifiers are translated with
 * KeyEventAdapter's static mappings. Drag, move and wheel callbacks do nothing here, since
 * MouseMotionAdapter and MouseWheelAdapter forward those.
 */
package app.engine;

import com.ixledex.scene.IComponent;
import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.MouseListener;

final class MouseListenerAdapter implements MouseListener {

    private final IComponent component;
    /**
     * This field is assigned only in the constructor, and every forwarded event goes to this one
     * listener.
     */
    private com.ixledex.io.event.MouseListener listener;

    MouseListenerAdapter(final com.ixledex.io.event.MouseListener l, final IComponent component) {
        this.component = component;
        this.listener = l;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        listener.mouseClicked(convertMouseEvent(e));
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
        listener.mouseEntered(convertMouseEvent(e));
    }

    @Override
    public final void mouseExited(MouseEvent e) {
        listener.mouseExited(convertMouseEvent(e));
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        listener.mousePressed(convertMouseEvent(e));
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        listener.mouseReleased(convertMouseEvent(e));
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        // NOOP
    }

    @Override
    public final void mouseMoved(MouseEvent e) {
        // NOOP
    }

    @Override
    public final void mouseWheelMoved(MouseEvent e) {
        // NOOP
    }

    /**
     * Position, click count and button number are copied from the NEWT event unchanged. Only the
     * type and modifiers are translated, and a type missing from mapActionType's switch arrives as
     * 0.
     */
    private com.ixledex.io.event.MouseEvent convertMouseEvent(MouseEvent e) {
        int type = KeyEventAdapter.mapActionType(e.getEventType());
        int modifiers = KeyEventAdapter.mapModifiers(e);
        return new com.ixledex.io.event.MouseEvent(component, type, e.getWhen(), modifiers, e.getX(),e.getY(), e.getClickCount(), e.getButton());
    }
}
