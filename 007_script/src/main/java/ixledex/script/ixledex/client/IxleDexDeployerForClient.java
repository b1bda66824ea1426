/*
 * Produces customised source-code packages for two clients. Each is a SourceCodeLicense with its
 * own id and licence taken from Settings, and the two run one after the other inside
 * Tools.runScript.
 */
package ixledex.script.ixledex.client;

import ixledex.script.Settings;
import ixledex.script.tool.Tools;

/**
 * Class to be version sent to client.
 */
public class IxleDexDeployerForClient implements Runnable {

	public static void main(String args[])
	{
		new IxleDexDeployerForClient().run();
	}

	/**
	 * This is public because SourceCodeLicense reads it from this object; the field initializer
	 * runs before the constructor body, so it is already set when the licences are built.
	 */
	public final Settings settings = new Settings();
	private final SourceCodeLicense elektrobit;
	private final SourceCodeLicense gduk;
	
	public IxleDexDeployerForClient()
	{
		// no editor, no android, no extra model readers
		elektrobit = new SourceCodeLicense(this, settings.ebId, settings.ebLicense);
		elektrobit.enableEditor = false;
		elektrobit.enableAndroid = false;
		elektrobit.enableDae = false;
		elektrobit.enableFbx = false;
		elektrobit.enableBvh = false;
		elektrobit.enableX3d = false;
		elektrobit.enableMdl7 = false;
		
		// no android
		gduk = new SourceCodeLicense(this, settings.gdukId, settings.gdukLicense);
		gduk.enableAndroid = false;
	}
	public void run()
	{
		Tools.runScript(()->{
			elektrobit.run();
			gduk.run();
		});
	}
}
