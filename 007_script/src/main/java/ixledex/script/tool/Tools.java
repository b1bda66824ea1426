/*
 * Static helpers that build scripts use to copy, move, delete, hash, zip, extract and convert
 * files. Every helper reports its outcome through toolResult or notifyBox. Any failure beeps,
 * logs, shows a modal dialog and ends the process with exit code 1, so a script stops at its first
 * failing step. Scratch work goes under one lazily created temp base directory. Model conversion
 * reads a source model through an AssetManager and writes it out with JmfWriter. runScript wraps a
 * whole script and reports its elapsed time.
 */
package ixledex.script.tool;

import ixledex.script.config.DeployConf;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.math.Size;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.xml.bind.DatatypeConverter;

/** General helper operations to manipulate files and directories, IO operations, build JMFs. */
public class Tools {
    /**
     * When true, beep returns at once, so both the failure alarm and the completion beeps are
     * muted; dialogs and logging still happen.
     */
    public static boolean SILENT = false;
    
    /** Manifest file copied into jar files. (Hardcoded) */
    private static final File MANIFEST = DeployConf.DEV_DIR.resolve("ixledex/ixledex-build/manifest/MANIFEST.MF").toFile();
    
    /** Base temporal dir to move things around, created on first use. */
    private static Path TMP_DIR;
    /**
     * Creates the shared base directory on the first call and returns the same path afterwards, so
     * every useTmpDir key resolves under one base. A creation failure is rethrown unchecked.
     */
    private static Path getTmpDir() {
        if (TMP_DIR == null) {
            try {
                TMP_DIR = Files.createTempDirectory("ixledex-script");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return TMP_DIR;
    }
    
    /**
     * Only static members are used, so instances are never needed.
     */
    private Tools() { }
    
    /** Execute an operation, providing a local 'temp dir' for data storage/transfer */
    public static void useTmpDir(String key, Consumer<Path> consumer) {
        // The directory is created, deleted recursively and created again, so the consumer always
        // starts with an empty directory even if an earlier run left files under the same key.
        Path tmpDir = mkDir(getTmpDir().resolve(key));
        rmDirRec(tmpDir);
        mkDir(tmpDir);
        try {
            consumer.accept(tmpDir);
        } finally {
            // Runs even if the consumer throws, so the per-key directory is removed in both cases;
            // the base directory itself is kept.
            rmDirRec(tmpDir);
        }
    }
    
    /** Set manifest information for jar files. */
    public static void updateManifest(Path[] jars) {
        // Each jar's META-INF/MANIFEST.MF is overwritten with the contents of the fixed MANIFEST
        // file. A failure on any jar notifies and exits, so later jars are left unchanged.
        final String toolName = "updateManifest";
        for (Path jar : jars) {
            // The jar: URL form addresses the manifest entry inside the archive, so the write goes
            // into the jar rather than into a loose file.
            Stream stream = new Stream("jar:"+ FileHelper.absolutePath(jar) + "!/META-INF/MANIFEST.MF");
            OutputStream os = null;
            InputStream is = null;
            try {                    
                os = stream.openOut();
                is = new FileInputStream(MANIFEST); 
                Stream.copy(is, os);
            } catch (Throwable t) {
                Log.printStack(t);
                notifyBox(String.format(toolName + " error while processing %s:<br>%s", FileHelper.path(jar), t.getMessage()));
            } finally {
                // Both streams are closed independently and close errors are ignored, so a failure
                // closing one still lets the other close.
                if (os != null) { try { os.close(); } catch (Throwable ign) { } }
                if (is != null) { try { is.close(); } catch (Throwable ign) { } }
            }
        }
    }
    
    
    
    /** Generate a md5sum file for every src file. */
    public static final void md5sum (Path[] files) {
        // Writes the lowercase hex digest of the whole file to a sibling file with ".md5"
        // appended, e.g. app.jar gives app.jar.md5 holding 32 hex characters.
        for (Path src : files) {
            Path dst = Paths.get(FileHelper.path(src) + ".md5");
            
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(read(src));
                byte[] digest = messageDigest.digest();
                String hash = DatatypeConverter.printHexBinary(digest).toLowerCase();
                Files.write(dst, hash.getBytes(StandardCharsets.UTF_8));
            } catch (Throwable t) {
                // A failed hash goes through toolResult with false, which notifies and exits, so
                // the success report below is only reached when the write worked.
                toolResult("md5sum", String.format("%s to %s", FileHelper.path(src), FileHelper.path(dst)), false);
            }
            toolResult("md5sum", String.format("%s to %s", FileHelper.path(src), FileHelper.path(dst)), true);    
        }
    }
    
    /** Generate a sha1sum file for every src file. */
    public static final void sha1sum (Path[] files) {
        // Same flow as md5sum but with SHA-1, giving a ".sha1" sibling holding 40 hex characters.
        for (Path src : files) {
            Path dst = Paths.get(FileHelper.path(src) + ".sha1");
            
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(read(src));
                byte[] digest = messageDigest.digest();
                String hash = DatatypeConverter.printHexBinary(digest).toLowerCase();
                Files.write(dst, hash.getBytes(StandardCharsets.UTF_8));
            } catch (Throwable t) {
                toolResult("sha1sum", String.format("%s to %s", FileHelper.path(src), FileHelper.path(dst)), false);
            }
            toolResult("sha1sum", String.format("%s to %s", FileHelper.path(src), FileHelper.path(dst)), true);      
        }
    }
    
    
    /** Safe create dir operation with retries and error handling. */
    public static Path mkDir (Path dir) {
        // Counts createDirectories attempts. The attempt with count 0 runs at once, and retries
        // log and yield first. When count reaches 101 the process exits, so there are at most 101
        // attempts.
        int count = 0;
        while (!Files.exists(dir)) {
            if (count > 100) {
                System.exit(1);
            } else if (count > 0) {
                Log.println("mkdir retry " + dir);
                ParserUtils.yield();
            }
            
            // Errors are only logged here, because the loop condition rechecks existence and
            // retries.
            try { Files.createDirectories(dir); } catch (IOException e) { Log.printStack(e); }
            count ++;                    
        }
        // Returns the same path so calls can be chained, as in useTmpDir.
        return dir;
    }
    
