package com.ixledex.ui.widget;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

/**
 * Groups {@link RadioButton}s together and keeps track which button is selected.
 *
 */
public class RadioGroup
{
	/** Buttons belonging to this group */
	private final Array<RadioButton> buttons;
	
	/** Currently selected button in this group (can be {@code null}) */
	private RadioButton selected;
	
	private final Array<ChangeListener> changeListeners;
	
	/**
	 * Constructor
	 */
	public RadioGroup()
	{
		buttons = new Array<RadioButton>();
		changeListeners = new Array<ChangeListener>();
	}
	
	/**
	 * Adds the specified button to this group (if not already present).
	 * @param button the radio button component
	 * @return true, if button is in group afterwards; false if button is null or could not be added
	 */
	public final boolean add(RadioButton button)
	{
		if (button == null)
		{
			return false;
		}
		if (buttons.contains(button))
		{
			return true;
		}
		boolean added;
		if (added = buttons.add(button))
		{
			if (button.isSelected())
			{
				if (selected == null)
				{
					setSelected(button);
				}
				else
				{
					// A second pre-selected button is deselected on joining, so the first selected
					// button added keeps the selection.
					button.setSelected(false);
				}
			}
			
			button.setGroup(this);
		}
		return added;
	}
	
	/**
	 * Removes the specified button from this group
	 * @param button the radio button component
	 */
	public final boolean remove(RadioButton button)
	{
		if (button == null)
		{
			return false;
		}
		boolean removed;
		if (removed = buttons.remove(button))
		{
			if (selected == button)
			{
				// Cleared before the scan so setSelected sees a change and fires; if no remaining
				// button reports itself selected, the selection stays null and no event is fired.
				selected = null;
				for (int i = 0; i < buttons.size(); i++)
				{
					final RadioButton rb = buttons.get(i);
					if (rb.isSelected())
					{
						setSelected(rb);
						break;
					}
				}
			}
			
			button.setGroup(null);
		}
		return removed;
	}
	
	/**
	 * Mark the specified button as selected (throws an exception if button is not part of this button group.)
	 * @param selected the radio button component (can be {@code null})
	 */
	public final void setSelected(RadioButton selected)
	{
		if (selected != null && !buttons.contains(selected))
		{
			throw new IllegalArgumentException();
		}
		
		// Taken before the assignment: re-selecting the current button still resyncs every
		// button's state but fires no event.
		final boolean fireChange = this.selected != selected;
		
		this.selected = selected;
		
		// update the selection state of every button in the group
		for (int i = 0; i < buttons.size(); ++i)
		{
			final RadioButton r = buttons.get(i);
			// A null selection deselects every button.
			r.setSelected(r == this.selected);
		}
		
		if (fireChange)
		{
			fireChange();
		}
	}
	
	/**
	 * Remove all buttons from this group.
	 */
	public final void clear()
	{
		buttons.clear();
		// No change event is fired here.
		selected = null;
	}
	
	/**
	 * Add a {@link ChangeListener}
	 * @param listener the listener to add
	 */
	public boolean addChangeListener(ChangeListener listener)
	{
		return changeListeners.add(listener);
	}
	
	/**
	 * Remove a {@link ChangeListener}
	 * @param listener the listener to remove
	 */
	public boolean removeChangeListener(ChangeListener listener)
	{
		return changeListeners.remove(listener);
	}
	
	protected void fireChange()
	{
		final ChangeEvent e = new ChangeEvent(selected);
		// The subclass hook runs before any listener.
		onStateChanged(e);
		
		for (int i = 0; i < changeListeners.size(); ++i)
		{
			final ChangeListener cl = changeListeners.get(i);
			// A throwing listener is logged and the remaining listeners still run.
			try
			{
				cl.stateChanged(e);
			}
			catch (Throwable t)
			{
				Log.printStack(t);
			}
		}
	}
	

	protected void onStateChanged(ChangeEvent e)
	{
		// override in sub-classes
	}
	
	/**
	 * Returns the {@link RadioButton}s belonging to this group
	 */
	public Array<RadioButton> getRadioButtons()
	{
		return buttons;
	}
	
	/**
	 * Returns the currently selected {@link RadioButton} in this group (or {@code null}).
	 */
	public RadioButton getSelected()
	{
		return selected;
	}
}
