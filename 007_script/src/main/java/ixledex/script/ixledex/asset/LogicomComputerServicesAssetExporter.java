/*
 * Exports one demo's src/main/assets into its build directory under DeployConf.DEV_DIR. Only 3ds
 * files go through the model builder with optimization on; xml stays uncompressed.
 */
package ixledex.script.ixledex.asset;

import ixledex.script.config.DeployConf;
import ixledex.script.tool.Tools;

import com.ixledex.util.Array;

import java.nio.file.Path;

public class LogicomComputerServicesAssetExporter implements Runnable{
	
	private static final String NAME = "logicom-computer-services";
	
    public static void main(final String[] args){
        export();
    }

    public static void export() {
    	Tools.SILENT = true;
    	Tools.runScript((new LogicomComputerServicesAssetExporter())::run);
    }
    
    public LogicomComputerServicesAssetExporter(){
    }
    
    @Override
    public void run() {
    	// The demo root is DEV_DIR/ixledex/ixledex-demos/ followed by NAME; both exporter paths
    	// hang off it.
    	final Path shaderDemo = DeployConf.DEV_DIR.resolve("ixledex/ixledex-demos/"+NAME);
    	final AssetExporterTool exporter = new AssetExporterTool(
    		shaderDemo.resolve("build"),
    		shaderDemo.resolve("src/main/assets")
    	);
    	
    	final Array<String> extNoCompressed = new Array<>(1);
    	extNoCompressed.add("xml");
    	
    	// Capacity 7, but only 3ds is added, so other model formats are copied and compressed like
    	// any other file.
    	final Array<String> extModels = new Array<>(7);
    	extModels.add("3ds");
    	
    	// Optimize models
        exporter.syncBuildCompressAssets(extNoCompressed, extModels, true);
    }
    
}
