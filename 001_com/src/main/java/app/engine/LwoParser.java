/*
 * Parses one chunked mesh form into an LwoFormReader: readMesh walks the form's top-level chunks
 * and dispatches each, by its four-character id, to a helper that fills layers, clips, surfaces,
 * polygon groups, tags and vertex maps. The current layer is shared state across iterations. LAYR
 * starts a new layer, and chunks that need one create it on demand through ensureLayer. PTAG, VMAP
 * and VMAD only attach to what earlier chunks built, so chunk order in the stream decides what is
 * kept. Every loop compares a chunk's consumed count with its size, and endChunk drains a child
 * and credits it to its parent; ids that match no enum constant become UNKNOWN and are skipped.
 */
package app.engine;

import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;

/**
 * Both public fields must be set before readMesh runs, since every read goes through reader and
 * fileName is handed to the new form.
 */
public final class LwoParser {
   public IffReader reader;
   public String fileName;

   /**
    * Reads child chunks until formChunk.consumed reaches its size and returns a form whose layers
    * list holds one layer per LAYR chunk, plus one implicit layer when layer-bound data comes
    * before any LAYR. The for-update calls endChunk after every case, so a case may stop reading
    * part way and the rest of that child is still skipped.
    */
   public final LwoFormReader readMesh(IffReader.IffChunk formChunk) throws IOException {
      LwoFormReader form = new LwoFormReader(this.fileName);
      LwoLoader.LayerNode layer = null;

      IffReader.IffChunk chunk;
      for(; formChunk.consumed < formChunk.size; endChunk(formChunk, chunk)) {
         // Top-level children are read with readFileHeader, while the nested readers below use
         // readChunkHeader, so the two header reads are not interchangeable.
         chunk = this.reader.readFileHeader();
         LwoLoader.LwoChunkTag tag;
         try {
            // An id with no matching constant makes valueOf throw, which is caught here as UNKNOWN
            // so the default case skips the chunk.
            tag = LwoLoader.LwoChunkTag.valueOf(chunk.id);
         } catch (RuntimeException e) {
            tag = LwoLoader.LwoChunkTag.UNKNOWN;
         }

         switch (tag) {
            case ENVL:
               layer = ensureLayer(form, layer);
               this.readEnvelope(chunk);
               break;
            case CLIP:
               (layer = ensureLayer(form, layer)).clips.add(this.readClip(chunk));
               break;
            case SURF:
               (layer = ensureLayer(form, layer)).surfaces.add(this.readSurface(chunk));
               break;
            case POLS:
               (layer = ensureLayer(form, layer)).geometry.add(this.readPolygonSet(chunk));
               break;
            case TAGS:
               // Only the first TAGS chunk is kept; any later one is skipped whole.
               if (form.tags == null) {
                  form.tags = this.readTags(chunk);
               } else {
                  this.skipChunk(chunk);
               }
               break;
            case PTAG:
               // A PTAG is added to the most recent POLS group of the current layer; with no layer
               // or no group yet it has nothing to attach to and is skipped.
               if (layer != null && !layer.geometry.isEmpty()) {
                  layer.geometry.get(layer.geometry.size() - 1).sets.add(this.readPolygonTag(chunk));
               } else {
                  this.skipChunk(chunk);
               }
               break;
            case LAYR:
               // Each LAYR starts a fresh layer that the following chunks fill, even when an
               // implicit layer was created earlier by ensureLayer.
               layer = new LwoLoader.LayerNode();
               layer.parentIndex = this.reader.readUnsignedShort(chunk);
               layer.index = this.reader.readUnsignedShort(chunk);
               // The three pivot floats are read so that the name that follows starts at the right
               // offset.
               Vec3 pivotPoint = new Vec3(this.reader.readFloat(chunk), this.reader.readFloat(chunk), this.reader.readFloat(chunk));
               layer.name = this.reader.readZeroTerminatedString(chunk);
               // The trailing parent reference is read only when at least two bytes remain. For
               // example, with size 20 and 18 consumed it is read, but with 19 consumed it is not
               // and -1 marks it absent.
               if (chunk.consumed <= chunk.size - 2) {
                  layer.refIndex = this.reader.readUnsignedShort(chunk);
               } else {
                  layer.refIndex = -1;
               }

               form.layers.add(layer);
               break;
            case PNTS:
               layer = ensureLayer(form, layer);
               // Only the first point list per layer is kept; a second PNTS in the same layer is
               // skipped.
               if (layer.meshData != null) {
                  this.skipChunk(chunk);
               } else {
                  LwoLoader.LayerNode target = layer;
                  IffReader.IffChunk data = chunk;
                  LwoParser parser = this;
                  // Each point is three 4-byte floats, so a 36-byte chunk gives 3 vertices; any
                  // remainder under 12 bytes is left for endChunk to skip.
                  int vertexCount = data.size / 12;
                  LwoLoader.MeshData meshData = new LwoLoader.MeshData();
                  meshData.positions = new LwoLoader.NamedData<>();
                  meshData.positions.name = null;
                  meshData.positions.data = new Vec3Array(vertexCount);
                  Vec3 point = new Vec3();

                  // Z is stored negated
                  for(int c = 0; c < vertexCount; ++c) {
                     point.set(parser.reader.readFloat(data), parser.reader.readFloat(data), -parser.reader.readFloat(data));
                     ((Vec3Array)meshData.positions.data).set(c, point);
                  }

                  target.meshData = meshData;
               }
               break;
            case VMAD:
               // Discontinuous maps are read only once the current layer has a point list;
               // otherwise the whole chunk is skipped.
               if (layer != null && layer.meshData != null && layer.meshData.positions != null) {
                  if (layer.maps == null) {
                     layer.maps = new LwoLoader.VertexMaps();
                  }

                  LwoLoader.VertexMaps maps = layer.maps;
                  IffReader.IffChunk data = chunk;
                  LwoParser parser = this;
                  // The type id is trimmed so that an id padded to four characters, such as "RGB
                  // ", matches the constant RGB.
                  String mapName = this.reader.readFourCC(data).trim();
                  // Steps over a two-byte field so the name read next is aligned; each case below
                  // reads a fixed float count for its type instead.
                  parser.reader.readUnsignedShort(data);
                  String name = parser.reader.readZeroTerminatedString(data);
                  LwoLoader.VertexMapTypeTag type;
                  try {
                     type = LwoLoader.VertexMapTypeTag.valueOf(mapName);
                  } catch (RuntimeException e) {
                     type = LwoLoader.VertexMapTypeTag.UNKNOWN;
                  }

                  LwoLoader.ValueMap uvMap;
                  switch (type) {
                     case TXUV:
                        uvMap = new LwoLoader.ValueMap();
                        uvMap.name = name;
                        uvMap.values = new HashMap();

                        // Entries run to the end of the chunk. Each is a vertex index, a polygon
                        // index and two floats, and it is stored under a PairKey built with the
                        // polygon index first.
                        while(data.consumed < data.size) {
                           int vertexIndex = parser.reader.readVariableLengthInt(data);
                           int polygonIndex = parser.reader.readVariableLengthInt(data);
                           Vec2 uv = new Vec2(parser.reader.readFloat(data), parser.reader.readFloat(data));
                           uvMap.values.put(new LwoLoader.PairKey(polygonIndex, vertexIndex), uv);
                        }

                        // TXUV maps are appended, so one layer can carry several of them.
                        maps.uvMaps.add(uvMap);
                        break;
                     case WGHT:
                        uvMap = new LwoLoader.ValueMap();
                        uvMap.name = name;
                        uvMap.values = new HashMap();

                        while(data.consumed < data.size) {
                           int vertexIndex = parser.reader.readVariableLengthInt(data);
                           int polygonIndex = parser.reader.readVariableLengthInt(data);
                           float weight = parser.reader.readFloat(data);
                           uvMap.values.put(new LwoLoader.PairKey(polygonIndex, vertexIndex), weight);
                        }
                        break;
                     case RGB:
                        uvMap = new LwoLoader.ValueMap();
                        uvMap.name = name;
                        uvMap.values = new HashMap();

                        while(data.consumed < data.size) {
                           int vertexIndex = parser.reader.readVariableLengthInt(data);
                           int polygonIndex = parser.reader.readVariableLengthInt(data);
                           // RGB entries have three floats, and alpha is fixed at 1.
                           Color4 color = new Color4(parser.reader.readFloat(data), parser.reader.readFloat(data), parser.reader.readFloat(data), 1.0F);
                           uvMap.values.put(new LwoLoader.PairKey(polygonIndex, vertexIndex), color);
                        }

                        // Both RGB and RGBA assign colorMap, so a later colour map in the same
                        // layer replaces an earlier one.
                        maps.colorMap = uvMap;
                        break;
                     case RGBA:
                        uvMap = new LwoLoader.ValueMap();
                        uvMap.name = name;
                        uvMap.values = new HashMap();

                        while(data.consumed < data.size) {
                           int vertexIndex = parser.reader.readVariableLengthInt(data);
                           int polygonIndex = parser.reader.readVariableLengthInt(data);
                           Color4 color = new Color4(parser.reader.readFloat(data), parser.reader.readFloat(data), parser.reader.readFloat(data), parser.reader.readFloat(data));
                           uvMap.values.put(new LwoLoader.PairKey(polygonIndex, vertexIndex), color);
                        }

                        maps.colorMap = uvMap;
                        break;
                     // Any other map type leaves the rest of the chunk to be skipped.
                     default:
                        parser.skipChunk(data);
                  }
               } else {
                  this.skipChunk(chunk);
               }
               break;
            case VMAP:
               // Per-vertex maps need the point list because every array below is sized to its
               // length.
               if (layer != null && layer.meshData != null && layer.meshData.positions != null) {
                  LwoLoader.MeshData meshData = layer.meshData;
                  IffReader.IffChunk data = chunk;
                  LwoParser parser = this;
                  String mapName = this.reader.readFourCC(data).trim();
                  parser.reader.readUnsignedShort(data);
                  String name = parser.reader.readZeroTerminatedString(data);
                  LwoLoader.VertexMapTypeTag type;
                  try {
                     type = LwoLoader.VertexMapTypeTag.valueOf(mapName);
                  } catch (RuntimeException e) {
                     type = LwoLoader.VertexMapTypeTag.UNKNOWN;
                  }

                  LwoLoader.NamedData uvMap;
                  switch (type) {
                     case TXUV:
                        Vec2 uv = new Vec2();
                        uvMap = new LwoLoader.NamedData();
                        uvMap.name = name;
                        // The array holds one slot per point; vertices the map does not list keep
                        // whatever the new array holds.
                        uvMap.data = new Vec2Array(meshData.positions.data.length);

                        while(data.consumed < data.size) {
                           // checkVertexIndex turns an out-of-range index into an IOException
                           // before any array write.
                           int vertexIndex = checkVertexIndex(parser.reader.readVariableLengthInt(data), meshData.positions.data.length);
                           uv.set(parser.reader.readFloat(data), parser.reader.readFloat(data));
                           ((Vec2Array)uvMap.data).set(vertexIndex, uv);
                        }

                        // TXUV maps are appended to uvCoords, so a layer can hold several UV sets.
                        meshData.uvCoords.add(uvMap);
                        break;
                     case WGHT:
                        uvMap = new LwoLoader.NamedData();
                        uvMap.name = name;
                        // This is a boxed array, so vertices the map does not list stay null.
                        uvMap.data = new Float[meshData.positions.data.length];

                        while(data.consumed < data.size) {
                           int vertexIndex = checkVertexIndex(parser.reader.readVariableLengthInt(data), meshData.positions.data.length);
                           float weight = parser.reader.readFloat(data);
                           ((Float[])uvMap.data)[vertexIndex] = weight;
                        }

                        // Weight maps are appended to weightChannels, one entry per VMAP chunk.
                        meshData.weightChannels.add(uvMap);
                        break;
                     case RGB:
                        byte[] col = new byte[4];
                        // RGB entries carry no alpha, so the fourth byte is fixed at -1, which has
                        // all eight bits set and reads as 255 unsigned; this buffer is refilled
                        // for every vertex.
                        col[3] = -1;
                        // Colour vertex maps are stored in boneWeights, built with 4 and the point
                        // count, so a later RGB or RGBA map in the same layer replaces an earlier
                        // one.
                        meshData.boneWeights = new LwoLoader.NamedData<>();
                        meshData.boneWeights.name = name;
                        meshData.boneWeights.data = new VecByteArray(4, meshData.positions.data.length);

                        while(data.consumed < data.size) {
                           int vertexIndex = checkVertexIndex(parser.reader.readVariableLengthInt(data), meshData.positions.data.length);
                           // Each float channel is turned into one byte by Color4.floatToByte.
                           col[0] = Color4.floatToByte(parser.reader.readFloat(data));
                           col[1] = Color4.floatToByte(parser.reader.readFloat(data));
                           col[2] = Color4.floatToByte(parser.reader.readFloat(data));
                           ((VecByteArray)meshData.boneWeights.data).set(vertexIndex, col);
                        }
                        break;
                     case RGBA:
                        // All four channels come from the file here, so this buffer needs no fixed
                        // alpha.
                        byte[] col2 = new byte[4];
                        meshData.boneWeights = new LwoLoader.NamedData<>();
                        meshData.boneWeights.name = name;
                        meshData.boneWeights.data = new VecByteArray(4, meshData.positions.data.length);

                        while(data.consumed < data.size) {
                           int vertexIndex = checkVertexIndex(parser.reader.readVariableLengthInt(data), meshData.positions.data.length);
                           col2[0] = Color4.floatToByte(parser.reader.readFloat(data));
                           col2[1] = Color4.floatToByte(parser.reader.readFloat(data));
                           col2[2] = Color4.floatToByte(parser.reader.readFloat(data));
                           col2[3] = Color4.floatToByte(parser.reader.readFloat(data));
                           ((VecByteArray)meshData.boneWeights.data).set(vertexIndex, col2);
                        }
                        break;
                     default:
                        parser.skipChunk(data);
                  }
               } else {
                  this.skipChunk(chunk);
               }
               break;
            default:
               this.skipChunk(chunk);
         }
      }

      return form;
   }

