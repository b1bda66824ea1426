/*
 * Exports an asset tree into an export directory. Each source file whose cached copy has the same
 * modification time is skipped. Changed files are copied to a temp tree, then either copied
 * uncompressed, compressed, or (in the build variant) turned into models or staged for
 * compression. The temp tree is then copied over the cache, so the next run skips those files.
 * Both sync methods share one data-cache and one data directory under assetExportDir, so runs
 * using either method see the same cache state.
 */
package ixledex.script.ixledex.asset;

import ixledex.script.tool.CommandTools;
import ixledex.script.tool.FileHelper;
import ixledex.script.tool.Recursion;
import ixledex.script.tool.Tools;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.math.Size;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.util.Optimizer;
import com.ixledex.util.Array;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Asset exporter.
 */
class AssetExporterTool{
	
    private final Path assetExportDir;
    private final Path assetDir;
    /**
     * One instance serves every lzma and lzmaProcessor call this exporter makes.
     */
    private final CommandTools tools;
    
	/**
	 * assetExportDir is the parent of the data-cache and data output directories; assetDir is the
	 * root that each sync method walks.
	 */
	public AssetExporterTool(final Path assetExportDir, final Path assetDir){
            this.assetExportDir = assetExportDir;
            this.assetDir = assetDir;
            
            this.tools = new CommandTools();
	}
	
    /**
     * Files are only collected during the walk; the compressed ones are handled afterwards in a
     * single tools.lzma call, and the cache is updated last.
     */
    public void syncCompressAssets(final Array<String> extNoCompressed) {
    	// Recursive call method
    	// -->
    	// Copy data to data tmp
    	// Make lzma dir
    	// Sync lzma

        // Tmp dir
        Tools.useTmpDir("data-tmp", dataTmpDir -> {
                // data-cache mirrors the source layout: a file at relative path r named n is
                // tracked as data-cache/r/n.
                final Path dataCacheDir = Tools.mkDir(assetExportDir.resolve("data-cache"));
                final Path dataLzmaDir = Tools.mkDir(assetExportDir.resolve("data"));
                
                // Kept as parallel lists: entry i of dirList is the output directory for entry i
                // of srcList, so both must always be appended together.
                final Array<Path> dirList = new Array<>();
                final Array<Path> srcList = new Array<>();
                
                // The second constructor argument and the callback's relPath decide where each
                // file lands in every mirrored tree below.
                final Recursion rec = new Recursion(Tools.mkDir(assetDir), true, new Recursion.RecursiveProcess() {
                    @Override
                    public void processFile(Path file, String relPath) {
                        // Cache
                        // Skip when no cache change
                        final Path cacheDir = Tools.mkDir(dataCacheDir.resolve(relPath));
                        // A file with no cache entry, such as on a first run or after the cache is
                        // removed, always falls through to the export steps.
                        Path cache = cacheDir.resolve(FileHelper.name(file));
                        if(Files.exists(cache)) {
                        	// Skip on no cache changes
                        	if(cache.toFile().lastModified()==file.toFile().lastModified()) {
                        		// Only exact equality skips the file, so a source replaced by an
                        		// older copy is still exported again. The skip holds only if the
                        		// cached copy carries the source's modification time.
                        		return;
                        	}
                        }
                        
                        // Copy to tmp
                        final Path tmpDir = Tools.mkDir(dataTmpDir.resolve(relPath));
                        final Path tmp = tmpDir.resolve(FileHelper.name(file));
                        // Only files that reach this point land in the temp tree, which is what
                        // refreshes the cache at the end.
                        Tools.copy(tmp, file);
                        
                        // Lzma
                        final Path lzmaDir = Tools.mkDir(dataLzmaDir.resolve(relPath));
                        // The extension is compared as written, so with {"xml"} a file named
                        // scene.XML is compressed here rather than copied plain.
                        String ext = new Stream(FileHelper.name(file)).getExtension();
                        if(extNoCompressed.contains(ext)) {
                        	Tools.copy(lzmaDir, file);
                        }
                        else{
                        	// Queued rather than compressed now, so every pending file goes
                        	// through one batch call.
                        	dirList.add(lzmaDir);
                        	srcList.add(file);
                        }
                    }
                    @Override
                    public void processEnd() {
                    }
                });
                // The walk runs to completion here, so both lists are full before compression
                // starts.
                rec.getTask().run();
                
                // Compress
                if(!dirList.isEmpty()) {
                	// The arrays are sized from the lists, which stay the same length because they
                	// are only appended to together.
                	Path[] dirs = new Path[dirList.size()];
                	dirList.toArray(dirs);
                	Path[] files = new Path[srcList.size()];
                	srcList.toArray(files);
                	// If this call throws, the cache copy after it is not reached, so the same
                	// files count as changed on the next run.
                	tools.lzma(dirs, files);
                }
                
                // Update cache
            	Tools.copyDirRec(dataCacheDir, dataTmpDir);
        });
    }

