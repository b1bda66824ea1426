/*
 * Exposes one file to AWT data transfer in up to four flavors: a Java file list, a URI string, a
 * GNOME copied-files byte stream and the plain path. The static block builds the shared flavor
 * table once, and getTransferData picks a representation by comparing the requested flavor by
 * identity against those same instances.
 */
package app.engine;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Stream;

public final class FileTransferable implements Transferable {

	private final File file;

	private static final DataFlavor uriListFlavor;
	private static final DataFlavor gnomeFlavor;
	private static final DataFlavor[] flavors;

	@Override
	public final boolean isDataFlavorSupported(DataFlavor flavor) {
		for(DataFlavor f : flavors) {
			if(f.equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	@Override
	public final Object getTransferData(DataFlavor flavor) {
		// Flavors are matched by reference, so an equal but separate DataFlavor instance skips
		// every branch and gets null instead of an exception.
		if(flavor == DataFlavor.javaFileListFlavor) {
			return Collections.singletonList(file);
		}

		if(flavor == uriListFlavor) {
			return file.toURI().toString();
		}

		if(flavor == gnomeFlavor) {

			StringBuilder sb = new StringBuilder();
			sb.append("copy\n");
			sb.append("file://").append(file.getAbsolutePath());

			return new ByteArrayInputStream(
				sb.toString().getBytes(Charset.forName("UTF-8")));
		}

		if(flavor == DataFlavor.stringFlavor) {
			return file.getPath();
		}

		return null;
	}

	public FileTransferable(File file) {
		this.file = file;
	}

	static {

		// A flavor whose construction throws stays null and is filtered out below, leaving fewer
		// entries in the table.
		DataFlavor f1 = null;
		try {
			f1 = new DataFlavor("text/uri-list;class=java.lang.String");
		} catch(Exception ex) {
		}
		uriListFlavor = f1;

		DataFlavor f2 = null;
		try {
			f2 = new DataFlavor("x-special/gnome-copied-files");
		} catch(Exception ex) {
		}
		gnomeFlavor = f2;

		flavors = Stream.of(
			DataFlavor.javaFileListFlavor,
			uriListFlavor,
			gnomeFlavor,
			DataFlavor.stringFlavor)
			.filter(Objects::nonNull)
			.toArray(DataFlavor[]::new);
	}
}
