package com.ixledex.io.input;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.math.Point;

/**
 * Input state polled once a frame. Keys are AWT key codes; buttons are 0 (left), 1 (middle) and
 * 2 (right).
 */
public interface IInput
{
	public static final int KEY_ESCAPE=KeyEvent.VK_ESCAPE;
	public static final int KEY_SPACE=KeyEvent.VK_SPACE;
	public static final int KEY_F11=KeyEvent.VK_F11;
	public static final int KEY_B=KeyEvent.VK_B;
	public static final int KEY_D=KeyEvent.VK_D;
	public static final int KEY_F=KeyEvent.VK_F;
	public static final int KEY_H=KeyEvent.VK_H;
	public static final int KEY_T=KeyEvent.VK_T;
	public static final int KEY_V=KeyEvent.VK_V;

	/** 1 while the key is held, or when it was pressed during the last frame; else 0. */
	public int isKeyPressed(int keyCode);

	/** The count of presses of the key during the last frame. */
	public int isKeyClicked(int keyCode);

	/** 1 while the button is held, or when it was pressed during the last frame; else 0. */
	public int isButtonPressed(int button);

	/** The count of clicks of the button during the last frame. */
	public int isButtonClicked(int button);

	/** The pointer position, or the locked position while the pointer is locked. */
	public Point getPointer();

	/** The pointer movement during the last frame while the button was held. */
	public Point getPointerDrag(int button);

	/** Locks the pointer at the given position; null unlocks it. */
	public void lockPointer(Point position);
}
