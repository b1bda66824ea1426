/*
 * Converts attribute text to and from primitive arrays, enum arrays, colours, vectors, quaternions
 * and 4x4 matrices, with ';' separating components. The array parsers accept an optional prefix
 * ended by ':', which they skip. The single-value parsers return null when the text has too few
 * parts or a part fails to parse. Several writers emit exactly what the matching parser reads
 * back: writeBools emits "1" and "0", writeEnums emits constant names that parseEnums looks up,
 * and writeHexInt emits the "0x" form that parseHexInt strips.
 */
package com.ixledex.io.format;

import com.ixledex.io.ParserUtils;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3i;
import com.ixledex.math.Vec4;
import com.ixledex.math.Vec4i;

import java.lang.reflect.Array;

/**
 * Utility class to parse/generate attribute values for file formats.
 */
public class TagUtil {

    /**
     * Only static members exist; the private constructor blocks instantiation.
     */
    private TagUtil() {
    }

    public static final boolean[] parseBools(String txt) {
        // Text such as "3:1;0;1" has a prefix before the first ':'. Because the split below also
        // breaks at that ':', the first token is the prefix and is skipped, which gives three
        // values here. Only one token is skipped even if more colons appear.
        int start = txt.contains(":") ? 1 : 0;
        var splits = txt.split(":|;");
        var bools = new boolean[splits.length - start];
        for (int i = 0; i < bools.length; i++) {
            var s = splits[start + i];
            // Only the exact token "1" is true, so "1;0;x" gives true, false, false. Empty text
            // splits into one empty token and gives a single false.
            bools[i] = s.equals("1");
        }
        return bools;
    }

    public static final int[] parseInts(String txt) {
        // Uses the same prefix rule as parseBools. Each token goes to ParserUtils.parseInt and
        // nothing is caught here, so how a bad token is handled depends on that method.
        int start = txt.contains(":") ? 1 : 0;
        var splits = txt.split(":|;");
        var ints = new int[splits.length - start];
        for (int i = 0; i < ints.length; i++) {
            var s = splits[start + i];
            ints[i] = ParserUtils.parseInt(s);
        }
        return ints;
    }

    public static final float[] parseFloats(String txt) {
        // Uses the same prefix rule and splitting as parseInts, with each token read by
        // ParserUtils.parseFloat.
        int start = txt.contains(":") ? 1 : 0;
        var splits = txt.split(":|;");
        var floats = new float[splits.length - start];
        for (int i = 0; i < floats.length; i++) {
            var s = splits[start + i];
            floats[i] = ParserUtils.parseFloat(s);
        }
        return floats;
    }

    @SuppressWarnings("unchecked")
    public static final <T extends Enum<T>> T[] parseEnums(Class<T> enumClass, String txt) {
        int start = txt.contains(":") ? 1 : 0;
        var splits = txt.split(":|;");
        // Generic arrays cannot be created directly, so the array is built reflectively from
        // enumClass, which is what makes the unchecked cast hold.
        var enums = (T[]) Array.newInstance(enumClass, splits.length - start);
        for (int i = 0; i < enums.length; i++) {
            var s = splits[start + i];
            // Tokens must match a declared constant name exactly; an unknown name makes
            // Enum.valueOf throw IllegalArgumentException, which is not caught.
            enums[i] = Enum.valueOf(enumClass, s);
        }
        return enums;
    }

    public static final int parseHexInt(String txt) {
        // The first two characters, normally the "0x" that writeHexInt adds, are dropped. Parsing
        // as a long admits the full unsigned 32-bit range: "0xffffffff" is 4294967295 as a long
        // and casts to -1.
        return (int) Long.parseLong(txt.substring(2), 16);
    }

    public static final Color3 parseColor3(String txt) {
        // Components after the third are ignored. Fewer than three makes splits[2] throw, and that
        // or a parse failure is caught so the method returns null.
        try {
            var splits = txt.split(";");
            float r = ParserUtils.parseFloat(splits[0]);
            float g = ParserUtils.parseFloat(splits[1]);
            float b = ParserUtils.parseFloat(splits[2]);
            return new Color3(r, g, b);
        } catch (Exception e) {
        }
        return null;
    }

