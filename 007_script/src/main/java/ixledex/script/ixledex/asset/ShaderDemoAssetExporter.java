/*
 * Exports one demo's src/main/assets into its build directory under DeployConf.DEV_DIR. Seven
 * model formats are built with optimization on; xml files stay uncompressed.
 */
package ixledex.script.ixledex.asset;

import ixledex.script.config.DeployConf;
import ixledex.script.tool.Tools;

import com.ixledex.util.Array;

import java.nio.file.Path;

public class ShaderDemoAssetExporter implements Runnable{
	
	private static final String NAME = "ixledex-shader-gallery";
	
    public static void main(final String[] args){
        export();
    }

    public static void export() {
    	Tools.SILENT = true;
    	Tools.runScript((new ShaderDemoAssetExporter())::run);
    }
    
    public ShaderDemoAssetExporter(){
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
    	
    	// These seven entries match the list in Gallery3dAssetExporter.
    	final Array<String> extModels = new Array<>(7);
    	extModels.add("3ds");
    	extModels.add("ase");
    	extModels.add("obj");
    	extModels.add("jmf");
    	extModels.add("dae");
    	extModels.add("fbx");
    	extModels.add("ms3d");
    	
        // Passing true makes each model build use Optimizer.getBestOptions.
        exporter.syncBuildCompressAssets(extNoCompressed, extModels, true);
    }
    
}
