/*
 * Callback for ActionEvent, such as a button press.
 */
package com.ixledex.io.event;

public interface ActionListener
{
	public void actionPerformed(final ActionEvent event);
}
