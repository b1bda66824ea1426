package com.ixledex.io.event;

import com.ixledex.math.Point;
import com.ixledex.scene.IComponent;

public class MouseEvent extends InputEvent
{
	/**
	 * Not final, so a change here affects every reader in the process.
	 */
	public static int CLICK_TOLERANCE=2;
	public static int DOUBLE_CLICK_DELAY=500;

	public static final int NO_BUTTON=0;
	public static final int BUTTON1=1;
	public static final int BUTTON2=2;
	public static final int BUTTON3=3;

	/** The <code>MOUSE_CLICKED</code> event type */
	public static final int MOUSE_CLICKED=500;
	/** The <code>MOUSE_PRESSED</code> event type */
	public static final int MOUSE_PRESSED=501;
	/** The <code>MOUSE_RELEASED</code> event type */
	public static final int MOUSE_RELEASED=502;
	/** The <code>MOUSE_MOVED</code> event type */
	public static final int MOUSE_MOVED=503;
	/** The <code>MOUSE_ENTERED</code> event type */
	public static final int MOUSE_ENTERED=504;
	/** The <code>MOUSE_EXITED</code> event type */
	public static final int MOUSE_EXITED=505;
	/** The <code>MOUSE_DRAGGED</code> event type */
	public static final int MOUSE_DRAGGED=506;
	/** The <code>MOUSE_WHEEL</code> event type */
	public static final int MOUSE_WHEEL=507;

	/**
	 * The coordinates stay mutable through setX/setY while the other fields are final. withID and
	 * withClickCount copy the current coordinates.
	 */
	private int pointX;
	private int pointY;
	private final int clickCount;
	private final int button;

	/**
	 * Constructs a <code>MouseEvent</code> object with the
	 * specified source component, type, timestamp, modifiers,
	 * coordinates, click count and button.
	 * @param source         the <code>IComponent</code> that originated the event
	 * @param id             the integer that identifies the event
	 * @param when           the time the event occurred
	 * @param modifiers      the modifier keys down during event (shift, ctrl, alt, meta)
	 * @param x              the horizontal x coordinate for the mouse location
	 * @param y              the vertical y coordinate for the mouse location
	 * @param clickCount     the number of mouse clicks associated with event
	 * @param button         which of the mouse buttons has changed state
	 */
	public MouseEvent(final IComponent source, final int id, final long when, final int modifiers, final int x, final int y, final int clickCount, final int button)
	{
		super(source,id,when,modifiers);
		this.pointX=x;
		this.pointY=y;
		this.clickCount=clickCount;
		this.button=button;
	}

	/**
	 * Returns this same instance when the id is unchanged, so setX or setY on the result may also
	 * change the original.
	 */
	public MouseEvent withID(final int newID)
	{
		if(newID==this.getID())
		{return this;}
		return new MouseEvent(this.getComponent(),
			newID,
			this.getWhen(),
			this.getModifiersEx(),
			this.getX(),
			this.getY(),
			this.getClickCount(),
			this.getButton());
	}

	public MouseEvent withClickCount(final int newClickCount)
	{
		if(newClickCount==this.clickCount)
		{return this;}
		return new MouseEvent(this.getComponent(),
			this.getID(),
			this.getWhen(),
			this.getModifiersEx(),
			this.getX(),
			this.getY(),
			newClickCount,
			this.getButton());
	}

	/**
	 * Returns the component of the <code>MouseEvent</code>.
	 * @return         the <code>IComponent</code> object involved in the event
	 */
	public final IComponent getComponent()
	{
		// Holds for any event built here, since the constructor accepts only an IComponent as
		// source.
		return (IComponent)this.getSource();
	}

	/**
	 * Returns the x,y position of the event.
	 * @return       a <code>Point</code> holding the cursor position
	 */
	public final Point getPoint()
	{
		// A new Point is built on each call, so changing it does not move the event.
		return new Point(this.pointX,this.pointY);
	}

	public final boolean isPopupTrigger()
	{
		// Only a single click of BUTTON3 qualifies; press and release events never do.
		if(this.getID()==MOUSE_CLICKED&&this.button==BUTTON3&&this.clickCount==1)
		{return true;}
		return false;
	}

	public int getX()
	{
		return this.pointX;
	}

	public void setX(final int pointX)
	{this.pointX=pointX;}

	public int getY()
	{
		return this.pointY;
	}

	public void setY(final int pointY)
	{this.pointY=pointY;}

	public int getClickCount()
	{return this.clickCount;}

	public int getButton()
	{return this.button;}
}
