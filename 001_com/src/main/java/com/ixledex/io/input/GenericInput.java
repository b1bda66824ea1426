/*
 * Collects keyboard, mouse and focus events into pending counters and copies them into per-frame
 * state when readInput() runs; the IInput queries read only that copied state. Every callback and
 * query is synchronized on the instance, so events may arrive on one thread while another polls.
 * readInput() is meant to run once per frame before polling, because click counts and drag deltas
 * cover exactly the span between two calls. Points returned by the queries are the internal
 * objects and change in place at the next readInput().
 */
package com.ixledex.io.input;

import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.math.Point;

/**
 * Input state fed by component events. Events gather until readInput(), which makes them the
 * state of the new frame.
 */
public class GenericInput implements IInput, KeyListener, MouseListener, MouseMotionListener, FocusListener
{
	/**
	 * Key codes outside 0..1023 are ignored by the handlers, and the queries return 0 for them.
	 */
	private static final int NUM_KEYS=1024;
	private static final int NUM_BUTTONS=3;

	private final boolean[] keysDown=new boolean[NUM_KEYS];
	/**
	 * keyPresses holds the pending counts while events gather; keyClicks holds the counts copied
	 * from them at the last readInput().
	 */
	private final int[] keyPresses=new int[NUM_KEYS];
	private final int[] keyClicks=new int[NUM_KEYS];

	private final boolean[] buttonsDown=new boolean[NUM_BUTTONS];
	private final int[] buttonPresses=new int[NUM_BUTTONS];
	/**
	 * buttonClickEvents is the pending click count, and buttonClicks is the copy that
	 * isButtonClicked reads.
	 */
	private final int[] buttonClickEvents=new int[NUM_BUTTONS];
	private final int[] buttonClicks=new int[NUM_BUTTONS];

	/**
	 * lastPointer follows every press, move and drag at once, while pointer only takes its value
	 * at readInput().
	 */
	private final Point lastPointer=new Point();
	private final Point pointer=new Point();
	/**
	 * Each held button adds its own drag delta, so dragging with two buttons down adds the same
	 * delta to both.
	 */
	private final Point[] dragEvents=new Point[NUM_BUTTONS];
	private final Point[] drags=new Point[NUM_BUTTONS];
	/**
	 * When this is non-null, getPointer returns it instead of pointer; the caller's object is kept
	 * by reference.
	 */
	private Point lockedPointer;

	// Pressed during the frame being gathered / during the last frame.
	private final boolean[] keysPressedInFrame=new boolean[NUM_KEYS];
	private final boolean[] keysPressedInLastFrame=new boolean[NUM_KEYS];
	/**
	 * This flag is not set by each event; readInput derives it from whether buttonPresses was
	 * above zero.
	 */
	private final boolean[] buttonsPressedInLastFrame=new boolean[NUM_BUTTONS];

	public GenericInput()
	{
		for(int i=0;i<NUM_BUTTONS;i++)
		{
			// Each point is allocated once; readInput copies values into it, so getPointerDrag
			// returns the same object every frame.
			dragEvents[i]=new Point();
			drags[i]=new Point();
		}
	}

	/** Makes the events gathered since the last call the state of the new frame. */
	public synchronized void readInput()
	{
		for(int i=0;i<NUM_KEYS;i++)
		{
			// Two presses of a key before a readInput() make isKeyClicked return 2 for that frame;
			// with no new presses, the next readInput() sets it back to 0.
			keyClicks[i]=keyPresses[i];
			keyPresses[i]=0;
			// A key pressed and released between two readInput() calls still makes isKeyPressed
			// return 1 for one frame.
			keysPressedInLastFrame[i]=keysPressedInFrame[i];
			keysPressedInFrame[i]=false;
		}
		for(int i=0;i<NUM_BUTTONS;i++)
		{
			buttonClicks[i]=buttonClickEvents[i];
			buttonClickEvents[i]=0;
			// Unlike keys, auto-repeat is not filtered here, so any press since the last frame
			// counts.
			buttonsPressedInLastFrame[i]=buttonPresses[i]>0;
			buttonPresses[i]=0;
			drags[i].set(dragEvents[i]);
			dragEvents[i].set(0,0);
		}
		// The pointer and the drags are copied in the same locked call, so they describe the same
		// frame.
		pointer.set(lastPointer);
	}

