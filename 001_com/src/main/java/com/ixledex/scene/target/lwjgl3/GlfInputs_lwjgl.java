/*
 * Turns GLFW window callbacks into the program's AWT-style key, mouse, wheel, focus and file-drop
 * events and passes them to the component one at a time. Each update() call turns input on unless
 * auto-paused, stamps the frame time, and polls GLFW, which runs the callbacks on the calling
 * thread. It then dispatches whatever event is still held. Each queued event waits in pendingEvent
 * until the next queueEvent or flushEvents pushes it out through dispatchPending, so a char
 * callback can still supply the typed character of a key press. All callbacks share the modifier
 * bits, mouse button state, cursor position and double-click timing.
 */
package com.ixledex.scene.target.lwjgl3;

import com.ixledex.io.event.FileDropEvent;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.math.Point;
import com.ixledex.util.Array;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCharCallback;
import org.lwjgl.glfw.GLFWCursorEnterCallback;
import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.glfw.GLFWKeyCallback;
import org.lwjgl.glfw.GLFWMouseButtonCallback;
import org.lwjgl.glfw.GLFWScrollCallback;
import org.lwjgl.glfw.GLFWWindowFocusCallback;

public class GlfInputs_lwjgl {
	private final Component_lwjgl component;

	/**
	 * Indexed by GLFW key constant, holding the event key code for that key. Unmapped keys hold
	 * 0xffff.
	 */
	private final int[] glfwKeyMap = new int[GLFW.GLFW_KEY_LAST + 1];
	/**
	 * Indexed by lower-case ASCII character. dispatchPending uses it to swap a printable key's
	 * code for the code of the character actually typed. Unmapped characters hold 0xffff.
	 */
	private final int[] asciiKeyMap = new int[128];

	private final Point mousePosition = new Point();
	private int modifiers;
	private int buttonMask;
	/**
	 * Held state per button, indexed by the values mouseButtonToAwt returns. updateButtonMask and
	 * the scroll and cursor callbacks read it.
	 */
	private boolean[] mouseButtons = new boolean[4];
	private int lastClickButton;
	private final Point lastClickPosition = new Point();
	/**
	 * Zero means no first click is waiting. Otherwise it is the time before which a matching
	 * second release counts as a double click. update clears it once that time has passed.
	 */
	private long clickDeadline;
	/**
	 * Set once per update and used as the timestamp of every event raised during that poll.
	 */
	private long timeMillis;
	/**
	 * Set when the cursor enters the window, even while inactive. isPositionMayHaveChanged reads
	 * it and clears it.
	 */
	private boolean positionChanged;
	private volatile boolean active;
	/**
	 * dispatchedEvent is the last event taken out of pendingEvent, stored before dispatchPending
	 * rewrites its key code or char.
	 */
	private InputEvent dispatchedEvent, pendingEvent;
	/**
	 * 0xffff stands for no known character.
	 */
	private char lastChar = (char)0xffff;

