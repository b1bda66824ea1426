/*
 * Plans and writes the texture files that a model's materials use, and points each material map at
 * its new file name. create builds a writer from settings and drops filtered map types from every
 * standard material. Then, for each material, it either copies source files unchanged
 * (pass-through) or turns maps into converting outputs, merging diffuse and opacity into one
 * texture when asked. Each output constructor reserves its name in the shared usedPaths and
 * usedNames sets, so the order in which maps are visited decides which name gets renamed. When
 * writing is allowed, one task per output copies its files to the destination folder on a worker,
 * and waitAsync must be called to wait for them and delete the temporary files.
 */
package com.ixledex.model.writer;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3i;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.Finder;
import com.ixledex.model.util.Utils;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureFloat;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.TaskQueue;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.util.Array;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import thirdparty.NormalMapGenerator;

/**
 * Writes the textures used by a model
 */
public class TextureWriter
{
  /**
   * Supplies the destination stream, the option string, the lzma and key values, the stream-access
   * callback and the texturesOut list that copy tasks add to.
   */
  private final ModelWriterSettings settings;

  /**
   * Resolves each file name of a map to a readable stream; a null result makes the whole map
   * unresolved.
   */
  private final Finder finder;

  /**
   * When set by -ignoreWrite, create plans nothing, so outputs stays empty and no file is written.
   */
  private final boolean ignoreWrite;

  /**
   * Length limit for output file names. Integer.MAX_VALUE means unlimited, and the constructor
   * maps any value of zero or less to it.
   */
  private final int maxSize;

  /**
   * Target file extension from -format=. "dds" or "tex" (any case) puts cube faces into one file,
   * and only "tex" also takes the lzma and key settings.
   */
  private final String format;

  /**
   * Per-axis upper bound from -maxSize=; a texture larger on any axis is shrunk to the minimum of
   * its size and the bound on every axis.
   */
  private final Vec3i maxDimensions;

  private final boolean useDefaultCompression;

  private final boolean openGlEsCompression;

  /**
   * Resizes each axis to MathFunc.nearestPowerOfTwo of its size, applied after the maxDimensions
   * clamp.
   */
  private final boolean maxPowTwo;

  /**
   * Drops the alpha channel from loaded textures of maps that are neither diffuse nor opacity.
   */
  private final boolean removeAlpha;

  /**
   * Asks create to fold an opacity map into the alpha channel of the diffuse texture of the same
   * material.
   */
  private final boolean mergeDiffuseAlpha;

  /**
   * Map types removed from every standard material before any output is planned; empty unless
   * -filters= is given.
   */
  private final Map.MapType[] filters;

  /**
   * Directory put in front of output names; applied only when file names are unlimited.
   */
  private final String prependPath;

  /**
   * Builds names from baseName and a map-type letter instead of from the source file name.
   */
  private final boolean rename;

  /**
   * Destination file name without its extension, used by rename.
   */
  private final String baseName;

  /**
   * True only when no format, size bound, alpha removal or merge is requested; then source files
   * are copied byte for byte.
   */
  private final boolean passThrough;

  /**
   * Reserved name stems (before extension); a hit makes output constructors pick another stem or
   * share the existing one.
   */
  private final HashSet<String> usedPaths;

  /**
   * Final file names handed out; with limited names a repeat throws IllegalStateException.
   */
  private final HashSet<String> usedNames;

  /**
   * Planned outputs in creation order; create searches it to reuse an output for a repeated
   * texture name.
   */
  private final Array<TextureOutput> outputs;

  /**
   * Temporary files made by getFiles calls, kept until waitAsync deletes them.
   */
  private final Array<File> tempFiles;

  /**
   * Set only for the "tex" format; forwarded to every TextureWriterParam.
   */
  private boolean lzmaCompression = false;

  /**
   * Cast to byte[] when passed to TextureWriterParam.
   */
  private Object encryptionKey = null;

  /**
   * Runs the copy tasks; the library's internal worker if it has one, otherwise a new WorkerQueue.
   */
  private final IWorker worker;

  /**
   * Collects one Boolean task per output; the Boolean tells whether every copy of that output
   * succeeded.
   */
  private final TaskQueue<Boolean> taskQueue;

