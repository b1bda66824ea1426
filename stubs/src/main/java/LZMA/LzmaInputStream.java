// Stand-in for the outside class LZMA.LzmaInputStream, which no registry serves:
// the engine loads it by name (io/Protocols, JmfReader) to read the lzma-alone format.
// It hands on to org.tukaani.xz's LZMAInputStream.
package LZMA;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMAInputStream;

public class LzmaInputStream extends FilterInputStream {
	public LzmaInputStream(InputStream in) throws IOException {
		super(new LZMAInputStream(in));
	}
}
