/*
 * Loads a Motion from a file tagged JAF by reusing JmfReader's header check, decryption and
 * decompression; any failure, including unchecked parser errors, reaches the caller as an
 * IOException.
 */
package com.ixledex.model.reader.bonzai;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.model.Motion;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.ReaderSettings;

import java.io.IOException;
import java.io.InputStream;

public final class JafReader {

	public static final String JAF_EXT = "jaf";

	public final Motion read(ReaderSettings readerSettings) throws IOException {
		final Stream stream = readerSettings.stream;
		readerSettings.fireStreamAccess_(stream);
		// Resources close in reverse order, dis and then is, and the finally block then closes the
		// Stream whether or not parsing succeeded.
		try(InputStream is = stream.open(); IByteInputStream dis = JmfReader.read(is, JAF_EXT, readerSettings.key, stream)) {
			return Motion.read(dis);
		} catch(Throwable e) {
			throw ParserUtils.toIOException(e);
		} finally {
			stream.close();
		}
	}

	public final boolean isSupported(ModelReaderSettings reader) {
		return JAF_EXT.equalsIgnoreCase(reader.getFormatExtension());
	}

}