  /**
   * Builds the writer, rewrites the model's maps to the planned output names and, when canWrite is
   * set, queues the copy tasks. The model is changed in place: filtered or unresolved maps are
   * removed and kept maps point at output names. Results are ready only after waitAsync.
   */
  public static TextureWriter create(final ModelWriterSettings settings, Model model, boolean canWrite, int maxSize) throws IOException
  {
    final TextureWriter writer;
    writer = new TextureWriter(settings, model.assets.getTextureFinder(), maxSize, settings.textureWriterOptions);
    // The lzma and key fields keep their defaults (false and null) for any format other than
    // "tex".
    if (writer.format != null && writer.format.equalsIgnoreCase("tex")) {
      writer.lzmaCompression = settings.lzmaCompression;
      writer.encryptionKey = settings.key;
    }

    if (!writer.ignoreWrite) {
      final AssetManager assets = model.assets;

      // List all standard materials of the model
      HashSet<MaterialStandard> standardMaterials = Utils.listMaterials(model, true);

      // Remove maps that must be filtered out
      for (final MaterialStandard material : standardMaterials) {
        // Removal goes through the map list iterator, so filtered maps disappear from the model
        // itself and not just from the output.
        final MapList maps = material.getSurfaceDefault().getMapList();
        for (Iterator<Map> iter = maps.iterator(); iter.hasNext();) {
          final Map.MapType type = iter.next().type;

          boolean contained = false;
          // Linear scan of the filter array; an empty filter array keeps every map.
          for (Map.MapType filter : writer.filters) {
            if (filter == type) {
              contained = true;
              break;
            }
          }

          if (contained) {
            iter.remove();
          }
        }
      }

      for (final MaterialStandard material : standardMaterials) {
        final SurfaceStandard surface = material.getSurfaceDefault();
        final MapList maps = surface.getMapList();
        // Pass-through: each map gets a SingleTextureOutput, whose getFiles hands back the
        // original streams.
        if (writer.passThrough) {

          for (Iterator<Map> iter = maps.iterator(); iter.hasNext();) {
            final Map map = iter.next();

            SingleTextureOutput output = null;
            {
              String textureName = map.getTextureName();
              if (textureName != null) {
                // A texture name already planned by another map reuses that output, so the file is
                // written once and both maps point at the same name.
                for (TextureOutput o : writer.outputs) {
                  if (o.getClass() != SingleTextureOutput.class) {
                    continue;
                  }

                  SingleTextureOutput sto = (SingleTextureOutput)o;
                  // Names match ignoring case, so "Wood.png" and "wood.png" share one output.
                  if (sto.sourceName.equalsIgnoreCase(textureName)) {
                    output = sto;
                    break;
                  }
                }

                if (output == null) {
                  final MapInfo mapInfo;
                  mapInfo = writer.new MapInfo(writer.finder, map);
                  // An empty sources array means some file of the map was not found, so no output
                  // is made and the map is removed below.
                  if (mapInfo.sources.length == 0) {
                    output = null;
                  } else {
                    output = writer.new SingleTextureOutput(mapInfo);
                    writer.outputs.add(output);

                    // Points the map at the new name through the asset manager, so the model
                    // refers to the written file.
                    map.setTexture(assets, output.outputName);
                  }
                } else {
                  map.setTexture(assets, output.outputName);
                }
              }
            }
            // Maps without a texture name also end here with a null output and are removed.
            if (output == null) {
              iter.remove();
            }
          }
        } else {
          // Check if diffuse and alpha textures have to be merged
          MergedAlphaTextureOutput mergedOutput = null;
          // Merging needs both a diffuse and an opacity map with texture names; if either is
          // missing, both are handled as separate maps below.
          if (writer.mergeDiffuseAlpha) {
            Map diffuse = maps.get(Map.MapType.Diffuse);
            Map opacity = maps.get(Map.MapType.Opacity);
            if (diffuse != null && diffuse.getTextureName() != null &&
                opacity != null && opacity.getTextureName() != null) {
              String diffuseName = diffuse.getTextureName();
              String opacityName = opacity.getTextureName();

              // Reuse requires the same pair of names, ignoring case; the same diffuse with
              // another opacity gets its own merged output.
              for (TextureOutput o : writer.outputs) {
                if (o.getClass() != MergedAlphaTextureOutput.class) {
                  continue;
                }

                MergedAlphaTextureOutput timo = (MergedAlphaTextureOutput)o;
                if (timo.colorName.equalsIgnoreCase(diffuseName) && timo.alphaName.equalsIgnoreCase(opacityName)) {
                  mergedOutput = timo;
                  break;
                }
              }

              if (mergedOutput == null) {
                MapInfo diffuseInfo = writer.new MapInfo(writer.finder, diffuse);
                MapInfo opacityInfo = writer.new MapInfo(writer.finder, opacity);
                // Each side must resolve to exactly one file: a cube (several files) or a missing
                // file prevents merging, and both maps then go through the per-map loop.
                if (diffuseInfo.sources.length != 1 || opacityInfo.sources.length != 1) {
                  mergedOutput = null;
                } else {
                  mergedOutput = writer.new MergedAlphaTextureOutput(diffuseInfo, opacityInfo);
                  writer.outputs.add(mergedOutput);

                  diffuse.setTexture(assets, mergedOutput.outputName);
                }
              } else {
                diffuse.setTexture(assets, mergedOutput.outputName);
              }
            }
          }

          if (mergedOutput != null) {
            // The surface now reads opacity from the diffuse alpha. Alpha test is turned on unless
            // the opacity source is judged alpha-blended, and an alpha test already forced is
            // kept.
            surface.setUseDiffuseAlpha(true);
            if (!surface.isForceAlphaTest()) {
              surface.setForceAlphaTest(TextureWriter.needsAlphaTest(mergedOutput.alphaInfo.sources[0]));
            }

            // The opacity map is removed and its asset references released, because its content
            // now lives in the merged texture.
            Map opacity = maps.remove(Map.MapType.Opacity);
            if (opacity != null) {
              opacity.unreferenceAssets();
            }
          }

          for (Iterator<Map> iter = maps.iterator(); iter.hasNext();) {
            final Map map = iter.next();

            // The diffuse map already points at the merged output and must not get a second
            // output.
            if (mergedOutput != null && map.type == Map.MapType.Diffuse) {
              continue;
            }

            // In converting mode every map, cube or not, gets a CubemapTextureOutput, because its
            // getFiles runs Source.load conversions.
            CubemapTextureOutput output = null;
            {
              String textureName = map.getTextureName();
              if (textureName != null) {
                for (TextureOutput o : writer.outputs) {
                  // Only CubemapTextureOutput entries are searched, so a merged output with the
                  // same diffuse name is never reused here.
                  if (o.getClass() != CubemapTextureOutput.class) {
                      continue;
                  }
                  CubemapTextureOutput cto = (CubemapTextureOutput)o;
                  if (cto.sourceName.equalsIgnoreCase(textureName)) {
                    output = cto;
                    break;
                  }
                }

                if (output == null) {
                  final MapInfo mapInfo;
                  mapInfo = writer.new MapInfo(writer.finder, map);
                  if (mapInfo.sources.length == 0) {
                    output = null;
                  } else {
                    output = writer.new CubemapTextureOutput(mapInfo);
                    writer.outputs.add(output);

                    map.setTexture(assets, output.outputName);
                  }
                } else {
                  map.setTexture(assets, output.outputName);
                }
              }
            }
            if (output != null) {
              // A separate opacity map can also force alpha test, judged from its first source
              // after conversion.
              if (map.type == Map.MapType.Opacity && !surface.isForceAlphaTest()) {
                surface.setForceAlphaTest(TextureWriter.needsAlphaTest(output.mapInfo.sources[0]));
              }
            } else {
              iter.remove();
            }
          }
        }
      }
    }

    // Without canWrite the plan and the renamed maps stay, but no task is queued, so nothing is
    // copied.
    if (canWrite) {
      final String to = settings.stream.getLocation();
      final TextureWriter w = writer;
      for (final TextureOutput output : writer.outputs) {
        // Runs on the worker. getFiles runs here, so any encoding for converting outputs also
        // happens off the calling thread.
        Task<Boolean> t = new Task<Boolean>((task) -> {
          boolean copied = true;
          for (OutputFile f : output.getFiles()) {
            final Stream stream = f.stream;
            final Stream output_ = new Stream(to, f.name);
            // A file that already sits at its destination is not copied onto itself.
            if (!stream.equals(output_)) {
              try {
                final OutputStream out = output_.openOut();
                // Reports the destination stream to settings before any bytes are written.
                settings.fireStreamAccess_(output_);
                try {
                  stream.copyTo(out);
                } finally {
                  out.close();
                }

                // Only destinations whose copy finished without throwing are added to texturesOut.
                settings.texturesOut.add(output_);
              } catch (Throwable e) {
                Log.printStack(e);
                copied = false;
              }
            }

            // Temporary files (delete flag set) are removed after the copy attempt, whether it
            // succeeded or not; source files from pass-through outputs have the flag clear.
            if (f.delete) {
              final File file = new File(stream.getPath());
              if (file.exists()) {
                file.delete();
              }
            }
          }
          return Boolean.valueOf(copied);
        });

        w.taskQueue.queue(t, w.worker);
      }
    }

    return writer;
  }

