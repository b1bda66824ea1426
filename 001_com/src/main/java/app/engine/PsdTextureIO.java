/*
 * Reads and writes PSD images as byte textures. Reading validates the fixed header, skips three
 * length-prefixed sections, decodes each channel plane either raw or PackBits RLE, then
 * interleaves at most four planes into one buffer with rows flipped vertically. Writing always
 * emits 8-bit data with empty sections, then either raw planes or per-row RLE, chosen by
 * useDefaultCompression and stored in the same flipped row order. decodeRle and measureRun are the
 * matching halves of the RLE codec.
 */
package app.engine;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureByte;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;

public final class PsdTextureIO implements ITextureIO {

	@Override
	public final boolean isReadSupported(Stream stream) {
		return "psd".equalsIgnoreCase(stream.getExtension());
	}

	@Override
	public final ITexture readTexture(Stream stream) throws IOException {
		try {
			try (InputStream in = stream.open()) {
				try (IByteInputStream in2 = IByteInputStream.of(in, ByteOrder.BIG_ENDIAN)) {
					int magic;
					if (0x38425053 != (magic = in2.readInt()))
						throwIf(true, "Invalid format: 0x%s", Integer.toHexString(magic));

					{
						short s;
						if (0x0001 != (s = in2.readShort()))
							throwIf(true, "Invalid version %d", s);
					}

					// Reserved
					in2.skip(6);

					PsdHeader header;

					{
						short s;
						// Accepted ranges: 1 to 56 channels, 1 to 30000 pixels per side, 1, 8 or
						// 16 bits per channel, and color modes 0 to 9 except 5 and 6; the mode is
						// checked but not kept.
						if (0 >= (s = in2.readShort()) || 56 < s)
							throwIf(true, "Invalid number of channels: %d", s);

						int h;
						if (0 >= (h = in2.readInt()) || 30000 < h)
							throwIf(true, "Invalid height: %d", h);

						int w;
						if (0 >= (w = in2.readInt()) || 30000 < w)
							throwIf(true, "Invalid width: %d", w);

						short bits;
						if (1 != (bits = in2.readShort()) && 8 != bits && 16 != bits)
							throwIf(true, "Invalid bit per channel: %d", bits);

						short mode;
						if (0 > (mode = in2.readShort()) || 9 < mode || 5 == mode || 6 == mode)
							throwIf(true, "Invalid color mode: %d", mode);

						header = new PsdHeader(s, w, h, bits);
					}

					// Each of these sections starts with a 4-byte length, so skipping them leaves
					// the stream at the compression field.
					skipSection(in2); // Color Mode Data, ignored atm
					skipSection(in2); // Image Resource
					skipSection(in2); // Layer / Mask

					final IByteInputStream in3 = in2;

					byte[][] channels = new byte[header.channels][header.height * header.width];

					{
						short s;
						if (0 > (s = in3.readShort()) || 3 < s)
							throwIf(true, "Invalid compression: (%d", s);

						switch (s) {
							case 0x0000: {
								// Sixteen-bit samples keep only their high byte, e.g. 0xABCD
								// becomes 0xAB, so every plane ends up one byte per pixel.
								if (16 == header.bitsPerChannel) {
									for (int c = 0; c < channels.length; c++)
										for (int i = 0; i < channels[c].length; i++)
											channels[c][i] = (byte) ((in3.readShort() & 0xFFFF) >> 8);

								} else
									for (int c = 0; c < header.channels; c++)
										in3.readBytes(channels[c], 0, channels[c].length);
								break;
							}
							case 0x0001: {
								if (16 == header.bitsPerChannel)
									throw new IOException("16 bit RLE not yet supported, contact support.");

								// RLE
								int[][] lengths = new int[header.channels][header.height];

								// The row byte-count table for all channels comes before any
								// compressed data, e.g. 3 channels of height 2 give 6 unsigned
								// shorts; rows are then decoded in the same channel-major order.
								for (int c = 0; c < lengths.length; c++)
									for (int y = 0; y < lengths[c].length; y++)
										lengths[c][y] = in3.readShort() & 0xFFFF;

								int offset = 0;
								for (int c = 0; c < header.channels; c++) {
									offset = 0;
									for (int i = 0; i < header.height; i++) {
										final byte[] compressed = new byte[lengths[c][i]];
										in3.readBytes(compressed, 0, compressed.length);
										if (0 > decodeRle(compressed, channels[c], offset))
											throwIf(true, "Invalid RLE data in channel %d", c);
										// Each decoded row starts at a multiple of width within
										// its plane, and offset restarts at 0 for every channel.
										offset += header.width;
									}
								}

								break;
							}
							case 0x0002: {
								throw new IOException("ZIP without prediction unsupported");
							}
							case 0x0003: {
								throw new IOException("ZIP with prediction unsupported");
							}
						}
					}

					// Planes beyond the fourth are read but dropped, e.g. a 5-channel file becomes
					// a 4-channel texture.
					int dataLength = header.channels;
					if (dataLength > 4) dataLength = 4;

					byte[] data = interleaveChannels(channels, header.width, header.height, dataLength);

					return switch (dataLength) {
						case 1 -> new TextureByte(1, header.width, header.height, 1, data);
						case 2 -> new TextureByte(2, header.width, header.height, 1, data);
						case 3 -> new TextureByte(3, header.width, header.height, 1, data);
						case 4 -> new TextureByte(4, header.width, header.height, 1, data);
						default -> throw new RuntimeException();
					};
				}
			}
		} finally {
			stream.close();
		}
	}

