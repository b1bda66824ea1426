/*
 * Shared base for the NativeBass export jobs, holding the Settings object, the version strings and
 * the source and output directory paths that the jobs read and write. Each path is built from
 * DeployConf.DEV_DIR or DeployConf.DEV_MULTIPLATFORM_DIR, and most pass through Tools.mkDir. That
 * happens during field initialisation whenever a subclass is constructed, before its run is
 * called.
 */
package ixledex.script.bass;

import ixledex.script.Settings;
import ixledex.script.config.DeployConf;
import ixledex.script.tool.Tools;

import java.nio.file.Path;

abstract class Bass implements Runnable {

    protected final Settings settings = new Settings();

    protected final Path bassExportDir = Tools.mkDir(DeployConf.DEV_DIR.resolve("native/bass/distrib/export/export"));

    /**
     * Both versions appear in output directory names, giving release/NativeBass-1.1.2 and
     * release/bass-2.4.8.
     */
    protected final String nativeBassVersion = "1.1.2";
    protected final String bassVersion = "2.4.8";

    /** --- libdir windows --- */
    protected final Path libDir = Tools.mkDir(DeployConf.DEV_DIR.resolve("native/bass/release/bass"));

    protected final Path releaseDir = Tools.mkDir(DeployConf.DEV_DIR.resolve("native/bass/release/NativeBass"));
    /**
     * Depends on releaseDir above; field initialisers run in textual order.
     */
    protected final Path releaseLibDir = Tools.mkDir(releaseDir.resolve("lib"));

    /**
     * Resolves to the same directory as libDir.
     */
    protected final Path bassDistribInDir = Tools.mkDir(DeployConf.DEV_DIR.resolve("native/bass/release/bass"));
    protected final Path bassDistribOutDir = Tools.mkDir(DeployConf.DEV_DIR.resolve("native/bass/release/bass-" + bassVersion));

    protected final Path distribDir = Tools.mkDir(DeployConf.DEV_DIR.resolve("native/bass/release/NativeBass-" + nativeBassVersion));

    protected final Path headerDir = Tools.mkDir(DeployConf.DEV_DIR.resolve("native/bass/NativeBass-Native2Java/C_Headers"));

    protected final Path vsProjectDir = Tools.mkDir(DeployConf.DEV_DIR.resolve("native/bass/NativeBass-c++"));

    /** --- lib dir mac --- */
    protected final Path macLibDir = Tools.mkDir(DeployConf.DEV_MULTIPLATFORM_DIR.resolve("bass/mac/lib"));
    protected final Path macBassLibDir = Tools.mkDir(DeployConf.DEV_MULTIPLATFORM_DIR.resolve("bass/mac/lib-bass"));
    /**
     * Same path as macLibDir; macDylibBuildDir below is only another name for macBassLibDir.
     */
    protected final Path macBuildDir = Tools.mkDir(DeployConf.DEV_MULTIPLATFORM_DIR.resolve("bass/mac/lib"));
    protected final Path macDylibBuildDir = macBassLibDir;

    /** --- lib dir linux --- */
    protected final Path linuxBassLibDir = Tools.mkDir(DeployConf.DEV_MULTIPLATFORM_DIR.resolve("bass/linux/lib-bass"));
    protected final Path linuxBuildDir = Tools.mkDir(DeployConf.DEV_MULTIPLATFORM_DIR.resolve("bass/linux/lib"));
    protected final Path linuxLibLoaderBuildDir = Tools.mkDir(DeployConf.DEV_MULTIPLATFORM_DIR.resolve("libloader/linux/LibLoader"));

    /** --- lib dir linux64 --- */
    protected final Path linux64BassLibDir = Tools.mkDir(DeployConf.DEV_MULTIPLATFORM_DIR.resolve("bass/linux64/lib-bass"));
    protected final Path linux64BuildDir = Tools.mkDir(DeployConf.DEV_MULTIPLATFORM_DIR.resolve("bass/linux64/lib"));
    protected final Path linux64LibLoaderBuildDir = Tools.mkDir(DeployConf.DEV_MULTIPLATFORM_DIR.resolve("libloader/linux64/LibLoader"));

}