  /**
   * Parses the whitespace-separated option string into final fields and derives baseName and
   * passThrough. Tokens that match no option are ignored. A malformed token of a known option
   * becomes an IOException that names the unrecognized argument.
   */
  private TextureWriter(final ModelWriterSettings settings, final Finder finder, int maxSize, String twOptions) throws IOException
  {
    this.settings = settings;
    this.finder = finder;
    // Example: maxSize 0 or -1 becomes Integer.MAX_VALUE, so names are never truncated.
    this.maxSize = (maxSize <= 0) ? Integer.MAX_VALUE : maxSize;

    // Worker used to process textures
    IWorker ww = IxleDex.get().getInternalWorker();
    this.worker = (ww != null) ? ww : new WorkerQueue();

    this.taskQueue = new TaskQueue<>();

    boolean ignoreWrite = false;
    boolean maxPowTwo = false;
    Vec3i maxDimensions = null;
    Map.MapType[] filters = new Map.MapType[0];
    String format = null;
    boolean useDefaultCompression = false;
    boolean openGlEsCompression = false;
    boolean removeAlpha = false;
    boolean mergeDiffuseAlpha = false;
    String prependPath = null;
    boolean rename = false;

    if (twOptions != null) {
      // Parse the options
      final StringTokenizer strTokenizer = new StringTokenizer(twOptions);
      while (strTokenizer.hasMoreTokens()) {
        final String argument = strTokenizer.nextToken();

        try {
          if (argument.equals("-ignoreWrite")) {
            ignoreWrite = true;
          } else if (argument.startsWith("-maxSize=")) {
            // Skips the 9 characters of "-maxSize=": "-maxSize=512x256" gives (512, 256, 1), and
            // "-maxSize=64x64x8" gives depth 8. A missing height or a non-number throws and
            // becomes an IOException.
            final String maxSizeAsString = argument.substring(9);

            final StringTokenizer tokenizer = new StringTokenizer(maxSizeAsString, "x");
            final int x = Integer.parseInt(tokenizer.nextToken());
            final int y = Integer.parseInt(tokenizer.nextToken());
            final int z = tokenizer.hasMoreTokens() ? Integer.parseInt(tokenizer.nextToken()) : 1;

            maxDimensions = new Vec3i(x, y, z);
          } else if (argument.equals("-defaultCompression")) {
            useDefaultCompression = true;
          } else if (argument.equals("-openglEsCompression")) {
            openGlEsCompression = true;
          } else if (argument.equals("-maxPowTwo")) {
            maxPowTwo = true;
          } else if (argument.startsWith("-filters=")) {
            // Skips the 9 characters of "-filters=": "-filters=Normal|Height" removes Normal and
            // Height maps. Names must match MapType constants exactly, and an unknown name throws
            // and becomes an IOException.
            final String filtersAsString = argument.substring(9);

            final StringTokenizer tokenizer = new StringTokenizer(filtersAsString, "|");
            final Array<Map.MapType> mapTypes = new Array<Map.MapType>();
            while (tokenizer.hasMoreTokens()) {
              final Map.MapType type = Map.MapType.valueOf(tokenizer.nextToken());
              if (type != null) {
                mapTypes.add(type);
              }
            }
            filters = new Map.MapType[mapTypes.size()];
            mapTypes.toArray(filters);
          } else if (argument.startsWith("-format=")) {
            // Skips the 8 characters of "-format="; the rest is used as the output extension as
            // written.
            format = argument.substring(8);
          } else if (argument.startsWith("-removeAlpha=")) {
            // Skips the 13 characters of "-removeAlpha="; any value except exactly "off" turns the
            // option on.
            final String value = argument.substring(13);
            removeAlpha = !value.equals("off");
          } else if (argument.startsWith("-mergeDiffuseAlpha=")) {
            // Skips the 19 characters of "-mergeDiffuseAlpha="; as above, only "off" leaves it
            // disabled.
            final String value = argument.substring(19);
            mergeDiffuseAlpha = !value.equals("off");
          } else if (argument.startsWith("-prependPath=")) {
            // Skips the 13 characters of "-prependPath=".
            prependPath = argument.substring(13);
          } else if (argument.startsWith("-rename")) {
            rename = true;
          }
        } catch (Throwable e) {
          throw ParserUtils.toIOException("Unrecognized argument", e);
        }
      }
    }

    // Strips the extension and its dot: destination "scene.obj" gives baseName "scene"; a name
    // without extension stays whole.
    String baseName = settings.stream.getName();
    {
      String ext = settings.stream.getExtension();
      if (ext.length() > 0) {
        baseName = baseName.substring(0, baseName.length() - ext.length() - 1);
      }
    }

    this.ignoreWrite = ignoreWrite;
    this.maxPowTwo = maxPowTwo;
    this.maxDimensions = (maxDimensions != null) ? maxDimensions.clone() : null;
    this.format = format;
    this.removeAlpha = removeAlpha;
    this.mergeDiffuseAlpha = mergeDiffuseAlpha;
    this.filters = filters;
    this.useDefaultCompression = useDefaultCompression;
    this.openGlEsCompression = openGlEsCompression;
    this.prependPath = prependPath;
    this.rename = rename;
    this.baseName = baseName;

    this.usedPaths = new HashSet<String>();
    this.usedNames = new HashSet<String>();
    this.outputs = new Array<TextureOutput>();
    this.tempFiles = new Array<File>();

    // Pass-through must be decided last because it reads the fields assigned above.
    this.passThrough = (this.format == null) &&
                       (this.maxDimensions == null) &&
                       !this.removeAlpha &&
                       !this.mergeDiffuseAlpha;
  }

