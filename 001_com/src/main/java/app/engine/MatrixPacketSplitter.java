/*
 * Turns one skinned mesh into one or more skin batches whose vertex matrix slots index a small
 * per-batch palette. buildPackets gathers every matrix id that carries a nonzero weight and
 * rewrites each vertex slot as a position in the resulting palette. It returns that single batch
 * when the palette fits the hardware limit. Otherwise splitBatch grows packets greedily: it picks
 * the first remaining face whose extra matrices still fit, adds them, and sweeps in every face the
 * packet's matrices already cover. Finally it remaps each packet's vertices and palette back to
 * the original matrix ids.
 */
package app.engine;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.SkinVertices;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * Splits skinned faces into batches that each reference at most IxleDex.MAX_NUM_HW_MATRICES
 * matrices. Each batch's vertices store indices into that batch's matrixPalette.
 */
final class MatrixPacketSplitter {
   /**
    * Every vertex has four weight/matrix slots, and only slots with a nonzero weight count toward
    * the palette.
    */
   static Array<SkinBatch> buildPackets(FaceData data) {
      SkinVertices vertices = data.getVertices().skin.skinVertices.clone();
      // A TreeSet keeps each matrix id once, so slot ids 7, 3, 7, 12 yield the set {3, 7, 12}.
      TreeSet usedMatrices = new TreeSet();

      int vertex;
      int slot;
      for(vertex = 0; vertex < vertices.length; ++vertex) {
         for(slot = 0; slot < 4; ++slot) {
            if (vertices.getWeight(vertex, slot) != 0.0F) {
               usedMatrices.add(vertices.getMatrixID(vertex, slot));
            }
         }
      }

      // palette[k] holds the original matrix id at palette position k; the map built next inverts
      // this so a matrix id can be turned back into k.
      int[] palette = MathFunc.indiceSetToArray(usedMatrices);
      Log.printf(" Num matrices: %d\n", usedMatrices.size());
      HashMap paletteIndices = new HashMap();

      for(slot = 0; slot < palette.length; ++slot) {
         paletteIndices.put(palette[slot], slot);
      }

      // Replace the matrix ids by their index in the palette
      for(vertex = 0; vertex < vertices.length; ++vertex) {
         for(slot = 0; slot < 4; ++slot) {
            float weight = vertices.getWeight(vertex, slot);
            // Slots with zero weight are set to palette index 0 whatever their old id was.
            int paletteIndex = 0;
            if (weight != 0.0F) {
               // Every nonzero-weight id was added in the first pass, so this lookup finds it;
               // with palette ids {3, 7, 12}, id 12 becomes 2.
               Integer mapped = (Integer)paletteIndices.get(vertices.getMatrixID(vertex, slot));
               if (mapped != null) {
                  paletteIndex = mapped;
               }
            }

            vertices.setMatrixID(vertex, slot, paletteIndex);
         }
      }

      MatrixPacketSplitter.SkinBatch batch = new MatrixPacketSplitter.SkinBatch(data.faces, vertices, palette);
      // Splitting happens only when the single palette exceeds the limit; a palette of exactly
      // MAX_NUM_HW_MATRICES stays as one batch.
      if (batch.matrixPalette.length > IxleDex.MAX_NUM_HW_MATRICES) {
         Array packets = splitBatch(batch);
         Log.printf("Splitted in %d packets\n", packets.size());
         return packets;
      } else {
         return Array.of(new MatrixPacketSplitter.SkinBatch[]{batch});
      }
   }