   /**
    * Accepts only indices in [0, count). For example, index 5 with 5 vertices throws an
    * IOException that reports both numbers.
    */
   private static int checkVertexIndex(int index, int count) throws IOException {
      if (index < 0 || index >= count) {
         throw new IOException("Vertex index out of range: " + index + ", number of vertices is: " + count);
      }

      return index;
   }

   /**
    * Returns the given layer, or, when it is null, creates one, appends it to form.layers and
    * returns it. Callers must assign the result back, or the next chunk would create yet another
    * layer.
    */
   private static LwoLoader.LayerNode ensureLayer(LwoFormReader form, LwoLoader.LayerNode layer) {
      if (layer == null) {
         layer = new LwoLoader.LayerNode();
         form.layers.add(layer);
      }

      return layer;
   }

   /**
    * Reads zero-terminated strings back to back until the chunk is used up; an empty chunk gives
    * an empty array.
    */
   private Array<String> readTags(IffReader.IffChunk chunk) throws IOException {
      Array<String> tags = new Array();

      while(chunk.consumed < chunk.size) {
         tags.add(this.reader.readZeroTerminatedString(chunk));
      }

      return tags;
   }

   /**
    * Reads a four-character polygon type, unknown ones becoming UNKNOWN, then polygons until the
    * chunk ends. Each polygon is a two-byte header followed by that many variable-length vertex
    * indices.
    */
   private LwoLoader.PolygonGroup readPolygonSet(IffReader.IffChunk chunk) throws IOException {
      String tagName = this.reader.readFourCC(chunk);
      LwoLoader.PolygonGroup group = new LwoLoader.PolygonGroup();

      try {
         group.type = LwoLoader.PolygonType.valueOf(tagName);
      } catch (RuntimeException e) {
         group.type = LwoLoader.PolygonType.UNKNOWN;
      }

      group.faces = new Array();

      while(chunk.consumed < chunk.size) {
         int data = this.reader.readUnsignedShort(chunk);
         LwoLoader.Face2 pol = new LwoLoader.Face2();
         // The low 10 bits hold the vertex count
         int elements = data & 1023;
         // The upper six bits are masked away, so header 0x0403 gives 3 indices, and a count of 0
         // gives a face with no indices.
         pol.vertexIndices = new int[elements];

         for(int vertices = 0; vertices < elements; ++vertices) {
            int index = this.reader.readVariableLengthInt(chunk);
            pol.vertexIndices[vertices] = index;
         }

         group.faces.add(pol);
      }

      return group;
   }

