/*
 * Lists the jar file names that make up each third-party library the run scripts put on a
 * classpath. RunScript builders pair a constant with a folder prefix to form the classpath
 * entries.
 */
package ixledex.script.ixledex;

import ixledex.script.ThirdParty;

import java.util.ArrayList;
import java.util.List;

public enum IxleDexThirdParty implements ThirdParty {

    /**
     * The Bonzai Engine.
     */
    IXLEDEX("ixledex.jar"),
    /**
     * Nifty GUI.
     */
    NIFTYGUI("ixledex-widget-theme-niftygui.jar"),
    /**
     * LWJGL 3.
     */
    LWJGL3("lwjgl-3.2.3.jar", "lwjgl-3.2.3-natives-linux.jar", "lwjgl-3.2.3-natives-macos.jar", "lwjgl-3.2.3-natives-windows.jar", "lwjgl-glfw-3.2.3.jar", "lwjgl-glfw-3.2.3-natives-linux.jar", "lwjgl-glfw-3.2.3-natives-macos.jar", "lwjgl-glfw-3.2.3-natives-windows.jar", "lwjgl-jawt-3.2.3.jar", "lwjgl-opengl-3.2.3.jar", "lwjgl-opengl-3.2.3-natives-linux.jar", "lwjgl-opengl-3.2.3-natives-macos.jar", "lwjgl-opengl-3.2.3-natives-windows.jar"),
    /**
     * LZMA-Java.
     */
    LZMA("lzma.jar"),
    /**
     * Names carry no folder; the directory comes from the prefix given with the constant, so LZMA
     * and LZMA_OS both resolve under third-party/lzma/.
     */
    LZMA_OS("lzma-os.jar"),
    JSON_SIMPLE("json_simple.jar"),
    JGIT("org.eclipse.jgit.jar"),
    JAVA_EWAH("JavaEWAH.jar");

    private final List<String> jars;

    /**
     * The varargs are copied in order, so LWJGL3 yields 13 names: core, GLFW and OpenGL with
     * natives for Linux, macOS and Windows, plus JAWT.
     */
    private IxleDexThirdParty(String... jars) {
        this.jars = new ArrayList<>();
        for (String jar : jars) {
            this.jars.add(jar);
        }
    }

    @Override
    public List<String> getJars() {
        return this.jars;
    }

}
