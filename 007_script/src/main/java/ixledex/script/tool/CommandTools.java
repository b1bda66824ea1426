/*
 * Runs external command-line tools (javah, jar, jarsigner, zipalign, pack200, upx, lzma, 7za, mvn)
 * as child processes for packaging builds. Each public method builds an ExecTool whose
 * buildCommand turns one input into an argument array. ExecTool.run queues one task per input on
 * the worker dispatcher, waits on that queue and passes the tasks to Tools.checkTaskState under
 * the tool's name. Each task calls exec, which starts the process in the input's directory,
 * streams its stdout and stderr into the log through tasks on the listener dispatcher, and returns
 * the exit code. Both dispatchers belong to the instance and are shared by all its calls.
 */
package ixledex.script.tool;

import ixledex.script.config.DeployConf;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.threading.Task;
import com.ixledex.threading.TaskQueue;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.contrapunctus.lzma.LzmaOutputStream;

/**
 * Third party tools executor.
 */
public class CommandTools {

    /**
     * While this is true, sign returns at once and no jarsigner process starts.
     */
    private static final boolean JAR_SIGNER_IGNORE = true;

    /**
     * Bare names are looked up by the operating system when each process starts. jarSigner,
     * pack200 and upxWin are package-private so SignTool, RepackTool and UpxTool can build their
     * commands from them.
     */
    private final String javah;
    private final String maven;
    final String jarSigner;
    private final String zipalign;
    final String pack200;
    private final String unpack200;
    final String upxWin;
    private final String lzma;
    private final String jar;
    private final String sevenZipA;

    /**
     * listener runs the output readers that exec queues, two per process; worker runs the tool
     * tasks themselves.
     */
    private final WorkerDispatcher listener, worker;

    public CommandTools() {
        String executableExt = "";
        javah = "javah" + executableExt;
        maven = "mvn";
        jarSigner = "jarsigner" + executableExt;
        zipalign = DeployConf.DEV_DIR.resolve("android/sdk-linux/build-tools/28.0.3/zipalign").toFile().getPath();
        pack200 = "pack200" + executableExt;
        unpack200 = "unpack200" + executableExt;
        upxWin = "upx.exe";
        lzma = "lzma_alone";
        jar = "jar" + executableExt;
        sevenZipA = "7za";
        
        // worker gets numThreads slots and listener four times as many, enough for the two readers
        // of every running process: numThreads 6 gives 6 and 24.
        int numThreads = MathFunc.clamp(Runtime.getRuntime().availableProcessors(), 4, 6);
        listener = new WorkerDispatcher(numThreads * 4);
        worker = new WorkerDispatcher(numThreads);
    }

    /**
     * Generates JNI headers into hDir with one javah process per class name, each started in
     * classDir; for example, classDir /b/classes with classpath lib/x.jar on Linux gives
     * -classpath /b/classes:lib/x.jar.
     */
    public final void javah(Path hDir, Path classDir, String classpath, String[] classes) {
        // A null classpath appends nothing; otherwise it follows classDir after the platform path separator.
        String cp = (classpath == null ? "" : File.pathSeparator + classpath);
        ExecTool<String> proguardTool = new ExecTool<String>("javah", classDir, classes) {
            @Override
            public String[] buildCommand(String clazz) {
                return new String[]{
                    javah,
                    "-d", FileHelper.absolutePath(hDir),
                    "-classpath", FileHelper.absolutePath(classDir) + cp,
                    clazz
                };
            }
        };
        proguardTool.run();
    }

    /**
     * Each name X needs an input file X.in in dir; zipalign writes the 4-byte-aligned X beside it.
     */
    public final void zipalign(Path dir, String[] zipaligns) {
        ExecTool<String> signTool = new ExecTool<String>("zipalign", dir, zipaligns) {
            @Override
            public String[] buildCommand(String zipAlignFile) {
                return new String[]{
                    zipalign,
                    "-v", "4",
                    zipAlignFile + ".in",
                    zipAlignFile
                };
            }
        };
        signTool.run();
    }

    /**
     * Hands every name to a single SignTool run, so all jars in the batch are signed in parallel
     * with dir as the working directory.
     */
    public final void sign(Path dir, String... signs) {
        if (JAR_SIGNER_IGNORE) {
            return;
        }
        new SignTool(this, "sign", dir, signs).run();
    }

    public final void upx(Path dir, String[] libs) {
        // UPX is only run on Windows
        if (DeployConf.WIN) {
            new UpxTool(this, "upx", dir, libs).run();
        } else {
            // Any other platform fails here rather than skipping, so callers have to check
            // DeployConf.WIN first.
            throw new IllegalStateException();
        }
    }