   /**
    * Reads envelope sub-chunks until the chunk ends. PRE and POST fill ids[0] and ids[1], each KEY
    * appends a new row, and a SPAN fills the latest row's values according to its curve type.
    */
   private LwoLoader.WeightGroup readEnvelope(IffReader.IffChunk chunk) throws IOException {
      LwoLoader.WeightGroup group = new LwoLoader.WeightGroup();
      // A leading variable-length int is read before the sub-chunks begin.
      int index = this.reader.readVariableLengthInt(chunk);
      group.ids = new int[2];
      group.rows = new Array();
      LwoLoader.FloatValues row = null;

      while(chunk.consumed < chunk.size) {
         // Each nested record is credited back to the envelope by the endChunk call at the bottom
         // of this loop.
         IffReader.IffChunk subChunk = this.reader.readChunkHeader();
         LwoLoader.EnvelopeTag tag;
         try {
            // Ids are trimmed so that an id padded to four characters matches three-letter
            // constants such as PRE and KEY.
            tag = LwoLoader.EnvelopeTag.valueOf(subChunk.id.trim());
         } catch (RuntimeException e) {
            tag = LwoLoader.EnvelopeTag.UNKNOWN;
         }

         switch (tag) {
            case PRE:
               group.ids[0] = this.reader.readUnsignedShort(subChunk);
               break;
            case POST:
               group.ids[1] = this.reader.readUnsignedShort(subChunk);
               break;
            case KEY:
               row = new LwoLoader.FloatValues();
               // The key's two floats are read past, and the new row stays without values until a
               // SPAN fills it.
               this.reader.readFloat(subChunk);
               this.reader.readFloat(subChunk);
               group.rows.add(row);
               break;
            case SPAN:
               // A SPAN fills the latest KEY's row, so a SPAN before any KEY fails with an
               // IOException.
               if (row == null) {
                  throw new IOException("A 'KEY' chunk must be read before.");
               }

               String curveName = this.reader.readFourCC(subChunk).trim();
               LwoLoader.CurveType type;
               try {
                  type = LwoLoader.CurveType.valueOf(curveName);
               } catch (RuntimeException e) {
                  type = LwoLoader.CurveType.UNKNOWN;
               }

               // Counts the whole floats left after the curve id. For example, a 16-byte SPAN
               // leaves 12 bytes, which is 3 floats, exactly what TCB requires.
               int readCount = (subChunk.size - subChunk.consumed) / 4;
               switch (type) {
                  case TCB:
                     if (readCount != 3) {
                        throw new IOException("This chunk must contains 3 floats, number of floats present is: " + readCount);
                     }

                     row.values = new float[3];
                     row.values[0] = this.reader.readFloat(subChunk);
                     row.values[1] = this.reader.readFloat(subChunk);
                     row.values[2] = this.reader.readFloat(subChunk);
                     break;
                  case BEZI:
                  // Bezier and Hermite spans keep however many floats remain, possibly none.
                  case BEZ2:
                  case HERM:
                     row.values = new float[readCount];

                     for(int i = 0; i < readCount; ++i) {
                        row.values[i] = this.reader.readFloat(subChunk);
                     }
                     break;
                  case LINE:
                  case STEP:
                     // LINE and STEP spans must have nothing after the curve id, or parsing stops
                     // with an IOException.
                     if (readCount != 0) {
                        throw new IOException("This chunk must contains no floats, number of floats present is: " + readCount);
                     }
                     break;
                  default:
                     this.skipChunk(subChunk);
               }

               this.skipChunk(subChunk);
               break;
            case NAME:
               this.reader.readZeroTerminatedString(subChunk);
               break;
            default:
               this.skipChunk(subChunk);
         }

         this.endChunk(chunk, subChunk);
      }

      return group;
   }

