/*
 * Keeps a named, ordered list of model reader settings that make up a model library, and moves it
 * to and from XML or JSON tag files through ModelLibraryParser. Entries come from an existing
 * ModelLibrary, from add, or from read. Find, sort and load then work on that list, and write
 * hands the whole object to ModelLibraryParser.writeLibrary.
 */
package com.ixledex.serialize;

import app.engine.ModelLibraryParser;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.ModelLibrary;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public final class ModelLibraryIO {
  public static final String XML_EXT = "model.xml";
  public static final String JSON_EXT = "model.json";
  
  private boolean writeDefaultValues = false;

  private String name;
  private final Array<ModelReaderSettings> entries;

  // Constructors
  public ModelLibraryIO(String name) {
    this.name = name;
    this.entries = new Array<>();
  }
  
  public ModelLibraryIO(String name, ModelLibrary library) {
    this.name = name;
    this.entries = new Array<ModelReaderSettings>();
    // Each settings key has its id overwritten with the loaded model's ID before it is added, so
    // entries carry the ids their models were loaded under.
    for (Map.Entry<ModelReaderSettings, AsyncModel> resource : library) {
      ModelReaderSettings settings = resource.getKey();
      settings.id = resource.getValue().getID();
      entries.add(settings);
    }
  }

  // Accessors
  public final boolean isWriteDefaultValues() {
    return writeDefaultValues;
  }

  public final void setWriteDefaultValues(boolean writeDefaultValues) {
    this.writeDefaultValues = writeDefaultValues;
  }
  
  @Override
  public final String toString() {
    return name;
  }

  public final String getName() {
    return name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  // Entries
  public final void add(ModelReaderSettings settings) {
    entries.add(settings);
  }

  public final Array<ModelReaderSettings> getEntries() {
    return entries;
  }

  /**
   * Linear search that returns the first entry whose id equals the argument, or null; a null
   * argument throws NullPointerException.
   */
  public final ModelReaderSettings find(String id) {
    for (ModelReaderSettings rs : entries) {
      if (id.equals(rs.getId())) {
        return rs;
      }
    }
    return null;
  }

  // Operations
  public final void load(AssetManager assets) {
    for (ModelReaderSettings entry : entries) {
      assets.models.use(assets, entry).release();
    }
  }

  public final void sort(final boolean byId) {
    Collections.sort(entries, new Comparator<ModelReaderSettings>() {

      @Override
      public final int compare(ModelReaderSettings o1, ModelReaderSettings o2) {
        // With byId the order follows the natural order of the id field; otherwise it follows the
        // stream path strings.
        if (byId) {
          return o1.id.compareTo(o2.id);
        } else {
          return o1.stream.getPath().compareTo(o2.stream.getPath());
        }
      }
    });
  }

  // IO
  public static ModelLibraryIO read(Stream stream) throws IOException {
    ModelLibraryParser parser = new ModelLibraryParser();
    try {
      // The choice rests only on the lower-cased path ending: anything not ending in model.json,
      // including a plain .json name, is parsed as XML. The finally block closes the stream even
      // when parsing throws.
      if (stream.getPath().toLowerCase().endsWith(JSON_EXT)) {
        // Json
        JsonTagParser.parse(parser, stream.open());
      } else {
        // Xml
        XmlTagParser.parse(parser, stream.open());
      }
    } finally {
      stream.close();
    }

    return parser.library;
  }

  public final void write(OutputStream out, String format) throws IOException {
    boolean writeXml;
    // The format must equal one of the two extension constants exactly, case included; anything
    // else throws before any output is written.
    if (XML_EXT.equals(format)) {
      // Write Xml
      writeXml = true;
    } else if (JSON_EXT.equals(format)) {
      // Write Json
      writeXml = false;
    } else {
      throw new IllegalArgumentException("Bad format: " + format);
    }

    // Write library
    ModelLibraryParser.writeLibrary(out, writeXml, this);
  }

  public static final String streamToFormat(Stream stream) {
    String name = stream.getName();
    // For ship.model.xml, file is ship.model, its part before the last dot is ship (length 4), and
    // the result starts at index 5: model.xml. A name with fewer than two dots makes a substring
    // call throw StringIndexOutOfBoundsException.
    String file = name.substring(0, name.lastIndexOf("."));
    // Everything after the second-to-last dot, e.g. "model.xml"
    String type = name.substring(file.substring(0, file.lastIndexOf(".")).length() + 1);
    return type;
  }
}