    private final void repack(Path dir, String[] jars) {
        if (true) {
            return;
        }

        new RepackTool(this, "repack", dir, jars).run();
    }

    private final void pack(Path dir, String[] jars) {
        ExecTool<String> repackTool = new ExecTool<String>("pack", dir, jars) {
            @Override
            public String[] buildCommand(String jar) {
                return new String[]{
                    pack200,
                    "-g",
                    jar + ".pack",
                    jar

                };
            }
        };
        repackTool.run();
    }

    /**
     * The .pack name comes from the jar's file name and is resolved in dir, while the rebuilt jar
     * goes to the jar's absolute path, so the two may sit in different directories.
     */
    private final void unpack(Path dir, Path[] jars) {
        ExecTool<Path> unpackTool = new ExecTool<Path>("unpack", dir, jars) {
            @Override
            public String[] buildCommand(Path jar) {
                return new String[]{
                    unpack200,
                    FileHelper.name(jar) + ".pack",
                    FileHelper.absolutePath(jar)
                };
            }
        };
        unpackTool.run();
    }

    /**
     * Runs jarsigner -verify on each jar name in dir; each exit code reaches Tools.checkTaskState
     * with the other task results.
     */
    private final void verify(Path dir, String[] jars) {
        ExecTool<String> verifyTool = new ExecTool<String>("verify", dir, jars) {
            @Override
            public String[] buildCommand(String jar) {
                return new String[]{
                    jarSigner,
                    "-verify",
                    jar
                };
            }
        };
        verifyTool.run();
    }

    /**
     * Uses dst's parent as the working directory, so the names in files are relative to the folder
     * holding the jar.
     */
    public final void jar(Path dst, String[] files) {
        jar(dst, dst.getParent(), files);
    }

    public final void jar(Path jarOut, Path dir, String[] files) {
        // The whole files array is one input, so a single jar process archives every name; for
        // files {a, b} the command is jar -cvf /abs/out.jar a b.
        ExecTool<String[]> jarTool = new ExecTool<String[]>("jar", dir, new String[][]{files}) {
            @Override
            public String[] buildCommand(String[] files) {
                int index = 0;
                String[] command = new String[3 + files.length];
                command[index++] = jar;
                command[index++] = "-cvf";
                command[index++] = FileHelper.absolutePath(jarOut);
                for (String file : files) {
                    command[index++] = file;
                }
                return command;
            }
        };
        jarTool.run();

        // Runs only after run has waited on the jar task, so the manifest update sees the finished
        // archive.
        Tools.updateManifest(new Path[]{jarOut});
    }

    /**
     * Installs jars[i] together with poms[i] into the local Maven repository, one mvn process per
     * pair; poms must be non-empty and hold at least jars.length entries.
     */
    public final void mvnInstallFile(Path[] jars, Path[] poms, String classifier) {
        final int num = jars.length;
        final Path[][] jarPoms = new Path[num][2];
        for (int i = 0; i < num; i++) {
            jarPoms[i][0] = jars[i];
            jarPoms[i][1] = poms[i];
        }
        // Every process starts in the first pom's directory; -Dfile and -DpomFile get each path in
        // the form the caller gave it.
        ExecTool<Path[]> mvnInstallFileTool = new ExecTool<Path[]>("mvnInstallFile", poms[0].getParent(), jarPoms) {
            @Override
            public String[] buildCommand(Path[] jarPom) {
                String[] command;
                if (classifier != null) {
                    command = new String[]{
                        maven, "install:install-file",
                        "-Dfile=" + FileHelper.path(jarPom[0]),
                        "-DpomFile=" + FileHelper.path(jarPom[1]),
                        "-DcreateChecksum=true",
                        "-Dclassifier=" + classifier

                    };
                } else {
                    command = new String[]{
                        maven, "install:install-file",
                        "-Dfile=" + FileHelper.path(jarPom[0]),
                        "-DpomFile=" + FileHelper.path(jarPom[1]),
                        "-DcreateChecksum=true"
                    };
                }
                return command;
            }
        };
        mvnInstallFileTool.run();
    }