   /**
    * Reads a four-character kind, unknown ones becoming UNKNOWN, then pairs until the chunk ends;
    * each pair's first is a variable-length int and its second an unsigned short.
    */
   private LwoLoader.PolygonSet readPolygonTag(IffReader.IffChunk chunk) throws IOException {
      String tagName = this.reader.readFourCC(chunk);
      LwoLoader.PolygonSet set = new LwoLoader.PolygonSet();

      try {
         set.kind = LwoLoader.PolygonTagKind.valueOf(tagName);
      } catch (RuntimeException e) {
         set.kind = LwoLoader.PolygonTagKind.UNKNOWN;
      }

      set.pairs = new Array();

      while(chunk.consumed < chunk.size) {
         LwoLoader.IndexPair pair = new LwoLoader.IndexPair();
         pair.first = this.reader.readVariableLengthInt(chunk);
         pair.second = this.reader.readUnsignedShort(chunk);
         set.pairs.add(pair);
      }

      return set;
   }

   /**
    * Reads a 4-byte clip index, then sub-chunks until the end. Only STIL sets the name, so a clip
    * without one keeps a null name and, with several STIL chunks, the last one wins.
    */
   private LwoLoader.NamedIndex readClip(IffReader.IffChunk chunk) throws IOException {
      LwoLoader.NamedIndex clip = new LwoLoader.NamedIndex();
      clip.index = this.reader.readInt(chunk);
      clip.name = null;

      while(chunk.consumed < chunk.size) {
         IffReader.IffChunk subChunk = this.reader.readChunkHeader();
         LwoLoader.StillImageTag tag;
         try {
            tag = LwoLoader.StillImageTag.valueOf(subChunk.id);
         } catch (RuntimeException e) {
            tag = LwoLoader.StillImageTag.UNKNOWN;
         }

         switch (tag) {
            case STIL:
               clip.name = this.reader.readZeroTerminatedString(subChunk);
               break;
            default:
               this.skipChunk(subChunk);
         }

         this.endChunk(chunk, subChunk);
      }

      return clip;
   }

