/*
 * Builds a upx command per library name, resolved in the shared directory; commandTools.super(...)
 * supplies the enclosing CommandTools that the inner ExecTool class requires.
 */
package ixledex.script.tool;

import java.nio.file.Path;

class UpxTool extends CommandTools.ExecTool<String>{ 
	final CommandTools commandTools;
	
	UpxTool(CommandTools commandTools, String toolName, Path dir, String[] inputs) { 
		commandTools.super(toolName, dir, inputs); 
		this.commandTools = commandTools;
	}

	@Override
	public String[] buildCommand(String lib) {
		return new String[]{commandTools.upxWin,
						lib};		
	}
}
