/*
 * Command-line entry that exports an asset directory into an export directory. It builds and
 * compresses models with optimization on, and keeps xml files uncompressed.
 */
package ixledex.script.ixledex.asset;

import ixledex.script.tool.Tools;

import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Gallery3dAssetExporter implements Runnable{
	
    /**
     * Each argument is logged before it is validated, so a failed call still shows what was
     * passed.
     */
    public static void main(final String[] args){
    	for(final String arg : args) {
    		Log.println("arg="+(arg));
    	}
    	
        // Both paths stay null unless exactly two arguments are given, and that ends in the usage
        // path.
        final Path assetDir = (args.length==2) ? Paths.get(args[0]) : null;
        final Path assetExportDir = (args.length==2) ? Paths.get(args[1]) : null;
        
        Log.println("assetDir="+(assetDir));
        Log.println("assetExportDir="+(assetExportDir));
        
        // The asset directory must exist. The export directory need not exist, since run creates
        // it.
        if(assetDir!=null && Files.exists(assetDir) && assetExportDir!=null) {
            export(assetDir, assetExportDir);
            return;
        }
        Log.println("Usage: Gallery3dAssetExporter <assetDir> <assetExportDir>");
        // Exits with status 1 after printing usage, so callers can detect a bad invocation.
        System.exit(1);
    }

    public static void export(final Path assetDir, final Path assetExportDir) {
    	// SILENT is a static flag set before the script runs, so it stays set for any later Tools
    	// use in the same process.
    	Tools.SILENT = true;
    	Tools.runScript((new Gallery3dAssetExporter(assetDir, assetExportDir))::run);
    }
    
    private final Path assetDir;
    private final Path assetExportDir;
    
    public Gallery3dAssetExporter(final Path assetDir, final Path assetExportDir){
    	this.assetDir = assetDir;
    	this.assetExportDir = assetExportDir;
    }
    
    @Override
    public void run() {
    	final AssetExporterTool exporter = new AssetExporterTool(
    		Tools.mkDir(assetExportDir),
    		assetDir
    	);
    	
    	final Array<String> extNoCompressed = new Array<>(1);
    	extNoCompressed.add("xml");
    	
    	// The capacity of 7 matches the seven model extensions added below.
    	final Array<String> extModels = new Array<>(7);
    	extModels.add("3ds");
    	extModels.add("ase");
    	extModels.add("obj");
    	extModels.add("jmf");
    	extModels.add("dae");
    	extModels.add("fbx");
    	extModels.add("ms3d");
    	
    	// Optimize models
        exporter.syncBuildCompressAssets(extNoCompressed, extModels, true);
    }
    
}