   /**
    * Builds a MaterialStandard named by the first string. The second string becomes surface.name
    * only when it is non-empty and differs from that name. Sub-chunks then adjust the material's
    * default surface or add texture layers.
    */
   private LwoLoader.Surface2 readSurface(IffReader.IffChunk chunk) throws IOException {
      LwoLoader.Surface2 surface = new LwoLoader.Surface2();
      MaterialStandard mat = new MaterialStandard();
      SurfaceStandard surf = mat.getSurfaceDefault();
      surface.material = mat;
      surface.material.setName(this.reader.readZeroTerminatedString(chunk));
      String comment = this.reader.readZeroTerminatedString(chunk);
      surface.name = comment;
      if (surface.name.equals(surface.material.getName()) || surface.name.length() == 0) {
         surface.name = null;
      }

      // The colour starts as white and only takes effect when DIFF or SPEC arrives, so COLR must
      // come before them to change the result.
      Color4 diffuseColor = new Color4(1.0F, 1.0F, 1.0F, 1.0F);

      while(chunk.consumed < chunk.size) {
         IffReader.IffChunk subChunk = this.reader.readChunkHeader();
         LwoLoader.SurfaceBlockTag tag;
         try {
            tag = LwoLoader.SurfaceBlockTag.valueOf(subChunk.id);
         } catch (RuntimeException e) {
            tag = LwoLoader.SurfaceBlockTag.UNKNOWN;
         }

         LwoLoader.TextureLayer layer;
         float intensity;
         switch (tag) {
            case COLR:
               float red = this.reader.readFloat(subChunk);
               float green = this.reader.readFloat(subChunk);
               float blue = this.reader.readFloat(subChunk);
               // A trailing variable-length int is read past and not kept.
               this.reader.readVariableLengthInt(subChunk);
               diffuseColor = new Color4(red, green, blue, 1.0F);
               break;
            case DIFF:
               intensity = this.reader.readFloat(subChunk);
               this.reader.readVariableLengthInt(subChunk);
               // For example, colour (0.8, 0.4, 0.2) with intensity 1.5 gives (1.0, 0.6, 0.3)
               // after each channel is clamped to [0, 1].
               surf.diffuse.r = MathFunc.clamp(diffuseColor.r * intensity, 0.0F, 1.0F);
               surf.diffuse.g = MathFunc.clamp(diffuseColor.g * intensity, 0.0F, 1.0F);
               surf.diffuse.b = MathFunc.clamp(diffuseColor.b * intensity, 0.0F, 1.0F);
               break;
            case SPEC:
               intensity = this.reader.readFloat(subChunk);
               this.reader.readVariableLengthInt(subChunk);
               // Specular is scaled from the same surface colour as diffuse.
               surf.specular.r = MathFunc.clamp(diffuseColor.r * intensity, 0.0F, 1.0F);
               surf.specular.g = MathFunc.clamp(diffuseColor.g * intensity, 0.0F, 1.0F);
               surf.specular.b = MathFunc.clamp(diffuseColor.b * intensity, 0.0F, 1.0F);
               break;
            case TRAN:
               float v = this.reader.readFloat(subChunk);
               // Only the first float is used; the rest of the chunk is drained before
               // setTransparency.
               this.skipChunk(subChunk);
               surf.setTransparency(v);
               break;
            case RIMG:
               this.reader.readVariableLengthInt(subChunk);
               break;
            case TIMG:
               this.reader.readVariableLengthInt(subChunk);
               break;
            case ALPH:
               this.reader.readUnsignedShort(subChunk);
               this.reader.readFloat(subChunk);
               break;
            case BLOK:
               layer = this.readSurfaceBlock(subChunk);
               // readSurfaceBlock returns null for blocks it does not turn into a layer, and those
               // add nothing.
               if (layer != null) {
                  surface.layers.add(layer);
               }
               break;
            case SMAN:
               surface.transparency = this.reader.readFloat(subChunk);
               break;
            default:
               this.skipChunk(subChunk);
         }

         this.endChunk(chunk, subChunk);
      }

      return surface;
   }

