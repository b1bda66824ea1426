/*
 * Forwards only NEWT wheel events to an engine MouseWheelListener, building a
 * com.ixledex.io.event.MouseWheelEvent with KeyEventAdapter's type and modifier mappings. Every
 * other mouse callback does nothing.
 */
package app.engine;

import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.scene.IComponent;
import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.MouseListener;

final class MouseWheelAdapter implements MouseListener {

    private final IComponent component;
    private MouseWheelListener wheelListener;

    MouseWheelAdapter(final MouseWheelListener l, final IComponent component) {
        this.component = component;
        this.wheelListener = l;
    }

    public final void mouseDragged(MouseEvent e) {
        //NOOP
    }

    public final void mouseMoved(MouseEvent e) {
        //NOOP
    }

    public final void mouseClicked(MouseEvent e) {
        // NOOP
    }

    public final void mouseEntered(MouseEvent e) {
        // NOOP
    }

    public final void mouseExited(MouseEvent e) {
        // NOOP
    }

    public final void mousePressed(MouseEvent e) {
        // NOOP
    }

    public final void mouseReleased(MouseEvent e) {
        // NOOP
    }

    public final void mouseWheelMoved(MouseEvent e) {
        int type = KeyEventAdapter.mapActionType(e.getEventType());
        int modifiers = KeyEventAdapter.mapModifiers(e);
        // The two zero arguments are fixed. The last argument takes the second element of NEWT's
        // rotation array, truncates it toward zero and flips its sign. For example, 1.5 becomes -1
        // and -2.0 becomes 2, while a fractional step such as 0.4 becomes 0.
        wheelListener.mouseWheelMoved(new MouseWheelEvent(component, type, e.getWhen(), modifiers, e.getX(),e.getY(), e.getClickCount(), e.getButton(), 0, 0, -(int)e.getRotation()[1]));
    }
}