	/**
	 * Callers skip results outside 0..2.
	 */
	private static int buttonIndex(final MouseEvent event)
	{return event.getButton()-MouseEvent.BUTTON1;}

	@Override
	public synchronized boolean keyPressed(final KeyEvent event)
	{
		final int key=event.getKeyCode();
		if(key>=0&&key<NUM_KEYS)
		{
			// Auto-repeat presses of a held key are not counted again.
			if(!keysDown[key])
			{keyPresses[key]++;}
			keysDown[key]=true;
			keysPressedInFrame[key]=true;
		}
		return false;
	}

	@Override
	public synchronized boolean keyReleased(final KeyEvent event)
	{
		final int key=event.getKeyCode();
		if(key>=0&&key<NUM_KEYS)
		{keysDown[key]=false;}
		return false;
	}

	@Override
	public synchronized boolean mousePressed(final MouseEvent event)
	{
		final int button=buttonIndex(event);
		if(button>=0&&button<NUM_BUTTONS)
		{
			buttonsDown[button]=true;
			// No held-state check here, so every press event is counted.
			buttonPresses[button]++;
		}
		// Setting the press position here makes the first drag delta start from that point.
		lastPointer.set(event.getX(),event.getY());
		return false;
	}

	@Override
	public synchronized boolean mouseReleased(final MouseEvent event)
	{
		final int button=buttonIndex(event);
		if(button>=0&&button<NUM_BUTTONS)
		{buttonsDown[button]=false;}
		return false;
	}

	@Override
	public synchronized boolean mouseClicked(final MouseEvent event)
	{
		final int button=buttonIndex(event);
		if(button>=0&&button<NUM_BUTTONS)
		{buttonClickEvents[button]++;}
		return false;
	}

	@Override
	public synchronized boolean mouseMoved(final MouseEvent event)
	{
		lastPointer.set(event.getX(),event.getY());
		return false;
	}

	@Override
	public synchronized boolean mouseDragged(final MouseEvent event)
	{
		// With lastPointer at (10,10) and a drag event at (13,8), each held button's pending drag
		// grows by (3,-2).
		final int dx=event.getX()-lastPointer.x;
		final int dy=event.getY()-lastPointer.y;
		for(int i=0;i<NUM_BUTTONS;i++)
		{
			if(buttonsDown[i])
			{
				dragEvents[i].x+=dx;
				dragEvents[i].y+=dy;
			}
		}
		lastPointer.set(event.getX(),event.getY());
		return false;
	}

	@Override
	public synchronized void focusGained(final FocusEvent event)
	{}

	/** Without focus no release arrives, so every key and button is released. */
	@Override
	public synchronized void focusLost(final FocusEvent event)
	{
		// Pending presses and clicks are left as they are, so those gathered before focus was lost
		// still reach the next frame.
		java.util.Arrays.fill(keysDown,false);
		java.util.Arrays.fill(buttonsDown,false);
	}

	@Override
	public synchronized int isKeyPressed(final int keyCode)
	{
		if(keyCode<0||keyCode>=NUM_KEYS)
		{return 0;}
		return (keysDown[keyCode]||keysPressedInLastFrame[keyCode]) ? 1 : 0;
	}

	@Override
	public synchronized int isKeyClicked(final int keyCode)
	{return (keyCode<0||keyCode>=NUM_KEYS) ? 0 : keyClicks[keyCode];}

	@Override
	public synchronized int isButtonPressed(final int button)
	{
		if(button<0||button>=NUM_BUTTONS)
		{return 0;}
		return (buttonsDown[button]||buttonsPressedInLastFrame[button]) ? 1 : 0;
	}

	@Override
	public synchronized int isButtonClicked(final int button)
	{return (button<0||button>=NUM_BUTTONS) ? 0 : buttonClicks[button];}

	@Override
	public synchronized Point getPointer()
	{return (lockedPointer!=null) ? lockedPointer : pointer;}

	@Override
	public synchronized Point getPointerDrag(final int button)
	{return drags[button];}

	@Override
	public synchronized void lockPointer(final Point position)
	{this.lockedPointer=position;}
}
