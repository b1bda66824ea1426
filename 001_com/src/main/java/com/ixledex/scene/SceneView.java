/*
 * Holds a view and a list of pickers, and turns mouse and focus input into picking requests. The
 * nested listener converts presses, clicks, drags and moves into screen rectangles and queues them
 * under a lock. render attaches the listener to the component while at least one picker exists and
 * detaches it otherwise. It then drains the queue into every picker in arrival order and finally
 * delegates drawing to the renderable. Any throwable from this work is logged and not rethrown.
 */
package com.ixledex.scene;

import com.ixledex.camera.Modelview;
import com.ixledex.camera.Projection;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Area;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.util.Array;

public class SceneView
{
	static final class PickingListener implements FocusListener, MouseListener, MouseMotionListener
	{
		/**
		 * Both firePicking and SceneView.render lock this list, so queued requests are added and
		 * removed one at a time.
		 */
		public final Array<PickingRequest> events = new Array<PickingRequest>();

		private IComponent component;

		/**
		 * left/right points mark where a gesture starts; drag/rightClick points mark where it
		 * ends.
		 */
		private Point leftPoint = null;
		private Point dragPoint = null;
		private Point rightPoint = null;
		private Point rightClickPoint = null;

		boolean registered = false;

		private PickingListener()
		{
			
		}
		
		/**
		 * Start is the left point, else the right point; end is the drag point, else the
		 * right-click point, else the start. With component height 600, start (10,20) and end
		 * (50,80) the area is x=10, y=600-80=520, w=40, h=60, so y is flipped to a bottom-left
		 * origin. LeftPress and Drag keep the left point so a drag can continue, RightPress keeps
		 * the right point, and both end points are always cleared.
		 */
		private final void firePicking(PickingEvent event)
		{
			final PickingListener listener = this;

			Point pointStart = (listener.leftPoint != null) ? listener.leftPoint : listener.rightPoint;

			Point pointEnd = (listener.dragPoint != null) ? listener.dragPoint : listener.rightClickPoint;
			if (pointEnd == null)
				pointEnd = pointStart;

			// Needs component set, which each mouse handler does before calling here.
			Area area = (pointStart == null) ? null : new Area(
					MathFunc.min(pointStart.x, pointEnd.x),
					this.component.getSize().height - MathFunc.max(pointStart.y, pointEnd.y),
					MathFunc.abs(pointStart.x -pointEnd.x),
					MathFunc.abs(pointStart.y -pointEnd.y));

			PickingRequest request = new PickingRequest(event, area);
			// Area is null only when there was no start point; nothing is queued and no points are
			// cleared.
			if (request.area == null)
				return;

			synchronized (this.events)
			{
				this.events.add(request);
			}

			if ((event != PickingEvent.Drag) && (event != PickingEvent.LeftPress))
				this.leftPoint = null;

			if (event != PickingEvent.RightPress)
				this.rightPoint = null;

			this.dragPoint = null;
			this.rightClickPoint = null;
		}

		public final void reset()
		{
			this.leftPoint = null;
			this.dragPoint = null;
			this.rightPoint = null;
			this.rightClickPoint = null;
		}

		@Override
		public final boolean mousePressed(MouseEvent e)
		{
			this.updateComponent(e);
			// Clears points left from an earlier gesture before recording the new press.
			this.reset();

			PickingEvent event = null;

			if (e.getButton() == 1)
			{
				this.leftPoint = e.getPoint();
				event = PickingEvent.LeftPress;
			}
			else if (e.getButton() == 3)
			{
				this.rightPoint = e.getPoint();
				event = PickingEvent.RightPress;
			}

			// Buttons other than 1 and 3 fire nothing.
			if (event != null)
				this.firePicking(event);

			return false;
		}

		@Override
		public final boolean mouseReleased(MouseEvent e)
		{
			this.updateComponent(e);

			if (e.getButton() == 1)
			{
				// Fires Area only if the pointer moved since the press; a release at the press
				// point queues nothing.
				if ((this.leftPoint != null) && !this.leftPoint.equals(e.getPoint()))
				{
					this.dragPoint = e.getPoint();
					this.firePicking(PickingEvent.Area);
				}
			}

			return false;
		}

		@Override
		public final boolean mouseClicked(MouseEvent e)
		{
			this.updateComponent(e);

			PickingEvent event = null;

			if (e.getButton() == 1)
			{
				this.leftPoint = e.getPoint();
				// End equals start, so a click yields a zero-size area at the clicked point.
				this.dragPoint = this.leftPoint;

				if (e.getClickCount() > 1)
					event = PickingEvent.DoubleLeftClick;
				else
					event = PickingEvent.LeftClick;
			}
			else if (e.getButton() == 3)
			{
				this.rightPoint = e.getPoint();
				this.rightClickPoint = this.rightPoint;

				if (e.getClickCount() > 1)
					event = PickingEvent.DoubleRightClick;
				else
					event = PickingEvent.RightClick;
			}

			if (event != null)
				this.firePicking(event);

			return false;
		}

