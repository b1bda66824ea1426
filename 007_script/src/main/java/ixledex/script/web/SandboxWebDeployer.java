/*
 * Rebuilds a sandbox copy of the web site: the target directory is emptied and recreated, then the
 * site directory is copied into it with file times set from the last engine build. Both entry
 * points construct a deployer and call run.
 */
package ixledex.script.web;

import ixledex.script.config.DeployConf;
import ixledex.script.tool.Tools;

import java.nio.file.Path;
import java.time.OffsetDateTime;

/**
 * Export the web site in sandbox format
 */
public final class SandboxWebDeployer implements Runnable {

    public static void main(String[] args) {
        final Path sandboxDir = DeployConf.DEV_DIR.resolve("ixledex/ixledex-build/ixledex-deploy/build/ixledex.com-sandbox");
        new SandboxWebDeployer(sandboxDir).run();
    }

    public static void deploy(Path sandboxDir) {
        new SandboxWebDeployer(sandboxDir).run();
    }

    //////////////
    // INSTANCE //
    //////////////

    private final Path sandboxDir;

    public SandboxWebDeployer(final Path sandboxDir) {
        this.sandboxDir = sandboxDir;
    }

    @Override
    public void run() {
        cleanDir();
        exportToSandbox();
    }

    private final void cleanDir() {
        // Creating the directory first gives the recursive delete an existing path even on a first
        // deploy.
        Tools.rmDirRec(Tools.mkDir(sandboxDir));
        Tools.mkDir(sandboxDir);
    }

    private void exportToSandbox() {
        // Build time in epoch milliseconds, read with today's offset, so 1,700,000,000 seconds
        // becomes 1,700,000,000,000.
        long sandboxTimestamp = DeployConf.BONZAI_ENGINE_LAST_BUILD.toEpochSecond(OffsetDateTime.now().getOffset()) * 1000L;
        Tools.copyDirRecTimestamp(sandboxDir, DeployConf.WEB_SITE_DIR, sandboxTimestamp);
    }
}