  /**
   * Blocks until every queued copy task has finished, then deletes the temporary files recorded by
   * createTempFile and forgets them. Call it once create's tasks are no longer needed in flight.
   */
  public final void waitAsync()
  {
    this.taskQueue.waitQueueEmpty();

    for (int i = 0; i < this.tempFiles.size(); i++) {
      this.tempFiles.get(i).delete();
    }
    this.tempFiles.clear();
  }

  /**
   * Maps each output file name to its stream; a name produced twice keeps the later stream.
   * Converting outputs encode again into new temporary files on each call, and these are removed
   * only by a later waitAsync.
   */
  public final Iterable<java.util.Map.Entry<String, Stream>> getTextures()
  {
    HashMap<String, Stream> result = new HashMap<>();

    for (TextureOutput output : this.outputs) {
      for (OutputFile file : output.getFiles()) {
        result.put(file.name, file.stream);
      }
    }

    return result.entrySet();
  }

  /**
   * Loads the source with the writer's conversions; a texture that cannot be read gives false.
   * Otherwise alpha test is wanted for any alpha mode from getAlphaMode(5) other than AlphaBlend.
   */
  private static boolean needsAlphaTest(Source source)
  {
    final ITexture texture = source.load();
    if (texture == null) {
      return false;
    } else {
      return texture.getAlphaMode(5) != TextureID.AlphaMode.AlphaBlend;
    }
  }

  /**
   * Shortens a name to maxSize characters; the parameter shadows the field, which is only checked
   * for the unlimited case. Without rename it keeps the start: "longtexture" at 8 gives
   * "longtext". With rename it cuts the excess just before the first '-', keeping the suffix:
   * "scene-d-0" at 7 has excess 2 and becomes "sce" + "-d-0" = "sce-d-0".
   */
  private final String truncateName(String name, int maxSize)
  {
    if (this.maxSize == Integer.MAX_VALUE) {
      return name;
    } else {
      int maxChar = name.length() - maxSize;
      if (maxChar > 0) {
        if (rename) {
          final int minus = name.indexOf("-");
          name = name.substring(0, minus - maxChar) + name.substring(minus, name.length());
        } else {
          name = name.substring(0, maxSize);
        }
      }
      return name;
    }
  }

  /**
   * Create temporary output file with a name starting like sourceName
   */
  private final File createTempFile(String sourceName)
  {
    // Example: source "a.dds" gives suffix ".dds" and prefix "a", and the prefix is padded with
    // two random digits 0 to 8 up to three characters. The suffix counts its dot, so ".x" gets one
    // digit.
    Stream tempStream = new Stream(sourceName);
    String suffix = "." + tempStream.getExtension();
    String prefix = tempStream.getName().substring(0, tempStream.getName().length() - suffix.length());

    while (prefix.length() < 3) {
      prefix += (int)(Math.random() * 9.0);
    }

    while (suffix.length() < 3) {
      suffix += (int)(Math.random() * 9.0);
    }

    try {
      File result = ParserUtils.createTempFile(prefix, suffix).toFile();
      // Recorded so waitAsync deletes it. A failure is logged and returns null, and callers then
      // skip that file.
      this.tempFiles.add(result);
      return result;
    } catch (Exception e) {
      Log.printStack(e);
      return null;
    }
  }

  /**
   * Plans the output name for one map and gives each of its sources a final file name, reserving
   * both in the writer's shared sets. As a plain output it writes the source streams unchanged,
   * which is what pass-through needs.
   */
  @SuppressWarnings({"unused"})
  class SingleTextureOutput implements TextureOutput
  {
    protected final String sourceName;

    protected final String outputName;

    protected final MapInfo mapInfo;

