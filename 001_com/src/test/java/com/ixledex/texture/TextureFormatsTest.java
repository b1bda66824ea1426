package com.ixledex.texture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.texture.format.TextureByte;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each texture format read (and written back where a writer exists) through TextureIO, as callers use it. */
public class TextureFormatsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 4x4 pixels, rows top to bottom (as a file holds them): yellow to black, which block compression keeps within a few steps. */
	private static final int[] ROWS = { 0xFFFF00, 0xAAAA00, 0x555500, 0x000000 };

	private String path(String name) {
		return new File(tmp.getRoot(), name).getAbsolutePath();
	}

	private static ITexture read(String path) {
		ITexture texture = TextureIO.get().readTexture(new Stream(path));
		assertNotNull(path + " was not read", texture);
		return texture;
	}

	/** Each row of the texture (getColor packs red in the low byte); the textures hold their rows bottom up. */
	private static void assertRows(ITexture texture, int tolerance) {
		assertEquals(4, texture.getWidth());
		assertEquals(4, texture.getHeight());
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++) {
				int expected = ROWS[3 - y], actual = texture.getColor(0, 0, x, y, 0);
				for (int c = 0; c < 3; c++)
					assertEquals(x + "," + y, (expected >> (16 - 8 * c)) & 0xFF, (actual >> (8 * c)) & 0xFF, tolerance);
			}
	}

	private ITexture writeAndRead(ITexture texture, String name, Dds.DdsFormat format) throws IOException {
		TextureWriterParam param = new TextureWriterParam(new Stream(path(name)));
		param.ddsFormat = format;
		TextureIO.get().writeTexture(param, texture);
		return read(path(name));
	}

	private ITexture png() throws IOException {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++)
				image.setRGB(x, y, ROWS[y]);
		ImageIO.write(image, "png", new File(path("rows.png")));
		return read(path("rows.png"));
	}

	@Test
	public void imageIoReadsAndWritesBack() throws IOException {
		ITexture texture = png();
		assertEquals(3, texture.getNumChannels());
		assertRows(texture, 0);
		assertRows(writeAndRead(texture, "back.png", null), 0);
	}

	@Test
	public void ddsBlockFormatsWriteBack() throws IOException {
		ITexture texture = png();
		for (Dds.DdsFormat format : new Dds.DdsFormat[] { Dds.DdsFormat.DXT1, Dds.DdsFormat.DXT3, Dds.DdsFormat.DXT5 })
			assertRows(writeAndRead(texture, format + ".dds", format), 12);
		// one and two channel formats: red, and red and green (8 levels between the ends of a block)
		ITexture ati1 = writeAndRead(texture, "ati1.dds", Dds.DdsFormat.ATI1);
		ITexture ati2 = writeAndRead(texture, "ati2.dds", Dds.DdsFormat.ATI2);
		for (int y = 0; y < 4; y++) {
			assertEquals((ROWS[3 - y] >> 16) & 0xFF, ati1.getChannel(0, 0, 0, 1, y, 0) & 0xFF, 13);
			assertEquals((ROWS[3 - y] >> 16) & 0xFF, ati2.getChannel(0, 0, 0, 1, y, 0) & 0xFF, 13);
			assertEquals((ROWS[3 - y] >> 8) & 0xFF, ati2.getChannel(0, 0, 1, 1, y, 0) & 0xFF, 13);
		}
	}

	@Test
	public void psdReadsAndWritesBack() throws IOException {
		// 3 channels, RLE: each row of each channel is one run of 4 equal bytes
		ByteBuffer psd = ByteBuffer.allocate(1024);
		psd.putInt(0x38425053).putShort((short) 1).put(new byte[6]).putShort((short) 3).putInt(4).putInt(4).putShort((short) 8).putShort((short) 3);
		psd.putInt(0).putInt(0).putInt(0).putShort((short) 1);
		for (int i = 0; i < 12; i++)
			psd.putShort((short) 2);
		for (int c = 0; c < 3; c++)
			for (int y = 0; y < 4; y++)
				psd.put((byte) -3).put((byte) (ROWS[y] >> (16 - 8 * c)));
		Files.write(new File(path("rows.psd")).toPath(), java.util.Arrays.copyOf(psd.array(), psd.position()));
		ITexture texture = read(path("rows.psd"));
		assertRows(texture, 0);
		assertArrayEquals(png().getRaw(), texture.getRaw());
		assertRows(writeAndRead(texture, "back.psd", null), 0);
	}

	@Test
	public void texWritesBackThroughTheEngineIo() throws IOException {
		IxleDex.get();
		ITexture texture = png();
		ITexture back = writeAndRead(texture, "rows.tex", Dds.DdsFormat.NoCompression);
		assertTrue(back instanceof TextureByte);
		assertRows(back, 0);
		assertEquals("TEX", new String(Files.readAllBytes(new File(path("rows.tex")).toPath()), 0, 3, "US-ASCII"));
	}
}
