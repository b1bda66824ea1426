/*
 * Wipes a set of library, header and project directories, then refills them with files taken from
 * bassExportDir; all of these paths come from the Bass base class. run fixes the order: clean
 * first, then native libraries, headers and .lib import libraries, so each copy lands in a freshly
 * emptied directory. Every platform shares the same twelve library base names, and only the prefix
 * and extension change; headers and .lib files keep their own lists of those names. In the
 * Tools.copy calls the target directory comes first and the source file second.
 */
package ixledex.script.bass;

import ixledex.script.tool.Tools;

public class BassImport extends Bass {

  public static void main(String[] args) {
    // The command-line arguments are ignored; main only runs the full sequence.
    new BassImport().run();
  }

  @Override
  public void run() {
    // clean must stay first, because the import steps write into the same directories it removes,
    // and running it later would delete the fresh copies.
    clean();
    importLibs();
    importHeaders();
    importVsLibs();
  }

  /**
   * Every target except headerDir and macBassLibDir goes through mkDir before rmDirRec, so a
   * missing directory is created before the removal runs. The import steps create their targets
   * again through mkDir.
   */
  private final void clean() {
    Tools.rmDirRec(Tools.mkDir(libDir.resolve("win32")));
    Tools.rmDirRec(Tools.mkDir(libDir.resolve("win64")));
    Tools.rmDirRec(Tools.mkDir(libDir.resolve("linux32")));
    Tools.rmDirRec(Tools.mkDir(libDir.resolve("linux64")));
    Tools.rmDirRec(Tools.mkDir(libDir.resolve("mac")));
    Tools.rmDirRec(Tools.mkDir(releaseLibDir.resolve("win32")));
    Tools.rmDirRec(Tools.mkDir(releaseLibDir.resolve("win64")));
    Tools.rmDirRec(Tools.mkDir(releaseLibDir.resolve("linux32")));
    Tools.rmDirRec(Tools.mkDir(releaseLibDir.resolve("linux64")));
    Tools.rmDirRec(Tools.mkDir(releaseLibDir.resolve("mac")));
    // headerDir and macBassLibDir get no prior mkDir call here; importHeaders and importLibs
    // recreate them through mkDir.
    Tools.rmDirRec(headerDir);
    Tools.rmDirRec(Tools.mkDir(vsProjectDir.resolve("lib32")));
    Tools.rmDirRec(Tools.mkDir(vsProjectDir.resolve("lib64")));
    Tools.rmDirRec(macBassLibDir);
    Tools.rmDirRec(Tools.mkDir(linuxBassLibDir));
    Tools.rmDirRec(Tools.mkDir(linux64BassLibDir));
  }