    public SingleTextureOutput(MapInfo mapInfo)
    {
      this.sourceName = mapInfo.textureName;
      this.mapInfo = mapInfo;

      String outputName = this.sourceName; // relative map name
      // In pass-through, when the opened stream resolves to an underlying stream with a different
      // extension, the output name takes that extension so the copied bytes match their name.
      // Errors are only logged, and the stream is always closed.
      if (TextureWriter.this.passThrough) {
        Stream s = mapInfo.sources[0].stream;
        try {
          s.open(true);
          Stream rs = s.getRealStream();
          if (rs != null) {
            String e1 = s.getExtension();
            String e2 = rs.getExtension();
            if (!e1.equalsIgnoreCase(e2)) {
              outputName = new Stream(outputName).withExtension(e2).getPath();
            }
          }
        } catch (Throwable e) {
          Log.printStack(e);
        } finally {
          s.close();
        }
      }

      boolean formatDDS = TextureWriter.this.format != null && (TextureWriter.this.format.equalsIgnoreCase("dds") ||
                                                                TextureWriter.this.format.equalsIgnoreCase("tex"));
      final Map.MapType type = mapInfo.type;
      // Cube conversion to one file happens only in converting mode with a DDS-like format; other
      // cubes stay six separate files.
      final boolean convertCube = !TextureWriter.this.passThrough && mapInfo.isCube && formatDDS;
      final boolean convertNormal = !TextureWriter.this.passThrough;

      int index = 0;
      int maxSize;

      final Stream sourceStream = new Stream(outputName);
      final String baseName;
      String locationToPrepend = null;
      {
        // Splits "tex/wood.png" into location "tex", kept to put back later, and working name
        // "wood.png".
        final String tempName;
        final String cat = sourceStream.getLocation();
        if (cat.length() > 0) {
          locationToPrepend = cat;
          tempName = sourceStream.getName();
        } else {
          tempName = outputName;
        }
        baseName = tempName;
      }

      String mapTag = null;
      String ext = null;
      boolean writeName = false;
      String name = baseName;
      // "#CUBE#" and "#DOT3#" are six-character tags. A converted cube drops its tag for the "_c3"
      // stem suffix; otherwise the tag is kept after the extension. A DOT3 tag checked second can
      // overwrite ext or mapTag.
      if (name.endsWith("#CUBE#")) {
        name = name.substring(0, name.length() - 6);
        if (convertCube) {
          ext = "_c3";
        } else {
          mapTag = "#CUBE#";
        }
      }

      if (name.endsWith("#DOT3#")) {
        name = name.substring(0, name.length() - 6);
        if (convertNormal) {
          ext = "_n";
        } else {
          mapTag = "#DOT3#";
        }
      }

      // The extension comes from the name with its tags removed, so "wood.png#DOT3#" gives "png".
      // outputName is reused from here on to hold only ".ext" plus any kept tag.
      final String sourceExtension = new Stream(name).getExtension();
      outputName = ".";
      if (TextureWriter.this.format != null) {
        outputName += TextureWriter.this.format;
      } else {
        outputName += sourceExtension;
      }
      if (mapTag != null) {
        outputName += mapTag;
      }

      // Length left for the stem: with limit 12 and ".dds" the stem may have 8 characters.
      maxSize = TextureWriter.this.maxSize - outputName.length();

      String uniqueName;
      // Example: baseName "scene" and a Normal map give "scene-n-0"; index is 1 afterwards for the
      // collision loop. Map types not listed make construction throw.
      if (TextureWriter.this.rename) {
        {
          StringBuilder sb = new StringBuilder();

          String name_ = TextureWriter.this.baseName;

          String tex;
          switch (type) {
            case Diffuse:
            case Diffuse2:
              tex = "d";
              break;
            case Height:
              tex = "h";
              break;
            case Normal:
              tex = "n";
              break;
            case Opacity:
              tex = "a";
              break;
            case Reflect:
            case Refract:
              tex = "env";
              break;
            case Specular:
              tex = "s";
              break;
            case Emission:
              tex = "e";
              break;
            case Lightmap:
              tex = "l";
              break;
            default:
              throw new RuntimeException();
          }
          sb.append(name_ + "-" + tex).append("-");
          index++;
          sb.append(0);

          uniqueName = sb.toString();
        }

        writeName = true;
      } else {
        // Removes the extension and its dot: "wood.png" gives "wood", and with "_n" it gives
        // "wood_n". A suffix sets writeName, so a collision gets renamed instead of shared.
        uniqueName = name.substring(0, name.length() - sourceExtension.length() - 1);
        if (ext != null) {
          uniqueName += ext;
          writeName = true;
        }
      }
      // With limited names writeName becomes true only if the stem had to be shortened. Location
      // and prependPath are not applied in this mode.
      if (TextureWriter.this.maxSize != Integer.MAX_VALUE) {
        writeName = uniqueName.length() > maxSize;
        uniqueName = TextureWriter.this.truncateName(uniqueName, maxSize);
      } else {
        if (locationToPrepend != null) {
          uniqueName = new Stream(locationToPrepend, uniqueName).getPath();
        }
        if (TextureWriter.this.prependPath != null) {
          uniqueName = new Stream(TextureWriter.this.prependPath, uniqueName).getPath();
        }
      }

      // On a collision, rename replaces the counter after the last '-': "scene-n-0" becomes
      // "scene-n-1", then "-2". Without rename and writeName, the stem is shared as it is.
      // Otherwise the last character is replaced by the counter: "wood_n" becomes "wood_0", then
      // "wood_1".
      while (TextureWriter.this.usedPaths.contains(uniqueName)) {
        if (TextureWriter.this.rename) {
          int lastMinus = uniqueName.lastIndexOf("-");
          uniqueName = TextureWriter.this.truncateName(uniqueName.substring(0, lastMinus + 1) + index, maxSize);
          index++;
          continue;
        }
        if (!writeName) {
          break;
        }

        // Change name
        uniqueName = uniqueName.substring(0, uniqueName.length() - 1) + (index++);
      }
      // Add texture path to avoid multiple import
      TextureWriter.this.usedPaths.add(uniqueName);
      // Concatenate texture path and extension
      this.outputName = uniqueName + outputName;

      // A cube name must resolve to exactly six files; any other count throws.
      if (mapInfo.isCube) {
        if (mapInfo.sources.length != 6) {
          throw new IllegalStateException();
        }

        // Only the file name with tags removed is recorded on mapInfo. A non-null
        // mapInfo.outputName is what makes CubemapTextureOutput write the six faces as one cube
        // file.
        if (formatDDS) {
          // Cube faces are written into a single file
          String json;
          {
            String os2 = this.outputName;
            if (os2.endsWith("#CUBE#")) {
              os2 = os2.substring(0, os2.length() - 6);
            }

            if (os2.endsWith("#DOT3#")) {
              os2 = os2.substring(0, os2.length() - 6);
            }

            Stream temp2 = new Stream(os2);
            String temp = temp2.getName();
            json = temp;
          }

          // A repeated final file name is fatal only when names are limited; otherwise it is
          // recorded again without error.
          if (TextureWriter.this.maxSize != Integer.MAX_VALUE && TextureWriter.this.usedNames.contains(json)) {
            throw new IllegalStateException();
          }
          TextureWriter.this.usedNames.add(json);

          mapInfo.outputName = json;
        } else {
          // Drops the trailing six-character tag. Then each face i gets
          // TextureList.CUBEMAP_SUFFIXE[i] inserted before the extension, so "sky.png" becomes
          // "sky" + suffix + ".png".
          final String os_ = this.outputName.substring(0, this.outputName.length() - 6);
          for (int i = 0; i < 6; i++) {
            Stream temp2 = new Stream(os_);
            String extension = temp2.getExtension();
            String os2 = os_.substring(0, os_.length() - extension.length() - 1);
            os2 += TextureList.CUBEMAP_SUFFIXE[i] + "." + extension;

            String json;
            {
              if (os2.endsWith("#CUBE#")) {
                os2 = os2.substring(0, os2.length() - 6);
              }
              
              if (os2.endsWith("#DOT3#")) {
                os2 = os2.substring(0, os2.length() - 6);
              }

              String temp = new Stream(os2).getName();
              json = temp;
            }

            if (TextureWriter.this.maxSize != Integer.MAX_VALUE && TextureWriter.this.usedNames.contains(json)) {
              throw new IllegalStateException();
            }
            TextureWriter.this.usedNames.add(json);

            mapInfo.sources[i].outputName = json;
          }
        }
      } else {
        // Any non-cube map must resolve to exactly one file.
        if (mapInfo.sources.length != 1) {
          throw new IllegalStateException();
        }

        // The final file name drops tags and directory, so "tex/wood_n.dds" is stored on the
        // source as "wood_n.dds".
        String json;
        {
          String os2 = this.outputName;
          if (os2.endsWith("#CUBE#")) {
            os2 = os2.substring(0, os2.length() - 6);
          }

          if (os2.endsWith("#DOT3#")) {
            os2 = os2.substring(0, os2.length() - 6);
          }

          String temp = new Stream(os2).getName();
          json = temp;
        }

        if (TextureWriter.this.maxSize != Integer.MAX_VALUE && TextureWriter.this.usedNames.contains(json)) {
          throw new IllegalStateException();
        }
        TextureWriter.this.usedNames.add(json);

        mapInfo.sources[0].outputName = json;
      }
    }

