/*
 * Turns an editor export folder into a signed jar. The assets folder is zipped to assets.zip, the
 * zip is signed, and the result is moved to the requested jar name in the same folder.
 */
package ixledex.script.ixledex.tool;

import ixledex.script.tool.CommandTools;
import ixledex.script.tool.FileHelper;
import ixledex.script.tool.Tools;

import com.ixledex.io.log.Log;

import java.nio.file.Path;
import java.nio.file.Paths;

public class SceneExportPacker implements Runnable
{
	public static void main(String args[])
	{
		String toolName = SceneExportPacker.class.getSimpleName();
		// Because && binds tighter than ||, usage is shown when fewer than two arguments are given
		// or the first one is -help; for example, "-help x" prints usage and exits with status 1.
		if(args.length < 2 || args.length > 0 && args[0].equals("-help"))
		{
			Log.println("Scene packer of Bonzai Engine Editor's export plugin.");
			Log.println("Usage: " + toolName + " <export_dir> <jar_name>");
			System.exit(1);
		}
		
		Path dir = Paths.get(args[0]);
		String jarName = args[1];
		
		new SceneExportPacker(dir, jarName).run();
	}

	private final Path dir;
	private final String jarName;
	private final CommandTools tools;
	
	public SceneExportPacker(Path dir, String jarName)
	{
		super();

		this.dir = dir;
		this.jarName = jarName;
		tools = new CommandTools();
	}

	@Override
	public void run()
	{
		Path assetsDir = dir.resolve("assets");
		Path zipTmp = dir.resolve("assets.zip");
		Path out = dir.resolve(jarName);

		// Outputs from an earlier run are deleted first, so no stale zip or jar is left behind if
		// a later step fails.
		Tools.delete(zipTmp);
		Tools.delete(out);
		tools.compressZip(new Path[]{assetsDir}, false);
		tools.sign(dir, FileHelper.name(zipTmp));
		// The target comes first: the signed zip is renamed to the requested jar name.
		Tools.move(out, zipTmp);
	}
}
