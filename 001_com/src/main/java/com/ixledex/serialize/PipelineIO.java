package com.ixledex.serialize;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.pipeline.Pipeline;

import java.io.IOException;

/**
 * A pipeline read from pipeline.xml or pipeline.json through PipelineRW.
 */
public final class PipelineIO {
	public static final String XML_EXT = "pipeline.xml";
	public static final String JSON_EXT = "pipeline.json";

	private final Pipeline pipeline;

	public PipelineIO(Pipeline pipeline) {
		this.pipeline = pipeline;
	}

	public final Pipeline get() {
		return pipeline;
	}

	/**
	 * Paths ending in pipeline.json, in any case, are read as JSON, all others as XML.
	 * 
	 * @return null if the document held no pipeline tag
	 */
	public static PipelineIO read(Stream stream) throws IOException {
		PipelineRW parser = new PipelineRW();
		try {
			if (stream.getPath().toLowerCase().endsWith(JSON_EXT)) {
				JsonTagParser.parse(parser, stream.open());
			} else {
				XmlTagParser.parse(parser, stream.open());
			}
		} finally {
			stream.close();
		}
		return parser.get();
	}
}