    @Override
    public Array<OutputFile> getFiles()
    {
      // Returns the original streams with the delete flag clear, so copying never deletes source
      // files.
      final Array<OutputFile> result = new Array<OutputFile>();
      for (int i = 0; i < this.mapInfo.sources.length; i++) {
        final Source source = this.mapInfo.sources[i];
        result.add(new OutputFile(source.outputName, source.stream, false));
      }
      return result;
    }
  }

  /**
   * Output used for every map in converting mode. Its getFiles loads each source through
   * Source.load and encodes it into a temporary file named after the planned output.
   */
  class CubemapTextureOutput extends SingleTextureOutput
  {
    public CubemapTextureOutput(MapInfo mapInfo)
    {
      super(mapInfo);
    }

    @Override
    public final Array<OutputFile> getFiles()
    {
      final TextureIO io = TextureIO.get();
      final Array<OutputFile> result = new Array<OutputFile>();

      // Set only for cubes in a DDS-like format: all six loaded faces are combined by
      // TextureUtils.cubemap into one texture and one file.
      if (this.mapInfo.outputName != null) {
        final ITexture[] textures = new ITexture[6];
        for (int i = 0; i < this.mapInfo.sources.length; i++) {
          textures[i] = this.mapInfo.sources[i].load();
        }
        final ITexture cubemap = TextureUtils.cubemap(textures);

        // If the temporary file cannot be made, the list is empty and the copy task copies nothing
        // for this output.
        final File tempFile = TextureWriter.this.createTempFile(this.mapInfo.outputName);
        if (tempFile == null) {
          return result;
        }

        final Stream locStream = new Stream(tempFile.getAbsolutePath());
        final TextureWriterParam param;

        {
          param = new TextureWriterParam(locStream);
          param.useDefaultCompression = TextureWriter.this.useDefaultCompression;
          param.openGLEsCompression = TextureWriter.this.openGlEsCompression;
          param.useLzmaCompression = TextureWriter.this.lzmaCompression;
          param.encryptionKey = (byte[])TextureWriter.this.encryptionKey;
          // Normal maps are written with the ATI2 DDS format; other maps use the writer's default
          // choice.
          if (this.mapInfo.isNormal) {
            param.ddsFormat = Dds.DdsFormat.ATI2;
          }
        }

        try {
          io.writeTexture(param, cubemap);
        } catch (IOException e) {
          Log.printStack(e);
          return result;
        }

        // Marked for deletion so the copy task removes the temporary file after copying it.
        result.add(new OutputFile(this.mapInfo.outputName, locStream, true));
      } else {
        // Each source is encoded on its own; a face or texture whose temp file or write fails is
        // skipped, and the others are still returned.
        for (int i = 0; i < this.mapInfo.sources.length; i++) {
          final Source source = this.mapInfo.sources[i];
          final ITexture texture = source.load();

          final File tempFile = TextureWriter.this.createTempFile(source.outputName);
          if (tempFile == null) {
            continue;
          }

          final Stream locStream = new Stream(tempFile.getAbsolutePath());
          final TextureWriterParam param;

          {
            param = new TextureWriterParam(locStream);
            param.useDefaultCompression = TextureWriter.this.useDefaultCompression;
            param.openGLEsCompression = TextureWriter.this.openGlEsCompression;
            param.useLzmaCompression = TextureWriter.this.lzmaCompression;
            param.encryptionKey = (byte[])TextureWriter.this.encryptionKey;
            if (this.mapInfo.isNormal) {
              param.ddsFormat = Dds.DdsFormat.ATI2;
            }
          }

          try {
            io.writeTexture(param, texture);
          } catch (IOException e) {
            Log.printStack(e);
            continue;
          }

          result.add(new OutputFile(source.outputName, locStream, true));
        }
      }

      return result;
    }
  }

  /**
   * Output that combines one diffuse texture and one opacity texture into a single image with
   * alpha. The constructor plans the name the same way as SingleTextureOutput, and getFiles does
   * the image work.
   */
  class MergedAlphaTextureOutput implements TextureOutput
  {
    final String colorName;

    final String alphaName;

    final String outputName;

    private String uniqueName;

    private MapInfo colorInfo;

    final MapInfo alphaInfo;

