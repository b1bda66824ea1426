/*
 * Installs the tutorial workspace: extracts native libraries, unpacks tutorial sources into src/
 * minus META-INF and class files, then copies fonts from a theme jar through a temporary
 * directory. run wraps every step so any failure shows a dialog.
 */
package ixledex.installer;

import java.io.File;

import javax.swing.JOptionPane;

public class IxleDexTutInstaller implements Runnable
{
	public static void main(String[] args)
	{
		new IxleDexTutInstaller().run();
	}
	
	public void run()
	{
		try
		{
			Installer.notifyBox("Starting Bonzai Engine tutorial installer");
			
			this.runImpl();

			Installer.notifyBox("Installation complete");
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			// Throwable is caught, so the first failing step ends the install; a null message
			// displays as "null".
			JOptionPane.showMessageDialog(null, "Error while installing: " + t.getMessage());
		}
	}
	
	private void runImpl() throws Throwable
	{
		// extract natives
		Installer.extractNativesFromDir(new File("./lib/ixledex"));
		// These paths are relative, so the working directory must be the install root.
		Installer.extractNativesFromDir(new File("./lib/third-party/jogl"));
		
		// extract source code from jar
		File dir = new File("src/");
		Installer.mkDir(dir);
		Installer.extract(dir, new File("bin/ixledex-tutorials.jar"));
				
		// remove META-INF
		Installer.rmDirRec(new File(dir, "META-INF"));
		
		// remove classes
		Installer.rmClassRec(dir);
		
		
		// create a temporary directory for font extraction and the target font directory
		File tmp = new File("src/fonts-tmp/");
		File dir1 = new File("src/fonts/");
		Installer.mkDir(tmp);
		Installer.mkDir(dir1);
		
		// get niftygui fonts
		Installer.extract(tmp, new File("lib/third-party/niftygui/ixledex-widget-theme-niftygui.jar"));
		Installer.copyDir(dir1, new File(tmp, "fonts"), true);
		// Skipped if copying throws, which leaves the temporary directory behind.
		Installer.rmDirRec(tmp);
	}
}