    /** Safe delete file operation with error handling. */
    public static void delete (Path file) {
        // A missing file returns without any report, so deleting an absent path is never treated
        // as a failure.
        if (!Files.exists(file)) return;
        boolean deleted;
        // An IOException counts as not deleted, so toolResult stops the run.
        try { deleted = Files.deleteIfExists(file); } catch (IOException e) { deleted = false; }
        toolResult("delete", FileHelper.path(file), deleted);
    }
    
    /** Regex filter accepted deletions. */
    @Deprecated 
    public static void deleteRegex(Path src) {
        // The file-name part of src is a regex applied to every entry of its parent directory,
        // e.g. a src of "out/log.*\.txt" deletes out/log1.txt and out/log2.txt.
        int count = 0;
        Pattern pattern = Pattern.compile(FileHelper.name(src));
        for (Path file : FileHelper.listFiles(src.getParent()))
            if (pattern.matcher(FileHelper.name(file)).matches()) {
                delete(file);
                count ++;
            }    
        // Success needs at least one match, so a pattern that matches nothing ends the run.
        toolResult("deleteRegex", String.format("%s to %s (%d)", FileHelper.path(src), FileHelper.path(src),count), count > 0);
    }
    
    /** Safe move operation with error handling. */
    public static void move(Path dst, Path src) {
        try {
            // Moving a file onto an existing directory puts it inside that directory under its own
            // name. A directory source keeps dst as given.
            if (Files.isDirectory(dst) && ! Files.isDirectory(src))
                dst = dst.resolve(FileHelper.name(src));
            // Called without options, so an existing target makes the move fail, and the failure
            // notifies and exits.
            Files.move(src, dst);
            toolResult("move", String.format("%s to %s", FileHelper.path(src), FileHelper.path(dst)), true);
        } catch (Throwable t) {
            Log.printStack(t);
            notifyBox(String.format("move failed for %s to %s\n", FileHelper.path(src), FileHelper.path(dst)));
        }
    }
    