    public MergedAlphaTextureOutput(MapInfo color, MapInfo alpha)
    {
      this.colorName = color.textureName;
      this.alphaName = alpha.textureName;
      this.colorInfo = color;
      this.alphaInfo = alpha;

      String outputName = this.colorName; // relative map name

      // Fixed as Diffuse, so with rename the name always carries the "d" letter.
      final Map.MapType type = Map.MapType.Diffuse;
      // Merged pairs are never cubes, because create requires one file per side.
      final boolean convertCube = false;
      final boolean convertNormal = !TextureWriter.this.passThrough;

      int index = 0;
      int maxSize;

      final String baseName;
      final Stream sourceStream = new Stream(outputName);
      String locationToPrepend = null;
      {
        final String tempName;
        final String cat = sourceStream.getLocation();
        if (cat.length() > 0) {
          locationToPrepend = cat;
          tempName = sourceStream.getName();
        } else {
          tempName = outputName;
        }
        baseName = tempName;
      }

      boolean writeName = false;
      String name = baseName;

      String mapTag = null;
      String ext = null;
      if (name.endsWith("#CUBE#")) {
        name = name.substring(0, name.length() - 6);
        if (convertCube) {
          ext = "_c3";
        } else {
          mapTag = "#CUBE#";
        }
      }
      if (name.endsWith("#DOT3#")) {
        name = name.substring(0, name.length() - 6);
        if (convertNormal) {
          ext = "_n";
        } else {
          mapTag = "#DOT3#";
        }
      }
      // Tag the name of the merged diffuse and alpha texture
      if (ext != null) {
        ext += "da";
      } else {
        ext = "_da";
      }

      final String sourceExtension = new Stream(name).getExtension();
      outputName = ".";
      if (TextureWriter.this.format != null) {
        outputName += TextureWriter.this.format;
      } else {
        outputName += sourceExtension;
      }
      if (mapTag != null) {
        outputName += mapTag;
      }

      maxSize = TextureWriter.this.maxSize - outputName.length();

      String uniqueName;
      if (TextureWriter.this.rename) {
        {
          StringBuilder sb = new StringBuilder();

          String name_ = TextureWriter.this.baseName;

          String tex;
          switch (type) {
            case Diffuse:
            case Diffuse2:
              tex = "d";
              break;
            case Height:
              tex = "h";
              break;
            case Normal:
              tex = "n";
              break;
            case Opacity:
              tex = "a";
              break;
            case Reflect:
            case Refract:
              tex = "env";
              break;
            case Specular:
              tex = "s";
              break;
            case Emission:
              tex = "e";
              break;
            case Lightmap:
              tex = "l";
              break;
            default:
              throw new RuntimeException();
          }
          sb.append(name_ + "-" + tex).append("-");
          index++;
          sb.append(0);

          uniqueName = sb.toString();
        }

        writeName = true;
      } else {
        uniqueName = name.substring(0, name.length() - sourceExtension.length() - 1);
        if (ext != null) {
          uniqueName += ext;
          writeName = true;
        }
      }
      if (TextureWriter.this.maxSize != Integer.MAX_VALUE) {
        writeName = uniqueName.length() > maxSize;
        uniqueName = TextureWriter.this.truncateName(uniqueName, maxSize);
      } else {
        if (locationToPrepend != null) {
          uniqueName = new Stream(locationToPrepend, uniqueName).getPath();
        }
        if (TextureWriter.this.prependPath != null) {
          uniqueName = new Stream(TextureWriter.this.prependPath, uniqueName).getPath();
        }
      }

      while (TextureWriter.this.usedPaths.contains(uniqueName)) {
        if (TextureWriter.this.rename) {
          int lastMinus = uniqueName.lastIndexOf("-");
          uniqueName = TextureWriter.this.truncateName(uniqueName.substring(0, lastMinus + 1) + index, maxSize);
          index++;
          continue;
        }
        if (!writeName) {
          break;
        }

        // Change name
        uniqueName = uniqueName.substring(0, uniqueName.length() - 1) + (index++);
      }
      // Add texture path to avoid multiple import
      TextureWriter.this.usedPaths.add(uniqueName);
      // Concatenate texture path and extension
      this.outputName = uniqueName + outputName;

      String json;
      {
        String os2 = this.outputName;
        if (os2.endsWith("#CUBE#")) {
          os2 = os2.substring(0, os2.length() - 6);
        }

        if (os2.endsWith("#DOT3#")) {
          os2 = os2.substring(0, os2.length() - 6);
        }

        String temp = new Stream(os2).getName();
        json = temp;
      }

      if (TextureWriter.this.maxSize != Integer.MAX_VALUE && TextureWriter.this.usedNames.contains(json)) {
        throw new IllegalStateException();
      }
      TextureWriter.this.usedNames.add(json);

      // Holds the final file name; used both for the temporary file prefix and as the written
      // name.
      this.uniqueName = json;
    }

    @Override
    public final Array<OutputFile> getFiles()
    {
      final Array<OutputFile> result = new Array<OutputFile>();

      final TextureIO io = TextureIO.get();
      // Reads both files directly instead of through Source.load, so only the size limits below
      // are applied. If either cannot be read, nothing is produced.
      final ITexture colorSrc = io.readTexture(this.colorInfo.sources[0].stream);
      final ITexture alphaSrc = io.readTexture(this.alphaInfo.sources[0].stream);
      if (colorSrc == null || alphaSrc == null) {
        return result;
      }

      // Adds an alpha channel when the colour texture has none, so there is a channel to receive
      // the opacity.
      ITexture texture = colorSrc.hasAlpha() ? colorSrc : TextureUtils.addAlphaChannel(colorSrc);
      {
        if (TextureWriter.this.maxDimensions != null) {
          if (texture.getWidth() > TextureWriter.this.maxDimensions.x ||
              texture.getHeight() > TextureWriter.this.maxDimensions.y ||
              texture.getDepth() > TextureWriter.this.maxDimensions.z) {
            texture = TextureUtils.resize(
                texture, MathFunc.min(texture.getWidth(), TextureWriter.this.maxDimensions.x),
                         MathFunc.min(texture.getHeight(), TextureWriter.this.maxDimensions.y),
                         MathFunc.min(texture.getDepth(), TextureWriter.this.maxDimensions.z));
          }
        }
        // Same power-of-two step as Source.load, applied after the clamp.
        if (TextureWriter.this.maxPowTwo) {
          int width = MathFunc.nearestPowerOfTwo(texture.getWidth());
          int height = MathFunc.nearestPowerOfTwo(texture.getHeight());
          int depth = MathFunc.nearestPowerOfTwo(texture.getDepth());

          if (width != texture.getWidth() || height != texture.getHeight() || depth != texture.getDepth()) {
            texture = TextureUtils.resize(texture, width, height, depth);
          }
        }
      }
      // The opacity texture is resized to the final colour width, height and depth before copyRToA
      // combines it with the colour texture.
      TextureUtils.copyRToA(texture, TextureUtils.resize(alphaSrc, texture.getWidth(), texture.getHeight(), texture.getDepth()));

      final File tempFile = TextureWriter.this.createTempFile(this.uniqueName);
      if (tempFile == null) {
        return result;
      }

      final Stream locStream = new Stream(tempFile.getAbsolutePath());
      final TextureWriterParam param;

      {
        param = new TextureWriterParam(locStream);
        param.useDefaultCompression = TextureWriter.this.useDefaultCompression;
        param.openGLEsCompression = TextureWriter.this.openGlEsCompression;
        param.useLzmaCompression = TextureWriter.this.lzmaCompression;
        // No ATI2 override here; merged output is always a diffuse texture.
        param.encryptionKey = (byte[])TextureWriter.this.encryptionKey;
      }

      try {
        TextureIO.get().writeTexture(param, texture);
      } catch (IOException e) {
        Log.printStack(e);
        return result;
      }

      result.add(new OutputFile(this.uniqueName, locStream, true));

      return result;
    }
  }

