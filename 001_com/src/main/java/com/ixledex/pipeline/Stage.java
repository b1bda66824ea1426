/*
 * Commands keep the order of addCommand calls and may repeat; Pipeline.render reads this list anew
 * each frame.
 */
package com.ixledex.pipeline;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of commands, run in order while enabled.
 */
public class Stage {

	private final String id;

	private final List<Command> commands = new ArrayList<>();

	/**
	 * Stages start enabled; disabling one skips all its commands on later renders but keeps them.
	 */
	private boolean enabled = true;

	public Stage(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void addCommand(Command command) {
		commands.add(command);
	}

	public List<Command> getCommands() {
		// Returns the live list, so callers can edit the commands in place.
		return commands;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
