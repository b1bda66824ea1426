package com.ixledex.model.reader;

import com.ixledex.model.Model;

import java.io.IOException;

/** A model file format reader. Implementations need a public no-argument constructor. */
public interface IModelReader {

	/** Reads the stream of the settings into the given model. */
	void read(Model model, ModelReaderSettings settings) throws IOException;

	/** @return true if the format of the settings is read by this reader. */
	boolean isSupported(ModelReaderSettings settings);
}