    public static final Color4 parseColor4(String txt) {
        try {
            var splits = txt.split(";");
            float r = ParserUtils.parseFloat(splits[0]);
            float g = ParserUtils.parseFloat(splits[1]);
            float b = ParserUtils.parseFloat(splits[2]);
            float a = ParserUtils.parseFloat(splits[3]);
            return new Color4(r, g, b, a);
        } catch (Exception e) {
        }
        return null;
    }

    public static final Vec2i parseVec2i(String txt) {
        // Reads the first two ';'-separated integers; a missing or unparsable part gives null, as
        // in the other single-value parsers.
        try {
            var splits = txt.split(";");
            int x = ParserUtils.parseInt(splits[0]);
            int y = ParserUtils.parseInt(splits[1]);
            return new Vec2i(x, y);
        } catch (Exception e) {
        }
        return null;
    }

    public static final Vec3i parseVec3i(String txt) {
        try {
            var splits = txt.split(";");
            int x = ParserUtils.parseInt(splits[0]);
            int y = ParserUtils.parseInt(splits[1]);
            int z = ParserUtils.parseInt(splits[2]);
            return new Vec3i(x, y, z);
        } catch (Exception e) {
        }
        return null;
    }

    public static final Vec4i parseVec4i(String txt) {
        try {
            var splits = txt.split(";");
            int x = ParserUtils.parseInt(splits[0]);
            int y = ParserUtils.parseInt(splits[1]);
            int z = ParserUtils.parseInt(splits[2]);
            int w = ParserUtils.parseInt(splits[3]);
            return new Vec4i(x, y, z, w);
        } catch (Exception e) {
        }
        return null;
    }

    public static final Vec2 parseVec2(String txt) {
        try {
            var splits = txt.split(";");
            float x = ParserUtils.parseFloat(splits[0]);
            float y = ParserUtils.parseFloat(splits[1]);
            return new Vec2(x, y);
        } catch (Exception e) {
        }
        return null;
    }

    public static final Vec3 parseVec3(String txt) {
        try {
            var splits = txt.split(";");
            float x = ParserUtils.parseFloat(splits[0]);
            float y = ParserUtils.parseFloat(splits[1]);
            float z = ParserUtils.parseFloat(splits[2]);
            return new Vec3(x, y, z);
        } catch (Exception e) {
        }
        return null;
    }

    public static final Vec4 parseVec4(String txt) {
        try {
            var splits = txt.split(";");
            float x = ParserUtils.parseFloat(splits[0]);
            float y = ParserUtils.parseFloat(splits[1]);
            float z = ParserUtils.parseFloat(splits[2]);
            float w = ParserUtils.parseFloat(splits[3]);
            return new Vec4(x, y, z, w);
        } catch (Exception e) {
        }
        return null;
    }

    public static final Quat parseQuat(String txt) {
        // Components are read in x, y, z, w order, the same order writeQuat writes them.
        try {
            var splits = txt.split(";");
            float x = ParserUtils.parseFloat(splits[0]);
            float y = ParserUtils.parseFloat(splits[1]);
            float z = ParserUtils.parseFloat(splits[2]);
            float w = ParserUtils.parseFloat(splits[3]);
            return new Quat(x, y, z, w);
        } catch (Exception e) {
        }
        return null;
    }

    public static final Mat4x4 parseMatrix(String txt) {
        try {
            // Sixteen floats are passed to the constructor in text order; text with fewer than
            // sixteen parts gives null.
            var splits = txt.split(";");
            var matrix = new Mat4x4(
                    ParserUtils.parseFloat(splits[0]),
                    ParserUtils.parseFloat(splits[1]),
                    ParserUtils.parseFloat(splits[2]),
                    ParserUtils.parseFloat(splits[3]),
                    ParserUtils.parseFloat(splits[4]),
                    ParserUtils.parseFloat(splits[5]),
                    ParserUtils.parseFloat(splits[6]),
                    ParserUtils.parseFloat(splits[7]),
                    ParserUtils.parseFloat(splits[8]),
                    ParserUtils.parseFloat(splits[9]),
                    ParserUtils.parseFloat(splits[10]),
                    ParserUtils.parseFloat(splits[11]),
                    ParserUtils.parseFloat(splits[12]),
                    ParserUtils.parseFloat(splits[13]),
                    ParserUtils.parseFloat(splits[14]),
                    ParserUtils.parseFloat(splits[15]));
            return matrix;
        } catch (Exception e) {
        }
        return null;
    }