    /** Safe copy operation with error handling. */ 
    public static void copy(Path dst, Path src) {
        // Any error from the copy is logged and then ends the run through notifyBox.
        try { Stream.copy(src.toFile(), dst.toFile()); } catch (Throwable t) { 
            Log.printStack(t);  
            notifyBox(String.format("copy failed for %s to %s\n", FileHelper.path(src), FileHelper.path(dst)));
        }
    }
    
    /** Safe byte write operation with error handling. */ 
    public static void write(Path dst, byte[] contents) {
        // Overwrites or creates dst with exactly these bytes. A failure logs, notifies and exits.
        try { Files.write(dst, contents); } catch (Throwable t) { 
            Log.printStack(t);
            notifyBox(String.format("write failed for %s\n", FileHelper.path(dst)));
        }
    }
    
    /** Safe read all byte read operation with error handling. */ 
    public static byte[] read(Path src) {
        // Reads the whole file into memory. md5sum, sha1sum and the model encryption key all get
        // their bytes here.
        try { return Files.readAllBytes(src); } catch (Throwable t) { 
            Log.printStack(t);
            notifyBox(String.format("read failed for %s\n", FileHelper.path(src)));
            return null;
        }
    }
    
    /** regex filter accepted copy operations (eg. 'myfile.^[0-9]+.png') */
    public static void copyRegex(Path dst, Path src, int expectedCount) {
        // Works like deleteRegex: the file name of src is the regex and its parent is the
        // directory searched. Each match goes through copy with dst as the target.
        int count = 0;
        Pattern pattern = Pattern.compile(FileHelper.name(src));
        for (Path file : FileHelper.listFiles(src.getParent())) {
            if (pattern.matcher(FileHelper.name(file)).matches()) {
                copy(dst, file);
                count ++;
            }
        }
        // Success needs at least expectedCount matches, e.g. expectedCount 3 with only 2 matching
        // files fails and exits, while 4 matches pass.
        toolResult("copyRegex", String.format("%s to %s (%d)", FileHelper.path(src), FileHelper.path(dst), count), expectedCount <= count);
    }
    
    /** recurse copy of the 'src' dir contents to the 'dst' dir */
    public static void copyDirRec(Path dst, Path src) {
        // Delegates with rec set to true and no filter, so every file in every subdirectory is
        // copied.
        copyDir(dst, src, true);
    }
    
    /** copy of the 'src' dir contents to the 'dst' dir, optionally recursive */
    public static void copyDir(Path dst, Path src, boolean rec) {
        // A null callback makes copyDirFiltered copy every file under its own name.
        copyDirFiltered(dst, src, rec, null);
    }
    
    /** Subdir & rename filter accepted copy operation to 'dst' dir */
    public static void copyDirFiltered(
            Path dst, 
            Path src, 
            boolean rec, 
            ICopyFilterRenamer copyCallback) {
        // A missing source stops the run here, because the failure report exits before listing.
        if (! Files.exists(src))
            toolResult("copyDir[Rec/Filtered]", String.format("%s to %s", FileHelper.path(src), FileHelper.path(dst)), false);
        // Subdirectories map to dst/<name>, so the tree shape is kept. They are skipped entirely
        // when rec is false.
        for (Path file : FileHelper.list(src))
            if (Files.isDirectory(file)) {
                if (rec) copyDirFiltered(dst.resolve(FileHelper.name(file)), file, rec, copyCallback);
            } else {
                // dst is created only when a file is actually copied into it, so source
                // subdirectories with no files produce no directory.
                mkDir(dst);
                if (copyCallback != null) {
                    // The callback both filters and renames: null skips the file, and any other
                    // value becomes its file name under dst.
                    String filename = copyCallback.isCopy(file);
                    if (filename != null) copy(dst.resolve(filename), file);
                } else {
                    copy(dst, file);
                }
            }
    }
    