   /**
    * The input vertices hold indices into batch.matrixPalette, not original ids, so packets are
    * built in that index space and translated back at the end.
    */
   private static Array<MatrixPacketSplitter.SkinBatch> splitBatch(MatrixPacketSplitter.SkinBatch batch) {
      MatrixPacketSplitter.RemainingFaces remaining = new MatrixPacketSplitter.RemainingFaces(batch.vertices);

      for(int i = 0; i < batch.faces.getNumFaces(); ++i) {
         Face face = batch.faces.get(i, new Face());
         // Faces leave this work list only through moveFacesWithoutMatrices.
         remaining.remainingFaces.add(face);
      }

      // Fill packets with faces as long as their matrices fit into the hardware limit
      Array packets = new Array();

      while(remaining.hasRemainingFaces()) {
         MatrixPacketSplitter.Packet packet = new MatrixPacketSplitter.Packet((byte)0);

         // Each round of this loop adds the new matrices of one face and then every face those
         // matrices cover.
         while(packet.matrixIds.size() <= IxleDex.MAX_NUM_HW_MATRICES && remaining.hasRemainingFaces()) {
            HashSet<Integer> fittingMatrices = null;

            // Faces are scanned in list order and the first one whose new matrices fit the
            // remaining capacity is taken.
            for(Face face : remaining.remainingFaces) {
               HashSet<Integer> newMatrices = new HashSet<>();

               for(int corner = 0; corner < 3; ++corner) {
                  int indice = face.getIndice(corner);

                  for(int slot = 0; slot < 4; ++slot) {
                     if (remaining.vertices.getWeight(indice, slot) != 0.0F) {
                        packet.collectNewMatrix(newMatrices, remaining.vertices.getMatrixID(indice, slot));
                     }
                  }
               }

               // With a limit of 8 and 6 matrices already in the packet, a face needing 2 new ones
               // fits and one needing 3 does not.
               if (newMatrices.size() <= IxleDex.MAX_NUM_HW_MATRICES - packet.matrixIds.size()) {
                  fittingMatrices = newMatrices;
                  break;
               }
            }

            int added;
            if (fittingMatrices == null) {
               added = 0;
            } else {
               packet.addMatrices(fittingMatrices);
               added = 1;
            }

            // When no remaining face fits, the packet is closed and the outer loop starts a new
            // one.
            if (added == 0) {
               break;
            }

            // This also moves the face whose matrices were just added, since all of them are now
            // in the packet.
            moveFacesWithoutMatrices(remaining, packet);
         }

         packets.add(packet);
      }

      Array result = new Array();

      for(int p = 0; p < packets.size(); ++p) {
         MatrixPacketSplitter.Packet packet = (MatrixPacketSplitter.Packet)packets.get(p);
         // packet.matrixIds are batch palette indices, not original matrix ids.
         int[] palette = MathFunc.indiceSetToArray(packet.matrixIds);
         HashMap paletteIndices = new HashMap();

         for(int i = 0; i < palette.length; ++i) {
            int matrixId = palette[i];
            // The map must be filled from matrixId before palette[i] is overwritten with the
            // original id. With batch.matrixPalette [10, 20, 30, 40] and packet ids {1, 3}, the
            // map becomes {1→0, 3→1} and the palette [20, 40].
            paletteIndices.put(matrixId, i);
            palette[i] = batch.matrixPalette[matrixId];
         }

         Faces faces = new Faces(packet.faces.size());
         // The vertex array keeps the full vertex count so face indices stay valid unchanged. Only
         // vertices used by this packet's faces are written, and a vertex shared with another
         // packet gets its own remapped slots here.
         SkinVertices vertices = new SkinVertices(batch.vertices.length);

         for(int f = 0; f < faces.getNumFaces(); ++f) {
            Face face = packet.faces.get(f);
            faces.set(f, face);

            for(int corner = 0; corner < 3; ++corner) {
               int indice = face.getIndice(corner);

               for(int slot = 0; slot < 4; ++slot) {
                  float weight = batch.vertices.getWeight(indice, slot);
                  int paletteIndex = 0;
                  if (weight != 0.0F) {
                     Integer mapped = (Integer)paletteIndices.get(batch.vertices.getMatrixID(indice, slot));
                     if (mapped != null) {
                        paletteIndex = mapped;
                     }
                  }

                  // Weights are copied as they are; only the matrix indices change.
                  vertices.set(indice, slot, paletteIndex, weight);
               }
            }
         }

         result.add(new MatrixPacketSplitter.SkinBatch(faces, vertices, palette));
      }

      return result;
   }

   // Moves every remaining face whose matrices are all in the packet already
   private static int moveFacesWithoutMatrices(MatrixPacketSplitter.RemainingFaces remaining, MatrixPacketSplitter.Packet packet) {
      int moved = 0;

      // Walking backwards means remove(i) shifts only entries already visited, so no face is
      // skipped.
      for(int i = remaining.remainingFaces.size() - 1; i >= 0; --i) {
         Face face = remaining.remainingFaces.get(i);
         HashSet<Integer> newMatrices = new HashSet<>();

         for(int corner = 0; corner < 3; ++corner) {
            int indice = face.getIndice(corner);

            for(int slot = 0; slot < 4; ++slot) {
               if (remaining.vertices.getWeight(indice, slot) != 0.0F) {
                  packet.collectNewMatrix(newMatrices, remaining.vertices.getMatrixID(indice, slot));
               }
            }
         }

         // An empty set means every weighted matrix of the face is already in the packet.
         if (newMatrices.isEmpty()) {
            packet.faces.add(face);
            remaining.remainingFaces.remove(i);
            ++moved;
         }
      }

      return moved;
   }

   /**
    * Pairs the shared vertex data with the faces still waiting for a packet.
    */
   static final class RemainingFaces {
      final SkinVertices vertices;
      final Array<Face> remainingFaces = new Array();

      final boolean hasRemainingFaces() {
         return !this.remainingFaces.isEmpty();
      }

      RemainingFaces(SkinVertices vertices) {
         this.vertices = vertices;
      }
   }

   /**
    * Collects the faces and the batch palette indices assigned to one packet; matrixIds never
    * holds an index twice.
    */
   static final class Packet {
      final Array<Face> faces;
      final TreeSet<Integer> matrixIds;

      private Packet() {
         this.faces = new Array();
         this.matrixIds = new TreeSet();
      }

      /**
       * Adds matrixId to newMatrices only if the packet lacks it, and the HashSet counts an id
       * shared by several corners once.
       */
      final void collectNewMatrix(HashSet<Integer> newMatrices, int matrixId) {
         if (!this.matrixIds.contains(matrixId)) {
            newMatrices.add(matrixId);
         }

      }

      final void addMatrices(Iterable<Integer> matrices) {
         for(Integer matrixId : matrices) {
            this.matrixIds.add(matrixId);
         }

      }

      Packet(byte unused) {
         this();
      }
   }

   /**
    * Faces, vertices whose slots index matrixPalette, and the palette that maps those indices to
    * original matrix ids.
    */
   static final class SkinBatch {
      final Faces faces;
      final SkinVertices vertices;
      final int[] matrixPalette;

      SkinBatch(Faces faces, SkinVertices vertices, int[] matrixPalette) {
         this.faces = faces;
         this.vertices = vertices;
         this.matrixPalette = matrixPalette;
      }
   }
}
