/*
 * Opens model files made of a four byte header, three tag letters and a flag byte, followed by
 * data that may be XOR or block-cipher encrypted and LZMA compressed, and hands the unwrapped
 * native-order stream to Model.read. Animation files are then loaded through JafReader for models
 * with a skeleton. The static read, readHeader and toIs helpers also serve the motion, light and
 * texture readers, and toIs expects a stream already positioned past the header.
 */
package com.ixledex.model.reader.bonzai;

import app.engine.BlockCipherInputStream;
import app.engine.XorInputStream;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.ReaderSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public final class JmfReader implements IModelReader {

	public static final String JMF_EXT = "jmf";

	protected static final int VERSION_LZMA = 0x01;
	protected static final int VERSION_XOR = 0x02;
	protected static final int VERSION_CBC = 0x04;
	protected static final int VERSION_TEX_MODES = 0x08;
	protected static final int VERSION_TEX_NOFLIP = 0x10;

	//IModelReader
	@Override
	public final void read(Model model, ModelReaderSettings reader) throws IOException {
		final Stream stream = reader.stream;
		InputStream is = stream.open();
		reader.fireStreamAccess_(stream);
		try {
			read(model, reader, is, stream);
		} finally {
			stream.close();
		}
	}

	/**
	 * The caller closes the Stream; any parse error surfaces here as an IOException before assets
	 * are registered.
	 */
	protected static void read(Model model, ModelReaderSettings reader, InputStream is, Stream stream) throws IOException {
		final AssetManager assets = model.assets;
		try(IByteInputStream dis = read(is, JMF_EXT, reader.key, stream)) {
			Model.read(dis, model);
		} catch(Throwable e) {
			throw ParserUtils.toIOException(e);
		}
		reader.registerPath(assets, reader.stream.getLocation());

		// Without a skeleton, animationStream and animationAdditional are both ignored.
		if(model.skeleton != null) {
			if(reader.animationStream != null) {
				loadAnimation(model, reader, reader.animationStream);
			}
			if(reader.animationAdditional != null) {
				for(Stream animationStream : reader.animationAdditional) {
					loadAnimation(model, reader, animationStream);
				}
			}
		}

		// initialize runs before the first animation is chosen and again once it has been set on
		// every model in the tree.
		model.initialize();
		applyAnimations(model);
		model.initialize();
	}

	/**
	 * A failing animation file is only logged, so the model still loads; it is decrypted with the
	 * model's key.
	 */
	private static void loadAnimation(Model model, ModelReaderSettings reader, Stream animationStream) {
		final ReaderSettings animationReader = new ReaderSettings(animationStream);
		animationReader.key = reader.key;
		try {
			new JafReader().read(animationReader).load(model);
		} catch(Throwable e) {
			Log.printStack(e);
		}
	}

	protected static IByteInputStream read(InputStream stream, String format, byte[] key, Stream streamToClose) throws IOException {
		final int version = readHeader(stream, format);
		InputStream is = toIs(stream, key, streamToClose, version);
		// Uncompressed data below 4 MB is read through a buffer
		boolean dataOf4K = (version & VERSION_LZMA) == 0 && streamToClose != null;
		if(dataOf4K) {
			// A non-positive size or a null Stream keeps the unbuffered path; for example, an
			// uncompressed 1 MB file is buffered, while a 5 MB file or any LZMA file is not.
			final long size = streamToClose.getInputStreamSize();
			dataOf4K = size > 0 && size < (4096 * 1024);
		}
		if(dataOf4K) {
			return IByteInputStream.ofBuffered(is, ByteOrder.nativeOrder());
		} else {
			return IByteInputStream.of(is, ByteOrder.nativeOrder());
		}
	}

	/**
	 * Compares the first three bytes with the upper-cased format. For jmf, flag byte 0x03 (LZMA
	 * and XOR) against mask 0xFF^0x07 = 0xF8 gives 0 and passes, while 0x06 sets both CBC and XOR
	 * and is rejected; for tex the mask is 0xE0, which also admits 0x08 and 0x10.
	 */
	protected static int readHeader(InputStream is, String format) throws IOException {
		byte[] tmp = new byte[4];
		is.read(tmp);
		byte[] txt = format.toUpperCase().getBytes();
		final int version = tmp[3] & 0xFF;
		final boolean versionXOR = (version & VERSION_XOR) != 0;
		final boolean versionCBC = (version & VERSION_CBC) != 0;
		final int valSupported = "tex".equalsIgnoreCase(format)
				? 0xFF^(VERSION_LZMA|VERSION_XOR|VERSION_CBC|VERSION_TEX_MODES|VERSION_TEX_NOFLIP)
				: 0xFF^(VERSION_LZMA|VERSION_XOR|VERSION_CBC);
		if(tmp[0] != txt[0] || tmp[1] != txt[1] || tmp[2] != txt[2] || (version & valSupported) != 0 || (versionCBC && versionXOR)) {
			throw new IOException("Invalid header: " + new String(tmp));
		}
		return version;
	}

	protected static InputStream toIs(InputStream is, byte[] key, Stream stream, int version) throws IOException {
		final boolean versionLZMA = (version & VERSION_LZMA) != 0;
		final boolean versionXOR = (version & VERSION_XOR) != 0;
		final boolean versionCBC = (version & VERSION_CBC) != 0;
		// If no key was supplied for encrypted data, one is requested from IxleDex; if that also
		// yields null, the else branch throws.
		if((versionCBC || versionXOR) && key == null) {
			key = IxleDex.get().requestKey(stream);
		}
		if(!versionCBC && !versionXOR || key != null) {
			final InputStream is2;
			if(versionCBC) {
				is2 = new BlockCipherInputStream(is, key);
			} else if(versionXOR) {
				is2 = new XorInputStream(is, key);
			} else {
				is2 = is;
			}
			final InputStream is3;
			// The cipher wraps the raw stream and LZMA wraps the deciphered one, so data is
			// decrypted before it is decompressed. The LZMA class is looked up by name at run
			// time, and failure to load or build it becomes an IOException.
			if(versionLZMA) {
				try {
					final Class<?> lzmaClass = Class.forName("LZMA.LzmaInputStream");
					is3 = (InputStream)lzmaClass.getDeclaredConstructor(InputStream.class).newInstance(is2);
				} catch(Throwable e) {
					throw ParserUtils.toIOException("LZMA.LzmaInputStream not available", e);
				}
			} else {
				is3 = is2;
			}
			return is3;
		} else {
			throw new IOException("Header not supported");
		}
	}

	private static final void applyAnimations(Model model) {
		if(model.getNumAnimations() > 0) {
			final Animation animation = model.getAnimation(0);
			model.getAnimationContext().setAnimation(animation);
		}
		for(Model child : model.getChilds()) {
			applyAnimations(child);
		}
	}

	@Override
	public final boolean isSupported(ModelReaderSettings reader) {
		return JMF_EXT.equalsIgnoreCase(reader.getFormatExtension());
	}

}