    /** copy REC new files to the 'dst' dir */
    public static void copyDirRecTimestamp(Path dst, Path src, long fromTimestamp) {
        // Same tree walk as copyDirFiltered but always recursive. A missing source fails the run.
        if (! Files.exists(src))
            toolResult("copyDirTimestamp", String.format("%s to %s", FileHelper.path(src), FileHelper.path(dst)), false);  
        for (Path file : FileHelper.list(src))
            if (Files.isDirectory(file)) {                
                copyDirRecTimestamp(dst.resolve(FileHelper.name(file)), file, fromTimestamp);                   
            } else {
                // Files modified at or after fromTimestamp, in epoch milliseconds, are copied.
                // Older files are skipped, and their directories are only created if some newer
                // file needs them.
                if (file.toFile().lastModified() >= fromTimestamp) {
                    mkDir(dst);
                    copy(dst, file);
                }
            }
    }
    
    /** REC delete all childs in 'dir' and 'dir' itself. */
    public static void rmDirRec(Path dir) {
        // Depth first: the contents of a directory are removed before the directory itself. Each
        // deletion failure stops the run through delete.
        for (Path file : FileHelper.list(dir))
            if (Files.isDirectory(file)) {
                rmDirRec(file);
            } else {
                delete(file);
            }
        // Removes dir itself last. A directory that is already gone is skipped silently by delete.
        delete(dir);
    }
    
    /** Write the filter accepted entries of the 'src' zip to the 'dst' zip. */ 
    public static void filterZip(Path dst, Path src, boolean compress, FilenameFilter filter) {
        // Collects any exception so the final report can show failure instead of letting the
        // exception escape.
        boolean error = false;
        try {        
            // write filtered src entries to tmp
            File tmp = ParserUtils.createTempFile("extract_for_filter", ".zip").toFile();
              
            // The filtered copy goes to a temp zip first, and both streams are closed before dst
            // is touched. This lets dst be the same path as src, so a zip can be filtered in
            // place.
            ZipInputStream zis = new ZipInputStream(new FileInputStream(src.toFile()));
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmp));
            // Level 9 is maximum deflate compression and level 0 is none, chosen by the compress
            // flag.
            zos.setLevel(compress ? 9 : 0);
            try {
                ZipEntry entry;     
                while ((entry = zis.getNextEntry()) != null) {
                    // The filter is called with a null directory and the full entry name, so
                    // filters must decide from the name alone. Rejected entries are not written.
                    if (! filter.accept(null, entry.getName())) continue;
                    
                    // A fresh ZipEntry carries only the name, so other metadata of the source
                    // entry is not copied.
                    zos.putNextEntry(new ZipEntry(entry.getName()));
                    Stream.copy(zis, zos);
                }
            } finally {
                zis.close();
                zos.close();
            }
            
