/*
 * Holds the options for writing a model: compression, an optional Optimizer, a texture-writer
 * option string, output lists for textures and motions, and listeners told when a writer opens its
 * stream. Writers call preProcessBeforeTexture, then create their texture writer, then call
 * preProcessAfterTexture. That order drops maps that failed to load before textures are gathered,
 * and runs the rest of the optimization afterwards.
 */
package com.ixledex.model.writer;

import com.ixledex.io.IStreamAccessListener;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.math.Size;
import com.ixledex.model.Model;
import com.ixledex.model.util.Optimizer;
import com.ixledex.util.Array;

public class ModelWriterSettings extends WriterSettings {

	public static final String ARG_FORMAT = "-format=";
	public static final String ARG_DEFAULT_COMPRESSION = "-defaultCompression";
	public static final String ARG_OPENGLES_COMPRESION = "-openglEsCompression";
	public static final String ARG_SIZE_POW_TWO = "-maxPowTwo";
	public static final String ARG_MAX_SIZE = "-maxSize=";
	public static final String ARG_FILTERS = "-filters=";
	public static final String ARG_REMOVE_ALPHA = "-removeAlpha=";
	public static final String ARG_MERGE_DIFFUSE_ALPHA = "-mergeDiffuseAlpha=";
	public static final String ARG_PREPEND_PATH = "-prependPath=";
	public static final String ARG_RENAME_FILE = "-rename";
	public static final String ARG_IGNORE_WRITE = "-ignoreWrite";

	public boolean compressed = true;
	public Optimizer optimizer = null;
	public String textureWriterOptions = null;
	public final Array<Stream> texturesOut = new Array<Stream>();

	public Stream motionsDir = null;
	public final Array<Stream> motionsOut = new Array<Stream>();

	private final Array<IStreamAccessListener> streamAccessListeners = new Array<IStreamAccessListener>(0);

	/**
	 * The stream, optimizer and motions folder are cloned, while the texturesOut and motionsOut
	 * lists are not copied into the clone.
	 */
	@Override
	public final ModelWriterSettings clone() {
		ModelWriterSettings ws = new ModelWriterSettings();
		ws.stream = (stream == null) ? null : stream.clone();
		ws.compressed = compressed;
		ws.lzmaCompression = lzmaCompression;
		ws.key = key;
		ws.streamAccessListeners.set(streamAccessListeners);
		ws.optimizer = (optimizer == null) ? null : optimizer.clone();
		ws.textureWriterOptions = textureWriterOptions;
		ws.motionsDir = (motionsDir == null) ? null : motionsDir.clone();
		return ws;
	}

	public final void addStreamListener(IStreamAccessListener l) {
		streamAccessListeners.add(l);
	}

	/**
	 * Calls the listeners in the order they were added; the writers call this right after opening
	 * the main output stream.
	 */
	public final void fireStreamAccess_(Stream s) {
		for (IStreamAccessListener l : streamAccessListeners)
			l.onStreamAccess(s);
	}

	/**
	 * Builds a space-separated argument string in which each part starts with a space, and
	 * removeAlpha and mergeDiffuseAlpha are always written as on or off. For example, format
	 * "png", maxSize 512x256 and only mergeDiffuseAlpha give " -format=png -maxSize=512x256
	 * -removeAlpha=off -mergeDiffuseAlpha=on".
	 */
	public final void setTextureWriterOptions(String format, boolean defaultCompression, boolean libgdxCompatibility,
			boolean sizePowTwo, Size maxSize, boolean removeAlpha, boolean mergeDiffuseAlpha, Map.MapType[] filters,
			String prependPath, boolean rename) {
		String o = "";
		if (format != null)
			o += " " + ARG_FORMAT + format;
		if (defaultCompression)
			o += " " + ARG_DEFAULT_COMPRESSION;
		if (libgdxCompatibility)
			o += " " + ARG_OPENGLES_COMPRESION;
		if (sizePowTwo)
			o += " " + ARG_SIZE_POW_TWO;
		if (maxSize != null)
			o += " " + ARG_MAX_SIZE + maxSize.width + "x" + maxSize.height;
		o += " " + ARG_REMOVE_ALPHA + (removeAlpha ? "on" : "off");
		o += " " + ARG_MERGE_DIFFUSE_ALPHA + (mergeDiffuseAlpha ? "on" : "off");
		if (filters != null && filters.length > 0) {
			o += " " + ARG_FILTERS;
			// Each filter is followed by a bar, so two filters A and B give -filters=A|B| with a
			// trailing bar.
			for (Map.MapType filter : filters)
				o += filter + "|";
		}
		if (prependPath != null)
			o += " " + ARG_PREPEND_PATH + prependPath;
		if (rename)
			o += " " + ARG_RENAME_FILE;
		textureWriterOptions = o;
	}

	/**
	 * Replaces any earlier options with the ignore flag alone.
	 */
	public void setTextureWriterIgnore() {
		textureWriterOptions = ARG_IGNORE_WRITE;
	}

	public final void preProcessBeforeTexture(Model m) {
		if ((optimizer != null) && (optimizer.isRemoveMapNotLoaded())) {
			Optimizer o = new Optimizer();
			o.setRemoveMapNotLoaded(true);
			o.optimize(m);
		}
	}

	/**
	 * Map removal is switched off for this run and the flag is then restored, so maps are only
	 * removed in preProcessBeforeTexture and the shared optimizer keeps its setting.
	 */
	public final void preProcessAfterTexture(Model m) {
		if (optimizer != null) {
			boolean removeMapNotLoaded = optimizer.isRemoveMapNotLoaded();
			optimizer.setRemoveMapNotLoaded(false);
			optimizer.optimize(m);
			optimizer.setRemoveMapNotLoaded(removeMapNotLoaded);
		}
	}
}
