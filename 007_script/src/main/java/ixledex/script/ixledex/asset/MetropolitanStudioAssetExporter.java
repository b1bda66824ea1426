/*
 * Exports one demo's src/main/assets into its build directory under DeployConf.DEV_DIR. It uses
 * only plain compression with no model building, keeping xml files uncompressed.
 */
package ixledex.script.ixledex.asset;

import ixledex.script.config.DeployConf;
import ixledex.script.tool.Tools;

import com.ixledex.util.Array;

import java.nio.file.Path;

public class MetropolitanStudioAssetExporter implements Runnable{
	
	private static final String NAME = "metropolitan-studio";
	
    public static void main(final String[] args){
        export();
    }

    public static void export() {
    	Tools.SILENT = true;
    	Tools.runScript((new MetropolitanStudioAssetExporter())::run);
    }
    
    public MetropolitanStudioAssetExporter(){
    }
    
    @Override
    public void run() {
    	// The demo root is DEV_DIR/ixledex/ixledex-demos/ followed by NAME.
    	final Path shaderDemo = DeployConf.DEV_DIR.resolve("ixledex/ixledex-demos/"+NAME);
    	final AssetExporterTool exporter = new AssetExporterTool(
    		shaderDemo.resolve("build"),
    		shaderDemo.resolve("src/main/assets")
    	);
    	
    	final Array<String> extNoCompressed = new Array<>(1);
    	extNoCompressed.add("xml");
    	
        // Uses syncCompressAssets, where extensions are matched without lowercasing.
        exporter.syncCompressAssets(extNoCompressed);
    }
    
}
