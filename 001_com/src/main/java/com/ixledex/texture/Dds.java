/*
 * Reads and writes DDS textures and block-compresses textures for them. readTexture has read check
 * the magic number, fill a 124-byte DdsHeader and return the remaining bytes. It then picks a
 * texture class from the pixel format's fourCC code. For uncompressed and float payloads it keeps
 * only the top levels when the size does not match, and it reorders byte channels by their masks.
 * writeTexture decides whether to compress, copy, flip a clone or pass the texture through, fills
 * a DdsHeader from the result and hands both to write. compress walks faces, levels and 4x4 tiles,
 * fills one BlockEncoder's 16-pixel buffer per tile and appends each encoded block at the
 * encoder's shared output cursor, while the static tile readers decode single texels with the same
 * AlphaEntry and ColorEndpoint palettes.
 */
package com.ixledex.texture;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.format.TextureATI1;
import com.ixledex.texture.format.TextureATI2;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureDXT1;
import com.ixledex.texture.format.TextureDXT3;
import com.ixledex.texture.format.TextureDXT5;
import com.ixledex.texture.format.TextureEtc1;
import com.ixledex.texture.format.TextureFloat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Dds implements ITextureIO {
	
	/**
	 * Magic number that opens a DDS file; with 'D' in the low byte, reading the first four file
	 * bytes little-endian, as read does, yields this value.
	 */
	private final static int DDS = 'D' | ('D' << 8) | ('S' << 16) | (' ' << 24);

	/**
	 * Header flag bits for DdsHeader.flags; readTexture tests only DDSD_MIPMAPCOUNT, to decide
	 * whether mipMapCount is used at all.
	 */
	private final static int DDSD_CAPS = 0x1;
	private final static int DDSD_HEIGHT = 0x2;
	private final static int DDSD_WIDTH = 0x4;
	private final static int DDSD_PITCH = 0x8;
	private final static int DDSD_PIXELFORMAT = 0x1000;
	private final static int DDSD_MIPMAPCOUNT = 0x20000;
	private final static int DDSD_LINEARSIZE = 0x80000;

	/**
	 * Capability bits for DdsHeader.caps: set adds MIPMAP when there is more than one level, and
	 * COMPLEX for mip chains or cube maps.
	 */
	private final static int DDSCAPS_COMPLEX = 0x8;
	private final static int DDSCAPS_MIPMAP = 0x400000;
	private final static int DDSCAPS_TEXTURE = 0x1000; // always set

	/**
	 * Cube-map bits for caps2; readTexture treats any one of these bits as a six-face cube map,
	 * and set writes all of them for a six-texture input.
	 */
	private final static int DDSCAPS2_CUBEMAP = 0x200;
	private final static int DDSCAPS2_CUBEMAP_POSITIVEX = 0x400;
	private final static int DDSCAPS2_CUBEMAP_NEGATIVEX = 0x800;
	private final static int DDSCAPS2_CUBEMAP_POSITIVEY = 0x1000;
	private final static int DDSCAPS2_CUBEMAP_NEGATIVEY = 0x2000;
	private final static int DDSCAPS2_CUBEMAP_POSITIVEZ = 0x4000;
	private final static int DDSCAPS2_CUBEMAP_NEGATIVEZ = 0x8000;
	private final static int DDSCAPS2_CUBEMAP_ALL_FACES =
			DDSCAPS2_CUBEMAP_POSITIVEX | DDSCAPS2_CUBEMAP_NEGATIVEX |
					DDSCAPS2_CUBEMAP_POSITIVEY | DDSCAPS2_CUBEMAP_NEGATIVEY |
					DDSCAPS2_CUBEMAP_POSITIVEZ | DDSCAPS2_CUBEMAP_NEGATIVEZ;

	/**
	 * Pixel-format flags: FOURCC marks block and float formats, RGB marks uncompressed bytes, and
	 * ALPHAPIXELS marks an alpha channel in either case.
	 */
	private final static int DDPF_ALPHAPIXELS = 0x1;
	private final static int DDPF_FOURCC = 0x4;
	private final static int DDPF_RGB = 0x40;

	/**
	 * Swizzle modes stored in the pixel format's rgbBitCount field of a compressed file; the
	 * integer is matched exactly, so DdsPixelFormat.set writes what readTexture later looks up.
	 */
	public enum DdsSwizzling {

		NoSwizzling(0),
		xRBG(1195528824),
		xGxR(1383614328),
		xGBR(1380075384),
		RxBG(1195538514),
		RGxB(1115178834),
		RBxG(1199063634),
		A2D5(893661761),
		A2XY(1498952257);
		
		private final int rgbBitCount;

		private DdsSwizzling(int rgbBitCount) {

			this.rgbBitCount = rgbBitCount;
		}

		public final int getRgbBitCount() {

			return rgbBitCount;
		}

		
		/**
		 * Linear search over the constants; any value without a match, zero included, yields
		 * NoSwizzling rather than an error.
		 */
		public static DdsSwizzling get(int rgbBitCount) {

			for (DdsSwizzling ddsSwizzling : values()) {

				if (ddsSwizzling.getRgbBitCount() == rgbBitCount)
					return ddsSwizzling;
			}

			return NoSwizzling;
		}

	}

	/**
	 * Pixel formats keyed by the integer in the pixel format's fourCC field; Unknown holds -1 as a
	 * sentinel so that get never returns null.
	 */
	public enum DdsFormat {

		NoCompression(0),
		R16F(111), // format of DDPF_FOURCC, bit width: rgba
		RG16F(112),
		RGBA16F(113),
		R32F(114),
		RG32F(115),
		RGBA32F(116),
		DXT1(0x31545844),
		DXT3(0x33545844),
		DXT5(0x35545844),
		ATI1(0x31495441),
		ATI2(0x32495441),
		ETC1(0x20435445),
		Unknown(-1);

		private final int FourCC;

		private DdsFormat(int fourCC) {

			FourCC = fourCC;
		}

		public final int getFourCC() {

			return FourCC;
		}

		
		/**
		 * Returns the first constant whose code equals FourCC, or Unknown, which readTexture
		 * rejects with an IOException.
		 */
		public static DdsFormat get(int FourCC) {

			for (DdsFormat ddsFormat : values()) {

				if (ddsFormat.getFourCC() == FourCC)
					return ddsFormat;
			}

			return Unknown;
		}

	}

	/**
	 * The 32-byte pixel-format block nested inside DdsHeader; its eight ints are read and written
	 * in declaration order.
	 */
	static final class DdsPixelFormat {

		/** struct size = 32 */
		int size;
		int flags;
		int fourCC;
		int rgbBitCount;
		int rMask;
		int gMask;
		int bMask;
		int aMask;

		private DdsPixelFormat() {

		}

		/**
		 * Maps a one-byte channel mask to the byte position it selects, e.g. 0xFF0000 to 2; any
		 * other mask, zero included, falls back to position 0.
		 */
		protected static final int toChannelIndex(int channelBitmask) {

			switch (channelBitmask) {
			case 0xFF:
				return 0;
			case 0xFF00:
				return 1;
			case 0xFF0000:
				return 2;
			case 0xFF000000:
				return 3;
			}

			return 0;
		}

		/**
		 * Reads the eight fields in file order and throws as soon as the size field is not 32,
		 * before reading the rest.
		 */
		final void read(IByteInputStream in) throws IOException {

			size = in.readInt();
			if (size != 32)
				throw new IOException("Wrong structure size.");

			flags = in.readInt();
			fourCC = in.readInt();
			rgbBitCount = in.readInt();
			rMask = in.readInt();
			gMask = in.readInt();
			bMask = in.readInt();
			aMask = in.readInt();
		}

		/**
		 * Compressed formats get the FOURCC flag, their code, the swizzle code in rgbBitCount and
		 * zero masks. Uncompressed ones get the RGB flag, eight bits per channel and masks for R,
		 * G, B and, with alpha, A in ascending bytes. Example: a three-channel opaque byte texture
		 * yields rgbBitCount 24 and aMask 0.
		 */
		final void set(ITexture texture) {

			DdsFormat ddsFormat = TextureUtils.getFormat(texture);
			boolean isCompressed = ddsFormat != DdsFormat.NoCompression;
			boolean hasAlpha = texture.hasAlpha();

			size = 32;
			flags = isCompressed ? DDPF_FOURCC : DDPF_RGB;
			if (hasAlpha)
				flags |= DDPF_ALPHAPIXELS;

			fourCC = isCompressed ? ddsFormat.FourCC : 0;
			rgbBitCount = isCompressed ? TextureUtils.getSwizzling(texture).rgbBitCount : texture.getNumChannels() << 3;

			if (isCompressed) {

				rMask = 0;
				gMask = 0;
				bMask = 0;
				aMask = 0;

			} else {

				rMask = 0xFF;
				gMask = 0xFF00;
				bMask = 0xFF0000;
				aMask = hasAlpha ? 0xFF000000 : 0;
			}
		}

		final void write(IByteOutputStream out) throws IOException {

			out.writeInt(size);
			out.writeInt(flags);
			out.writeInt(fourCC);
			out.writeInt(rgbBitCount);
			out.writeInt(rMask);
			out.writeInt(gMask);
			out.writeInt(bMask);
			out.writeInt(aMask);
		}

	}

	/**
	 * The header that follows the magic number: seven ints, 11 reserved ints, the 32-byte pixel
	 * format, caps, caps2 and 3 reserved ints, so 28 + 44 + 32 + 8 + 12 = 124 bytes.
	 */
	public final static class DdsHeader {

		/** struct size = 124 */
		private int size;
		int flags;
		int height;
		int width;
		private int pitchOrLinearSize;
		private int depth;
		int mipMapCount;
		private int[] reserved1 = new int[11];
		final DdsPixelFormat pixelFormat = new DdsPixelFormat();
		private int caps;
		int caps2;
		private int reserved2[] = new int[3];

		/**
		 * Channel modes passed to ITexture.setChannelMode after reading; read and set never assign
		 * them.
		 */
		public TextureID.RgbMode rgb;
		public TextureID.AlphaMode alpha;
		
		protected DdsHeader() {

		}

		/**
		 * Field order must match the file layout exactly; the pixel-format block reads and checks
		 * its own size partway through the sequence.
		 */
		public final void read(IByteInputStream in) throws IOException {

			size = in.readInt();
			flags = in.readInt();
			height = in.readInt();
			width = in.readInt();
			pitchOrLinearSize = in.readInt();
			depth = in.readInt();
			mipMapCount = in.readInt();
			in.readInts(reserved1, 0, 11);
			pixelFormat.read(in);
			caps = in.readInt();
			caps2 = in.readInt();
			in.readInts(reserved2, 0, 3);
		}

		/**
		 * Fills every field from a texture before writing. A texture counts as a cube map only
		 * with exactly six textures, and the mip flags appear only with more than one level.
		 */
		protected final void set(ITexture texture) {

			boolean isCompressed = TextureUtils.getFormat(texture) != DdsFormat.NoCompression;
			boolean isCubeMap = texture.getNumTextures() == 6;

			boolean hasMipMaps = texture.getNumLevels() > 1;

			size = 124;
			flags = DDSD_CAPS | DDSD_HEIGHT | DDSD_WIDTH | DDSD_PIXELFORMAT;
			flags |= hasMipMaps ? DDSD_MIPMAPCOUNT : 0;
			flags |= isCompressed ? DDSD_LINEARSIZE : DDSD_PITCH;
			height = texture.getHeight();
			width = texture.getWidth();
			// Compressed files store the byte count from getSizeInBytes(0); uncompressed ones
			// store that count divided by the height as a row pitch, e.g. 64 bytes over 4 rows
			// gives 16.
			pitchOrLinearSize = isCompressed ? texture.getSizeInBytes(0) : texture.getSizeInBytes(0) / texture.getHeight();
			depth = 0;
			mipMapCount = texture.getNumLevels();

			Arrays.fill(reserved1, 0);
			pixelFormat.set(texture);

			caps = DDSCAPS_TEXTURE;
			caps |= hasMipMaps ? DDSCAPS_MIPMAP : 0;
			caps |= hasMipMaps || isCubeMap ? DDSCAPS_COMPLEX : 0;

			caps2 = isCubeMap ? DDSCAPS2_CUBEMAP | DDSCAPS2_CUBEMAP_ALL_FACES : 0;

			Arrays.fill(reserved2, 0);
		}

		/**
		 * Writes the same layout that read consumes, so a header filled by set and written here
		 * reads back field for field.
		 */
		public final void write(IByteOutputStream out) throws IOException {

			out.writeInt(size);
			out.writeInt(flags);
			out.writeInt(height);
			out.writeInt(width);
			out.writeInt(pitchOrLinearSize);
			out.writeInt(depth);
			out.writeInt(mipMapCount);
			out.writeInts(reserved1, 0, 11);
			pixelFormat.write(out);
			out.writeInt(caps);
			out.writeInt(caps2);
			out.writeInts(reserved2, 0, 3);
		}

	}

	public Dds() {

	}

	/**
	 * Decodes one texel of a 4x4 color block into an int with red in the low byte and alpha forced
	 * to 0xFF. Each 2-bit code sits in its row byte at bit 2x, e.g. x = 2 reads bits 4-5.
	 */
	public static int getTileTexelRGB(byte[] data, int tileOffset, int tileTexelIndexX, int tileTexelIndexY) {

		// 2 colors (16bit) followed by 4x4 2bit indices
		// format of stored colors 16-bit 5|6|5

		int color0Index = tileOffset;
		int color1Index = tileOffset + 2;
		int pixelRowCodesIndex = tileOffset + 4 + tileTexelIndexY;
		
		// Endpoints are little-endian 16-bit values; masking the low byte keeps its sign extension
		// from spilling into the high byte.
		short color0ab = (short) ((0xFF & data[color0Index]) | (data[color0Index + 1] << 8));
		short color1ab = (short) ((0xFF & data[color1Index]) | (data[color1Index + 1] << 8));

		int pixelCode = (0xFF & data[pixelRowCodesIndex]) >> (2 * tileTexelIndexX) & 0x3;

		ColorEndpoint endpoint0 = new ColorEndpoint(color0ab);
		ColorEndpoint endpoint1 = new ColorEndpoint(color1ab);
		
		// The result reuses endpoint0; set2's arguments are all evaluated before any field is
		// assigned, so endpoint0's old values still feed the blend.
		ColorEndpoint pixelColor = endpoint0;
		
		pixelColor.interpolate(endpoint0, endpoint1, pixelCode);

		// Scales the 5/6/5 components back to bytes by shifting them into the top bits of each
		// byte: red 31 becomes 248 in bits 0-7, green lands in bits 10-15 and blue in bits 19-23.
		int texelColor = (0xFF << 24) | pixelColor.blue << (16 + 3) | pixelColor.green << (8 + 2) | pixelColor.red << 3;

		return texelColor;
	}
	
	
	/**
	 * Reads a texel's explicit 4-bit alpha: texel y*4+x lives in byte (y*4+x)/2, with odd indices
	 * in the high nibble and even ones in the low nibble. The nibble is copied into both halves of
	 * a byte, e.g. 0xA becomes 0xAA, and returned in the top byte with the color bits zero.
	 */
	public static int getTileTexelA_DXT3(byte[] data, int tileOffset, int tileTexelIndexX, int tileTexelIndexY) {


		int alphaIndex = (tileTexelIndexY << 2) + tileTexelIndexX;
		boolean lo4bits = alphaIndex % 2 != 0;
		byte texelAlpha4bits = data[tileOffset + (alphaIndex / 2)];
		int texelAlpha = lo4bits ? ((texelAlpha4bits & 0xF0)) : ((texelAlpha4bits & 0x0F) << 4);

		return (texelAlpha | (texelAlpha >> 4)) << 24;
	}


	/**
	 * Decodes one texel of an 8-byte alpha block: two endpoint bytes followed by sixteen 3-bit
	 * codes, packed as two 24-bit little-endian groups of eight texels.
	 */
	public static int getTileTexelA_DXT5(byte[] data, int tileOffset, int tileTexelIndexX, int tileTexelIndexY) {

		int alpha0 = 0xFF & (int) data[tileOffset];
		int alpha1 = 0xFF & (int) data[tileOffset + 1];
		int alphaCodes = 0;

		tileOffset += 2;
		int texelIndex = (tileTexelIndexY << 2) + tileTexelIndexX;

		// Texels 0-7 use the first three code bytes and texels 8-15 the next three; e.g. texel 10
		// (x = 2, y = 2) becomes index 2 of the second group and reads bits 6-8.
		if (texelIndex < 8)
			alphaCodes = (0xFF & data[tileOffset]) | ((0xFF & data[tileOffset + 1]) << 8) | ((0xFF & data[tileOffset + 2]) << 16);

		else {
			texelIndex -= 8;
			alphaCodes = (0xFF & data[tileOffset + 3]) | ((0xFF & data[tileOffset + 4]) << 8) | ((0xFF & data[tileOffset + 5]) << 16);
		}

		int alphaEndpointCode = (alphaCodes >> (3 * texelIndex)) & 0x7;

		AlphaEntry endpoint0 = new AlphaEntry(alpha0);
		AlphaEntry endpoint1 = new AlphaEntry(alpha1);
		
		AlphaEntry pixelColor = endpoint0;
		
		pixelColor.interpolate(endpoint0, endpoint1, alphaEndpointCode);
		
		// Only the top byte carries the result, leaving the low 24 bits zero so it can be combined
		// with a color texel.
		return (pixelColor.value << 24);
	}


	/**
	 * Accepts by file extension only, ignoring case; the content is not checked until read
	 * compares the magic number.
	 */
	@Override
	public boolean isReadSupported(Stream stream) {

		return "dds".equalsIgnoreCase(stream.getExtension());
	}


	/**
	 * Returns null when an uncompressed or float payload is shorter than the header's dimensions
	 * require. Throws IOException for a bad magic number, non-positive dimensions, a negative mip
	 * count or an unsupported fourCC.
	 */
	@Override
	public ITexture readTexture(Stream reader) throws IOException {

		ITexture texture = null;
		DdsHeader ddsHeader = new DdsHeader();
		byte[] data = read(reader, ddsHeader);

		// Without DDSD_MIPMAPCOUNT the mipMapCount field is ignored and one level is assumed.
		int numMipLevels = (ddsHeader.flags & DDSD_MIPMAPCOUNT) != 0 ? ddsHeader.mipMapCount : 1;
		int width = ddsHeader.width;
		int height = ddsHeader.height;
		DdsFormat ddsFormat = DdsFormat.get(ddsHeader.pixelFormat.fourCC);
		boolean isCubeMap = (ddsHeader.caps2 & (DDSCAPS2_CUBEMAP | DDSCAPS2_CUBEMAP_ALL_FACES)) != 0;
		// Mirrors the rule in writeTexture: cube maps and ETC1 are never flipped, and isAllowFlip
		// can turn flipping off, so a flip applied on write is undone here.
		boolean needFlip = isAllowFlip() && !isCubeMap && ddsFormat != DdsFormat.ETC1;
		int numTextures = isCubeMap ? 6 : 1;
		boolean hasAlpha = (ddsHeader.pixelFormat.flags & DDPF_ALPHAPIXELS) != 0;

		if (width <= 0 || height <= 0 || numMipLevels < 0)
			throw new IOException("Invalid DDS dimensions.");

		switch (ddsFormat) {

		case DXT1:
			texture = new TextureDXT1(width, height, numTextures, numMipLevels, data);
			break;
		case DXT3:
			texture = new TextureDXT3(width, height, numTextures, numMipLevels, data);
			break;
		case DXT5:
			texture = new TextureDXT5(width, height, numTextures, numMipLevels, data, DdsSwizzling.get(ddsHeader.pixelFormat.rgbBitCount));
			break;
		case ATI1:
			texture = new TextureATI1(width, height, numTextures, numMipLevels, data);
			break;
		case ATI2:
			texture = new TextureATI2(width, height, numTextures, numMipLevels, data,
					DdsSwizzling.get(ddsHeader.pixelFormat.rgbBitCount));
			break;
		case ETC1:
			texture = new TextureEtc1(width, height, numTextures, numMipLevels, data);
			break;
			
			
		case R16F:
		case RG16F:
		case RGBA16F:
		case R32F:
		case RG32F:
		case RGBA32F:

			int bitWidth = 0;
			int numChannels = 0;
			switch (ddsFormat) {

			case R16F:

				numChannels = 1;
				bitWidth = 16;
				break;
			case R32F:

				numChannels = 1;
				bitWidth = 32;
				break;

			case RG16F:

				numChannels = 2;
				bitWidth = 16;
				break;
			case RG32F:

				numChannels = 2;
				bitWidth = 32;
				break;

			case RGBA16F:

				numChannels = 4;
				bitWidth = 16;
				break;
			case RGBA32F:

				numChannels = 4;
				bitWidth = 32;
				break;
				
				
			default:
				break;
			}

			// Byte length of a full mip chain per face, capped just above data.length; e.g. a 4x4
			// RGBA16F face with 3 levels needs 4*4*8 + 2*2*8 + 1*1*8 = 168 bytes.
			long requiredFloat = numTextures * mipChainLength(MathFunc.max(numMipLevels, 1), width, height, numChannels * (bitWidth / 8), data.length);

			int size = TextureFloat.size(bitWidth, numChannels, width, height, numTextures, numMipLevels);

			// Both checks must pass; otherwise texture stays null and the method returns null.
			if (requiredFloat <= data.length && size <= data.length) {

				// on a size mismatch keep only the top level of each texture
				if (size != data.length) {

					byte[] dst = new byte[size];

					int srcIndex = 0;

					int length = width * height * numChannels * (bitWidth / 8);

					for (int i = 0; i < numTextures; ++i) {

						System.arraycopy(data, srcIndex, dst, length * i, length);

						// The source cursor skips each face's whole mip chain, while the
						// destination packs the top levels back to back.
						srcIndex += mipChainSize(numMipLevels, width, height, numChannels * (bitWidth / 8));
					}

					data = dst;
					// The trimmed buffer holds one level per face, so the level count must drop to
					// match.
					numMipLevels = 1;
				}

				texture = new TextureFloat(bitWidth, numChannels, width, height, hasAlpha, numTextures, numMipLevels, data);
			}

			break;


		case NoCompression:

			// A zero bit count gives zero bytes per pixel; requiredBytes then becomes
			// Long.MAX_VALUE, the size check fails and null is returned.
			int bytesPerPixel = ddsHeader.pixelFormat.rgbBitCount / 8;
			int numChannels2 = 1;


			long requiredBytes = bytesPerPixel > 0
					? numTextures * mipChainLength(MathFunc.max(numMipLevels, 1), width, height, bytesPerPixel, data.length)
					: Long.MAX_VALUE;

			int minimumSize = TextureByte.size(bytesPerPixel, width, height, numChannels2, numTextures, numMipLevels);
			if (requiredBytes <= data.length && minimumSize <= data.length) {

				// on a size mismatch keep only the top level of each texture
				if (minimumSize != data.length) {

					byte[] dst = new byte[minimumSize];

					int srcIndex = 0;

					int length = width * height * bytesPerPixel;

					for (int i = 0; i < numTextures; ++i) {

						System.arraycopy(data, srcIndex, dst, length * i, length);

						srcIndex += mipChainSize(numMipLevels, width, height, bytesPerPixel);
					}

					data = dst;
					numMipLevels = 1;
				}

				texture = new TextureByte(bytesPerPixel, width, height, numChannels2, hasAlpha, numTextures, numMipLevels, data);

				// reorder the color channels when the masks are not plain RGB(A)
				boolean swapR = (ddsHeader.pixelFormat.flags & DDPF_RGB) != 0 && bytesPerPixel >= 3 &&
						(ddsHeader.pixelFormat.rMask != 0xFF || ddsHeader.pixelFormat.gMask != 0xFF00 || ddsHeader.pixelFormat.bMask != 0xFF0000 ||
								(bytesPerPixel >= 4 && (ddsHeader.pixelFormat.flags & DDPF_ALPHAPIXELS) != 0 && ddsHeader.pixelFormat.aMask != 0xFF0000));

				if (swapR) {

					// Each mask names the source byte of a channel; e.g. BGR data with rMask
					// 0xFF0000 and bMask 0xFF gives rIndex 2 and bIndex 0, which swaps bytes 0 and
					// 2 of each pixel.
					int rIndex = DdsPixelFormat.toChannelIndex(ddsHeader.pixelFormat.rMask);
					int gIndex = DdsPixelFormat.toChannelIndex(ddsHeader.pixelFormat.gMask);
					int bIndex = DdsPixelFormat.toChannelIndex(ddsHeader.pixelFormat.bMask);

					for (int i = 0; i < numTextures; ++i) {

						int width2 = width;
						int height2 = height;

						for (int j = 0; j < numMipLevels; ++j) {

							// Offsets for each face and level come from the texture, while halving
							// width2 and height2 (never below 1) gives each level's pixel count.
							int offset = texture.getOffsetInBytes(i, j);

							for (int k = 0, n2 = width2 * height2; k < n2; k++) {

								int index = offset + (k * bytesPerPixel);
								// All three source bytes are read before any write, so a swap such
								// as bytes 0 and 2 does not lose a value.
								byte r = data[index + rIndex], g = data[index + gIndex], b = data[index + bIndex];
								data[index] = r;
								data[index + 1] = g;
								data[index + 2] = b;
							}

							width2 = MathFunc.max(width2 / 2, 1);
							height2 = MathFunc.max(height2 / 2, 1);
						}
					}
				}
			}

			break;

		default:
			throw new IOException("FourCC not supported: 0x" + Integer.toHexString(ddsHeader.pixelFormat.fourCC));
		}

		// Flipping and channel modes apply only when a texture was built; after a failed size
		// check null is returned as is.
		if (texture != null) {

			if (needFlip)
				texture.flip(false, true);

			texture.setChannelMode(ddsHeader.rgb, ddsHeader.alpha);
		}

		return texture;
	}


	/**
	 * Sums the byte size of numMipLevels levels, halving each side down to 1. It stops once the
	 * sum exceeds limit and returns limit + 1 when one level's pixel count alone exceeds it, so
	 * any result above limit just means too large, and the long arithmetic stays small. Example:
	 * 4x4 at 4 bytes per pixel with 3 levels gives 64 + 16 + 4 = 84.
	 */
	private final static long mipChainLength(int numMipLevels, int width, int height, int bytesPerPixel, int limit) {

		long size = 0;
		for (int i = 0; i < numMipLevels && size <= limit; i++) {

			long levelPixels = (long) width * height;
			if (levelPixels > limit)
				return (long) limit + 1;

			size += levelPixels * bytesPerPixel;

			width = MathFunc.max(width / 2, 1);
			height = MathFunc.max(height / 2, 1);
		}

		return size;
	}


	/**
	 * Same sum in int arithmetic without a cap; readTexture calls it only after mipChainLength has
	 * bounded the chain by the payload length, and uses it to step from one face's chain to the
	 * next.
	 */
	private final static int mipChainSize(int numMipLevels, int width, int height, int bytesPerPixel) {

		int size = 0;
		for (int i = 0; i < numMipLevels; i++) {

			size += width * height * bytesPerPixel;

			width = MathFunc.max(width / 2, 1);
			height = MathFunc.max(height / 2, 1);
		}

		return size;
	}


	/**
	 * Checks the magic number, fills ddsHeader and returns every remaining byte as the payload;
	 * reader.close() runs in finally, on failure as well as success.
	 */
	protected byte[] read(Stream reader, DdsHeader ddsHeader) throws IOException {
		try (InputStream in = reader.open()) {
			try (IByteInputStream inByte = IByteInputStream.of(in, ByteOrder.LITTLE_ENDIAN)) {

				if (inByte.readInt() != DDS)
					throw new IOException("Not a DDS file");

				ddsHeader.read(inByte);

				return inByte.readFully();	
			}

		} finally {

			reader.close();
		}
	}


	/**
	 * Writing uses the same extension test as reading.
	 */
	@Override
	public boolean isWriteSupported(Stream writer) {

		return isReadSupported(writer);
	}


	/**
	 * Picks one of four paths: compressing, copying, flipping a clone or passing the texture
	 * through. It then writes the header and payload of the result. IllegalArgumentException and
	 * UnsupportedOperationException, such as from a BlockEncoder for an unsupported format, are
	 * rethrown as IOExceptions.
	 */
	@Override
	public final void writeTexture(TextureWriterParam param, ITexture texture) throws IOException {

		boolean flip = false;
		boolean copy = false;
		boolean compress = false;

		DdsFormat ddsFormatIn = TextureUtils.getFormat(texture);
		DdsFormat ddsFormatOut = param.ddsFormat;
		DdsSwizzling ddsSwizzling = param.ddsSwizzling;

		// An explicit output format compresses unless it is NoCompression; in that case copy is
		// set only when the input is compressed.
		if (ddsFormatOut != null) {

			// optional conversion
			compress = ddsFormatOut != DdsFormat.NoCompression;

			// real conversion
			if (compress || ddsFormatIn == DdsFormat.NoCompression)
				copy = false;
			else
				copy = true;

		} else {

			// Without an explicit format, float inputs keep their own format with no swizzle, and
			// other inputs pick a default below.
			switch (ddsFormatIn) {

			// keep original compression
			case R16F:
			case RG16F:
			case RGBA16F:
			case R32F:
			case RG32F:
			case RGBA32F:

				ddsFormatOut = ddsFormatIn;
				ddsSwizzling = DdsSwizzling.NoSwizzling;
				copy = compress = false;
				break;

			default:

				if (param.useDefaultCompression) {

					// For OpenGL ES only opaque textures get ETC1, and textures with alpha stay
					// uncompressed; otherwise opaque single-channel textures get ATI1, other
					// opaque ones DXT1 and any with alpha DXT5.
					if (param.openGLEsCompression) {

						ddsFormatOut = !texture.hasAlpha() ? DdsFormat.ETC1 : DdsFormat.NoCompression;
					}

					// DXT
					else {

						if (!texture.hasAlpha()) {

							ddsFormatOut = texture.getNumChannels() == 1 ? DdsFormat.ATI1 : DdsFormat.DXT1;
						}

						else
							ddsFormatOut = DdsFormat.DXT5;
					}

				} else
					ddsFormatOut = DdsFormat.NoCompression;

				// The assignment inside the condition sets compress as a side effect; copy then
				// follows the same rule as in the explicit branch.
				if ((compress = ddsFormatOut != DdsFormat.NoCompression) || ddsFormatIn == DdsFormat.NoCompression)
					copy = false;
				else
					copy = true;
				break;
			}

		}

		// Six textures are treated as a cube map; cube maps and ETC1 are never flipped, matching
		// readTexture.
		boolean allowedFlip = isAllowFlip() && texture.getNumTextures() != 6/* TextureFormatCube */ && ddsFormatOut != DdsFormat.ETC1;
		flip = allowedFlip;

		try {
			ITexture outputTexture;

			// compress, optional in conversion
			if (compress) {

				// compress mirrors rows while it gathers pixels, so no separate flip follows on
				// this path.
				outputTexture = compress(texture, ddsFormatOut, ddsSwizzling, flip);
			}

			else {

				// reallocate data if not done before
				if (copy) {

					outputTexture = TextureUtils.copy(texture);

					if (flip) {

						outputTexture.flip(false, true);
					}
				}

				else if (flip) {

					// flip(false, true) is applied to a clone rather than to the caller's texture.
					outputTexture = texture.clone();
					outputTexture.flip(false, true);
				}

				else
					outputTexture = texture;
			}

			storeChannelModes(outputTexture, texture);

			DdsHeader ddsHeader = new DdsHeader();
			// The header is derived from the output texture, so its format flags, pitch and mip
			// count describe the bytes actually written.
			ddsHeader.set(outputTexture);

			write(param, ddsHeader, outputTexture, outputTexture.getRaw());

		} catch (UnsupportedOperationException e) {

			throw ParserUtils.toIOException(e);

		} catch (IllegalArgumentException e) {

			throw ParserUtils.toIOException(e);
		}
	}


	/**
	 * Overridable hook called before the header is built; its body here is empty.
	 */
	protected void storeChannelModes(ITexture outputTexture, ITexture inputTexture) {

		// empty operation
	}


	/**
	 * Writes the magic number, the header and the raw payload, in that order, to a stream it opens
	 * and closes itself.
	 */
	protected void write(TextureWriterParam param, DdsHeader ddsHeader, ITexture texture, byte[] buffer) throws IOException {

		try (OutputStream out = param.stream.openOut()) {
			try (IByteOutputStream outByte = IByteOutputStream.of(out)) {

				outByte.writeInt(DDS);
				ddsHeader.write(outByte);
				outByte.writeBytes(buffer, 0, buffer.length);
			}
		}
	}


	/**
	 * Overridable switch that both readTexture and writeTexture consult before flipping rows.
	 */
	protected boolean isAllowFlip() {

		return true;
	}


	/**
	 * Encodes every face and level of textureIn into a new block-compressed texture. Returns null
	 * for formats other than the six block formats or for a swizzle that TextureUtils rejects.
	 * When the format and swizzle already match, it returns the input itself, or a flipped clone.
	 */
	public final static ITextureCompressed compress(ITexture textureIn, DdsFormat ddsFormatOut, DdsSwizzling ddsSwizzling, boolean flip) {

		boolean valid = false;

		switch (ddsFormatOut) {

		case DXT1:
		case DXT3:
		case DXT5:
		case ATI1:
		case ATI2:
		case ETC1:
			valid = TextureUtils.isValidSwizzling(ddsFormatOut, ddsSwizzling);
			break;
		default:
			break;
		}

		if (valid) {

			if (TextureUtils.getFormat(textureIn) == ddsFormatOut && TextureUtils.getSwizzling(textureIn) == ddsSwizzling) {

				ITextureCompressed textureCompressed = (ITextureCompressed) textureIn;
				if (flip)
					(textureCompressed = (ITextureCompressed) textureCompressed.clone()).flip(false, true);

				return textureCompressed;
			}

			int faceWidth = textureIn.getWidth();
			int faceHeight = textureIn.getHeight();
			int numFaces = textureIn.getNumTextures();
			int numMipLevels = textureIn.getNumLevels();

			ITextureCompressed textureCompressed = null;

			BlockEncoder blockEncoder = new BlockEncoder(ddsFormatOut);

			// preallocate data
			int length = 0;
			int width = faceWidth;
			int height = faceHeight;
			for (int i = 0; i < numMipLevels; i++) {

				// number of 4x4 tiles (wasted space if not quad aligned)
				int wTiles = (4 - 1 + width) / 4;
				int hTiles = (4 - 1 + height) / 4;
				// Example: a 10x6 DXT1 level has 3x2 tiles of 8 bytes, 48 bytes per face, and its
				// 5x3 successor needs 2x1 tiles, 16 bytes.
				length += (wTiles * hTiles * blockEncoder.getBlockSize()) * numFaces;
				width = MathFunc.max(width / 2, 1);
				height = MathFunc.max(height / 2, 1);
			}

			// One array sized for all faces and levels; the encode calls append to it through
			// outPos in the order face, level, tile row, tile.
			blockEncoder.output = new byte[length];

			for (int i = 0; i < numFaces; i++) {

				int width2 = faceWidth;
				int height2 = faceHeight;

				for (int j = 0; j < numMipLevels; j++) {

					int wTiles = (4 - 1 + width2) / 4;
					int hTiles = (4 - 1 + height2) / 4;

					for (int tileYIndex = 0; tileYIndex < hTiles; tileYIndex++) {

						for (int tileXIndex = 0; tileXIndex < wTiles; tileXIndex++) {
							for (int pixelsYIndex = 0; pixelsYIndex < 4; pixelsYIndex++) {
								for (int pixelsXIndex = 0; pixelsXIndex < 4; pixelsXIndex++) {

									int pixelColorIndexX = tileXIndex * 4 + pixelsXIndex;
									// With flip, block rows are filled from the bottom of the
									// level upward, so the encoded image is mirrored vertically.
									int pixelColorIndexY = flip ? (height2 - 1) - (tileYIndex * 4 + pixelsYIndex)
											: (tileYIndex * 4 + pixelsYIndex);

									// Texels past the right or bottom edge of a partial tile stay
									// 0, which is black with zero alpha.
									int pixelColorRGBA = 0;

									// need to crop it
									if (pixelColorIndexX < width2 && pixelColorIndexY >= 0 && pixelColorIndexY < height2) {

										pixelColorRGBA = textureIn.getColor(i, j, pixelColorIndexX, pixelColorIndexY, 0);

										if (ddsSwizzling != DdsSwizzling.NoSwizzling) {

											int r = pixelColorRGBA & 0xFF;
											int g = (pixelColorRGBA >>> 8) & 0xFF;
											int b = (pixelColorRGBA >>> 16) & 0xFF;
											int a = ((pixelColorRGBA & 0xFF000000) >>> 24);

											// Rebuilds the pixel using packChannels' r, g, b, a
											// argument order. For example, xGxR keeps green, moves
											// red into alpha and zeroes red and blue, while A2XY
											// swaps red and green and keeps blue and alpha.
											switch (ddsSwizzling) {

											case xRBG:
												pixelColorRGBA = packChannels(0, r, b, g);
												break;
											case xGxR:
												pixelColorRGBA = packChannels(0, g, 0, r);
												break;
											case xGBR:
												pixelColorRGBA = packChannels(0, g, b, r);
												break;
											case RxBG:
												pixelColorRGBA = packChannels(r, 0, b, g);
												break;
											case RGxB:
												pixelColorRGBA = packChannels(r, g, 0, b);
												break;
											case RBxG:
												pixelColorRGBA = packChannels(r, b, 0, g);
												break;
												
												
											case A2D5:
												pixelColorRGBA = packChannels(0, g, 0, r);
												break;
												
											case A2XY:
												pixelColorRGBA = packChannels(g, r, b, a);
												break;
											
												
											default:
												break;
											}
										}

									}

									blockEncoder.pixels[(pixelsYIndex * 4) + pixelsXIndex] = pixelColorRGBA;
								}
							}

							// Each call appends at outPos, so the order of calls here fixes the
							// byte order inside a block: alpha before color for DXT3 and DXT5, and
							// channel 1 before channel 0 for ATI2.
							switch (blockEncoder.format) {

							case DXT1:

								blockEncoder.encodeColorBlock();
								break;

							case DXT3:

								blockEncoder.encodeExplicitAlpha();
								blockEncoder.encodeColorBlock();
								break;

							case DXT5:

								blockEncoder.encodeAlphaChannel(3);
								blockEncoder.encodeColorBlock();
								break;

							
								// R
							case ATI1:

								blockEncoder.encodeAlphaChannel(0);
								break;

								// RG
							case ATI2:

								blockEncoder.encodeAlphaChannel(1);
								blockEncoder.encodeAlphaChannel(0);
								break;
								
								
							case ETC1:
								
								blockEncoder.encodeEtc1Block();
								break;
								
							default:
								throw new IllegalStateException();
							}
						}
					}

					width2 = MathFunc.max(width2 / 2, 1);
					height2 = MathFunc.max(height2 / 2, 1);
				}
			}

			// Wraps the filled buffer in the texture class for the format; swizzling is recorded
			// only for DXT5 and ATI2.
			switch (ddsFormatOut) {
			case DXT1:
				textureCompressed = new TextureDXT1(faceWidth, faceHeight, numFaces, numMipLevels, blockEncoder.output);
				break;
			case DXT3:
				textureCompressed = new TextureDXT3(faceWidth, faceHeight, numFaces, numMipLevels, blockEncoder.output);
				break;
			case DXT5:
				textureCompressed = new TextureDXT5(faceWidth, faceHeight, numFaces, numMipLevels, blockEncoder.output, ddsSwizzling);
				break;

			case ATI1:
				textureCompressed = new TextureATI1(faceWidth, faceHeight, numFaces, numMipLevels, blockEncoder.output);
				break;

			case ATI2:
				textureCompressed = new TextureATI2(faceWidth, faceHeight, numFaces, numMipLevels, blockEncoder.output, ddsSwizzling);
				break;
				
			case ETC1:
				textureCompressed = new TextureEtc1(faceWidth, faceHeight, numFaces, numMipLevels, blockEncoder.output);
				break;
				
				

			default:
				break;
			}

			return textureCompressed;
		}

		return null;
	}


	/**
	 * Packs four channel bytes with r in the low byte and a in the high byte, the layout compress
	 * unpacks pixels from.
	 */
	private final static int packChannels(int r, int g, int b, int a) {

		return (a & 0xFF) << 24 | (b & 0xFF) << 16 | (g & 0xFF) << 8 | (r & 0xFF);
	}


	/**
	 * A single alpha value that serves as a block pixel and as a palette entry, so palettes are
	 * refilled in place for each tile.
	 */
	static final class AlphaEntry {

		int value;


		private AlphaEntry(int a) {

			value = a;
		}


		private void copyFrom(AlphaEntry source) {

			value = source.value;
		}


		/** Distance squared to a different entry. */
		protected final int squaredDistance(AlphaEntry alphaEntry) {

			int diff = alphaEntry.value - value;
			return diff * diff;
		}


		/**
		 * Sets this entry to palette slot paletteIndex. When endPoint0 > endPoint1, slots 2-7 are
		 * six blends in sevenths; otherwise slots 2-5 are four blends in fifths and slots 6 and 7
		 * are 0 and 255. Example: endpoints 200 and 60 give slot 2 = (6*200 + 60) / 7 = 180.
		 * Indices outside 0-7 throw IndexOutOfBoundsException.
		 */
		final void interpolate(AlphaEntry endPoint0, AlphaEntry endPoint1, int paletteIndex) {

			switch (paletteIndex) {
			case 0:
				copyFrom(endPoint0);
				return;

			case 1:
				copyFrom(endPoint1);
				return;

			default:

				if (endPoint0.value > endPoint1.value) {
					switch (paletteIndex) {
					case 2:
						value = ((6 * endPoint0.value + endPoint1.value) / 7);
						return;
					case 3:
						value = ((5 * endPoint0.value + 2 * endPoint1.value) / 7);
						return;
					case 4:
						value = ((4 * endPoint0.value + 3 * endPoint1.value) / 7);
						return;
					case 5:
						value = ((3 * endPoint0.value + 4 * endPoint1.value) / 7);
						return;
					case 6:
						value = ((2 * endPoint0.value + 5 * endPoint1.value) / 7);
						return;
					case 7:
						value = ((1 * endPoint0.value + 6 * endPoint1.value) / 7);
						return;
					default:
						break;
					}
				} else {
					switch (paletteIndex) {
					case 2:
						value = ((4 * endPoint0.value + endPoint1.value) / 5);
						return;
					case 3:
						value = ((3 * endPoint0.value + 2 * endPoint1.value) / 5);
						return;
					case 4:
						value = ((2 * endPoint0.value + 3 * endPoint1.value) / 5);
						return;
					case 5:
						value = ((1 * endPoint0.value + 4 * endPoint1.value) / 5);
						return;
					case 6:
						value = (0);
						return;
					case 7:
						value = (255);
						return;
					default:
						break;
					}
				}

				throw new IndexOutOfBoundsException();
			}
		}
	}


	/**
	 * One color with 5-bit red, 6-bit green and 5-bit blue, used for endpoints, quantized block
	 * pixels and palette entries.
	 */
	static final class ColorEndpoint {

		int red;
		int green;
		int blue;


		private ColorEndpoint() {

			red = green = blue = 0;
		}


		private void set2(int red, int green, int blue) {

			this.red = red;
			this.green = green;
			this.blue = blue;
		}


		/**
		 * Unpacks a 16-bit 5|6|5 value; e.g. 0xF800 gives red 31, green 0 and blue 0.
		 */
		private ColorEndpoint(short value) {

			int r = (value & 0xF800) >> 11;
			int g = (value & 0x7E0) >> 5;
			int b = (value & 0x1F);

			r &= 0x1F;
			g &= 0x3F;
			b &= 0x1F;

			set2(r, g, b);
		}


		/** Pack to 16-bit 5|6|5. */
		protected final int pack() {

			return (red << 11) | (green << 5) | blue;
		}


		private void copyFrom(ColorEndpoint source) {

			red = source.red;
			green = source.green;
			blue = source.blue;
		}


		/**
		 * In four-color mode, when endPoint0 packs higher, slots 2 and 3 lie one third and two
		 * thirds of the way to endPoint1; otherwise slot 2 is the midpoint and slot 3 black.
		 * Example: reds of 30 and 0 give 20 in slot 2 and 10 in slot 3. Indices above 3 throw
		 * IndexOutOfBoundsException.
		 */
		final void interpolate(ColorEndpoint endPoint0, ColorEndpoint endPoint1, int paletteIndex) {

			switch (paletteIndex) {
			case 0:
				copyFrom(endPoint0);
				return;

			case 1:
				copyFrom(endPoint1);
				return;

			default:

				if (endPoint0.pack() > endPoint1.pack()) {
					switch (paletteIndex) {
					case 2:
						set2((2 * endPoint0.red + endPoint1.red) / 3, (2 * endPoint0.green + endPoint1.green) / 3, (2 * endPoint0.blue + endPoint1.blue) / 3);
						return;
					case 3:
						set2((endPoint0.red + 2 * endPoint1.red) / 3, (endPoint0.green + 2 * endPoint1.green) / 3, (endPoint0.blue + 2 * endPoint1.blue) / 3);
						return;
					default:
						break;
					}
				} else {
					switch (paletteIndex) {
					case 2:
						set2((endPoint0.red + endPoint1.red) / 2, (endPoint0.green + endPoint1.green) / 2, (endPoint0.blue + endPoint1.blue) / 2);
						return;
					case 3:
						set2(0, 0, 0);
						return;
					default:
						break;
					}
				}

				throw new IndexOutOfBoundsException();
			}
		}
	}


	/**
	 * Encodes one 4x4 tile at a time: the caller fills pixels, then calls encode methods that
	 * append to output at outPos. max16 and min16 carry the chosen endpoint indices from the
	 * search step to the output step, and all entry arrays are reused for every tile.
	 */
	static final class BlockEncoder {

		private ColorEndpoint[] blockColors = new ColorEndpoint[16];
		private AlphaEntry[] blockAlphas = new AlphaEntry[16];

		/**
		 * The caller-filled tile in row-major order, one int per texel with red in the low byte.
		 */
		public final int[] pixels = new int[16];
		private ColorEndpoint[] colorPalette = new ColorEndpoint[4];

		private AlphaEntry[] alphaPalette = new AlphaEntry[8];

		/**
		 * Indices into blockColors or blockAlphas of the endpoints chosen by the latest color or
		 * alpha search.
		 */
		private int max16, min16;
		private byte[] indices16 = new byte[4];
		private byte[] indices2 = new byte[6];

		public byte[] output;
		/**
		 * Next write position in output; it only grows, so one encoder fills one output buffer.
		 */
		int outPos;

		DdsFormat format;


		/**
		 * Allocates all reusable entries up front; formats other than the six block formats throw
		 * UnsupportedOperationException, which writeTexture turns into an IOException.
		 */
		public BlockEncoder(DdsFormat ddsFormatOut) {

			format = ddsFormatOut;

			switch (ddsFormatOut) {

			case ATI1:
			case ATI2:
			case DXT1:
			case DXT3:
			case DXT5:
			case ETC1:
				for (int i = 0; i < this.blockColors.length; i++) {
					this.blockColors[i] = new ColorEndpoint();
				}

				for (int i = 0; i < this.blockAlphas.length; i++) {
					this.blockAlphas[i] = new AlphaEntry(0);
				}

				for (int i = 0; i < this.colorPalette.length; i++) {
					this.colorPalette[i] = new ColorEndpoint();
				}

				for (int i = 0; i < this.alphaPalette.length; i++) {
					this.alphaPalette[i] = new AlphaEntry(0);
				}
				break;
			default:
				throw new UnsupportedOperationException(ddsFormatOut + " not yet supported, contact support.");
			}
		}


		/** block compressed data size in bytes */
		public final int getBlockSize() {

			// These sizes match the bytes each encode sequence in compress appends: 8 for one
			// color, alpha or ETC1 block, and 16 for DXT3 and DXT5 (alpha plus color) or ATI2 (two
			// alpha blocks).
			switch (format) {

			case DXT1:
				return 8;
			case DXT5:
				return 16;
			case ATI1:
				return 8;
			case ATI2:
				return 16;
			case DXT3:
				return 16;
				
			case ETC1:
				return 8;
				
			default:
				throw new IllegalStateException();
			}
		}


		/**
		 * Quantizes the 16 pixels to 5|6|5, takes the brightest and darkest by squared magnitude
		 * as endpoints, builds the four-entry palette and maps each pixel to its nearest entry. It
		 * appends 8 bytes: max color and min color, each low byte first, then four row bytes.
		 */
		final void encodeColorBlock() {

			for (int i = 0; i < 16; i++) {

				ColorEndpoint target = this.blockColors[i];
				int targetColor = this.pixels[i];

				target.red = (targetColor & 0xFF) >> 3 & 0x1F;
				// Addition binds tighter than the shift, so green is shifted right by 10 and blue
				// by 19; e.g. a green byte of 0x80 becomes 32.
				target.green = (targetColor & 0xFF00) >> 8 + 2 & 0x3F;
				target.blue = (targetColor & 0xFF0000) >> 16 + 3 & 0x1F;
			}

			int minDist = Integer.MAX_VALUE;
			int maxDist = 0;
			int minIndex = 0, maxIndex = 0;
			ColorEndpoint[] source = this.blockColors;
			int i = 0;

			for (int n = source.length; i < n; i++) {

				ColorEndpoint sc = source[i];
				int distance = sc.red * sc.red + sc.green * sc.green + sc.blue * sc.blue;

				if (distance > maxDist) {

					maxDist = distance;
					maxIndex = i;
				}

				if (distance < minDist) {

					minDist = distance;
					minIndex = i;
				}
			}

			// Ordering the endpoints so that max packs at least as high as min selects four-color
			// mode whenever they differ; equal endpoints fall into three-color mode.
			if (source[maxIndex].pack() < source[minIndex].pack()) {
				i = minIndex;
				minIndex = maxIndex;
				maxIndex = i;
			}

			this.min16 = minIndex;
			this.max16 = maxIndex;
			ColorEndpoint max = source[maxIndex];
			ColorEndpoint min = source[minIndex];
			i = 0;

			for (int n = this.colorPalette.length; i < n; i++) {

				this.colorPalette[i].interpolate(max, min, i);
			}

			// 2-bit index of the nearest palette color for each pixel, one byte per row
			for (int row = 0; row < 4; row++) {

				int rowIndices = 0;

				for (int j = 0; j < 4; j++) {

					ColorEndpoint targetPixelColor = source[4 * row + j];
					int minDist2 = Integer.MAX_VALUE;
					int index = 0;

					for (int k = 0; k < 4; k++) {

						ColorEndpoint paletteColor = this.colorPalette[k];
						int dr = paletteColor.red - targetPixelColor.red;
						int dg = paletteColor.green - targetPixelColor.green;
						int db = paletteColor.blue - targetPixelColor.blue;
						int dist = dr * dr + dg * dg + db * db;

						if (dist < minDist2) {

							minDist2 = dist;
							index = k;
						}
					}

					// Pixel j of a row takes bits 2j and 2j+1, the positions getTileTexelRGB reads
					// back.
					rowIndices |= (index & 3) << 2 * j;
				}

				this.indices16[row] = (byte) rowIndices;
			}

			int maxColor = this.blockColors[this.max16].pack();
			int minColor = this.blockColors[this.min16].pack();

			// Max is written before min, so a reader comparing the two values sees the same
			// ordering the palette was built with.
			this.output[this.outPos++] = ((byte) maxColor);
			this.output[this.outPos++] = ((byte) (maxColor >> 8));
			this.output[this.outPos++] = ((byte) minColor);
			this.output[this.outPos++] = ((byte) (minColor >> 8));

			for (int row = 0; row < 4; row++)
				this.output[this.outPos++] = this.indices16[row];
		}


		/** Store the 4-bit alpha of each pixel, two pixels per byte. */
		final void encodeExplicitAlpha() {

			// Pixels 4*row to 4*row+3 fill two bytes, with even columns in the low nibble and odd
			// columns in the high nibble via the shift by 24; the byte cast keeps only the low
			// eight bits of the OR, so 8 bytes are appended in all.
			for (int row = 0; row < 4; row++) {

				int offset = row << 2;
				int alpha0 = (this.pixels[offset] & 0xF0000000) >>> 28;
				int alpha1 = (this.pixels[offset + 1] & 0xF0000000) >> 24;
				int alpha2 = (this.pixels[offset + 2] & 0xF0000000) >>> 28;
				int alpha3 = (this.pixels[offset + 3] & 0xF0000000) >> 24;

				this.output[this.outPos++] = (byte) (alpha0 | alpha1);
				this.output[this.outPos++] = (byte) (alpha2 | alpha3);
			}
		}

		/**
		 * Delegates to TextureEtc1.encodeBlock at the current cursor, then advances by the 8-byte
		 * block size.
		 */
		void encodeEtc1Block() {

			TextureEtc1.encodeBlock(output, outPos, pixels);
			outPos += getBlockSize();
		}
				
		
		/** Compute the best fit alpha values and indices for this block. */
		final void encodeAlphaChannel(int index) {

			// index selects a byte of each pixel (0 red, 1 green, 3 alpha) and becomes a bit shift
			// of 0, 8 or 24 here.
			index <<= 3;

			for (int i = 0; i < 16; i++) {

				int channel = (this.pixels[i] >> index) & 0xFF;

				this.blockAlphas[i].value = channel;
			}

			findAlphaEndpoints(this.blockAlphas);

			// Writes the larger value, then the smaller, then six index bytes: 8 bytes per call.
			this.output[(this.outPos++)] = ((byte) this.blockAlphas[this.max16].value);
			this.output[(this.outPos++)] = ((byte) this.blockAlphas[this.min16].value);

			for (int i = 0; i < 6; i++)
				this.output[(this.outPos++)] = this.indices2[i];
		}


		/**
		 * Finds the largest and smallest values; when all are equal, both indices stay 0 and
		 * encodeAlphaIndices gets identical endpoints.
		 */
		private final void findAlphaEndpoints(AlphaEntry[] source) {

			int min = Integer.MAX_VALUE;
			int max = 0;

			int minIndex = 0;
			int maxIndex = 0;

			for (int i = 0, n = source.length; i < n; i++) {

				int alpha = source[i].value;

				if (alpha > max) {

					max = alpha;
					maxIndex = i;
				}

				if (alpha < min) {

					min = alpha;
					minIndex = i;
				}
			}

			if (source[maxIndex].value < source[minIndex].value) {

				int t = minIndex;
				minIndex = maxIndex;
				maxIndex = t;
			}

			encodeAlphaIndices(source, maxIndex, minIndex);
		}


		/**
		 * Builds the eight-entry palette from the endpoints, then picks each pixel's nearest entry
		 * by squared distance, with ties keeping the lower index. Pixels 0-7 pack into indices0
		 * and pixels 8-15 into indices1, three bits each at bit 3i, e.g. pixel 1 with index 5 sets
		 * bits 3-5. Each group is then split into three little-endian bytes, the two groups
		 * getTileTexelA_DXT5 reads.
		 */
		private final void encodeAlphaIndices(AlphaEntry[] source, int maxIndex, int minIndex) {

			this.max16 = maxIndex;
			this.min16 = minIndex;

			AlphaEntry max = source[maxIndex];
			AlphaEntry min = source[minIndex];

			for (int i = 0; i < 8; i++) {

				this.alphaPalette[i].interpolate(max, min, i);
			}

			int indices0 = 0;
			int indices1 = 0;

			for (int i = 0; i < 8; i++) {

				int codeOffset = i * 3;

				AlphaEntry color0 = source[i];
				AlphaEntry color1 = source[8 + i];

				int minDist0 = Integer.MAX_VALUE;
				int minDist1 = Integer.MAX_VALUE;
				int index0 = 0;
				int index1 = 0;

				for (int index = 0; index < 8; index++) {

					AlphaEntry alphaEntry = this.alphaPalette[index];
					int dist0 = color0.squaredDistance(alphaEntry);
					int dist1 = color1.squaredDistance(alphaEntry);

					if (dist0 < minDist0) {

						minDist0 = dist0;
						index0 = index;
					}

					if (dist1 < minDist1) {

						minDist1 = dist1;
						index1 = index;
					}
				}

				indices0 |= (index0 & 0x7) << codeOffset;
				indices1 |= (index1 & 0x7) << codeOffset;
			}

			for (int i = 0; i < 3; i++) {

				int j = i << 3;

				this.indices2[i] = ((byte) (indices0 >> j));
				this.indices2[(i + 3)] = ((byte) (indices1 >> j));
			}
		}
	}


	/**
	 * Offers the single extension for both readers and writers; the flag is ignored.
	 */
	@Override
	public String[] getExtensions(boolean writers) {

		return new String[] { "dds" };
	}

}