    public static final String writeBool(boolean value) {
        return Boolean.toString(value);
    }

    public static final String writeInt(int value) {
        return Integer.toString(value);
    }

    public static final String writeHexInt(int value) {
        // Integer.toHexString treats the value as unsigned, so -1 becomes "0xffffffff", which
        // parseHexInt reads back as -1.
        return "0x" + Integer.toHexString(value);
    }

    public static final String writeFloat(float value) {
        return Float.toString(value);
    }

    public static final String writeBools(boolean[] values) {
        // The capacity allows one digit and one separator per value; the builder grows if the
        // guess is short.
        var build = new StringBuilder(2 * values.length + 2);
        boolean start = true;
        for (var s : values) {
            // The start flag puts ';' only between values, so {true, false} becomes "1;0" and an
            // empty array gives an empty string.
            if (!start)
                build.append(";");
            start = false;
            build.append(s ? "1" : "0");
        }
        return build.toString();
    }

    public static final String writeInts(int[] values) {
        // Three characters per value is only a starting capacity; longer numbers make the builder
        // grow.
        var build = new StringBuilder(3 * values.length);
        boolean start = true;
        for (var s : values) {
            if (!start)
                build.append(";");
            start = false;
            build.append(s);
        }
        return build.toString();
    }

    public static final String writeFloats(float[] values) {
        var build = new StringBuilder(3 * values.length);
        boolean start = true;
        for (var s : values) {
            if (!start)
                build.append(";");
            start = false;
            build.append(s);
        }
        return build.toString();
    }

    public static final String writeEnums(Enum<?>[] values) {
        var build = new StringBuilder(3 * values.length);
        boolean start = true;
        for (var s : values) {
            if (!start)
                build.append(";");
            start = false;
            // name() is used because parseEnums resolves tokens with Enum.valueOf, which matches
            // declared names, not toString() results.
            build.append(s.name());
        }
        return build.toString();
    }

    public static final String writeColor3(Color3 c) {
        // Float-to-string conversion gives text such as "1.0;0.5;0.0", which parseColor3 splits
        // back into three components.
        return c.r + ";" + c.g + ";" + c.b;
    }

    public static final String writeColor4(Color4 c) {
        return c.r + ";" + c.g + ";" + c.b + ";" + c.a;
    }

    public static final String writeVec2i(Vec2i c) {
        return c.x + ";" + c.y;
    }

    public static final String writeVec3i(Vec3i c) {
        return c.x + ";" + c.y + ";" + c.z;
    }

    public static final String writeVec2(Vec2 c) {
        return c.x + ";" + c.y;
    }

    public static final String writeVec3(Vec3 c) {
        return c.x + ";" + c.y + ";" + c.z;
    }

    public static final String writeVec4(Vec4 c) {
        return c.x + ";" + c.y + ";" + c.z + ";" + c.w;
    }

    public static final String writeQuat(Quat c) {
        // Writes through the accessors in x, y, z, w order, which is the order parseQuat reads.
        return c.getX() + ";" + c.getY() + ";" + c.getZ() + ";" + c.getW();
    }

    public static final String writeMatrix(Mat4x4 c) {
        var build = new StringBuilder();
        boolean start = true;
        // Every entry of the backing array m is written in array order, separated by ';'.
        // parseMatrix passes the tokens to the Mat4x4 constructor in that same text order.
        for (var i : c.m) {
            if (start)
                start = false;
            else
                build.append(";");
            build.append(i);
        }
        return build.toString();
    }
}