	GlfInputs_lwjgl (Component_lwjgl component) {
		this.component = component;
		// Keys not assigned below stay 0xffff, which is then sent as their key code.
		Arrays.fill(glfwKeyMap, 0xffff);
		glfwKeyMap[GLFW.GLFW_KEY_ESCAPE] = KeyEvent.VK_ESCAPE;
		glfwKeyMap[GLFW.GLFW_KEY_1] = KeyEvent.VK_1;
		glfwKeyMap[GLFW.GLFW_KEY_2] = KeyEvent.VK_2;
		glfwKeyMap[GLFW.GLFW_KEY_3] = KeyEvent.VK_3;
		glfwKeyMap[GLFW.GLFW_KEY_4] = KeyEvent.VK_4;
		glfwKeyMap[GLFW.GLFW_KEY_5] = KeyEvent.VK_5;
		glfwKeyMap[GLFW.GLFW_KEY_6] = KeyEvent.VK_6;
		glfwKeyMap[GLFW.GLFW_KEY_7] = KeyEvent.VK_7;
		glfwKeyMap[GLFW.GLFW_KEY_8] = KeyEvent.VK_8;
		glfwKeyMap[GLFW.GLFW_KEY_9] = KeyEvent.VK_9;
		glfwKeyMap[GLFW.GLFW_KEY_0] = KeyEvent.VK_0;
		glfwKeyMap[GLFW.GLFW_KEY_MINUS] = KeyEvent.VK_MINUS;
		glfwKeyMap[GLFW.GLFW_KEY_EQUAL] = KeyEvent.VK_EQUALS;
		glfwKeyMap[GLFW.GLFW_KEY_TAB] = KeyEvent.VK_TAB;
		glfwKeyMap[GLFW.GLFW_KEY_Q] = KeyEvent.VK_Q;
		glfwKeyMap[GLFW.GLFW_KEY_W] = KeyEvent.VK_W;
		glfwKeyMap[GLFW.GLFW_KEY_E] = KeyEvent.VK_E;
		glfwKeyMap[GLFW.GLFW_KEY_R] = KeyEvent.VK_R;
		glfwKeyMap[GLFW.GLFW_KEY_T] = KeyEvent.VK_T;
		glfwKeyMap[GLFW.GLFW_KEY_Y] = KeyEvent.VK_Y;
		glfwKeyMap[GLFW.GLFW_KEY_U] = KeyEvent.VK_U;
		glfwKeyMap[GLFW.GLFW_KEY_I] = KeyEvent.VK_I;
		glfwKeyMap[GLFW.GLFW_KEY_O] = KeyEvent.VK_O;
		glfwKeyMap[GLFW.GLFW_KEY_P] = KeyEvent.VK_P;
		glfwKeyMap[GLFW.GLFW_KEY_LEFT_BRACKET] = KeyEvent.VK_OPEN_BRACKET;
		glfwKeyMap[GLFW.GLFW_KEY_RIGHT_BRACKET] = KeyEvent.VK_CLOSE_BRACKET;
		glfwKeyMap[GLFW.GLFW_KEY_ENTER] = KeyEvent.VK_ENTER;
		glfwKeyMap[GLFW.GLFW_KEY_LEFT_CONTROL] = KeyEvent.VK_CONTROL;
		glfwKeyMap[GLFW.GLFW_KEY_A] = KeyEvent.VK_A;
		glfwKeyMap[GLFW.GLFW_KEY_S] = KeyEvent.VK_S;
		glfwKeyMap[GLFW.GLFW_KEY_D] = KeyEvent.VK_D;
		glfwKeyMap[GLFW.GLFW_KEY_F] = KeyEvent.VK_F;
		glfwKeyMap[GLFW.GLFW_KEY_G] = KeyEvent.VK_G;
		glfwKeyMap[GLFW.GLFW_KEY_H] = KeyEvent.VK_H;
		glfwKeyMap[GLFW.GLFW_KEY_J] = KeyEvent.VK_J;
		glfwKeyMap[GLFW.GLFW_KEY_K] = KeyEvent.VK_K;
		glfwKeyMap[GLFW.GLFW_KEY_L] = KeyEvent.VK_L;
		glfwKeyMap[GLFW.GLFW_KEY_SEMICOLON] = KeyEvent.VK_SEMICOLON;
		glfwKeyMap[GLFW.GLFW_KEY_BACKSLASH] = KeyEvent.VK_BACK_SLASH;
		glfwKeyMap[GLFW.GLFW_KEY_Z] = KeyEvent.VK_Z;
		glfwKeyMap[GLFW.GLFW_KEY_X] = KeyEvent.VK_X;
		glfwKeyMap[GLFW.GLFW_KEY_C] = KeyEvent.VK_C;
		glfwKeyMap[GLFW.GLFW_KEY_V] = KeyEvent.VK_V;
		glfwKeyMap[GLFW.GLFW_KEY_B] = KeyEvent.VK_B;
		glfwKeyMap[GLFW.GLFW_KEY_N] = KeyEvent.VK_N;
		glfwKeyMap[GLFW.GLFW_KEY_M] = KeyEvent.VK_M;
		glfwKeyMap[GLFW.GLFW_KEY_COMMA] = KeyEvent.VK_COMMA;
		glfwKeyMap[GLFW.GLFW_KEY_PERIOD] = KeyEvent.VK_PERIOD;
		glfwKeyMap[GLFW.GLFW_KEY_SLASH] = KeyEvent.VK_SLASH;
		glfwKeyMap[GLFW.GLFW_KEY_LEFT_SHIFT] = KeyEvent.VK_SHIFT;
		glfwKeyMap[GLFW.GLFW_KEY_RIGHT_SHIFT] = KeyEvent.VK_SHIFT;
		glfwKeyMap[GLFW.GLFW_KEY_LEFT_ALT] = KeyEvent.VK_ALT;
		glfwKeyMap[GLFW.GLFW_KEY_RIGHT_ALT] = KeyEvent.VK_ALT;
		glfwKeyMap[GLFW.GLFW_KEY_KP_MULTIPLY] = KeyEvent.VK_MULTIPLY;
		glfwKeyMap[GLFW.GLFW_KEY_BACKSPACE] = KeyEvent.VK_BACK_SPACE;
		glfwKeyMap[GLFW.GLFW_KEY_SPACE] = KeyEvent.VK_SPACE;
		glfwKeyMap[GLFW.GLFW_KEY_CAPS_LOCK] = KeyEvent.VK_CAPS_LOCK;
		glfwKeyMap[GLFW.GLFW_KEY_F1] = KeyEvent.VK_F1;
		glfwKeyMap[GLFW.GLFW_KEY_F2] = KeyEvent.VK_F2;
		glfwKeyMap[GLFW.GLFW_KEY_F3] = KeyEvent.VK_F3;
		glfwKeyMap[GLFW.GLFW_KEY_F4] = KeyEvent.VK_F4;
		glfwKeyMap[GLFW.GLFW_KEY_F5] = KeyEvent.VK_F5;
		glfwKeyMap[GLFW.GLFW_KEY_F6] = KeyEvent.VK_F6;
		glfwKeyMap[GLFW.GLFW_KEY_F7] = KeyEvent.VK_F7;
		glfwKeyMap[GLFW.GLFW_KEY_F8] = KeyEvent.VK_F8;
		glfwKeyMap[GLFW.GLFW_KEY_F9] = KeyEvent.VK_F9;
		glfwKeyMap[GLFW.GLFW_KEY_F10] = KeyEvent.VK_F10;
		glfwKeyMap[GLFW.GLFW_KEY_NUM_LOCK] = KeyEvent.VK_NUM_LOCK;
		glfwKeyMap[GLFW.GLFW_KEY_SCROLL_LOCK] = KeyEvent.VK_SCROLL_LOCK;
		glfwKeyMap[GLFW.GLFW_KEY_MENU] = 153;
		glfwKeyMap[GLFW.GLFW_KEY_KP_7] = KeyEvent.VK_NUMPAD7;
		glfwKeyMap[GLFW.GLFW_KEY_KP_8] = KeyEvent.VK_NUMPAD8;
		glfwKeyMap[GLFW.GLFW_KEY_KP_9] = KeyEvent.VK_NUMPAD9;
		glfwKeyMap[GLFW.GLFW_KEY_KP_SUBTRACT] = KeyEvent.VK_SUBTRACT;
		glfwKeyMap[GLFW.GLFW_KEY_KP_4] = KeyEvent.VK_NUMPAD4;
		glfwKeyMap[GLFW.GLFW_KEY_KP_5] = KeyEvent.VK_NUMPAD5;
		glfwKeyMap[GLFW.GLFW_KEY_KP_6] = KeyEvent.VK_NUMPAD6;
		glfwKeyMap[GLFW.GLFW_KEY_KP_ADD] = KeyEvent.VK_ADD;
		glfwKeyMap[GLFW.GLFW_KEY_KP_1] = KeyEvent.VK_NUMPAD1;
		glfwKeyMap[GLFW.GLFW_KEY_KP_2] = KeyEvent.VK_NUMPAD2;
		glfwKeyMap[GLFW.GLFW_KEY_KP_3] = KeyEvent.VK_NUMPAD3;
		glfwKeyMap[GLFW.GLFW_KEY_KP_0] = KeyEvent.VK_NUMPAD0;
		glfwKeyMap[GLFW.GLFW_KEY_KP_DECIMAL] = KeyEvent.VK_DECIMAL;
		glfwKeyMap[GLFW.GLFW_KEY_F11] = KeyEvent.VK_F11;
		glfwKeyMap[GLFW.GLFW_KEY_F12] = KeyEvent.VK_F12;
		// The keypad keys share codes with the main Enter and equals keys, so events cannot tell
		// them apart.
		glfwKeyMap[GLFW.GLFW_KEY_KP_EQUAL] = KeyEvent.VK_EQUALS;
		glfwKeyMap[GLFW.GLFW_KEY_KP_ENTER] = KeyEvent.VK_ENTER;
		glfwKeyMap[GLFW.GLFW_KEY_RIGHT_CONTROL] = KeyEvent.VK_CONTROL;
		glfwKeyMap[GLFW.GLFW_KEY_KP_DIVIDE] = KeyEvent.VK_DIVIDE;
		glfwKeyMap[GLFW.GLFW_KEY_PAUSE] = KeyEvent.VK_PAUSE;
		glfwKeyMap[GLFW.GLFW_KEY_HOME] = KeyEvent.VK_HOME;
		glfwKeyMap[GLFW.GLFW_KEY_UP] = KeyEvent.VK_UP;
		glfwKeyMap[GLFW.GLFW_KEY_LEFT] = KeyEvent.VK_LEFT;
		glfwKeyMap[GLFW.GLFW_KEY_RIGHT] = KeyEvent.VK_RIGHT;
		glfwKeyMap[GLFW.GLFW_KEY_END] = KeyEvent.VK_END;
		glfwKeyMap[GLFW.GLFW_KEY_DOWN] = KeyEvent.VK_DOWN;
		glfwKeyMap[GLFW.GLFW_KEY_PAGE_UP] = KeyEvent.VK_PAGE_UP;
		glfwKeyMap[GLFW.GLFW_KEY_PAGE_DOWN] = KeyEvent.VK_PAGE_DOWN;
		glfwKeyMap[GLFW.GLFW_KEY_INSERT] = KeyEvent.VK_INSERT;
		glfwKeyMap[GLFW.GLFW_KEY_DELETE] = KeyEvent.VK_DELETE;
		glfwKeyMap[GLFW.GLFW_KEY_LEFT_SUPER] = KeyEvent.VK_META;
		glfwKeyMap[GLFW.GLFW_KEY_RIGHT_SUPER] = KeyEvent.VK_META;

		initCharMap();
	}

