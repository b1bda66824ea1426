/*
 * ExecTool that signs each jar with jarsigner using the ToolsKeys settings, and CommandTools.sign
 * creates and runs it. Because ExecTool is an inner class, commandTools.super(...) binds it to
 * that CommandTools, whose jarSigner name starts every command.
 */
package ixledex.script.tool;

import ixledex.script.config.ToolsKeys;

import java.nio.file.Path;

class SignTool extends CommandTools.ExecTool<String> {

    final CommandTools commandTools;

    SignTool(CommandTools commandTools, String toolName, Path dir, String[] inputs) {
        commandTools.super(toolName, dir, inputs);
        this.commandTools = commandTools;
    }

    @Override
    public String[] buildCommand(String sign) {
        String[] command;
        // Without a timestamp server the -tsa argument is left out. Store and key share the same
        // password, and each jar is signed with SHA256withRSA under KEY_ALIAS.
        if (ToolsKeys.TIMESTAMP_SERVER == null) {
            command = new String[]{
                commandTools.jarSigner,
                "-sigalg", "SHA256withRSA",
                "-digestalg", "SHA-256",
                "-keystore", ToolsKeys.KEYSTORE,
                "-storepass", ToolsKeys.PASS, "-keypass", ToolsKeys.PASS,
                sign, ToolsKeys.KEY_ALIAS
            };
        } else {
            command = new String[]{
                commandTools.jarSigner,
                "-sigalg", "SHA256withRSA",
                "-digestalg", "SHA-256",
                "-keystore", ToolsKeys.KEYSTORE,
                "-storepass", ToolsKeys.PASS, "-keypass", ToolsKeys.PASS,
                "-tsa", ToolsKeys.TIMESTAMP_SERVER, sign, ToolsKeys.KEY_ALIAS
            };
        }
        // The jar name precedes the alias, the positional order jarsigner takes when signing.
        return command;
    }
 
}
