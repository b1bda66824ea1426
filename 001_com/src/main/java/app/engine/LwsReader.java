/*
 * Reads a text scene stream into blocks of lines, one block per readBlock call. A line starting
 * with "{" opens a block that runs until a line ending with "}", and any "{" line inside it starts
 * a nested child block. Any other line becomes a block of its own with one line and no children.
 * Each trimmed line is split into a keyword and a value and classified by LwsScene.LwsToken. The
 * constructor wires the reader to the stream; close releases the stream and drops the reader, so
 * readBlock needs to be called before close.
 */
package app.engine;

import com.ixledex.io.Stream;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class LwsReader implements Closeable {
    /**
     * Kept so close can release the source; the BufferedReader only wraps the InputStream taken
     * from it.
     */
    Stream stream;
    private BufferedReader reader;

    LwsReader(Stream stream) {
        this.stream = stream;
        setInput(stream.getStream());
    }

    @Override
    public final void close() {
        stream.close();
        setInput((InputStream)null);
    }

    final void setInput(InputStream stream) {
        if (stream != null) {
            // InputStreamReader is given no charset here, so bytes are decoded with the platform
            // default charset.
            reader = new BufferedReader(new InputStreamReader(stream));
        } else {
            reader = null;
        }

    }

    /**
     * Returns null only at end of input; an empty line is not end of input and gives a one-line
     * block whose token is EMPTY.
     */
    final Block2 readBlock() {
        String row;
        if ((row = readTrimmedLine()) == null) {
            return null;
        } else if (row.startsWith("{")) {
            return parseBlock(row);
        } else {
            Block2 block = new Block2();
            block.lines.add(new Line2(row));
            return block;
        }
    }

    private Block2 parseBlock(String row) {
        Block2 block = new Block2();
        // Drops the "{" so "{ AddBone 1" gives the first line "AddBone 1"; a bare "{" gives an
        // empty first line with token EMPTY.
        row = row.substring(1).trim();
        block.lines.add(new Line2(row));

        fillBlock(block);
        return block;
    }

    // Reads lines into the block until its closing bracket; nested blocks become children.
    private void fillBlock(Block2 block) {
        while (true) {
            String row;
            // Running out of input inside a block is an error, so an unbalanced "{" stops reading
            // with an exception.
            if ((row = readTrimmedLine()) == null) {
                throw new RuntimeException("Closing bracket not found.");
            } else if (row.startsWith("{")) {
                block.children.add(parseBlock(row));
            } else if (row.endsWith("}")) {
                // Text before the "}" on the same line still belongs to the block: "Key 0 }" adds
                // "Key 0", while a bare "}" adds nothing.
                if ((row = row.substring(0, row.length() - 1).trim()).length() > 0) {
                    block.lines.add(new Line2(row));
                }

                return;
            } else {
                block.lines.add(new Line2(row));
            }
        }
    }

    // A read error is passed on to the caller as an unchecked exception.
    private String readTrimmedLine() {
        try {
            String line;
            if ((line = reader.readLine()) == null) {
                return null;
            }

            return line.trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static final class Block2 {
        Array<Line2> lines;
        Array<Block2> children;

        Block2() {
            lines = new Array(1);
            children = new Array(1);
        }

        final Line2 getLine(int index) {
            return (Line2)lines.get(index);
        }
    }

    static final class Line2 {
        final LwsScene.LwsToken token;
        final String keyword;
        final String value;

        // Splits the text at the first space into keyword and value.
        Line2(String text) {
            if (text == null) {
                keyword = null;
                value = null;
            } else {
                int space;
                // The text is already trimmed, so a space is never at index 0: "Key 0 1.5" gives
                // keyword "Key" and value "0 1.5", and "LWSC" gives value null.
                if ((space = text.indexOf(" ")) > 0) {
                    keyword = text.substring(0, space).trim();
                    value = text.substring(space + 1).trim();
                } else {
                    keyword = text;
                    value = null;
                }
            }

            // An empty keyword maps to EMPTY and a digit-only keyword maps to INTEGER.
            token = LwsScene.LwsToken.parse(keyword);
        }
    }
}