  /**
   * One file of a map (a single texture or one cube face) plus the name it is written under.
   */
  @SuppressWarnings({"unused"})
  final class Source
  {
    final Stream stream;

    // Set when the map name carries the "#DOT3#" tag; load then converts the texture as its last
    // step.
    private boolean dot3;

    // Filled in by the output constructor; stays null for cube faces written as one file.
    String outputName;

    private MapInfo mapInfo;

    private TextureWriter owner;

    public Source(MapInfo mapInfo, final Stream stream, boolean dot3)
    {
      owner = TextureWriter.this;

      this.mapInfo = mapInfo;

      this.stream = stream;
      this.dot3 = dot3;
    }

    /**
     * Loads the texture and applies the writer's conversions
     * @return the converted texture
     */
    public final ITexture load()
    {
      // Order matters: read, clamp to maxDimensions, power-of-two, height channel reduction, alpha
      // removal, then dot3 conversion on the resized image. Returns null when the stream cannot be
      // read.
      ITexture texture = TextureIO.get().readTexture(this.stream);
      if (texture == null) {
        return null;
      }

      // Example: 2048x1024x1 with bound 1024x1024x1 becomes 1024x1024x1; a texture within bounds
      // is not touched.
      if (owner.maxDimensions != null) {
        if (texture.getWidth() > owner.maxDimensions.x || texture.getHeight() > owner.maxDimensions.y || texture.getDepth() > owner.maxDimensions.z) {
          texture = TextureUtils.resize(
              texture, MathFunc.min(texture.getWidth(), owner.maxDimensions.x),
                       MathFunc.min(texture.getHeight(), owner.maxDimensions.y),
                       MathFunc.min(texture.getDepth(), owner.maxDimensions.z));
        }
      }
      if (owner.maxPowTwo) {
        int width = MathFunc.nearestPowerOfTwo(texture.getWidth());
        int height = MathFunc.nearestPowerOfTwo(texture.getHeight());
        int depth = MathFunc.nearestPowerOfTwo(texture.getDepth());

        if (width != texture.getWidth() || height != texture.getHeight() || depth != texture.getDepth()) {
          texture = TextureUtils.resize(texture, width, height, depth);
        }
      }

      // Height maps keep at most two channels: three become one and four become two, with
      // different reduce flags.
      if (mapInfo.isHeight) {
        if (texture.getNumChannels() > 2) {
          switch (texture.getNumChannels()) {
            case 3:
              texture = TextureUtils.reduce(texture, 1, true);
              break;
            case 4:
              texture = TextureUtils.reduce(texture, 2, false);
              break;
          }
        }
      }

      // Two channels become one and four become three; float (HDR) textures keep all four
      // channels. Diffuse and opacity maps are never stripped.
      if (owner.removeAlpha && !this.mapInfo.diffuseOrOpacity && texture.hasAlpha()) {
        boolean isHDR = texture instanceof TextureFloat;
        switch (texture.getNumChannels()) {
          case 2:
            texture = TextureUtils.reduce(texture, 1, true);
            break;
          case 4:
            if (!isHDR) {
              texture = TextureUtils.reduce(texture, 3, true);
            }
            break;
        }
      }

      if (this.dot3) {
        texture = NormalMapGenerator.convertToDot3(texture, 0, false);
      }

      return texture;
    }
  }

  /**
   * Resolves a map's texture name into its source files and records the map flags that loading and
   * naming depend on. The caller must pass a map whose texture name is not null.
   */
  @SuppressWarnings({"unused"})
  final class MapInfo
  {
    final String textureName;

    final boolean diffuseOrOpacity;

    final boolean isHeight;

    final boolean isCube;

    final boolean isNormal;

    final Map.MapType type;

    final Source[] sources;

    String outputName;

    public MapInfo(Finder finder, Map map)
    {
      this.type = map.type;

      this.textureName = map.getTextureName();
      this.diffuseOrOpacity = (map.type == Map.MapType.Diffuse || map.type == Map.MapType.Opacity);
      this.isHeight = (map.type == Map.MapType.Height);
      // Cube and DOT3 status come only from the name tags, not from the file contents.
      this.isCube = this.textureName.endsWith("#CUBE#");
      this.isNormal = (map.type == Map.MapType.Normal);
      final boolean dot3 = this.textureName.endsWith("#DOT3#");

      final Array<Source> parts = new Array<Source>();
      // A name may expand to several files (six for a cube). If any file is missing, all parts are
      // dropped, so sources is empty and create removes the map.
      for (String fileName : TextureList.mapNameToFileName(this.textureName)) {
        Stream stream = finder.find(fileName);
        if (stream == null) {
          Log.printf("Map does not exists: %s\n", fileName);
          parts.clear();
          break;
        }
        parts.add(new Source(this, stream, dot3));
      }

      this.sources = new Source[parts.size()];
      parts.toArray(this.sources);

      // Set later only for cubes written into one DDS-like file.
      this.outputName = null;
    }
  }

  /**
   * One file to copy: its destination name relative to the output folder, the stream to read, and
   * whether that stream is a temporary file to delete afterwards.
   */
  static final class OutputFile
  {
    final String name;

    final Stream stream;

    final boolean delete;

    public OutputFile(String name, Stream stream, boolean deleteAfter)
    {
      this.name = name;
      this.stream = stream;
      this.delete = deleteAfter;
    }
  }

  /**
   * Lists the files an output produces; implementations may do the whole load, convert and encode
   * work inside each call.
   */
  interface TextureOutput
  {
    Array<OutputFile> getFiles();
  }
}
