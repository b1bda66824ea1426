/*
 * Reads and writes textures through javax.imageio. Supported extensions are the suffixes of the
 * ImageIO readers and writers registered when asked. Reading loads the whole stream into memory,
 * can decode JPEGs through the AWT toolkit so CMYK files still come out as a BufferedImage, and
 * otherwise falls back to ImageIO.read. The result becomes a texture, and the stream is closed on
 * every path. Writing turns the texture into a BufferedImage and encodes it in the format named by
 * the stream's extension.
 */
package app.engine;

import com.ixledex.io.Stream;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.util.awt.TextureUtilsAwt;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import sun.awt.image.ToolkitImage;

public class ImageIoTextureIO implements ITextureIO {

	static {
		// Turns off ImageIO's disk cache, so its streams buffer in memory rather than in temporary
		// files.
		ImageIO.setUseCache(false);
	}
	@Override
	public boolean isReadSupported(Stream stream) {
		final String extension = stream.getExtension();
		if(extension == null)
			return false;
		// Matching ignores case, so "PNG" and "png" are both accepted; a stream without an
		// extension is rejected before the loop.
		for(String ext : getExtensions(true)) {
			if(extension.equalsIgnoreCase(ext))
				return true;
		}
		return false;
	}

	@Override
	public ITexture readTexture(Stream stream) throws IOException {
		try {
			byte[] data = stream.readFully();
			final String extension = stream.getExtension();
			BufferedImage img = null;
			
			//Fix image reading for CMYK images
			if(TextureIO.JPG_CMYK_SUPPORT 
				&& (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))) {
				
				Image readImage = Toolkit.getDefaultToolkit().createImage(data);
				// A toolkit image that is not already a BufferedImage is redrawn into one whose
				// type follows the color model's component count: 1 gives gray, 3 gives BGR, and
				// anything else, including a missing model, gives 4-byte ABGR.
				if(readImage != null && !(readImage instanceof BufferedImage)) {
					int nbChannels = 4;
					if(readImage instanceof ToolkitImage) {
						ColorModel cm = ((ToolkitImage)readImage).getColorModel();
						if(cm != null)
							nbChannels = cm.getNumColorComponents();
					}
					int imageType;
					switch (nbChannels){
						case 1:
							imageType = BufferedImage.TYPE_BYTE_GRAY;
							break;
						case 3:
							imageType = BufferedImage.TYPE_3BYTE_BGR;
							break;
						default:
							imageType = BufferedImage.TYPE_4BYTE_ABGR;
							break;
					}
					
					// Constructing the ImageIcon waits for the toolkit image to finish loading, so
					// its width and height are valid before the copy is drawn.
					ImageIcon icon = new ImageIcon(readImage);
					img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), imageType);
					Graphics2D bGr = img.createGraphics();
					bGr.drawImage(readImage, 0, 0, null);
					bGr.dispose();
				} else if(readImage != null) {
					img = (BufferedImage)readImage;
				}
			}

			// Reached when the toolkit path is off, the extension is not jpg or jpeg, or the
			// toolkit produced nothing; ImageIO.read returns null when no reader accepts the
			// bytes, and that becomes the IOException below.
			if(img == null)
				img = decodeImage(data);
			if(img == null)
				throw new IOException("Unable to decode image with extension: " + extension);

			return TextureUtilsAwt.fromBufferedImage(img);
		} finally {
			stream.close();
		}
	}
	
	private static BufferedImage decodeImage(byte[] data) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(data));
	}

	@Override
	public boolean isWriteSupported(Stream stream) {
		final String extension = stream.getExtension();
		if(extension == null) 
			return false;
		final String lowerExt = extension.toLowerCase();

		for(String ext : getExtensions(false)) {
			if(lowerExt.equals(ext.toLowerCase()))
				return true;
		}
		return false;
	}

	@Override
	public void writeTexture(TextureWriterParam param, ITexture texture) throws IOException {
		BufferedImage image = TextureUtilsAwt.convertToBufferedImage(texture, 0, 0);
		String extension = param.stream.getExtension();
		OutputStream os = param.stream.openOut();
		try {
			ImageIO.write(image, extension, new BufferedOutputStream(os));
		} finally {
			os.close();
		}
	}

	@Override
	public String[] getExtensions(boolean read) {
		return read ? ImageIO.getReaderFileSuffixes() : ImageIO.getWriterFileSuffixes();
	}

}