            // replace dst with tmp
            delete(dst);
            copy(dst, tmp.toPath());
            delete(tmp.toPath());
        } catch (Throwable t) {
            Log.printStack(t);
            error = true;
        }
        // Success needs both no caught error and an existing dst at the end.
        toolResult("fileterZip", FileHelper.path(dst), !error && Files.exists(dst));
    }
    
    /** Extract filtered entries from a jar file to a dst dir. */ 
    public static void extract(Path dst, Path jar, Predicate<String> entryFilter) {
        // An exception anywhere, including opening the jar, ends the run through notifyBox after
        // logging.
        try {
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(jar.toFile()))) {
                ZipEntry entry; 
                while ((entry = zis.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    // Entries ending in "/" are directory markers and are skipped. Their
                    // directories are instead created on demand from the file paths.
                    if (! entryName.endsWith("/") && entryFilter.test(entryName)) {                     
                        Path file = dst.resolve(entryName);
                        // skip entries that would land outside of dst
                        if (! file.normalize().startsWith(dst.normalize())) continue;
                        // Creates any missing parent directories for nested entries such as
                        // a/b/c.txt.
                        mkDir(file.getParent());
                        try (FileOutputStream fos = new FileOutputStream(file + "")) {
                            Stream.copy(zis, fos);
                        }
                        // Copies the entry's stored time onto the extracted file, so
                        // timestamp-based copies such as copyDirRecTimestamp see the archive time
                        // rather than the extraction time.
                        file.toFile().setLastModified(entry.getTime());
                    }
                }
            } 
        } catch (Throwable t) {
            Log.printStack(t);
            notifyBox(String.format("extract failed for %s to %s\n", FileHelper.path(jar), dst.getParent()));
        }
    }
    
    /** Extract fixed jar entries to a dst dir. */
    public static void extract(Path dst, Path jar, String[] files) {
        // Each name is read directly through a jar: URL, so only those exact entries are
        // extracted. The first missing or failing entry ends the run.
        for (String file : files) {
            Stream stream = new Stream("jar:"+ FileHelper.absolutePath(jar)+ "!/" + file);
            try {
                stream.copyTo(dst.toFile(), true);
            } catch (Throwable t) {
                Log.printStack(t);
                notifyBox(String.format("extract failed for %s!%s to %s\n", FileHelper.path(jar), file, FileHelper.path(dst)));
            }
        }
    }
      
    /** Execute source processing tasks. */
    public static void srcProcessor(Path dst, Path src, Path license, String version, boolean recursive) {
        // A null license is passed on as null; otherwise its absolute path is passed along with
        // the version.
        SourceProcessor srcProcessor = new SourceProcessor(
            src, 
            dst, 
            recursive,
            true,
            license == null ? null : FileHelper.absolutePath(license), 
            version);
        srcProcessor.run();
        srcProcessor.printReport();
        // The run counts as successful only when the processor reports zero errors. The report is
        // printed first, so details are visible before any failure dialog.
        toolResult("srcProcessor", String.format("%s to %s", FileHelper.path(src), FileHelper.path(dst)), srcProcessor.getNumErrors() == 0);
    }
    
    
    
    
    /**
     * Callback for copyDirFiltered that both selects files and names their copies.
     */
    public static interface ICopyFilterRenamer {
        /** Return the target file name if the file should be copied, null otherwise. */
        String isCopy(Path file);
    }
    
    /** Model build params. */
    public static class ModelBuilderParams {
        /**
         * Immutable set of inputs for one model conversion. The four path fields locate the source
         * model, the output directory, the texture reference root, and the sub-path used for
         * naming and texture lookup.
         */
        final Path file; final Path buildDir; final Path refDir; final String relPath; 
        // Model reader settings
        final LightingMode lighting;
        /**
         * When true, relPath becomes the reader's texture path prefix and textures are searched
         * from refDir. When false, they are searched from refDir/relPath.
         */
        final boolean texPrependPathB; 
        final String texPrependPath;
        final boolean animated;
        // Output settings                
        final Optimizer optimizer; 
        final boolean lzma;
        /**
         * Path of a file whose raw bytes become the writer's encryption key. A null value leaves
         * the key unset.
         */
        final Path encrypt;
        final String texSaveFormat;
        final boolean texDefaultCompression;
        final boolean openGLEsCompression;
        final boolean texPowTwo;
        final boolean texRmUnusedAlpha;
        final Size maxTexSize;
        final boolean texMergeDiffuseOpacity;
        final boolean texRenameFile;
        final Map.MapType[] texMapFilter;
        
        public ModelBuilderParams(
                Path file, 
                Path buildDir, 
                Path refDir, 
                String relPath, 
                LightingMode lighting, 
                boolean texPrependPathB, 
                String texPrependPath, 
                boolean animated, 
                Optimizer optimizer, 
                boolean lzma, 
                Path encrypt, 
                String texSaveFormat, 
                boolean texDefaultCompression, 
                boolean openGLEsCompression, 
                boolean texPowTwo, 
                boolean texRmUnusedAlpha, 
                Size maxTexSize, 
                boolean texMergeDiffuseOpacity, 
                boolean texRenameFile, 
                Map.MapType[] texMapFilter) {
            this.file = file;
            this.buildDir = buildDir;
            this.refDir = refDir;
            this.relPath = relPath;
            this.lighting = lighting;
            this.texPrependPathB = texPrependPathB;
            this.texPrependPath = texPrependPath;
            this.animated = animated;
            this.optimizer = optimizer;
            this.lzma = lzma;
            this.encrypt = encrypt;
            this.texSaveFormat = texSaveFormat;
            this.texDefaultCompression = texDefaultCompression;
            this.openGLEsCompression = openGLEsCompression;
            this.texPowTwo = texPowTwo;
            this.texRmUnusedAlpha = texRmUnusedAlpha;
            this.maxTexSize = maxTexSize;
            this.texMergeDiffuseOpacity = texMergeDiffuseOpacity;
            this.texRenameFile = texRenameFile;
            this.texMapFilter = texMapFilter;
        }
    }
    
    /**
     * Lets a script be given as a lambda to runScript, including code that throws checked
     * exceptions.
     */
    @FunctionalInterface
    public static interface Script {
        /** Script entry point. */
        public void run() throws Exception;
    }
    
    /** Build a jmf model. */
    public static void buildModel(ModelBuilderParams params) {
        // Any failure inside the build is logged and turned into a failed report, which ends the
        // run.
        Throwable error = null;
        try {
            doBuildModel(params);
        } catch (Throwable t) {
            Log.printStack(t);
            error = t;
        }
        toolResult("modelToJmf", String.format("%s to %s", FileHelper.path(params.file), FileHelper.path(params.buildDir)), error == null);
    }
    
    /**
     * Reads the source model with the given reader settings and texture folder, names it, and
     * writes a .jmf into buildDir using the writer options from params.
     */
    private static void doBuildModel(ModelBuilderParams params) throws Throwable {
        // Read model
        ModelReaderSettings readerSettings = new ModelReaderSettings();
        
        // The model is read from the absolute path of the source file, with animation and lighting
        // taken from params.
        readerSettings.stream = new Stream(FileHelper.absolutePath(params.file));
        readerSettings.animated = params.animated;
        readerSettings.lighting = params.lighting; 
        
        if (params.texPrependPathB)
            readerSettings.prependTexturePath = params.relPath.replace("/", "/");
        
        AssetManager assets = Utils.simpleAssets();          
        // Chooses the texture search folder. For example, with refDir /ref and relPath cars,
        // prepending searches /ref and otherwise searches /ref/cars.
        assets.getTextureFinder().addFolder(
            params.texPrependPathB ? FileHelper.absolutePath(params.refDir) : FileHelper.absolutePath(params.refDir.resolve(params.relPath)));          
        Model model = assets.loadModelSync(readerSettings);
        
        // Set jmf relative path name
        String outName = new Stream(readerSettings.stream.getName()).withExtension("jmf").getPath();
        // The stored model name joins relPath and the output file name, e.g. relPath cars and
        // source truck.obj give cars/truck.jmf on a system using "/".
        model.name = params.relPath + File.separator + outName;
        
        // Save jmf model        
        Path dstFile = params.buildDir.resolve(outName);
        // The output is buildDir plus outName. Its parent is created first so the writer can open
        // the file.
        mkDir(dstFile.getParent());
        ModelWriterSettings writerSettings = new ModelWriterSettings();
        writerSettings.stream = new Stream(FileHelper.absolutePath(dstFile));      
        writerSettings.lzmaCompression = params.lzma;
        // The key bytes come from read, so an unreadable key file ends the run before anything is
        // written.
        if (params.encrypt != null) writerSettings.key = read(params.encrypt);               
        writerSettings.setTextureWriterOptions(
                params.texSaveFormat, 
                params.texDefaultCompression, 
                params.openGLEsCompression, 
                params.texPowTwo, 
                params.maxTexSize, 
                params.texRmUnusedAlpha, 
                params.texMergeDiffuseOpacity, 
                params.texMapFilter, 
                params.texPrependPath, 
                params.texRenameFile);  
        writerSettings.optimizer = params.optimizer;
        JmfWriter writer = new JmfWriter();      
        writer.write(model, writerSettings);
    }
    
    /** Print operation result and notify error. (stop execution until error is notified) */
    private static final void toolResult(String toolName, String id, boolean succeed) {
        // The list holds at most one message. On success nothing is added and the method only
        // logs.
        Array<String> errors = new Array<>();
        if (succeed)
            Log.printf(toolName + " succeed for: %s\n", id); 
        else {
            String message = String.format(toolName + " failed for: %s\n", id);
            errors.add(message);
        }
        for (String message : errors) 
            notifyBox(message);   
        // Any failure message is shown through notifyBox first, and this RuntimeException carries
        // the same message.
        if (! errors.isEmpty()) 
            throw new RuntimeException(errors.get(0));
    }
    
    /** Check every task completed successfully, notify and stop otherwise. */
    final static void checkTaskState(String toolName, Array<Task<Integer>> tasks) {
        // The index moves on only for tasks in the Ready state, so the first task in any other
        // state ends the check.
        for (int i = 0 ; i < tasks.size(); /*No incr*/) {
            Task<Integer> task = tasks.get(i);
            switch (task.getState()) {
                case Ready:
                    // A Ready task counts as successful only when its Integer result is 0. Any
                    // other value is reported as a failure and ends the run.
                    boolean success = task.get() == 0;
                    toolResult(toolName, task.toString(), success);
                    i += 1;
                    continue;
                case Failed:
                    // A failed task has its exception logged and its message shown with the task
                    // description.
                    Throwable t = task.getException();
                    Log.printStack(t);
                    notifyBox(String.format(toolName + " error while processing %s:<br>%s", task.toString(), t.getMessage()));
                    break;
                default:
                    break;
            }
            // Any state other than Ready reaches this point and is reported as unexpected before
            // the method throws.
            String message = String.format("Unexpected state: %s", task.getState().toString());
            notifyBox(message);
            throw new RuntimeException(message);
        }
    }
    
    /** Run a script block. Prints elapsed time after script completion. */
    public static void runScript(Script script) {
        // Wall-clock start time, used for the duration report after the script returns.
        long start = System.currentTimeMillis();        
        try {
            // Any exception from the script is logged and shown in a dialog, which then exits, so
            // the timing below runs only after a script completes.
            script.run();
        } catch (Throwable t) {
            Log.printStack(t);
            notifyBox("Error while exporting: " + t.getMessage());
        }
        long end = System.currentTimeMillis();
        // Whole seconds split into minutes and remainder, e.g. 125400 ms gives 125 s, reported as
        // 2 min 5 seconds.
        long duration = (end - start) / 1000;
        long durationM = duration / 60;
        long durationS = duration % 60;
        Log.println(String.format("Script succeed in %d min %s seconds", durationM, durationS));
        // Five beeps one second apart signal completion, unless SILENT is set.
        beep(5, 1000);
    }
    
    private static void notifyBox(String message) {
        // Four quick beeps, 350 ms apart, come before the dialog. The dialog is modal with no
        // parent, so the process waits until it is dismissed.
        beep(4, 350);
        Log.println(message);
        JOptionPane.showMessageDialog(null, message);  
        // Ends the JVM with status 1 once the message is acknowledged, so every helper that
        // reports an error stops the whole script here.
        System.exit(1);
    }
    
    private static void beep (int num, int delay) {
        // SILENT skips the whole beep sequence, including its sleeps.
        if (SILENT) return;
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        for (int i = 0; i < num; i ++) {
            toolkit.beep();   
            // Each beep is followed by a pause of delay milliseconds. An interrupted sleep is
            // ignored and the loop continues.
            try { Thread.sleep(delay); } catch (Throwable t) {}
        }
    }
    
}