    /**
     * Changed models are built into a temp build tree and other compressible files are copied
     * there too. That whole tree is then compressed into data in one lzmaProcessor call. Files
     * with extensions in extNoCompressed skip both steps.
     */
    public void syncBuildCompressAssets(final Array<String> extNoCompressed, final Array<String> extModels, final boolean optimize) {
    	// Recursive call method
    	// -->
    	// Copy data to data tmp
    	// Make lzma dir
    	// Make build dir
    	// Build model
    	// Sync lzma
    	// Sync build
    	
        // Tmp dir
        Tools.useTmpDir("data-tmp", dataTmpDir ->
                // Data build dir
                Tools.useTmpDir("data-build", dataBuildDir -> {
                    	final Path dataCacheDir = Tools.mkDir(assetExportDir.resolve("data-cache"));
                        final Path dataLzmaDir = Tools.mkDir(assetExportDir.resolve("data"));
                        
                        // A one-element array, because the anonymous class can only capture
                        // effectively final locals but still needs to set this flag.
                        final boolean[] buildRequested = new boolean[]{false};
                        
                        // Unlike syncCompressAssets, the root is passed as given, without a mkDir
                        // call.
                        final Recursion rec = new Recursion(assetDir, true, new Recursion.RecursiveProcess() {
                            @Override
                            public void processFile(final Path file, final String relPath) {
                            	// Cache
                                // Skip when no cache change
                            	final Path cacheDir = Tools.mkDir(dataCacheDir.resolve(relPath));
                                Path cache = cacheDir.resolve(FileHelper.name(file));
                                if(Files.exists(cache)) {
                                	// Skip on no cache changes
                                	if(cache.toFile().lastModified()==file.toFile().lastModified()) {
                                		// Same equality check on modification time as
                                		// syncCompressAssets; an unchanged file contributes
                                		// nothing to the build tree.
                                		return;
                                	}
                                }
                                
                                // Copy to tmp
                                final Path tmpDir = Tools.mkDir(dataTmpDir.resolve(relPath));
                                final Path tmp = tmpDir.resolve(FileHelper.name(file));
                                // The temp tree is copied into the cache after compression, so
                                // only files handled in this pass get new cache entries.
                                Tools.copy(tmp, file);

                                // Lzma
                                final Path lzmaDir = Tools.mkDir(dataLzmaDir.resolve(relPath));
                                // The build tree mirrors relPath, like the cache and data trees,
                                // so outputs keep the source layout once compressed.
                                final Path buildDir = Tools.mkDir(dataBuildDir.resolve(relPath));
                                
                                // Lowercased before matching, so scene.XML matches "xml" and
                                // MODEL.OBJ matches "obj".
                                final String ext = new Stream(FileHelper.name(file)).getExtension().toLowerCase();
                                if(extNoCompressed.contains(ext)) {
                                	Tools.copy(lzmaDir, file);
                                }
                                else{
                                	// Process models
                                	if(extModels.contains(ext)) {
                                    	
                                		// Process modelbuilder
                                		final LightingMode lighting = LightingMode.Default;
                                		final boolean texPrependPathB = false;
                                		final String texPrependPath = relPath;
                                		final boolean animated = true;
                                		// With optimize false no Optimizer is passed; with true
                                		// the options come from getBestOptions for animated
                                		// models.
                                		final Optimizer optimizer = (optimize) ? Optimizer.getBestOptions(animated) : null;
                                		final boolean lzma = false;
                                		final Path encrypt = null;
                                		final String texSaveFormat = "tex";
                                		final boolean texDefaultCompression = true;
                                		final boolean openGLEsCompression = false;
                                		final boolean texPowTwo = true;
                                		final boolean texRmUnusedAlpha =true;
                                		// Passed on as the texture size limit of 1024 by 1024,
                                		// along with the power-of-two flag above.
                                		final Size maxTexSize = new Size(1024, 1024);
                                		final boolean texMergeDiffuseOpacity = true;
                                		final boolean texRenameFile = false;
                                		final Map.MapType[] texMapFilter = new Map.MapType[]{Map.MapType.Height};

                                		// Arguments are positional, so their order must match the
                                		// ModelBuilderParams constructor exactly.
                                		Tools.ModelBuilderParams params = new Tools.ModelBuilderParams(
                                			file,
                                			buildDir,
                                			AssetExporterTool.this.assetDir,
                                			relPath,
                                			lighting,
                                			texPrependPathB,
                                			texPrependPath,
                                			animated,
                                			optimizer,
                                			lzma,
                                			encrypt,
                                			texSaveFormat,
                                			texDefaultCompression,
                                			openGLEsCompression,
                                			texPowTwo,
                                			texRmUnusedAlpha,
                                			maxTexSize,
                                			texMergeDiffuseOpacity,
                                			texRenameFile,
                                			texMapFilter
                                		);
                                		
                                		// Build model
                                		Tools.buildModel(params);
                                		
                                		// Set only after buildModel returns, so a throwing build
                                		// leaves the flag as it was.
                                		buildRequested[0] = true;
                                	}
                                	else{
                                		// Other files go into the build tree so they are
                                		// compressed with it.
                                		Tools.copy(buildDir, file);
                                		buildRequested[0] = true;
                                	}
                                }
                            }
                            @Override
                            public void processEnd() {
                            }
                        });
                        // Runs synchronously, so buildRequested is final before it is checked.
                        rec.getTask().run();
                        
                        // Compress
                        if(buildRequested[0]) {
                        	// Compresses data-build into data. This is skipped when nothing was
                        	// put into data-build.
                        	tools.lzmaProcessor(dataLzmaDir, dataBuildDir);
                        }
                        
                        // Update cache
                		Tools.copyDirRec(dataCacheDir, dataTmpDir);
                }));
    }
}
