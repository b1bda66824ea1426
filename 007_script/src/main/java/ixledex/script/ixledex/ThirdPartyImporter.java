/*
 * Copies third-party license files and jars from the source tree into a package folder, with one
 * method per library so packagers can take only what they need. Base paths are fixed at
 * construction: library sources under ixledex-thirdparty, built dependencies under
 * ixledex-build/ixledex-deploy. Jar names come from the IxleDexThirdParty lists for LZMA, LWJGL3,
 * JSON Simple, JGit and JavaEWAH, and from file-name patterns for JOGL and ASM.
 */
package ixledex.script.ixledex;

import java.nio.file.Path;

import static ixledex.script.tool.Tools.copy;
import static ixledex.script.tool.Tools.copyRegex;
import static ixledex.script.tool.Tools.mkDir;

class ThirdPartyImporter {

  private final Path ixleDexDir;
  private final Path thirdPartyDir;
  private final Path deployDir;

  public ThirdPartyImporter(Path ixleDexDir) {
    this.ixleDexDir = ixleDexDir;
    this.thirdPartyDir = this.ixleDexDir.resolve("ixledex-thirdparty");
    this.deployDir = ixleDexDir.resolve("ixledex-build/ixledex-deploy");
  }

  /**
   * Gives each library its own subfolder under third-party. mkDir's result is passed straight on,
   * so every import receives a folder that already exists.
   */
  public void importThirdParties(Path packageDir) {
    importLzma(mkDir(packageDir.resolve("third-party/lzma")));
    importLwjgl3(mkDir(packageDir.resolve("third-party/lwjgl3")));
    importJogl(mkDir(packageDir.resolve("third-party/jogl")));
    importJsonSimple(mkDir(packageDir.resolve("third-party/json-simple")));
    importJgit(mkDir(packageDir.resolve("third-party/jgit")));
    importJavaEWAH(mkDir(packageDir.resolve("third-party/JavaEWAH")));
    importSDFont(mkDir(packageDir.resolve("third-party/SDFont")));
    importAsm(mkDir(packageDir.resolve("third-party/asm")));
  }

  public void importLzma(Path dir) {
    Path lzmaDir = thirdPartyDir.resolve("lzma");
    copy(dir, lzmaDir.resolve("src/main/resources/LICENSE-LZMA.txt"));
    // Jar names come from the IxleDexThirdParty lists, so a jar missing from a list is not
    // copied.
    for (String jar : IxleDexThirdParty.LZMA.getJars()) {
      copy(dir, lzmaDir.resolve("build/libs/" + jar));
    }

    // The LZMA OS jars and their own license file land in the same folder as LZMA.
    Path lzmaOsDir = thirdPartyDir.resolve("lzma-os");
    copy(dir, lzmaOsDir.resolve("src/main/resources/LICENSE-LZMAJIO.txt"));
    for (String jar : IxleDexThirdParty.LZMA_OS.getJars()) {
      copy(dir, lzmaOsDir.resolve("build/libs/" + jar));
    }
  }

  private void importLwjgl(Path dir) {
    Path lwjglDir = thirdPartyDir.resolve("lwjgl");
    copy(dir, lwjglDir.resolve("distrib/LICENSE-LWJGL.txt"));
    copyRegex(dir, lwjglDir.resolve("build/libs/(.*).jar"), 6);
  }

  /**
   * Only the license comes from the lwjgl3 source folder; the jars come from the deploy build
   * under build/libs/lwjgl3.
   */
  public void importLwjgl3(Path dir) {
    Path lwjgl3Dir = thirdPartyDir.resolve("lwjgl3");
    copy(dir, lwjgl3Dir.resolve("distrib/LICENSE-LWJGL3.txt"));
    for (String jar : IxleDexThirdParty.LWJGL3.getJars()) {
      copy(dir, this.deployDir.resolve("build/libs/lwjgl3/" + jar));
    }
  }

  /**
   * The JOGL license is taken once, from jogl-all, while jars matching the pattern are copied from
   * both jogl-all and gluegen-rt.
   */
  public void importJogl(Path dir) {
    Path joglAllDir = thirdPartyDir.resolve("jogamp/jogl-all");
    copy(dir, joglAllDir.resolve("src/main/resources/LICENSE-JOGL.txt"));
    copyRegex(dir, joglAllDir.resolve("build/libs/(.*).jar"), 6);

    Path gluegenRtDir = thirdPartyDir.resolve("jogamp/gluegen-rt");
    copyRegex(dir, gluegenRtDir.resolve("build/libs/(.*).jar"), 6);
  }

  public void importJsonSimple(Path dir) {
    Path jsonSimpleDir = thirdPartyDir.resolve("json_simple");
    copy(dir, jsonSimpleDir.resolve("src/main/resources/LICENSE-json_simple.txt"));
    for (String jar : IxleDexThirdParty.JSON_SIMPLE.getJars()) {
      copy(dir, this.deployDir.resolve("build/libs/json_simple/" + jar));
    }
  }

  public void importJgit(Path dir) {
    Path jgitDir = thirdPartyDir.resolve("org.eclipse.jgit");
    copy(dir, jgitDir.resolve("src/main/resources/LICENSE-jgit.txt"));
    for (String jar : IxleDexThirdParty.JGIT.getJars()) {
      copy(dir, jgitDir.resolve("build/libs/" + jar));
    }
  }

  public void importJavaEWAH(Path dir) {
    Path javaEwahDir = thirdPartyDir.resolve("JavaEWAH");
    copy(dir, javaEwahDir.resolve("src/main/resources/LICENSE-JavaEWAH.txt"));
    for (String jar : IxleDexThirdParty.JAVA_EWAH.getJars()) {
      copy(dir, javaEwahDir.resolve("build/libs/" + jar));
    }
  }

  public void importSDFont(Path dir) {
    // sd-font is one level above ixleDexDir, outside thirdPartyDir. Its archive, main source and
    // release executable are copied as they are.
    Path sdFontDir = this.ixleDexDir.resolve("../tool/sd-font");
    copy(dir, sdFontDir.resolve("SDFont.zip"));
    copy(dir, sdFontDir.resolve("src/main.cpp"));
    copy(dir, sdFontDir.resolve("bin/Release/SDFont.exe"));
  }

  /**
   * ASM jars are chosen only by the asm-*.jar pattern within the deploy build output.
   */
  public void importAsm(Path dir) {
    Path asmDir = this.deployDir.resolve("build/libs/asm");
    copyRegex(dir, asmDir.resolve("asm-(.*).jar"), 3);
  }
}