	private void initCharMap () {
		Arrays.fill(asciiKeyMap, 0xffff);
		// Lower-case letters map to the VK_A..VK_Z key codes.
		for (int i = 0; i < 26; i++) {
			asciiKeyMap['a' + i] = KeyEvent.VK_A + i;
		}
		asciiKeyMap[','] = KeyEvent.VK_COMMA;
		asciiKeyMap['-'] = KeyEvent.VK_MINUS;
		asciiKeyMap['.'] = KeyEvent.VK_PERIOD;
		asciiKeyMap['/'] = KeyEvent.VK_SLASH;
		asciiKeyMap[';'] = KeyEvent.VK_SEMICOLON;
		asciiKeyMap['='] = KeyEvent.VK_EQUALS;
		asciiKeyMap['['] = KeyEvent.VK_OPEN_BRACKET;
		asciiKeyMap[']'] = KeyEvent.VK_CLOSE_BRACKET;
		asciiKeyMap['\\'] = KeyEvent.VK_BACK_SLASH;

		asciiKeyMap['*'] = KeyEvent.VK_MULTIPLY;
		asciiKeyMap['+'] = KeyEvent.VK_ADD;
		// These overwrite the earlier '-' and '/' entries, so typed '-' and '/' end up as
		// VK_SUBTRACT and VK_DIVIDE.
		asciiKeyMap['-'] = KeyEvent.VK_SUBTRACT;
		asciiKeyMap['/'] = KeyEvent.VK_DIVIDE;

		asciiKeyMap['`'] = KeyEvent.VK_BACK_QUOTE;
		asciiKeyMap['\''] = KeyEvent.VK_QUOTE;
		asciiKeyMap['&'] = KeyEvent.VK_AMPERSAND;
		asciiKeyMap['"'] = KeyEvent.VK_QUOTEDBL;
		asciiKeyMap['<'] = KeyEvent.VK_LESS;
		asciiKeyMap['>'] = KeyEvent.VK_GREATER;
		asciiKeyMap['('] = KeyEvent.VK_LEFT_PARENTHESIS;
		asciiKeyMap[')'] = KeyEvent.VK_RIGHT_PARENTHESIS;
		asciiKeyMap['@'] = KeyEvent.VK_AT;
		asciiKeyMap[':'] = KeyEvent.VK_COLON;
		asciiKeyMap['^'] = KeyEvent.VK_CIRCUMFLEX;
		asciiKeyMap['$'] = KeyEvent.VK_DOLLAR;
		asciiKeyMap['!'] = KeyEvent.VK_EXCLAMATION_MARK;
		asciiKeyMap['{'] = KeyEvent.VK_BRACELEFT;
		asciiKeyMap['#'] = KeyEvent.VK_NUMBER_SIGN;
		asciiKeyMap['}'] = KeyEvent.VK_BRACERIGHT;
		asciiKeyMap['_'] = KeyEvent.VK_UNDERSCORE;

		// Whitespace and control characters map to their editing keys.
		asciiKeyMap[' '] = KeyEvent.VK_SPACE;
		asciiKeyMap['\t'] = KeyEvent.VK_TAB;
		asciiKeyMap['\n'] = KeyEvent.VK_ENTER;
		asciiKeyMap['\b'] = KeyEvent.VK_BACK_SPACE;
	}

