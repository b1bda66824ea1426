/*
 * Generates two launcher scripts for a Java program, a POSIX sh script and a Windows batch file,
 * both holding the same java command line. The builder collects the settings, build hands them to
 * the constructor, and generate renders the command twice through javaCommand: once with colon
 * path lists and forward slashes, once with semicolons and backslashes. Paths in every list are
 * given with forward slashes and are converted only for the batch file.
 */
package ixledex.script;

import ixledex.script.tool.Tools;

import com.ixledex.io.log.Check;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RunScript {

    private final boolean bundledJre;
    private final String xmx;
    private final List<String> vmArguments;
    private final List<String> javaLibraryPath;
    private final List<String> classpath;
    private final String mainClass;
    private final List<String> arguments;

    /**
     * Writes fileName.sh and fileName.bat into path. The sh text is encoded as US-ASCII with LF
     * line ends. The batch text is encoded as code page 850 with CRLF line ends and ends with a
     * pause, so the console waits before closing.
     */
    public void generate(final Path path, final String fileName) {
        /** create sh script */
        final StringBuilder sh = new StringBuilder();
        sh.append("#!/usr/bin/env sh\n");
        javaCommand(sh, ":", "/", "\n");

        final StringBuilder bat = new StringBuilder();
        bat.append("@echo off\r\n");
        javaCommand(bat, ";", "\\", "\r\n");
        bat.append("pause\r\n");

        Tools.write(path.resolve(fileName + ".sh"), sh.toString().getBytes(StandardCharsets.US_ASCII));
        Tools.write(path.resolve(fileName + ".bat"), bat.toString().getBytes(Charset.forName("Cp850")));
    }

    /**
     * Appends one full java command line to script and returns that same builder. Without
     * mainClass it runs the single classpath entry as an executable jar; with mainClass it passes
     * the classpath, then the class, then the arguments. Example for the batch file with
     * bundledJre set, xmx 512m, classpath lib/a.jar and lib/b.jar, and main class x.Main:
     * jre\bin\java -Xmx512m  -classpath lib\a.jar;lib\b.jar x.Main followed by a space.
     */
    private StringBuilder javaCommand(final StringBuilder script, final String pathSeparator, final String fileSeparator, final String lineSeparator) {
        script.append(mapFileSeparator(bundledJre ? "jre/bin/java " : "java ", fileSeparator));

        if (xmx != null) {
            script.append("-Xmx").append(xmx).append(" ");
        }

        if (!javaLibraryPath.isEmpty()) {
            script.append("-Djava.library.path=");
            script.append(mapFileSeparator(javaLibraryPath, fileSeparator).collect(Collectors.joining(pathSeparator)));
            script.append(" ");
        }

        script.append(mapFileSeparator(vmArguments, fileSeparator).collect(Collectors.joining(" ")));

        // In -jar mode the check requires exactly one classpath entry and no program arguments,
        // because this branch never writes arguments.
        if (mainClass == null) {
            script.append(" -jar ");
            script.append(mapFileSeparator(classpath, fileSeparator).collect(Collectors.joining(pathSeparator)));
            Check.checkArgument(classpath.size() == 1 && arguments.isEmpty());
        } else {
            script.append(" -classpath ");
            script.append(mapFileSeparator(classpath, fileSeparator).collect(Collectors.joining(pathSeparator)));
            script.append(" ").append(mainClass).append(" ");
            script.append(mapFileSeparator(arguments, fileSeparator).collect(Collectors.joining(" ")));
        }

        script.append(lineSeparator);

        return script;
    }

    private Stream<String> mapFileSeparator(final List<String> list, final String fileSeparator) {
        return list.stream().map(s -> mapFileSeparator(s, fileSeparator));
    }

    /**
     * Returns the string unchanged for a forward slash; otherwise it replaces every slash, so
     * lib/x.jar becomes lib\x.jar for the batch file.
     */
    private String mapFileSeparator(final String s, final String fileSeparator) {
        return "/".equals(fileSeparator) ? s : s.replace("/", fileSeparator);
    }

    public static RunScriptBuilder builder() {
        return new RunScriptBuilder();
    }

    public RunScript(boolean bundledJre, String xmx, List<String> vmArguments, List<String> javaLibraryPath, List<String> classpath, String mainClass, List<String> arguments) {
        this.bundledJre = bundledJre;
        this.xmx = xmx;
        this.vmArguments = vmArguments;
        this.javaLibraryPath = javaLibraryPath;
        this.classpath = classpath;
        this.mainClass = mainClass;
        this.arguments = arguments;
    }

    /**
     * Collects launch settings. Each list option appends on every call, so repeated calls add to
     * earlier entries instead of replacing them, while xmx, bundledJre and mainClass keep the last
     * value set.
     */
    public static class RunScriptBuilder {

        private boolean bundledJre = false;
        private String xmx = null;
        private List<String> vmArguments = new ArrayList<>();
        private List<String> javaLibraryPath = new ArrayList<>();
        private List<String> classpath = new ArrayList<>();
        private String mainClass;
        private List<String> arguments = new ArrayList<>();

        private RunScriptBuilder() {
        }

        /**
         * Copies each list into the new builder's own list, so later changes to the copy leave
         * this builder as it was.
         */
        @Override
        public RunScriptBuilder clone() {
            RunScriptBuilder res = new RunScriptBuilder();
            res.bundledJre = this.bundledJre;
            res.xmx = this.xmx;
            res.vmArguments.addAll(this.vmArguments);
            res.javaLibraryPath.addAll(this.javaLibraryPath);
            res.classpath.addAll(this.classpath);
            res.mainClass = this.mainClass;
            res.arguments.addAll(this.arguments);
            return res;
        }

        public RunScriptBuilder xmx(final String xmx) {
            this.xmx = xmx;
            return this;
        }

        public RunScriptBuilder bundledJre(final boolean bundledJre) {
            this.bundledJre = bundledJre;
            return this;
        }

        /**
         * Adds the two well-known JVM flags that turn off the OpenGL and Direct3D Java2D
         * pipelines.
         */
        public RunScriptBuilder vmArgumentsForOpenGL() {
            return vmArguments("-Dsun.java2d.opengl=false", "-Dsun.java2d.d3d=false");
        }

        public RunScriptBuilder vmArguments(final String... vmArguments) {
            for (String s : vmArguments) {
                this.vmArguments.add(s);
            }
            return this;
        }

        public RunScriptBuilder javaLibraryPath(final String... javaLibraryPath) {
            for (String s : javaLibraryPath) {
                this.javaLibraryPath.add(s);
            }
            return this;
        }

        public RunScriptBuilder classpath(final String... classpath) {
            for (String s : classpath) {
                this.classpath.add(s);
            }
            return this;
        }

        /**
         * Prefixes each jar name by plain concatenation, so location must end with a slash: lib/
         * plus foo.jar gives lib/foo.jar.
         */
        public RunScriptBuilder classpath(final String location, final ThirdParty thirdParty) {
            for (String s : thirdParty.getJars()) {
                classpath.add(location + s);
            }
            return this;
        }

        public RunScriptBuilder mainClass(final String mainClass) {
            this.mainClass = mainClass;
            return this;
        }

        public RunScriptBuilder arguments(final String... arguments) {
            for (String s : arguments) {
                this.arguments.add(s);
            }
            return this;
        }

        /**
         * The lists are passed on without copying, so later calls on this builder also change a
         * RunScript that was already built; clone the builder first to make variants.
         */
        public RunScript build() {
            return new RunScript(bundledJre, xmx, vmArguments, javaLibraryPath, classpath, mainClass, arguments);
        }

    }

}
