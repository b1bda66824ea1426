/*
 * Loads a Theme from a stream by picking JSON or XML parsing from the path suffix and feeding the
 * tag events to a ThemeTagParser that fills the given theme in place.
 */
package com.ixledex.serialize;

import app.engine.ThemeTagParser;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.Theme;

import java.io.IOException;

public final class ThemeIO {
    public static final String XML_EXT = "theme.xml";
    public static final String JSON_EXT = "theme.json";

    private ThemeIO() { }

    public static void read(Stream stream, AssetManager assetManager, Theme theme) throws IOException {
        ThemeTagParser tagParser = new ThemeTagParser(assetManager, theme);
        try{
            // The suffix check ignores case; every other path, including "theme.xml", goes to the
            // XML parser.
            if(stream.getPath().toLowerCase().endsWith("theme.json"))
                JsonTagParser.parse(tagParser, stream.open());
            else XmlTagParser.parse(tagParser, stream.open());
        } finally {
            // The stream is closed even when parsing throws.
            stream.close();
        }
    }
}