	public void init (final long window) {
		GLFW.glfwSetKeyCallback(window, new GLFWKeyCallback() {
			@Override
			public final void invoke (final long window, final int key, final int scancode, final int action, final int mods) {
				if (!active) return;
				// Despite the name, this is true for a press or repeat of any key, not only Shift.
				final boolean shiftDown = action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT;
				// Modifiers are updated before the event is built. A Shift press therefore carries
				// SHIFT_DOWN_MASK, and its release no longer does.
				updateModifiers(key, shiftDown);

				int eventId = 0;
				if (shiftDown) {
					eventId = KeyEvent.KEY_PRESSED;
				} else if (action == GLFW.GLFW_RELEASE) {
					eventId = KeyEvent.KEY_RELEASED;
				}
				// Any action other than press, repeat or release is dropped.
				if (eventId == 0) return;

				// GLFW reports GLFW_KEY_UNKNOWN (-1) for keys it cannot identify.
				final int awtKey = key >= 0 && key < glfwKeyMap.length ? glfwKeyMap[key] : 0xffff;
				// On a press, lastChar is first guessed from the key. For these four keys the key
				// code itself is stored as the char. Other keys use the first character of GLFW's
				// layout key name, or 0xffff when there is none. A following char callback may
				// replace this guess.
				if (eventId == KeyEvent.KEY_PRESSED) {
					switch (awtKey) {
					case KeyEvent.VK_BACK_SPACE:
					case KeyEvent.VK_TAB:
					case KeyEvent.VK_ENTER:
					case KeyEvent.VK_SPACE: {
						lastChar = (char)awtKey;
						break;
					}

					default:
						final String name = GLFW.glfwGetKeyName(key, scancode);
						lastChar = name != null && name.length() > 0 ? name.charAt(0) : (char)0xffff;
					}
				}
				// A release reuses lastChar from the latest press or char callback. Key codes
				// listed in NON_PRINTABLE_CHARACTERS always get 0xffff.
				queueEvent(new KeyEvent(component, eventId, timeMillis, modifiers | buttonMask, awtKey,
					KeyEvent.NON_PRINTABLE_CHARACTERS.contains(awtKey) ? (char)0xffff : lastChar));
			}
		});

		GLFW.glfwSetCharCallback(window, new GLFWCharCallback() {
			@Override
			public final void invoke (final long window, final int codepoint) {
				// A supplementary code point becomes two chars, and only the first is kept.
				final char[] chars = Character.toChars(codepoint);
				if (chars.length > 0) {
					lastChar = chars[0];
				} else {
					lastChar = (char)0xffff;
				}
				// If the event last taken out for dispatch was a key press, a copy re-stamped with
				// the current time is queued. Queuing first pushes out the held event, which now
				// picks up the new lastChar.
				if (dispatchedEvent instanceof KeyEvent && dispatchedEvent.getID() == KeyEvent.KEY_PRESSED) {
					queueEvent(((KeyEvent)dispatchedEvent).withWhen(timeMillis));
				}
				// Sends the queued copy at once, so no key event waits after its character has
				// arrived.
				flushEvents();
			}
		});

		GLFW.glfwSetMouseButtonCallback(window, new GLFWMouseButtonCallback() {
			@Override
			public final void invoke (final long window, final int glfwButton, final int action, final int mods) {
				if (!active) return;

				int id = 0;
				if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT) {
					id = MouseEvent.MOUSE_PRESSED;
				} else if (action == GLFW.GLFW_RELEASE) {
					id = MouseEvent.MOUSE_RELEASED;
				}
				if (id == 0) return;

				int clickCount = 1;
				boolean doClick = false;
				// GLFW buttons other than left, middle and right become NO_BUTTON.
				int mouseButton = mouseButtonToAwt(glfwButton);

				if (id == MouseEvent.MOUSE_PRESSED) {
					// The press position is recorded so the release can test whether the pointer
					// stayed put.
					lastClickPosition.set(mousePosition);
					mouseButtons[mouseButton] = true;
				} else {
					mouseButtons[mouseButton] = false;
					final int deltaX = lastClickPosition.x - mousePosition.x;
					final int deltaY = lastClickPosition.y - mousePosition.y;

					// The squared distance is compared with CLICK_TOLERANCE, so a move of 2 px
					// right and 1 down gives 5 and counts as a click only if the tolerance is at
					// least 5. A position of -1,-1 means the press was already used.
					if (lastClickPosition.x != -1 && lastClickPosition.y != -1
						&& deltaX * deltaX + deltaY * deltaY <= MouseEvent.CLICK_TOLERANCE) {
						// The first click opens the double-click window. While that window is
						// open, a release of a different button produces no click until update
						// clears the deadline.
						if (clickDeadline == 0) {
							doClick = true;
							lastClickButton = mouseButton;
							clickDeadline = timeMillis + MouseEvent.DOUBLE_CLICK_DELAY;
						} else if (lastClickButton == mouseButton && timeMillis < clickDeadline) {
							doClick = true;
							clickCount = 2;
							clickDeadline = 0;
						}
						// Consumes the press, so a later release without a new press cannot raise
						// a click.
						lastClickPosition.set(-1, -1);
					}
				}

				// The mask is rebuilt before the event, so its modifiers show the button state
				// after this press or release.
				updateButtonMask();
				queueEvent(new MouseEvent(component, id, timeMillis, modifiers | buttonMask, mousePosition.x, mousePosition.y, 0, mouseButton));

				// The click is queued after the press or release event, so it is dispatched after
				// it.
				if (doClick) queueEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, timeMillis, modifiers | buttonMask,
					mousePosition.x, mousePosition.y, clickCount, mouseButton));
			}
		});

		GLFW.glfwSetScrollCallback(window, new GLFWScrollCallback() {
			@Override
			public final void invoke (final long window, final double scrollX, final double scrollY) {
				if (!active) return;

				// Reports the lowest-numbered held button among buttons 1 to 3, or NO_BUTTON.
				final int mouseButton = mouseButtons[MouseEvent.BUTTON1] ? MouseEvent.BUTTON1 : mouseButtons[MouseEvent.BUTTON2]
					? MouseEvent.BUTTON2
					: mouseButtons[MouseEvent.BUTTON3] ? MouseEvent.BUTTON3 : MouseEvent.NO_BUTTON;
				// Only the vertical offset is used, negated and truncated to an int. scrollY of
				// 1.0 gives a rotation of -1, and 0.5 gives 0.
				queueEvent(new MouseWheelEvent(component, MouseEvent.MOUSE_WHEEL, timeMillis, modifiers | buttonMask, mousePosition.x,
					mousePosition.y, 0, mouseButton, 0, MouseWheelEvent.WHEEL_UNIT_SCROLL, (int)-scrollY));
			}
		});

		GLFW.glfwSetCursorPosCallback(window, new GLFWCursorPosCallback() {
			@Override
			public final void invoke (final long window, final double xpos, final double ypos) {
				if (!active) return;
				// Cursor coordinates are truncated to whole pixels.
				mousePosition.set((int)xpos, (int)ypos);

				final int mouseButton = mouseButtons[MouseEvent.BUTTON1] ? MouseEvent.BUTTON1 : mouseButtons[MouseEvent.BUTTON2]
					? MouseEvent.BUTTON2
					: mouseButtons[MouseEvent.BUTTON3] ? MouseEvent.BUTTON3 : MouseEvent.NO_BUTTON;
				// Any held button makes the move a drag.
				final int awtEventId = mouseButton == MouseEvent.NO_BUTTON ? MouseEvent.MOUSE_MOVED : MouseEvent.MOUSE_DRAGGED;
				queueEvent(new MouseEvent(component, awtEventId, timeMillis, modifiers | buttonMask, (int)xpos, (int)ypos, 0, mouseButton));
			}
		});

		GLFW.glfwSetCursorEnterCallback(window, new GLFWCursorEnterCallback() {
			@Override
			public final void invoke (final long window, final boolean entered) {
				// This is recorded before the active check, so an entry while paused is still seen
				// by isPositionMayHaveChanged.
				positionChanged |= entered;
				if (!active) return;

				final int awtEventId = entered ? MouseEvent.MOUSE_ENTERED : MouseEvent.MOUSE_EXITED;
				// Enter and exit events carry zero coordinates and button 0.
				queueEvent(new MouseEvent(component, awtEventId, timeMillis, modifiers | buttonMask, 0, 0, 0, 0));
			}
		});

		GLFW.glfwSetWindowFocusCallback(window, new GLFWWindowFocusCallback() {
			@Override
			public final void invoke (final long window, final boolean focused) {
				// On focus loss, buttons and modifiers held at that moment are cleared, so later
				// events do not report them as still down. Focus events are queued even while
				// inactive.
				if (!focused) {
					Arrays.fill(mouseButtons, false);
					modifiers = 0;
					updateButtonMask();
				}
				final int awtEventId = focused ? FocusEvent.FOCUS_GAINED : FocusEvent.FOCUS_LOST;
				queueEvent(new FocusEvent(component, awtEventId));
			}
		});

		GLFW.glfwSetDropCallback(window, new GLFWDropCallback() {
			@Override
			public final void invoke (final long window, int count, final long names) {
				if (!active || count <= 0) return;

				// Paths GLFW cannot return are skipped.
				final List<File> files = new Array<File>(count);
				for (int i = 0; i < count; i++) {
					String name;
					if ((name = getName(names, i)) != null) files.add(new File(name));
				}
				// No event is raised when no path could be read.
				if (!files.isEmpty()) queueEvent(new FileDropEvent(files));
			}
		});

	}

	public void update (boolean autoPause) {
		// While auto-paused, the callbacks that check active drop their input, but polling still
		// goes on.
		active = !autoPause;
		timeMillis = System.currentTimeMillis();
		// Expired double-click windows are cleared here, once per frame, instead of in the mouse
		// callback.
		if (clickDeadline != 0 && System.currentTimeMillis() > clickDeadline) clickDeadline = 0;

		// Polling runs the callbacks. The event still held afterwards is dispatched now, so it
		// does not wait for the next frame.
		GLFW.glfwPollEvents();
		dispatchPending();
	}

	private void dispatchPending () {
		// The held slot is emptied before fireEvent, so an event queued during dispatch is kept
		// for the next call.
		InputEvent event = dispatchedEvent = pendingEvent;
		pendingEvent = null;

		if (event == null) return;

		if (event instanceof KeyEvent) {
			final int keyCode = ((KeyEvent)event).getKeyCode();
			// For printable keys, the code is replaced by the one for the lower-cased typed
			// character, and the char is set. For example, a key GLFW reports as VK_Q whose char
			// callback gives 'A' looks up 'a' and is sent as VK_A with char 'A'. A lastChar of
			// 0xffff fails the range test and keeps the original code.
			if (!KeyEvent.NON_PRINTABLE_CHARACTERS.contains(keyCode)) {
				char key = Character.toLowerCase(lastChar);
				if (key < 128 && asciiKeyMap[key] != 0xffff) event = ((KeyEvent)event).withKeyCode(asciiKeyMap[key]);
				event = ((KeyEvent)event).withKeyChar(lastChar);
			}
		}

		component.fireEvent(event);
	}

	/**
	 * Returns whether the cursor entered the window since the last call, and clears the flag.
	 */
	public boolean isPositionMayHaveChanged () {
		final boolean changed = positionChanged;
		positionChanged = false;
		return changed;
	}

	/**
	 * Only Alt, Control, Super and Shift change the bits. The mods value GLFW passes to the key
	 * callback is not used.
	 */
	protected void updateModifiers (final int key, final boolean keyDown) {
		switch (key) {
		case GLFW.GLFW_KEY_LEFT_ALT:
		case GLFW.GLFW_KEY_RIGHT_ALT:
			if (keyDown) {
				modifiers |= KeyEvent.ALT_DOWN_MASK;
			} else {
				modifiers &= ~KeyEvent.ALT_DOWN_MASK;
			}
			break;
		case GLFW.GLFW_KEY_LEFT_CONTROL:
		case GLFW.GLFW_KEY_RIGHT_CONTROL:
			if (keyDown) {
				modifiers |= KeyEvent.CTRL_DOWN_MASK;
			} else {
				modifiers &= ~KeyEvent.CTRL_DOWN_MASK;
			}
			break;
		case GLFW.GLFW_KEY_LEFT_SUPER:
		case GLFW.GLFW_KEY_RIGHT_SUPER:
			if (keyDown) {
				modifiers |= KeyEvent.META_DOWN_MASK;
			} else {
				modifiers &= ~KeyEvent.META_DOWN_MASK;
			}
			break;
		case GLFW.GLFW_KEY_LEFT_SHIFT:
		case GLFW.GLFW_KEY_RIGHT_SHIFT:
			if (keyDown) {
				modifiers |= KeyEvent.SHIFT_DOWN_MASK;
			} else {
				modifiers &= ~KeyEvent.SHIFT_DOWN_MASK;
			}
			break;
		}
	}

	// The newest event is held back until the next one arrives, so a char callback can still set its character.
	protected void queueEvent (final InputEvent event) {
		dispatchPending();
		pendingEvent = event;
	}

	protected void flushEvents () {
		dispatchPending();
	}

	/**
	 * Rebuilt from mouseButtons each time, so the mask always matches the button array.
	 */
	protected void updateButtonMask () {
		int mask = 0;
		if (mouseButtons[MouseEvent.BUTTON1]) mask |= KeyEvent.BUTTON1_DOWN_MASK;
		if (mouseButtons[MouseEvent.BUTTON2]) mask |= KeyEvent.BUTTON2_DOWN_MASK;
		if (mouseButtons[MouseEvent.BUTTON3]) mask |= KeyEvent.BUTTON3_DOWN_MASK;
		buttonMask = mask;
	}

	/**
	 * Unlisted GLFW buttons become NO_BUTTON.
	 */
	protected int mouseButtonToAwt (final int button) {
		switch (button) {
		case GLFW.GLFW_MOUSE_BUTTON_LEFT:
			return MouseEvent.BUTTON1;
		case GLFW.GLFW_MOUSE_BUTTON_MIDDLE:
			return MouseEvent.BUTTON2;
		case GLFW.GLFW_MOUSE_BUTTON_RIGHT:
			return MouseEvent.BUTTON3;
		}

		return MouseEvent.NO_BUTTON;
	}
}
