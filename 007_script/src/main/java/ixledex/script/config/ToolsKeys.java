/*
 * Holds the jarsigner settings that SignTool reads: a key alias, one password used for both store
 * and key, a keystore path under DeployConf.DEV_DIR, and the timestamp authority passed with -tsa.
 */
package ixledex.script.config;

/**
 * Tools keys configuration.
 */
public class ToolsKeys {

    public static final String KEY_ALIAS = "4a9b9e5e-e557-11e2-a287-00241dde7344";
    public static final String PASS = "KEYSTORE_PASSWORD_PLACEHOLDER";
    public static final String KEYSTORE = DeployConf.DEV_DIR.resolve("ixledex/code-signing/comodo/ixledex.jks").toFile().getPath();
    public static final String TIMESTAMP_SERVER = "http://timestamp.comodoca.com/rfc3161";
}
