/*
 * Decodes varint-encoded index and attribute arrays of an osgjs geometry node, guided by bit flags
 * in its triangle_mode and vertex_mode attributes. decodeIndices undoes zigzag deltas, expands an
 * indexed strip's bitmask and resolves indices relative to a running maximum carried between calls
 * in serial[0]. decodeAttribute uses the indices on the node's first TRIANGLE_STRIP set for
 * parallelogram prediction, then scales integers into floats. Arrays with another encoding label
 * come back unchanged.
 */
package app.engine;

import com.ixledex.IxleDex;
import com.ixledex.model.reader.osgjs.OsgjsStruct;

import java.util.Iterator;

final class OsgjsBufferDecoder {
	private int[] buffer;
	private int offset;
	private int count;
	private int limit;
	private int size;
	private int stride;
	private int start;
	private int cursor;

	private OsgjsBufferDecoder(final int[] input) {
		if (input.length > IxleDex.MAX_NUM_HW_MATRICES) {
			throw new java.lang.IllegalArgumentException(input.length + " > " + IxleDex.MAX_NUM_HW_MATRICES);
		}
	}

	public static int[] decodeIndices(final OsgjsStruct.GeometryNode node, final int[] input, final int[] serial,
			final OsgjsStruct.PrimitiveSet set) {
		final String encoding = set.element.value.label;
		if (!"varint".equals(encoding)) {
			return input;
		}
		final int triMode = node.getIntAttribute("triangle_mode");

		int[] output = input;
		int inputOffset = 0;
		final boolean strip = "TRIANGLE_STRIP".equals(set.name);

		// Bit 4 on a strip selects the bitmask layout: input[0] is the output length, input[1] the
		// number of 32-bit command words, input[2] the starting counter, then the words, then
		// explicit indices; two words put the indices at offset 5.
		final boolean indexed = (triMode & 4) != 0 & strip;
		if (indexed) {
			inputOffset = 3 + input[1];
			output = new int[input[0]];
		}
		boolean useDeleta = (triMode & 1) != 0;
		if (useDeleta) {
			// zigzag delta decoding, done in place on the input
			final int[] input2 = input;
			int i = inputOffset;
			// Bit 1 decodes from inputOffset on, leaving command words untouched: the first value
			// stays and each later one adds a zigzag delta (4 gives 2, 3 gives -2) to the
			// previous, so 10, 4, 3 becomes 10, 12, 10.
			int val = input2[i];
			final int max = input2.length;
			for (i = 1 + i; i < max; ++i) {
				final int delta = input2[i];
				final int data = -(1 & delta) ^ delta >> 1;
				val += data;
				input2[i] = val;
			}
		}
		{
			// Tri Strip
			final boolean ntri = (triMode & 2) != 0;
			if (indexed & strip) {
				int i = inputOffset;
				final int[] output2 = output;
				final int[] input2 = input;
				int tri = input2[2];
				// The words hold input[1]*32 bits but only output.length are used, so the last
				// word starts at bit initialOffset; two words and 40 outputs skip 24 bits and
				// write offsets 32 to 39. Bits are read from the most significant down.
				final int initialOffset = (input2[1] << 5) - output2.length;
				for (int j = 0; j < input2[1]; ++j) {
					final long cmd = input2[j + 3] & 0xffffffffL;
					int offset = j << 5;
					// a set bit takes the next explicit index, a clear bit takes the running counter
					for (int k = j == input2[1] - 1 ? initialOffset : 0; k < 32; ++k, ++offset) {
						final boolean hit = (cmd & Integer.MIN_VALUE >>> k) != 0;
						int val;
						if (hit) {
							val = input2[i++];
						} else {
							// Under bit 2 the counter repeats instead of advancing, so a repeated
							// 0 resolves to successive new indices in the relative pass below.
							if (ntri) {
								val = tri;
							} else {
								val = tri++;
							}
						}
						output2[offset] = val;
					}
				}
			}
		}
		// Each value is subtracted from the running maximum, which becomes val+1 when val reaches
		// it; with serial[0] at 5, values 0, 3, 0 give 5, 3, 6 and serial[0] ends at 7, so the
		// next primitive set continues the numbering.
		if ((triMode & 2) != 0) {
			// indices are stored relative to the running maximum kept in serial[0]
			final int[] output2 = output;
			final int[] serial2 = serial;
			int max = serial2[0];
			for (int i = 0; i < output2.length; ++i) {
				final int delta = output2[i];
				final int val = max - delta;
				output2[i] = val;
				max = max > val ? max : val + 1;
			}
			serial2[0] = max;
		}
		return output;
	}

