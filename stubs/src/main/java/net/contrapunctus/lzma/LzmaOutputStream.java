// Stand-in for the outside class net.contrapunctus.lzma.LzmaOutputStream, which no registry
// serves: 007_script's CommandTools imports it, io/Protocols and JmfWriter load it by name.
// It writes the lzma-alone format by handing on to org.tukaani.xz's LZMAOutputStream.
package net.contrapunctus.lzma;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class LzmaOutputStream extends FilterOutputStream {
	private LZMAOutputStream lzma;

	public LzmaOutputStream(OutputStream out) {
		super(out);
	}

	/** The lzma header is written with the first data, so a caller may write its own header first. */
	private OutputStream lzma() throws IOException {
		if (lzma == null) {
			lzma = new LZMAOutputStream(out, new LZMA2Options(), -1);
		}
		return lzma;
	}

	@Override
	public void write(int b) throws IOException {
		lzma().write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		lzma().write(b, off, len);
	}

	/** The lzma-alone format cannot be flushed part-way: the data is written out by close(). */
	@Override
	public void flush() {
	}

	@Override
	public void close() throws IOException {
		lzma().close();
	}
}
