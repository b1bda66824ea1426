/*
 * Copies the packager's finished 7z archive into the BonzaiReader-distrib folder of the
 * development directory, creating that folder if needed, so it must run after the packager.
 */
package ixledex.script.bonzaireader;

import ixledex.script.config.DeployConf;
import ixledex.script.tool.Tools;

import java.nio.file.Path;

class HistoryExporter implements Runnable
{
	private final BonzaiReaderPackager packager;

	@Override
	public void run()
	{
		Path history = Tools.mkDir(DeployConf.DEV_DIR.resolve("distrib/BonzaiReader-distrib"));
		Tools.copy(history, packager.packageZip);
	}

	public HistoryExporter(BonzaiReaderPackager packager)
	{
		super();
		this.packager = packager;
	}
}