    /**
     * Compresses every file under srcDir into a mirrored tree under dstDir, so srcDir/a/b.bin ends
     * up as dstDir/a/b.bin.lzma; Tools.mkDir is called for each target before any compression
     * starts.
     */
    public void lzmaProcessor(Path dstDir, Path srcDir) {
        HashMap<Path, Path> filesTo = new HashMap<>();
        lzmaProcessorList(dstDir, srcDir, filesTo);

        Path[] dirs = new Path[filesTo.size()];
        Path[] files = new Path[dirs.length];
        int i = 0;
        // dirs and files are filled in the same pass, so index i pairs each file with its target
        // despite HashMap's arbitrary order; a folder holding several files is passed to mkDir
        // once per file.
        for (Map.Entry<Path, Path> entry : filesTo.entrySet()) {
            Path file = entry.getKey();
            Path to = entry.getValue();
            Tools.mkDir(to);

            dirs[i] = to;
            files[i] = file;
            i++;
        }
        lzma(dirs, files);
    }

    /**
     * Descends depth-first, extending dstDir by each subdirectory name; every non-directory entry
     * maps to the destination of its own folder.
     */
    private void lzmaProcessorList(Path dstDir, Path srcDir, HashMap<Path, Path> filesTo) {
        for (Path file : FileHelper.list(srcDir)) {
            if (Files.isDirectory(file)) {
                lzmaProcessorList(dstDir.resolve(FileHelper.name(file)), file, filesTo);
            } else {
                filesTo.put(file, dstDir);
            }
        }
    }

    /**
     * Runs lzma_alone e -d19 on each name with dir as the working directory, so data.bin becomes
     * data.bin.lzma beside it.
     */
    public final void lzma(Path dir, String[] files) {
        if (lzma != null) {
            ExecTool<String> lzmaTool = new ExecTool<String>("lzma", dir, files) {
                @Override
                public String[] buildCommand(String file) {
                    return new String[]{
                        lzma, "e", "-d19",
                        file,
                        file + ".lzma"
                    };
                }
            };
            lzmaTool.run();
        } else {
            // Without an external command, each file is compressed in-process by lzmaOsTask on the
            // worker dispatcher, and the call returns after the queue has been waited on.
            final TaskQueue<Integer> taskQueue = new TaskQueue();
            final Array<Task<Integer>> tasks = new Array();
            for (String file : files) {
                Path dst = dir.resolve(file + ".lzma");
                Task<Integer> task = lzmaOsTask(dst, Paths.get(file));
                tasks.add(task);
                taskQueue.queue(task, worker);
            }
            taskQueue.waitQueueEmpty();
            Tools.checkTaskState("lzma[via lzmaOs]", tasks);
        }
    }

    /**
     * Parallel arrays: files[i] is read by absolute path and its output, named after it, goes into
     * dirs[i], which is also that task's working directory; /src/a/b.bin with /dst/a gives
     * /dst/a/b.bin.lzma. On the external-command path, unequal lengths make ExecTool throw
     * IllegalArgumentException.
     */
    public final void lzma(Path[] dirs, Path[] files) {
        if (lzma != null) {
            ExecTool<Path> repackTool = new ExecTool<Path>("lzma", dirs, files) {
                @Override
                public String[] buildCommand(Path file) {
                    String[] command = new String[]{
                        lzma, "e", "-d19",
                        FileHelper.absolutePath(file),
                        FileHelper.name(file) + ".lzma"
                    };
                    return command;
                }
            };
            repackTool.run();
        } else {
            final TaskQueue<Integer> taskQueue = new TaskQueue();
            final Array<Task<Integer>> tasks = new Array();
            final int numFiles = files.length;
            for (int i = 0; i < numFiles; i++) {
                Path dir = dirs[i];
                Path file = files[i];
                Path dst = dir.resolve(FileHelper.name(file) + ".lzma");
                Task<Integer> task = lzmaOsTask(dst, file);
                tasks.add(task);
                taskQueue.queue(task, worker);
            }
            taskQueue.waitQueueEmpty();
            Tools.checkTaskState("lzma[via lzmaOs]", tasks);
        }
    }

    /**
     * Streams src through an LzmaOutputStream into dst; try-with-resources closes both streams
     * even when the copy throws, and the exception then propagates out of the task body.
     */
    private final Task<Integer> lzmaOsTask(Path dst, Path src) {
        return new Task<Integer>(thisTask -> {
            try (InputStream is = new FileInputStream(src.toFile())) {
                try (OutputStream os = new LzmaOutputStream(new FileOutputStream(dst.toFile()))) {
                    Stream.copy(is, os);
                }
            }
            // Returns 0, the same value a successful external process yields from exec.
            return 0;
        }) {
            @Override
            public String toString() {
                return FileHelper.path(dst);
            }
        };
    }

    public final void compress7z(Path[] dirs, final boolean withRoot) {
        ExecTool<Path> compressTool = new ExecTool<Path>("7z", dirs[0].getParent(), dirs) {
            @Override
            public String[] buildCommand(Path dir) {
                String s = withoutLastSeparator(dir);
                return new String[]{
                    sevenZipA,
                    "a", "-t7z", "-ssw", "-mx=9",
                    s + ".7z",
                    s + (withRoot ? "/" : "/*"),};
            }
        };
        compressTool.run();
    }

