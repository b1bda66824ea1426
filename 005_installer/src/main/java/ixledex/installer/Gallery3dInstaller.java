/*
 * Runs an installer step that extracts native libraries from a lib directory, sending start and
 * completion notices through Installer, and shows any thrown error in a dialog.
 */
package ixledex.installer;

import java.io.File;

import javax.swing.JOptionPane;

public class Gallery3dInstaller implements Runnable {
	public static void main(String args[]) {
		new Gallery3dInstaller().run();
	}

	@Override
	public void run() {
		try {
			Installer.notifyBox("Starting Gallery 3d installer");
			runImpl();
			Installer.notifyBox("Installation complete");
		} catch (Throwable t) {
			t.printStackTrace();
			JOptionPane.showMessageDialog(null, "Error while installing: " + t.getMessage());
		}
	}

	private void runImpl() throws Throwable {
		// The relative path resolves against the process working directory.
		Installer.extractNativesFromDir(new File("./lib"));
	}
}
