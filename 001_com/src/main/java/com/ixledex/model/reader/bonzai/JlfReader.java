/*
 * Loads a Lights collection from a file tagged JLF through the same path as the motion reader:
 * JmfReader validates the header and unwraps the cipher and LZMA layers, and Lights.read parses
 * the result.
 */
package com.ixledex.model.reader.bonzai;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.ReaderSettings;

import java.io.IOException;
import java.io.InputStream;

public final class JlfReader {

	public static final String JLF_EXT = "jlf";

	public final Lights<Light> read(ReaderSettings readerSettings) throws IOException {
		final Stream stream = readerSettings.stream;
		readerSettings.fireStreamAccess_(stream);
		try(InputStream is = stream.open(); IByteInputStream dis = JmfReader.read(is, JLF_EXT, readerSettings.key, stream)) {
			// Whatever Lights.read throws is turned into an IOException, and the Stream is closed
			// afterwards in every case.
			return Lights.read(dis);
		} catch(Throwable e) {
			throw ParserUtils.toIOException(e);
		} finally {
			stream.close();
		}
	}

	public final boolean isSupported(ModelReaderSettings reader) {
		return JLF_EXT.equalsIgnoreCase(reader.getFormatExtension());
	}

}