    /**
     * Same arguments as compress7z but with -tzip, so /out/pkg gives /out/pkg.zip.
     */
    public final void compressZip(Path[] dirs, final boolean withRoot) {
        ExecTool<Path> compressTool = new ExecTool<Path>("zip", dirs[0].getParent(), dirs) {
            @Override
            public String[] buildCommand(Path dir) {
                String s = withoutLastSeparator(dir);
                return new String[]{
                    sevenZipA,
                    "a", "-tzip", "-ssw", "-mx=9",
                    s + ".zip",
                    s + (withRoot ? "/" : "/*"),};
            }
        };
        compressTool.run();
    }

    private String withoutLastSeparator(Path dir) {
        String s = FileHelper.absolutePath(dir);
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Starts the process, drains its output in parallel and blocks until it exits, returning the
     * exit code; a null envp makes the child inherit this JVM's environment.
     */
    private final int exec(String command[], String[] envp, Path dir) throws Throwable {
        Process p = Runtime.getRuntime().exec(command, envp, dir.toFile());

        // Stdout lines are logged with the reader thread's name and '>', stderr lines with '>>'.
        // Reading continuously keeps the child from stalling on a full pipe buffer, and an
        // IOException just ends the reader.
        final Task<Boolean> input = new Task<>(task -> {
            final Thread t = Thread.currentThread();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    Log.printf("[%s] > %s\n", t.getName(), line);
                }
            } catch (IOException ignored) {
            }
            return Boolean.TRUE;
        });

        final Task<Boolean> error = new Task<>(task -> {
            final Thread t = Thread.currentThread();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    Log.printf("[%s] >> %s\n", t.getName(), line);
                }
            } catch (IOException ignored) {
            }
            return Boolean.TRUE;
        });

        // The readers go to listener, not worker, so they never wait behind the tool tasks that
        // hold the worker slots while blocked in waitFor.
        listener.queue(input);
        listener.queue(error);

        return p.waitFor();
    }

    /**
     * Base for one batch of commands, where dirs[i] is the working directory for inputs[i]; as an
     * inner class each instance is bound to the CommandTools whose exec, worker and tool names it
     * uses.
     */
    abstract class ExecTool<T> implements Runnable {

        final String toolName;
        final Path[] dirs;
        final T[] inputs;

        public ExecTool(String toolName, Path dir, T[] inputs) {
            this.toolName = toolName;
            this.dirs = new Path[inputs.length];
            this.inputs = inputs;
            Arrays.fill(dirs, dir);
        }

        /**
         * Requires one directory per input; differing lengths throw before any field is set.
         */
        public ExecTool(String toolName, Path[] dirs, T[] inputs) {
            if (dirs.length != inputs.length) {
                throw new IllegalArgumentException();
            }
            this.toolName = toolName;
            this.dirs = dirs;
            this.inputs = inputs;
        }

        @Override
        public void run() {
            // Each run has its own queue, so concurrent runs on one CommandTools wait on only
            // their own tasks while sharing the worker dispatcher.
            TaskQueue<Integer> taskQueue = new TaskQueue();

            final int num = inputs.length;
            Array<Task<Integer>> tasks = new Array();
            for (int i = 0; i < num; i++) {
                Path dir = dirs[i];
                T input = inputs[i];

                // buildCommand runs inside the task on a worker thread, not while queuing, and the
                // task's result is the process exit code.
                Task<Integer> task = new Task<Integer>(thisTask -> {
                    final String[] command = buildCommand(input);
                    return exec(command, null, dir);
                }) {
                    // Path[] inputs print as their elements joined with trailing commas, for
                    // example a.jar,a.pom, while other inputs use their own toString.
                    @Override
                    public String toString() {
                        if (input instanceof Path[]) {
                            String s = "";
                            for (Path f : ((Path[]) input)) {
                                s += f + ",";
                            }
                            return s;
                        }
                        return input.toString();
                    }
                };
                tasks.add(task);

                taskQueue.queue(task, worker);
            }
            taskQueue.waitQueueEmpty();

            // Gets every task of the batch after the queue has been waited on, with toolName
            // naming the batch.
            Tools.checkTaskState(toolName, tasks);
        }

        /**
         * Returns the full argument array, program first; calls run concurrently on worker
         * threads, so it must not depend on shared mutable state.
         */
        public abstract String[] buildCommand(T input);
    }
}
