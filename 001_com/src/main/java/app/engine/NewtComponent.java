/*
 * Adapts a NEWT GLWindow, optionally embedded in an AWT NewtCanvasAWT, to the engine's component
 * interface. Each engine listener is wrapped in an adapter the first time it is added. A map per
 * listener kind remembers that wrapper, so removal detaches exactly the NEWT listener that was
 * registered, and adding the same listener twice has no effect. Mouse, motion and wheel adapters
 * are all registered on the window as NEWT mouse listeners but tracked in separate maps. Focus
 * listeners are not supported.
 */
package app.engine;

import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Area;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.scene.IComponent;
import com.jogamp.newt.awt.NewtCanvasAWT;
import com.jogamp.newt.opengl.GLWindow;

import java.util.Collections;
import java.util.HashMap;

public final class NewtComponent implements IComponent {

    private final GLWindow window;
    private final NewtCanvasAWT canvas;

    /**
     * Keys are the engine listeners and values are the NEWT wrappers registered on the window.
     * Lookups rely on the listeners' equals and hashCode.
     */
    private final HashMap<KeyListener, com.jogamp.newt.event.KeyListener> keyListenerMap;
    private final HashMap<MouseListener, com.jogamp.newt.event.MouseListener> mouseListenerMap;
    private final HashMap<MouseMotionListener, com.jogamp.newt.event.MouseListener> mouseMotionListenerMap;
    private final HashMap<MouseWheelListener, com.jogamp.newt.event.MouseListener> mouseWheelListenerMap;

    /**
     * Starts at position (-1,-1) with zero size. setSize changes only this size, not the window or
     * canvas.
     */
    public final Area area = new Area(-1, -1, 0, 0);
    /**
     * Starts at (-1,-1). It is public and mutable, as is screenLocation below.
     */
    public final Point mousePosition = new Point(-1, -1);
    public final Point screenLocation = new Point();

    public NewtComponent(GLWindow window, NewtCanvasAWT canvas){
        this.window = window;
        this.canvas = canvas;
        keyListenerMap = new HashMap<>();
        mouseListenerMap = new HashMap<>();
        mouseMotionListenerMap = new HashMap<>();
        mouseWheelListenerMap = new HashMap<>();
    }

    @Override
    public final Object getAwtCanvas(){
        return canvas;
    }

    @Override
    public final Point getLocationOnScreen(){
        // Returns a copy, so callers cannot move the stored screen location.
        return new Point(screenLocation.x, screenLocation.y);
    }

    @Override
    public final Size getSize(){
        // Uses the AWT canvas size when a canvas exists, otherwise the bare window's size.
        if(canvas != null)return new Size(canvas.getWidth(), canvas.getHeight());
        else return new Size(window.getWidth(), window.getHeight());
    }

    @Override
    public final void setSize(int width, int height){
        area.setSize(width, height);
    }

    @Override
    public final void addKeyListener(KeyListener l){
        // A listener already present is not wrapped or registered again, so it receives each event
        // once.
        if(!keyListenerMap.containsKey(l)){
            final KeyEventAdapter listener = new KeyEventAdapter(l, this);
            keyListenerMap.put(l, listener);
            window.addKeyListener(listener);
        }
    }

    @Override
    public final void removeKeyListener(KeyListener l){
        com.jogamp.newt.event.KeyListener listener;
        // Removing a listener that was never added finds no wrapper and leaves the window
        // untouched.
        if((listener = keyListenerMap.remove(l)) != null){
            window.removeKeyListener(listener);
        }
    }

    @Override
    public final Iterable<KeyListener> getKeyListeners(){
        // Returns the map's live key set, so later adds and removes show through it.
        return keyListenerMap.keySet();
    }

    @Override
    public final void addMouseListener(MouseListener l){
        if(!mouseListenerMap.containsKey(l)){
            final MouseListenerAdapter listener = new MouseListenerAdapter(l, this);
            mouseListenerMap.put(l, listener);
            window.addMouseListener(listener);
        }
    }

    @Override
    public final void removeMouseListener(MouseListener l){
        com.jogamp.newt.event.MouseListener listener;
        if((listener = mouseListenerMap.remove(l)) != null){
            window.removeMouseListener(listener);
        }
    }

    @Override
    public final Iterable<MouseListener> getMouseListeners(){
        return mouseListenerMap.keySet();
    }

    @Override
    public final void addMouseMotionListener(MouseMotionListener l){
        if(!mouseMotionListenerMap.containsKey(l)){
            final MouseMotionAdapter listener = new MouseMotionAdapter(l, this);
            mouseMotionListenerMap.put(l, listener);
            // NEWT's MouseListener also carries move, drag and wheel events, which is why the
            // motion adapter is registered as a mouse listener.
            window.addMouseListener(listener);
        }
    }

    @Override
    public final void removeMouseMotionListener(MouseMotionListener l){
        com.jogamp.newt.event.MouseListener listener;
        if((listener = mouseMotionListenerMap.remove(l)) != null){
            // Only the motion wrapper is removed. A mouse listener wrapper for the same object
            // stays, because it lives in its own map.
            window.removeMouseListener(listener);
        }
    }

    @Override
    public final Iterable<MouseMotionListener> getMouseMotionListeners(){
        return mouseMotionListenerMap.keySet();
    }

    @Override
    public final void addMouseWheelListener(MouseWheelListener l){
        if(!mouseWheelListenerMap.containsKey(l)){
            final MouseWheelAdapter listener = new MouseWheelAdapter(l, this);
            mouseWheelListenerMap.put(l, listener);
            // The wheel adapter goes on the window as another NEWT mouse listener, tracked
            // separately from plain mouse listeners.
            window.addMouseListener(listener);
        }
    }

    @Override
    public final void removeMouseWheelListener(MouseWheelListener l){
        com.jogamp.newt.event.MouseListener listener;
        if((listener = mouseWheelListenerMap.remove(l)) != null){
            window.removeMouseListener(listener);
        }
    }

    @Override
    public final Iterable<MouseWheelListener> getMouseWheelListeners(){
        return mouseWheelListenerMap.keySet();
    }

    @Override
    public final void addFocusListener(FocusListener l){
        /**ignored*/
    }

    @Override
    public final void removeFocusListener(FocusListener l){
        /**ignored*/
    }

    @Override
    public final Iterable<FocusListener> getFocusListeners(){
        // No focus listeners are ever kept, so this is always empty.
        return Collections.emptyList();
    }

    @Override
    public final void requestFocus(){
        // Focus is requested on the NEWT window itself, not on the AWT canvas.
        window.requestFocus();
    }
}