		@Override
		public final boolean mouseMoved(MouseEvent e)
		{
			this.updateComponent(e);

			// only when no mouse button (masks 0x400, 0x800, 0x1000) is held down
			int modifiers = e.getModifiersEx();
			// Fires only when no gesture is pending; firePicking then clears the left point again,
			// so each move is independent.
			if ((this.leftPoint == null) && (this.rightPoint == null) &&
				((modifiers & 0x400) != 0x400) &&
				((modifiers & 0x800) != 0x800) &&
				((modifiers & 0x1000) != 0x1000))
			{
				this.leftPoint = e.getPoint();
				this.dragPoint = this.leftPoint;
				firePicking(PickingEvent.Move);
			}

			return false;
		}

		@Override
		public final boolean mouseDragged(MouseEvent e)
		{
			this.updateComponent(e);

			// Continues only a drag started by a button-1 press, whose left point LeftPress kept.
			if ((this.leftPoint != null) &&
				((e.getModifiersEx() & 0x400) == 0x400))
			{
				this.dragPoint = e.getPoint();
				firePicking(PickingEvent.Drag);
			}

			return false;
		}

		@Override
		public final void focusGained(FocusEvent e)
		{
		}

		@Override
		public final void focusLost(FocusEvent e)
		{
			// Clears pending points so a press whose release was missed cannot start a later drag.
			this.reset();
		}

		private final void updateComponent(MouseEvent e)
		{
			this.component = e.getComponent();
		}
	}

	static final class PickingRequest
	{
		public final PickingEvent event;
		public final Area area;

		public PickingRequest(PickingEvent event, Area area)
		{
			this.event = event;
			this.area = area;
		}
	}

	private final View view;
	private final PickingListener pickingState;
	/**
	 * Whether this list is empty decides if the picking listener is attached to the component.
	 */
	private final Array<Picker> pickers;

	private ISceneViewRenderable renderable;

	public SceneView()
	{
		this(new View());
	}

	public SceneView(Viewport viewport, Projection projection, Modelview modelview)
	{
		this(new View(viewport, projection, modelview));
	}

	public SceneView(View view)
	{
		this.view = view;

		this.pickingState = new PickingListener();
		this.pickers = new Array<Picker>(1);
	}

	public final void render(IGLApi api)
	{
		try
		{
			// Picking
			ISceneTarget sceneTarget = api.getSceneTarget();

			if (this.pickers.size() > 0)
			{
				PickingListener state = this.pickingState;
				ISceneTarget target = sceneTarget;
				PickingListener listener = state;

				// The registered flag stops the listener being added again on every frame.
				if (!state.registered)
				{
					IComponent component = target.getComponent();

					component.addMouseListener(listener);
					component.addMouseMotionListener(listener);
					component.addFocusListener(listener);

					listener.registered = true;
				}

				// The lock is held only to take the oldest request, so pickers run outside it; if
				// a picker throws, that request is lost and the rest stay queued.
				while (true)
				{
					PickingRequest request;

					synchronized (this.pickingState.events)
					{
						if (this.pickingState.events.isEmpty())
							break;

						request = this.pickingState.events.remove(0);
					}

					for (Picker picker : this.pickers)
						picker.processPicking(api, this, request.event, request.area);
				}
			}
			else
			{
				PickingListener state = this.pickingState;
				ISceneTarget target = sceneTarget;
				PickingListener listener = state;

				// Detaches once the last picker is removed, so input is no longer collected.
				if (state.registered)
				{
					IComponent component = target.getComponent();
					component.removeMouseListener(listener);
					component.removeMouseMotionListener(listener);
					component.removeFocusListener(listener);

					listener.registered = false;
				}
			}

			// With no renderable nothing is drawn, but picking still runs.
			if (this.renderable != null)
				this.renderable.render(api, this);
		}
		catch (Throwable t)
		{
			Log.printStack(t);
		}
	}

	public final Viewport getViewport()
	{
		return this.view.viewport;
	}

	public final Projection getProjection()
	{
		return this.view.projection;
	}

	public final Modelview getModelview()
	{
		return this.view.modelview;
	}

	public final boolean addPicker(Picker picker)
	{
		return this.pickers.add(picker);
	}

	public final boolean removePicker(Picker picker)
	{
		return this.pickers.remove(picker);
	}

	public final void removePickers()
	{
		this.pickers.clear();
	}

	/**
	 * Clears gesture points only; requests already queued are still delivered on the next render.
	 */
	public final void resetPicking()
	{
		this.pickingState.reset();
	}

	/**
	 * @return the view
	 */
	public View getView()
	{
		return this.view;
	}

	/**
	 * @return the renderable
	 */
	public ISceneViewRenderable getRenderable()
	{
		return this.renderable;
	}

	/**
	 * @param renderable the renderable to set
	 */
	public void setRenderable(ISceneViewRenderable renderable)
	{
		this.renderable = renderable;
	}
}