   /**
    * Reads one texture block: a header chunk whose id picks the block type and whose CHAN child
    * picks the map type, then for IMAP or PROC a mapping chunk, then for IMAP the image settings.
    * When no map type is found or the type is not IMAP, it drains the block and returns null, so
    * the caller's endChunk sees a fully read block.
    */
   private LwoLoader.TextureLayer readSurfaceBlock(IffReader.IffChunk chunk) throws IOException {
      LwoLoader.TextureLayer layer = new LwoLoader.TextureLayer();
      IffReader.IffChunk subChunk = this.reader.readChunkHeader();
      LwoLoader.TextureTypeTag type;
      try {
         type = LwoLoader.TextureTypeTag.valueOf(subChunk.id);
      } catch (RuntimeException e) {
         type = LwoLoader.TextureTypeTag.UNKNOWN;
      }

      // Steps past the header's leading string before its children are read.
      this.reader.readZeroTerminatedString(subChunk);

      while(subChunk.consumed < subChunk.size) {
         IffReader.IffChunk subsubChunk = this.reader.readChunkHeader();
         LwoLoader.TextureChannelTag tag;
         try {
            tag = LwoLoader.TextureChannelTag.valueOf(subsubChunk.id);
         } catch (RuntimeException e) {
            tag = LwoLoader.TextureChannelTag.UNKNOWN;
         }

         switch (tag) {
            case CHAN:
               String chan = this.reader.readFourCC(subsubChunk);
               LwoLoader.SurfaceAttributeTag attributeTag;
               try {
                  attributeTag = LwoLoader.SurfaceAttributeTag.valueOf(chan);
               } catch (RuntimeException e) {
                  attributeTag = LwoLoader.SurfaceAttributeTag.UNKNOWN;
               }

               switch (attributeTag) {
                  case COLR:
                  case DIFF:
                     layer.texture = new Map(Map.MapType.Diffuse);
                     break;
                  case SPEC:
                     layer.texture = new Map(Map.MapType.Specular);
                     break;
                  case REFL:
                     layer.texture = new Map(Map.MapType.Reflect);
                     break;
                  case TRAN:
                     layer.texture = new Map(Map.MapType.Opacity);
                     break;
                  case RIND:
                     layer.texture = new Map(Map.MapType.Refract);
                     break;
                  case BUMP:
                     layer.texture = new Map(Map.MapType.Height);
                     break;
                  case LUMI:
                     layer.texture = new Map(Map.MapType.Emission);
               }
               break;
            case OPAC:
               this.reader.readUnsignedShort(subsubChunk);
               this.reader.readFloat(subsubChunk);
               this.reader.readVariableLengthInt(subsubChunk);
               break;
            case ENAB:
               this.reader.readUnsignedShort(subsubChunk);
               break;
            default:
               this.skipChunk(subsubChunk);
         }

         this.endChunk(subChunk, subsubChunk);
         // The map type must come from the header's first child: if that child left texture unset,
         // the block is abandoned at once.
         if (layer.texture == null) {
            // Drains the header, credits it to the block, then drains the block, so nothing of it
            // is left for the caller.
            this.skipChunk(subChunk);
            this.endChunk(chunk, subChunk);
            this.skipChunk(chunk);
            return null;
         }
      }

      this.endChunk(chunk, subChunk);
      if (layer.texture == null) {
         this.skipChunk(chunk);
         return null;
      } else {
         IffReader.IffChunk subsubChunk;
         LwoLoader.PlaceholderTag tag;
         // IMAP and PROC blocks carry a mapping chunk next. When it is TMAP its children are
         // walked one by one; otherwise it is skipped whole. Either way it is credited to the
         // block.
         if (type == LwoLoader.TextureTypeTag.IMAP || type == LwoLoader.TextureTypeTag.PROC) {
            subsubChunk = this.reader.readChunkHeader();

            LwoLoader.TextureMapTag mapTag;
            try {
               mapTag = LwoLoader.TextureMapTag.valueOf(subsubChunk.id);
            } catch (RuntimeException e) {
               mapTag = LwoLoader.TextureMapTag.UNKNOWN;
            }

            if (mapTag == LwoLoader.TextureMapTag.TMAP) {
               while(subsubChunk.consumed < subsubChunk.size) {
                  IffReader.IffChunk subsubsubChunk = this.reader.readChunkHeader();

                  try {
                     tag = LwoLoader.PlaceholderTag.valueOf(subsubsubChunk.id);
                  } catch (RuntimeException e) {
                     tag = LwoLoader.PlaceholderTag.UNKNOWN;
                  }

                  // Every child reaches default, so this loop only walks past them.
                  switch (tag) {
                     default:
                        this.skipChunk(subsubsubChunk);
                  }

                  this.endChunk(subsubChunk, subsubsubChunk);
               }
            } else {
               this.skipChunk(subsubChunk);
            }

            this.endChunk(chunk, subsubChunk);
         }

         // The remaining children of an image block set the clip index, store PROJ in wrapMode,
         // set the two wrap scales and store AXIS in projection; each WRPW and WRPH also carries a
         // variable-length int that is read past.
         if (type == LwoLoader.TextureTypeTag.IMAP) {
            while(chunk.consumed < chunk.size) {
               subsubChunk = this.reader.readChunkHeader();

               LwoLoader.ImageBlockTag imageTag;
               try {
                  imageTag = LwoLoader.ImageBlockTag.valueOf(subsubChunk.id);
               } catch (RuntimeException e) {
                  imageTag = LwoLoader.ImageBlockTag.UNKNOWN;
               }

               switch (imageTag) {
                  case IMAG:
                     layer.index = this.reader.readVariableLengthInt(subsubChunk);
                     break;
                  case PROJ:
                     layer.wrapMode = this.reader.readUnsignedShort(subsubChunk);
                     break;
                  case WRPW:
                     layer.scaleX = this.reader.readFloat(subsubChunk);
                     this.reader.readVariableLengthInt(subsubChunk);
                     break;
                  case WRPH:
                     layer.scaleY = this.reader.readFloat(subsubChunk);
                     this.reader.readVariableLengthInt(subsubChunk);
                     break;
                  case AXIS:
                     layer.projection = this.reader.readUnsignedShort(subsubChunk);
                     break;
                  default:
                     this.skipChunk(subsubChunk);
               }

               this.endChunk(chunk, subsubChunk);
            }

            return layer;
         } else {
            // Non-image blocks such as PROC are read to their end but produce no layer.
            this.skipChunk(chunk);
            return null;
         }
      }
   }

   /**
    * Skips whatever bytes of the chunk are still unread, whether the whole chunk or only its tail
    * is of no use here.
    */
   private void skipChunk(IffReader.IffChunk chunk) throws IOException {
      this.reader.skipRemaining(chunk);
   }

   /**
    * Finishes a child: skips its unread bytes, then passes parent and child to
    * IffReader.addConsumed. Reads go through the child, so this call is what the parent's
    * consumed-versus-size loop depends on to move on.
    */
   private void endChunk(IffReader.IffChunk parent, IffReader.IffChunk chunk) throws IOException {
      this.reader.skipRemaining(chunk);
      IffReader.addConsumed(parent, chunk);
   }
}
