/*
 * Holds build-wide constants as implicit public static final interface fields: platform and export
 * switches, directories resolved from the ixledex.dev.dir system property, product name strings
 * and a reference build time.
 */
package ixledex.script.config;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;

/**
 * Deploy configuration.
 */
public interface DeployConf {

    boolean WIN = false;
    boolean THIRD_PARTY_LWJGL2_ENABLED = false;
    boolean ANDROID_EXPORT_ENABLED = false;

    /**
     * Read once when the interface is initialized; without the property the literal fallback
     * becomes the root, so every path below resolves under it.
     */
    Path DEV_DIR = Paths.get(System.getProperty("ixledex.dev.dir", "missing:ixledex.dev.dir"));
    Path JRE_DIR = DEV_DIR.resolve("batch/jre");
    Path DEV_MULTIPLATFORM_DIR = DEV_DIR.resolve("../dev-multiplatform");
    Path WEB_SITE_DIR = DEV_DIR.resolve("web/ixledex.com-sandbox");

    String IXLEDEX = "ixledex";
    String BONZAIREADER = "bonzaireader";
    String BONZAI_STL_BROWSER = "bonzai-stl-browser";
    String BONZAI_STL_BROWSER_UPDATER = "updater";
    String GALLERY3D = "gallery3d";

    LocalDateTime BONZAI_ENGINE_LAST_BUILD = LocalDateTime.of(2019, 3, 1, 0, 0);
}
