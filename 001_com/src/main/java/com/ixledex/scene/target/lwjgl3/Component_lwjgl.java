/*
 * Holds the state of an LWJGL-side component: one listener set per input kind, a current size and
 * position, and a requested area. The listener sets keep insertion order and ignore duplicates,
 * and the getters hand back the live sets. setSize and setLocationOnScreen only record a request
 * in requestedArea. getSize and getLocationOnScreen read the separate size and position fields and
 * return copies, so a request does not show up in them.
 */
package com.ixledex.scene.target.lwjgl3;

import com.ixledex.io.event.FileDropListener;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Area;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.scene.IComponent;

import java.util.LinkedHashSet;
import java.util.Set;

public class Component_lwjgl implements IComponent {

    /**
     * The current size reported by getSize; setSize writes requestedArea, not this.
     */
    protected final Size size = new Size();
    /**
     * Public and read by getLocationOnScreen; setLocationOnScreen does not change it.
     */
    public final Point position = new Point();
    /**
     * Starts at location (-1,-1) with zero size; setSize and setLocationOnScreen overwrite its
     * size and location parts independently.
     */
    protected final Area requestedArea = new Area(-1,-1,0,0);//empty area

    /**
     * Adding a listener already present does nothing, so each listener is held once; removing one
     * that is absent also does nothing.
     */
    private final Set<KeyListener> keyListeners = new LinkedHashSet<>();//insertion order
    private final Set<MouseListener> mouseListeners = new LinkedHashSet<>();
    private final Set<MouseMotionListener> mouseMotionListeners = new LinkedHashSet<>();
    private final Set<MouseWheelListener> mouseWheelListeners = new LinkedHashSet<>();
    private final Set<FocusListener> focusListeners = new LinkedHashSet<>();
    private final Set<FileDropListener> fileDropListeners = new LinkedHashSet<>();

    @Override
    public void addKeyListener(KeyListener listener) {
        keyListeners.add(listener);
    }

    @Override
    public void removeKeyListener(KeyListener listener) {
        keyListeners.remove(listener);
    }

    @Override
    public Iterable<KeyListener> getKeyListeners(){
        // Returns the live set, so later adds and removes show through, and changing the set while
        // iterating it throws ConcurrentModificationException.
        return keyListeners;
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        mouseListeners.add(listener);
    }

    @Override
    public void removeMouseListener(MouseListener listener) {
        mouseListeners.remove(listener);
    }

    @Override
    public Iterable<MouseListener> getMouseListeners(){
        return mouseListeners;
    }

    @Override
    public void addMouseMotionListener(MouseMotionListener listener) {
        mouseMotionListeners.add(listener);
    }

    @Override
    public void removeMouseMotionListener(MouseMotionListener listener) {
        mouseMotionListeners.remove(listener);
    }

    @Override
    public Iterable<MouseMotionListener> getMouseMotionListeners() {
        return mouseMotionListeners;
    }

    @Override
    public void addMouseWheelListener(MouseWheelListener listener) {
        mouseWheelListeners.add(listener);
    }

    @Override
    public void removeMouseWheelListener(MouseWheelListener listener){
        mouseWheelListeners.remove(listener);
    }

    @Override
    public Iterable<MouseWheelListener> getMouseWheelListeners(){
        return mouseWheelListeners;
    }

    @Override
    public void addFocusListener(FocusListener listener) {
        focusListeners.add(listener);
    }

    @Override
    public void removeFocusListener(FocusListener listener){
        focusListeners.remove(listener);
    }

    @Override
    public Iterable<FocusListener> getFocusListeners(){
        return focusListeners;
    }

    @Override
    public void addFileDropListener(FileDropListener fileDropListener) {
        fileDropListeners.add(fileDropListener);
    }

    @Override
    public void removeFileDropListener(FileDropListener fileDropListener) {
        fileDropListeners.remove(fileDropListener);
    }

    @Override
    public Iterable<FileDropListener> getFileDropListeners(){
        return fileDropListeners;
    }

    @Override
    public void setSize(int width, int height) {
        requestedArea.setSize(width, height);
    }

    @Override
    public Size getSize() {
        // A fresh copy, so changes by the caller never reach the internal size.
        return new Size(size.width, size.height);
    }

    public void setLocationOnScreen(int screenX, int screenY){
        requestedArea.setLocation(screenX,screenY);
    }

    @Override
    public Point getLocationOnScreen() {
        // A fresh copy of position, for the same reason.
        return new Point(position.x,position.y);
    }

    @Override
    public void requestFocus() {

    }

    @Override
    public Object getAwtCanvas(){
        // No AWT canvas backs this component.
        return null;
    }
}
