/*
 * Supplies the jar file names that RunScriptBuilder.classpath prefixes with a location.
 */
package ixledex.script;

import java.util.List;

public interface ThirdParty {
    List<String> getJars();
}