	public static Object decodeAttribute(final OsgjsStruct.GeometryNode node, final OsgjsStruct.ArrayAttribute element,
			final Object input) {
		final String encoding = element.value.label;
		if ("varint".equals(encoding)) {
			int[] triStripModel = null;
			{
				final Iterator<OsgjsStruct.PrimitiveSet> iter = node.primitiveSets.iterator();
				while (iter.hasNext()) {
					final OsgjsStruct.PrimitiveSet next = iter.next();
					if ("TRIANGLE_STRIP".equals(next.name)) {
						triStripModel = next.indices;
						break;
					}
				}
			}
			int[] data = (int[]) input;
			final int batch = element.offset;

			int vertexMode = node.getIntAttribute("vertex_mode");
			if (((vertexMode & 2) != 0)) {
				// parallelogram prediction along the triangle strip
				final int max = triStripModel.length - 1;
				final int[] trisVisit = new int[data.length / batch];
				for (int i = 0; i < 3; ++i) {
					trisVisit[triStripModel[i]] = 1;
				}
				for (int i = 2; i < max; ++i) {
					final int j = i - 2;
					final int v0 = triStripModel[j];
					final int v1 = triStripModel[j + 1];
					final int v2 = triStripModel[j + 2];
					final int v3 = triStripModel[j + 3];

					if (1 == trisVisit[v3]) {
						continue;
					}

					trisVisit[v3] = 1;

					final int d0 = v0 * batch;
					final int d1 = v1 * batch;
					final int d2 = v2 * batch;
					final int d3 = v3 * batch;

					for (int k = 0; k < batch; ++k) {
						// The stored value is a residual from the parallelogram v1 + v2 - v0;
						// values 0, 10 and 12 at v0, v1 and v2 with residual 1 give 23.
						data[d3 + k] = data[d3 + k] + data[d1 + k] + data[d2 + k] - data[d0 + k];
					}
				}
			}

			final float[] output = new float[data.length];
			final double[] bS;
			final double[] bH;
			// attribute kind: 2 = vertex positions, 3 = first texture coordinates
			switch (element.type) {
				case 2: {
					bS = new double[] { node.getDoubleAttribute("vtx_bbl_x"), node.getDoubleAttribute("vtx_bbl_y"),
							node.getDoubleAttribute("vtx_bbl_z") };
					bH = new double[] { node.getDoubleAttribute("vtx_h_x"), node.getDoubleAttribute("vtx_h_y"),
							node.getDoubleAttribute("vtx_h_z") };
				}
					break;
				case 3: {
					bS = new double[] { node.getDoubleAttribute("uv_0_bbl_x"), node.getDoubleAttribute("uv_0_bbl_y") };
					bH = new double[] { node.getDoubleAttribute("uv_0_h_x"), node.getDoubleAttribute("uv_0_h_y") };
				}
					break;
				default:
					throw new UnsupportedOperationException();
			}
			dequantize(data, output, bS, bH, batch);
			return output;
		}
		return input;
	}

	private static void dequantize(final int[] data, final float[] output, final double[] bS, final double[] bH,
			final int batch) {
		// Each component becomes its lower bound plus the quantized value times its step, so 0.5 +
		// 200 * 0.01 = 2.5; trailing values short of a whole vertex stay 0.
		final int max = data.length / batch;
		for (int i = 0; i < max; ++i) {
			final int j = i * batch;
			for (int k = 0; k < batch; ++k) {
				output[j + k] = (float) (bS[k] + data[j + k] * bH[k]);
			}
		}
	}

}