  /**
   * Windows builds use the bare names with .dll, while Linux and mac builds add the lib prefix
   * with .so or .dylib. 32-bit and mac files are read from bin and 64-bit ones from bin_x64. Each
   * file goes to both libDir and releaseLibDir, and Linux and mac files also go to their own bass
   * library directory.
   */
  private final void importLibs() {
    String[] win32 = buildLibList("", "dll");
    for (String filename : win32) {
      Tools.copy(Tools.mkDir(libDir.resolve("win32")),
          Tools.mkDir(bassExportDir.resolve("bin")).resolve(filename));
      Tools.copy(Tools.mkDir(releaseLibDir.resolve("win32")),
          Tools.mkDir(bassExportDir.resolve("bin")).resolve(filename));
    }
    // Uses the same list as win32; only the source folder bin_x64 and the win64 targets differ.
    String[] win64 = buildLibList("", "dll");
    for (String filename : win64) {
      Tools.copy(Tools.mkDir(libDir.resolve("win64")),
          Tools.mkDir(bassExportDir.resolve("bin_x64")).resolve(filename));
      Tools.copy(Tools.mkDir(releaseLibDir.resolve("win64")),
          Tools.mkDir(bassExportDir.resolve("bin_x64")).resolve(filename));
    }
    String[] linux32 = buildLibList("lib", "so");
    for (String filename : linux32) {
      Tools.copy(Tools.mkDir(libDir.resolve("linux32")),
          Tools.mkDir(bassExportDir.resolve("bin")).resolve(filename));
      Tools.copy(Tools.mkDir(releaseLibDir.resolve("linux32")),
          Tools.mkDir(bassExportDir.resolve("bin")).resolve(filename));
      Tools.copy(Tools.mkDir(linuxBassLibDir),
          Tools.mkDir(bassExportDir.resolve("bin")).resolve(filename));
    }
    String[] linux64 = buildLibList("lib", "so");
    for (String filename : linux64) {
      Tools.copy(Tools.mkDir(libDir.resolve("linux64")),
          Tools.mkDir(bassExportDir.resolve("bin_x64")).resolve(filename));
      Tools.copy(Tools.mkDir(releaseLibDir.resolve("linux64")),
          Tools.mkDir(bassExportDir.resolve("bin_x64")).resolve(filename));
      Tools.copy(Tools.mkDir(linux64BassLibDir),
          Tools.mkDir(bassExportDir.resolve("bin_x64")).resolve(filename));
    }
    String[] mac = buildLibList("lib", "dylib");
    for (String filename : mac) {
      Tools.copy(Tools.mkDir(libDir.resolve("mac")),
          Tools.mkDir(bassExportDir.resolve("bin")).resolve(filename));
      Tools.copy(Tools.mkDir(releaseLibDir.resolve("mac")),
          Tools.mkDir(bassExportDir.resolve("bin")).resolve(filename));
      Tools.copy(Tools.mkDir(macBassLibDir),
          Tools.mkDir(bassExportDir.resolve("bin")).resolve(filename));
    }
  }

  /**
   * Joins pre and post around each of the twelve base names. For example, "lib" and "so" turn
   * bass_fx into libbass_fx.so, while "" and "dll" give bass_fx.dll.
   */
  private final static String[] buildLibList(String pre, String post) {
    return new String[]{pre + "bass." + post, pre + "bass_aac." + post, pre + "bass_ac3." + post,
        pre + "bass_alac." + post, pre + "bass_fx." + post, pre + "bass_mpc." + post,
        pre + "bass_spx." + post, pre + "bassenc." + post, pre + "bassflac." + post,
        pre + "bassmidi." + post, pre + "bassmix." + post, pre + "basswv." + post};
  }

  /**
   * The twelve headers are read from bassExportDir/header and copied into headerDir.
   */
  private final void importHeaders() {
    String[] headers = {"bass.h", "bass_aac.h", "bass_ac3.h", "bass_alac.h", "bass_fx.h",
        "bass_mpc.h", "bass_spx.h", "bassenc.h", "bassflac.h", "bassmidi.h", "bassmix.h",
        "basswv.h"};
    for (String filename : headers) {
      Tools.copy(Tools.mkDir(headerDir),
          Tools.mkDir(bassExportDir.resolve("header")).resolve(filename));
    }
  }

  /**
   * Each .lib is copied twice: the 32-bit file from bassExportDir/lib into lib32, and the 64-bit
   * file from lib_x64 into lib64 under vsProjectDir.
   */
  private final void importVsLibs() {
    String[] vsLibs = {"bass.lib", "bass_aac.lib", "bass_ac3.lib", "bass_alac.lib", "bass_fx.lib",
        "bass_mpc.lib", "bass_spx.lib", "bassenc.lib", "bassflac.lib", "bassmidi.lib",
        "bassmix.lib", "basswv.lib"};
    for (String filename : vsLibs) {
      Tools.copy(Tools.mkDir(vsProjectDir.resolve("lib32")),
          Tools.mkDir(bassExportDir.resolve("lib")).resolve(filename));
      Tools.copy(Tools.mkDir(vsProjectDir.resolve("lib64")),
          Tools.mkDir(bassExportDir.resolve("lib_x64")).resolve(filename));
    }
  }
}
