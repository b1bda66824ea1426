/*
 * Describes an input surface. It registers listeners per event kind and dispatches input events to
 * them by type and ID. All add and remove defaults ignore their argument and all getters return an
 * empty set. An implementation must override both the add and get methods of a kind before
 * fireEvent reaches any listener of that kind. Size, screen location, focus and the underlying
 * canvas must always be implemented.
 */
package com.ixledex.scene;

import com.ixledex.io.event.FileDropEvent;
import com.ixledex.io.event.FileDropListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.math.Size;

import java.util.Collections;

public interface IComponent
{
	/**
	 * Default keeps nothing, and getKeyListeners below still returns an empty set, so overriding
	 * only this method delivers no key events.
	 */
	default void addKeyListener(KeyListener keyListener) {}
	default void removeKeyListener(KeyListener keyListener) {}
	default Iterable<KeyListener> getKeyListeners()
	{
		return Collections.emptySet();
	}

	default void addMouseListener(MouseListener mouseListener) {}
	default void removeMouseListener(MouseListener mouseListener) {}
	default Iterable<MouseListener> getMouseListeners()
	{
		return Collections.emptySet();
	}

	default void addMouseMotionListener(MouseMotionListener mouseMotionListener) {}
	default void removeMouseMotionListener(MouseMotionListener mouseMotionListener) {}
	default Iterable<MouseMotionListener> getMouseMotionListeners()
	{
		return Collections.emptySet();
	}

	default void addMouseWheelListener(MouseWheelListener mouseWheelListener) {}
	default void removeMouseWheelListener(MouseWheelListener mouseWheelListener) {}
	default Iterable<MouseWheelListener> getMouseWheelListeners()
	{
		return Collections.emptySet();
	}

	default void addFocusListener(FocusListener focusListener) {}
	default void removeFocusListener(FocusListener focusListener) {}
	default Iterable<FocusListener> getFocusListeners()
	{
		return Collections.emptySet();
	}

	default void addFileDropListener(FileDropListener fileDropListener) {}
	default void removeFileDropListener(FileDropListener fileDropListener) {}
	default Iterable<FileDropListener> getFileDropListeners()
	{
		return Collections.emptySet();
	}

	public void setSize(int width, int height);

	public Point getLocationOnScreen();

	public Size getSize();

	public void requestFocus();

	/**
	 * Declared as Object, so callers must cast to the toolkit type they expect.
	 */
	public Object getAwtCanvas();

	/**
	 * Routes one event to the matching listeners: key events by pressed/released ID, wheel events
	 * to wheel listeners, and plain mouse events split between mouse listeners (press, release,
	 * click, enter, exit) and motion listeners (move, drag). Focus events are split into gained
	 * and lost; file drops go to every drop listener whatever their ID. Any ID without a case is
	 * ignored.
	 */
	default void fireEvent(InputEvent e)
	{
		if (e instanceof KeyEvent)
		{
			KeyEvent ke = (KeyEvent)e;

			switch (ke.getID())
			{
				case 401: // key pressed
					for (KeyListener l : getKeyListeners())
					{
						l.keyPressed(ke);
					}
					break;
				case 402: // key released
					for (KeyListener l : getKeyListeners())
					{
						l.keyReleased(ke);
					}
					break;
			}
		}
		else if (e instanceof MouseWheelEvent)
		{
			MouseWheelEvent mwe = (MouseWheelEvent)e;

			switch (mwe.getID())
			{
				case 507: // mouse wheel
					for (MouseWheelListener l : getMouseWheelListeners())
					{
						l.mouseWheelMoved(mwe);
					}
					break;
			}
		}
		else if (e instanceof MouseEvent)
		{
			MouseEvent me = (MouseEvent)e;

			switch (me.getID())
			{
				case 501: // mouse pressed
					for (MouseListener l : getMouseListeners())
					{
						l.mousePressed(me);
					}
					break;
				case 502: // mouse released
					for (MouseListener l : getMouseListeners())
					{
						l.mouseReleased(me);
					}
					break;
				case 500: // mouse clicked
					for (MouseListener l : getMouseListeners())
					{
						l.mouseClicked(me);
					}
					break;
				// Motion IDs come through the MouseEvent branch but go to the motion listener
				// list, not the mouse listener list.
				case 503: // mouse moved
					for (MouseMotionListener l : getMouseMotionListeners())
					{
						l.mouseMoved(me);
					}
					break;
				case 506: // mouse dragged
					for (MouseMotionListener l : getMouseMotionListeners())
					{
						l.mouseDragged(me);
					}
					break;
				case 504: // mouse entered
					for (MouseListener l : getMouseListeners())
					{
						l.mouseEntered(me);
					}
					break;
				case 505: // mouse exited
					for (MouseListener l : getMouseListeners())
					{
						l.mouseExited(me);
					}
					break;
			}
		}
		else if (e instanceof FocusEvent)
		{
			FocusEvent fe = (FocusEvent)e;

			switch (fe.getID())
			{
				case 1004: // focus gained
					for (FocusListener l : getFocusListeners())
					{
						l.focusGained(fe);
					}
					break;
				case 1005: // focus lost
					for (FocusListener l : getFocusListeners())
					{
						l.focusLost(fe);
					}
					break;
			}
		}
		else if (e instanceof FileDropEvent)
		{
			FileDropEvent fde = (FileDropEvent)e;

			// File drops are dispatched without any ID check.
			for (FileDropListener l : getFileDropListeners())
			{
				l.fileDrop(fde);
			}
		}
	}
}