	private static byte[] interleaveChannels(byte[][] channels, final int w, final int h, int numChannels) {
		int off = 0;
		byte[] interleavedData = new byte[w * h * numChannels];

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Output row y takes source row h-1-y, flipping the image vertically; for w=2, h=2
				// the first output pixel comes from source index 2. Channel bytes of each pixel
				// are stored consecutively.
				int offset = x + (h - 1 - y) * w;
				for (int c = 0; c < numChannels; c++)
					interleavedData[off++] = channels[c][offset];
			}
		}

		return interleavedData;
	}

	private static int decodeRle(byte[] compressed, byte[] out, int offOut) {
		int read = 0;
		int off = 0;

		while (read < compressed.length) {
			byte b;
			// PackBits: -128 is a no-op, a negative header b repeats the next byte 1-b times (-3
			// gives 4 copies), and a header b of 0 or more copies b+1 literal bytes (2 gives 3
			// bytes).
			if ((b = compressed[read++]) == -128) continue;

			if (b < 0) {
				int l = 1 - b;
				// Returns -1 when the input ends before a run is complete or a run would pass the
				// end of out; otherwise returns the number of bytes written.
				if (read >= compressed.length || offOut + off + l > out.length)
					return -1;
				byte tmp = compressed[read++];
				for (int i = 0; i < l; i++)
					out[off++ + offOut] = tmp;
			} else {
				int l = b + 1;
				if (read + l > compressed.length || offOut + off + l > out.length)
					return -1;
				for (int i = 0; i < l; i++)
					out[off++ + offOut] = compressed[read++];
			}
		}

		return off;
	}

	private static void skipSection(IByteInputStream in) throws IOException {
		int length = in.readInt();
		if (0 < length)
			in.skip(length);
	}

	private static void throwIf(boolean test, String format, Object... args) throws IOException {
		if (test)
			throw new IOException(String.format(format, args));
	}

	@Override
	public final boolean isWriteSupported(Stream stream) {
		return isReadSupported(stream);
	}

	@Override
	public final void writeTexture(TextureWriterParam param, ITexture texture) throws IOException {
		// Chooses RLE (compression 1) when true, raw planes (compression 0) otherwise; the same
		// flag drives the header field and the switch below.
		boolean compress = param.useDefaultCompression;
		try (OutputStream out0 = param.stream.openOut()) {
			try (IByteOutputStream out = IByteOutputStream.of(out0, ByteOrder.BIG_ENDIAN)) {
				final int w, h, c;
				h = texture.getHeight();
				w = texture.getWidth();
				c = texture.getNumChannels();

				// write signature
				out.writeInt(0x38425053);
				// write version
				out.writeShort((short) 0x0001);

				// write zero bytes
				out.writeBytes(new byte[6], 0, 6);
				// write channel count
				out.writeShort((short) c);
				// write height
				out.writeInt(h);
				// write width
				out.writeInt(w);
				// write bits per channel
				out.writeShort((short) 8);
				// write color modes
				if (c == 1)
					// greyscale,
					out.writeShort((short) 0x0001);
				else
					// rgb,
					out.writeShort((short) 0x0003);

				// write zero length color mode, image resources, layer/mask data
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);

				out.writeShort((short) (compress ? 0x0001 : 0x0000));

				// image data is written per channel
				switch (compress ? 1 : 0) {
					case 0x0001 -> {
						int h2 = texture.getHeight();
						int w2 = texture.getWidth();
						int numChannels = texture.getNumChannels();

						byte[] rawData = new byte[w2];
						byte[][][] compressData = new byte[numChannels][h2][];

						for (int cc = 0; cc < numChannels; cc++) {
							for (int y = 0; y < h2; y++) {
								for (int x = 0; x < w2; x++)
									rawData[x] = (byte) texture.getChannel(0, 0, cc, x, y, 0);

								ByteArrayOutputStream buffOut = new ByteArrayOutputStream(w2);

								for (int x = 0; x < w2; ) {
									// A run of two or more equal bytes is a repeat packet;
									// otherwise a literal run is measured. For the row 5,5,5,7,8
									// this emits -2,5 then 1,7,8, which decodeRle turns back into
									// the same five bytes.
									int countEquals = measureRun(rawData, x, true);
									boolean isRepeating = countEquals > 1;

									if (!isRepeating)
										countEquals = measureRun(rawData, x, false);

									// Packets are capped at 128 bytes, the largest count a
									// one-byte PackBits header can express, and x advances by the
									// packed count.
									int min = MathFunc.min(countEquals, 128);
									buffOut.write((byte) ((min - 1) * (isRepeating ? -1 : 1)));

									if (isRepeating)
										buffOut.write(rawData[x]);
									else {
										buffOut.write(rawData, x, min);
									}

									x += min;
								}

								// Rows are stored at the flipped index so the file keeps the same
								// bottom-up order the reader undoes.
								compressData[cc][(h2 - 1) - y] = buffOut.toByteArray();
							}
						}

						// The byte-count table for every row of every channel must precede the
						// compressed rows, which is why all rows are encoded in memory first.
						for (int cc = 0; cc < compressData.length; cc++)
							for (int y = 0; y < compressData[cc].length; y++)
								out.writeShort((short) compressData[cc][y].length);

						for (int cc0 = 0; cc0 < numChannels; cc0++) {
							for (int y = 0; y < h2; y++) {
								byte[] output = compressData[cc0][y];
								out.writeBytes(output, 0, output.length);
							}
						}

						break;
					}
					case 0x0000 -> {
						final int h2 = texture.getHeight();
						final int w2 = texture.getWidth();
						final int c2 = texture.getNumChannels();

						byte[][] data = new byte[c2][w2 * h2];

						for (int y = 0; y < h2; y++) {
							for (int x = 0; x < w2; x++) {
								// Uses the same flipped row index as the RLE branch, so both
								// compression modes store identical row order.
								int indx0 = x + ((h2 - 1) - y) * w2;

								for (int cc1 = 0; cc1 < c2; cc1++) {
									byte b = (byte) texture.getChannel(0, 0, cc1, x, y, 0);
									data[cc1][indx0] = b;
								}
							}
						}

						for (int cc2 = 0; cc2 < texture.getNumChannels(); cc2++)
							out.writeBytes(data[cc2], 0, data[cc2].length);

						break;
					}
				}
			}
		}
	}

	// Length of the run starting at offPixel: equal bytes if repeat, otherwise differing bytes
	private static final int measureRun(byte[] data, int offPixel, boolean repeat) {
		int off;

		// Each byte is compared with the one before it; a repeat run stops at the first
		// difference, and a literal run stops at the first equal pair, counting the first byte of
		// that pair. For 1,2,3,3 from index 0 the literal run is 3.
		for (off = offPixel + 1; off < data.length; off++) {
			boolean equal = true;
			for (int k = 0; k <= 0; k++) {
				if (data[(off - 1) + k] != data[off + k]) {
					equal = false;
					break;
				}
			}

			if (repeat ? !equal : equal)
				break;
		}
		return off - offPixel;
	}


	@Override
	public final String[] getExtensions(boolean read) {
		// The same single extension serves reading and writing, matching isReadSupported and
		// isWriteSupported.
		return new String[]{"psd"};
	}

	/**
	 * Holds the validated header values the decoder needs to size and fill the channel planes.
	 */
	static final class PsdHeader {
		public PsdHeader(int p, int w, int h, int b) {
			this.channels = p;
			this.width = w;
			this.height = h;
			this.bitsPerChannel = b;
		}

		final int channels;
		final int width, height;
		final int bitsPerChannel;
	}

}
