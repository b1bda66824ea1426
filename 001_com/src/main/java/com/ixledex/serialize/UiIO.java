/*
 * Loads a widget tree from a ui.xml or ui.json stream, and declares the tag, colour and attribute
 * names of that UI format. read makes a fresh ReflectBinder, and readWithContext lets the caller
 * pass its own. The format is chosen from the path suffix, a WidgetTagParser is fed the tag events
 * and the stream is closed. The parser's root widget is then returned, cast to the caller's type.
 */
package com.ixledex.serialize;

import app.engine.ReflectBinder;
import app.engine.WidgetTagParser;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.widget.Widget;

import java.io.IOException;

public final class UiIO {
    public static final String XML_EXT = "ui.xml";
    public static final String JSON_EXT = "ui.json";

    public static <W extends Widget> W read(Stream stream, AssetManager assetManager) throws IOException {
        return readWithContext(stream, assetManager, new ReflectBinder());
    }

    public static <W extends Widget> W readWithContext(Stream stream, AssetManager assetManager, ReflectBinder reflectBinder) throws IOException {
        WidgetTagParser uiTagParser = new WidgetTagParser(assetManager, reflectBinder);
        try{
            // The suffix check ignores case; any other path, including "ui.xml", is parsed as XML.
            if(stream.getPath().toLowerCase().endsWith("ui.json"))
                JsonTagParser.parse(uiTagParser, stream.open());
            else XmlTagParser.parse(uiTagParser, stream.open());
        } finally {
            // The stream is closed even if parsing throws.
            stream.close();
        }
        // The cast is unchecked, so asking for the wrong widget type fails with ClassCastException
        // at the caller's assignment, not here.
        return (W)uiTagParser.rootWidget;
    }

    public static enum Tag {
        ui_xml,
        theme,
        widget,
        popup,
        menupopup,
        tooltip,
        layout,
        font,
        sprite,
        style,
        field,
        method,
        constraint,
        ;

        /**
         * Returns null for an unknown or null name instead of throwing.
         */
        public static Tag fromName(String name) {
            try {
                return valueOf(name);
            } catch(Throwable e) { }
            return null;
        }
    }

    public static enum ColorName {
        None,
        vertical,
        horizontal,
        transparent,
        green,
        red,
        blue,
        magenta,
        cyan,
        yellow,
        black,
        darkGrey,
        grey,
        lightGrey,
        white,
        ;

        /**
         * Unknown names fall back to None; the stack trace is logged only when the name is null or
         * lacks a semicolon, so names containing ";" fall back without a log entry.
         */
        public static ColorName fromName(String name) {
            try {
                return valueOf(name);
            } catch(Throwable e) {
                if(name == null || !name.contains(";"))
                    Log.printStack(e);
            }
            return None;
        }
    }

    public static enum Attribute {
        classId,
        name,
        type,
        value,
        with,
        url,
        sprite,
        scale9,
        size,
        area,
        spritePath
    }
}
