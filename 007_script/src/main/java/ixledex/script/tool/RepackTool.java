/*
 * Builds a pack200 --repack command per jar name; commandTools.super(...) supplies the enclosing
 * CommandTools that the inner ExecTool class requires.
 */
package ixledex.script.tool;

import java.nio.file.Path;

class RepackTool extends CommandTools.ExecTool<String>{ 
	final CommandTools commandTools;
	
	RepackTool(CommandTools commandTools, String toolName, Path dir, String[] inputs) { 
		commandTools.super(toolName, dir, inputs); 
		this.commandTools = commandTools;
	}

	@Override
	public String[] buildCommand(String jar) {
		return new String[]{commandTools.pack200, "--repack", jar};		
	}
}
