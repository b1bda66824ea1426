/*
 * Parses a DXF drawing, text or binary, into a tree of objects and turns its entities into shape
 * representations. DxfReader is the shared cursor: read() fetches each group code, and parseGroups
 * dispatches its value first to the subclass readField and then to the common fields. Group 0
 * either opens a child object or ends the current one. An object that stops at a group 0 it did
 * not read returns false, so its parent dispatches that same code again. build() then walks the
 * ENTITIES section, expands INSERT references from the BLOCKS section under their transform,
 * colours each entity through the palette and layer table, and aggregates the results.
 */
package app.engine;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4b;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Ellipse;
import com.ixledex.shape.geometry.LineStrip;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.geometry.Points;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.shape.modifier.Orientation;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public final class DxfLoader
{
    /**
     * Converts each visible child of the ENTITIES section into a shape and wraps them all in one
     * wired aggregation. root must hold a SECTION entry named ENTITIES and, when any INSERT is
     * present, a BLOCKS section containing the referenced BLOCK. Children whose toShape returns
     * null, such as text or entities with no resolvable colour, are left out.
     */
    public final IShapeRepresentation build()
    {
        Array<IShapeRepresentation> shapes = new Array<>();
        DxfObject entities = root.findSection("SECTION", "ENTITIES");
        DxfObject blocks = root.findSection("SECTION", "BLOCKS");
        for (DxfObject obj : entities.children)
        {
            if (!obj.visible) continue;
            if (obj instanceof DxfInsert)
            {
                DxfInsert insert = (DxfInsert)obj;
                Array<IShapeRepresentation> blockShapes = new Array<>();
                // The block is found by the name read from the INSERT's group 2. Its visible
                // children are converted with the insert passed along, so that colour index 0 and
                // layer "0" can inherit from the insert.
                DxfObject block = blocks.findSection("BLOCK", insert.blockName);
                for (DxfObject child : block.children)
                {
                    if (!child.visible) continue;
                    IShapeRepresentation element = child.toShape(root, insert, palette);
                    if (element == null) continue;
                    blockShapes.add(element);
                }
                // An insert whose block yields no shapes adds nothing. Otherwise the block shapes
                // take the insert's position, scale and rotation. Rotation is stored in degrees
                // about Z, so 90 becomes a quarter turn around AXIS_Z.
                if (!blockShapes.isEmpty())
                {
                    Transform trans = new Transform();
                    trans.setPosition(insert.position);
                    trans.setScale(insert.scale);
                    if (insert.rotation != 0) trans.setRotation(new Quat()
                            .setAxisAngle(Vec3.AXIS_Z,
                                    MathFunc.toRadians(insert.rotation)));
                    // An identity transform is replaced by null, so the aggregation is placed with
                    // no transform.
                    if (trans.isIdentity()) trans = null;
                    shapes.add(
                            Aggregation.of(blockShapes).at(trans));
                }
            }
            else
            {
                IShapeRepresentation shape = obj.toShape(root, null, palette);
                if (shape != null) shapes.add(shape);
            }
        }
        return (IShapeRepresentation) Aggregation.of(shapes).wired();
    }
    /**
     * Parsed tree whose children are the SECTION entries; it must be set before build().
     */
    public DxfContainer root;
    /**
     * Colour table indexed by DXF colour index; entity indices 1 to 255 are read from it directly.
     */
    public Color4b[] palette;
    /**
     * Segment count handed to every circle, arc and ellipse. It is static, so it is shared by all
     * loaders and must be set before build().
     */
    public static int segments;

    /**
     * Rejects counts read from the file before they size an array. The bound Integer.MAX_VALUE /
     * 3, that is 715827882, keeps three floats per vertex within int range.
     */
    private static int checkedCount(int count) throws IOException
    {
        if (count < 0 || count > Integer.MAX_VALUE / 3) throw new IOException("Invalid DXF count: " + count);
        return count;
    }

    /**
     * Guards a per-coordinate write. It throws when the array was never allocated because its
     * count group has not appeared yet, or when the file gives more coordinates than the count
     * announced. It returns the array so the set call can be chained.
     */
    private static Vec3Array checkedSlot(Vec3Array array, int index) throws IOException
    {
        if (array == null || index < 0 || index >= array.length)
            throw new IOException("Invalid DXF vertex index: " + index);
        return array;
    }

    /**
     * Same guard for float lists such as bulges and multiline distances.
     */
    private static float[] checkedSlot(float[] array, int index) throws IOException
    {
        if (array == null || index < 0 || index >= array.length)
            throw new IOException("Invalid DXF value index: " + index);
        return array;
    }
    
    /**
     * Base node of the parse tree. Plain DxfObject instances stand for unknown or skipped object
     * types: they are read so their groups are consumed, but they are never added as children.
     * Every object records a layer (group 8), a colour index (group 62, default 256, which
     * resolves through the layer) and visibility (group 60).
     */
    public static class DxfObject
	{
		final Array<DxfObject> children = new Array<>();
		String layer;
		boolean visible = true;
		int colorIndex = 256;
		// set when group 0 starts a child object instead of ending this one
		boolean closed;
		// false once this object stopped at a group 0 it did not read; the caller then handles that group
		private boolean endConsumed = true;
		/**
		 * Set once this object has reached its end; it stops the read loop.
		 */
		private boolean done;

		private DxfObject()
		{
		}

		/**
		 * Reads groups until this object ends or the file reaches EOF. It returns false when it
		 * stopped at a group 0 it did not consume. Each pass reads one group code into
		 * r.groupCode, and parseGroups then reads and stores the matching value.
		 */
		public final boolean read(DxfReader r) throws IOException
		{
			while (!r.eof && !this.done)
			{
				boolean codeRead = false;
				// Only the very first read on a reader sets up its input mode.
				if (r.atStart)
				{
					r.atStart = false;
					// the first byte tells a binary file from a text file
					final byte i = (byte) r.input.read();
					// The first byte is compared with the first byte of the binary sentinel
					// string.
					if (i == "AutoCAD Binary DXF\r\n\032\0".getBytes()[0]) r.binary = true;
					final String head = new String(new byte[] { i }, 0, 1, r.charset);
					if (r.binary)
					{
						r.binaryInput = IByteInputStream.of(r.input, ByteOrder.LITTLE_ENDIAN);
						// The sentinel is 22 bytes long. One byte was already read as head, so 21
						// more are read, and the joined string must match exactly.
						final String nextString = r.binaryInput.readString(21);
						if (!(head + nextString).equals("AutoCAD Binary DXF\r\n\032\0"))
							throw new IOException("Invalid binary DXF header");
					}
					else r.reader = new BufferedReader(new InputStreamReader(r.input, r.charset));
					if (!r.binary)
					{
						// In text mode the consumed byte belongs to the first group code line, so
						// it is put back in front of the rest of that line. For example, a line "
						// 0" splits into head ' ' and rest " 0", which join and trim to 0.
						r.groupCode = ParserUtils.parseInt((head + r.reader.readLine()).trim());
						codeRead = true;
					}
				}
				if (!codeRead)
				{
					// Binary group codes are 16-bit and read unsigned, so a raw 0xFFFF becomes
					// 65535 rather than -1.
					if (r.binary) r.groupCode = r.binaryInput.readShort() & 0xffff;
					else r.groupCode = ParserUtils.parseInt(r.reader.readLine().trim());
				}
				parseGroups(r);
				// A child that stopped before a group 0 hands it back to the caller without a new
				// code being read.
				if (!this.endConsumed) return false;
			}
			return true;
		}

		/**
		 * Handles the value for the current group code. Subclass fields are tried first through
		 * readField; codes it does not claim fall to the shared cases, and any other code just has
		 * its value consumed. The loop repeats only when a child returned a group 0 it did not
		 * consume, so the same code 0 is dispatched again here.
		 */
		private void parseGroups(DxfReader r) throws IOException
		{
			boolean found = true;
			while (found)
			{
				found = false;
				if (!readField(r))
					switch (r.groupCode)
					{
					case 0:
						// A container reads the object type name and builds a matching child. The
						// end markers ENDTAB, ENDBLK and ENDSEC map to null and end this object,
						// with the marker consumed.
						if (this.closed)
						{
							final String value = r.readString();
							DxfObject child = null;
							switch (value)
							{
							// EOF marks the reader finished and reads a throwaway object, whose
							// read loop exits at once.
							case "EOF":
								r.eof = true;
								child = new DxfObject();
								break;
							case "TABLE":
								child = new DxfSectionEntry(value);
								break;
							case "ENDTAB":
								child = null;
								break;
							case "LAYER":
								child = new DxfLayer();
								break;
							case "BLOCK":
								child = new DxfSectionEntry(value);
								break;
							case "ENDBLK":
								child = null;
								break;
							case "SECTION":
								child = new DxfSectionEntry(value);
								break;
							case "ENDSEC":
								child = null;
								break;
							// SEQEND ends a non-container, such as a POLYLINE or INSERT collecting
							// VERTEX or attribute children. Inside a container it is read as a
							// discarded object.
							case "SEQEND":
								if (!(this instanceof DxfContainer)) child = null;
								else child = new DxfObject();
								break;
							case "INSERT":
								child = new DxfInsert();
								break;
							case "POINT":
								child = new DxfPoint();
								break;
							case "LINE":
								child = new DxfLine();
								break;
							case "MLINE":
								child = new DxfMLine();
								break;
							case "POLYLINE":
								child = new DxfPolyline();
								break;
							case "VERTEX":
								child = new DxfVertex();
								break;
							case "LWPOLYLINE":
								child = new DxfLwPolyline();
								break;
							case "CIRCLE":
								child = new DxfCircle();
								break;
							case "ARC":
								child = new DxfArc();
								break;
							case "ELLIPSE":
								child = new DxfEllipse();
								break;
							case "TEXT":
								child = new DxfText();
								break;
							case "MTEXT":
								child = new DxfMText();
								break;
							// Unknown types are still parsed so that their groups are skipped.
							default:
								child = new DxfObject();
								break;
							}
							if (child == null)
							{
								this.done = true;
								return;
							}
							// Only typed objects are kept; plain DxfObject placeholders are
							// dropped after reading.
							if (child.getClass() != DxfObject.class) this.children.add(child);
							// When the child ended at an unconsumed group 0, loop again so that
							// group is handled here.
							if (!child.read(r)) found = true;
						}
						else
						{
							// A non-container ends at the next group 0 and leaves it for its
							// parent.
							this.done = true;
							this.endConsumed = false;
						}
						break;
					case 8:
						this.layer = r.readString();
						break;
					case 62:
						this.colorIndex = r.readInt();
						break;
					case 60:
						// Group 60 value 0 means visible; any other value hides the object.
						this.visible = r.readInt() == 0;
						break;
					case 67:
						// Group 67 is read only so its value is consumed.
						r.readInt();
						break;
					default:
						r.readGroup();
						break;
					}
			}
		}

		/**
		 * Subclasses claim their own group codes here by reading the value and returning true; the
		 * base claims none.
		 */
		boolean		readField(DxfReader cursor) throws IOException
					{
						return false;
					}

		/**
		 * Returns the first child DxfSectionEntry whose type (the group 0 word) and group 2 name
		 * both match, or null if none does.
		 */
		final DxfObject findSection(String type, String name)
		{
			for (final DxfObject obj : this.children)
				if (obj instanceof DxfSectionEntry)
				{
					final DxfSectionEntry entry = (DxfSectionEntry) obj;
					if (type.equals(entry.type) && name.equals(entry.name)) return entry;
				}
			return null;
		}

		/**
		 * Collects, in file order, the children of the given class or its subclasses; the
		 * unchecked cast follows the class test.
		 */
		final <T extends DxfObject> Array<T> findAll(Class<T> type)
		{
			final Array<T> items = new Array<>();
			for (final DxfObject obj : this.children)
				if (type.isAssignableFrom(obj.getClass())) items.add((T) obj);
			return items;
		}

		/**
		 * Resolves the colour of a layer or other object. It returns null when the object is
		 * hidden or its index is negative. Index 256 with a layer name looks that name up under
		 * SECTION TABLES, TABLE LAYER and uses that layer's own colour, or null when no layer
		 * matches. Every other index is read straight from the palette.
		 */
		final Color4b resolveColor(DxfObject root, Color4b[] palette)
		{
			if (!this.visible || this.colorIndex < 0) return null;
			if (this.colorIndex == 256 && this.layer != null)
			{
				final Array<DxfLayer> layers = root.findSection("SECTION", "TABLES").findSection("TABLE", "LAYER")
						.findAll(DxfLayer.class);
				for (final DxfLayer layer : layers)
					if (this.layer.equals(layer.name)) return layer.resolveColor(root, palette);
				return null;
			}
			return palette[this.colorIndex];
		}

		/**
		 * Rendering classes override this; build() reaching an object without an override throws.
		 */
		IShapeRepresentation toShape(DxfObject root, DxfInsert insert, Color4b[] palette)
		{
			throw new IllegalStateException();
		}
	}

    /**
     * Node whose group 0 opens children instead of ending it.
     */
    public static class DxfContainer extends DxfObject
	{
		public DxfContainer()
		{
			this.closed = true;
		}
	}

    /**
     * SECTION, TABLE or BLOCK entry: type is the group 0 word and name is the group 2 value, for
     * example type SECTION with name ENTITIES.
     */
    static final class DxfSectionEntry extends DxfContainer
	{
		final String type;
		String name;

		DxfSectionEntry(String type)
		{
			this.type = type;
		}

		@Override
		final boolean readField(DxfReader cursor) throws IOException
		{
			switch (cursor.groupCode)
			{
			case 2:
				this.name = cursor.readString();
				return true;
			default:
				return super.readField(cursor);
			}
		}
	}

    /**
     * Layer table record, matched by its group 2 name when an entity's colour is resolved by
     * layer.
     */
    static final class DxfLayer extends DxfObject
	{
		String name;

		private DxfLayer()
		{
		}

		@Override
		final boolean readField(DxfReader cursor) throws IOException
		{
			switch (cursor.groupCode)
			{
			case 2:
				this.name = cursor.readString();
				return true;
			default:
				return super.readField(cursor);
			}
		}
	}

    /**
     * Block reference. Group 66 value 1 makes it collect the following objects, such as
     * attributes, as children until SEQEND; those are plain placeholders and are dropped.
     */
    static final class DxfInsert extends DxfObject
	{
		String blockName;
		Vec3 position = new Vec3();
		/**
		 * Scale defaults to unit, so missing 41, 42 and 43 groups leave the block unscaled.
		 */
		Vec3 scale = new Vec3().setUnit();
		/**
		 * Degrees; build converts them to radians.
		 */
		float rotation;

		private DxfInsert()
		{
		}

		@Override
		final boolean readField(DxfReader cursor) throws IOException
		{
			switch (cursor.groupCode)
			{
			case 66:
				this.closed = cursor.readInt() == 1;
				return true;
			case 2:
				this.blockName = cursor.readString();
				return true;
			case 10:
				this.position.x = cursor.readFloat();
				return true;
			case 20:
				this.position.y = cursor.readFloat();
				return true;
			case 30:
				this.position.z = cursor.readFloat();
				return true;
			case 41:
				this.scale.x = cursor.readFloat();
				return true;
			case 42:
				this.scale.y = cursor.readFloat();
				return true;
			case 43:
				this.scale.z = cursor.readFloat();
				return true;
			case 50:
				this.rotation = cursor.readFloat();
				return true;
			default:
				return super.readField(cursor);
			}
		}
	}

    static class DxfEntity extends DxfObject
	{
		private DxfEntity()
		{
		}

		/**
		 * Wraps the shape with its colour, or returns null so that build skips it. Inside an
		 * insert, an entity with no layer or with layer "0" takes the insert's layer. Index 0
		 * takes the insert's resolved colour and yields null outside an insert; 1 to 255 index the
		 * palette; 256 looks up the layer table, tolerating a missing TABLES section or LAYER
		 * table; other values give null. For example, layer "0" with index 256 inside an insert on
		 * layer WALLS uses the WALLS colour.
		 */
		final IShapeRepresentation<?> applyColor(
			IShapeRepresentation<?> shape,
			DxfObject root,
			DxfInsert insert,
			Color4b[] palette)
		{
			Color4b color = null;
			String layerName = this.layer;
			if (insert != null && (layerName == null || "0".equals(layerName))) layerName = insert.layer;
			if (this.colorIndex == 0) color = insert != null ? insert.resolveColor(root, palette) : null;
			else if (this.colorIndex > 0 && this.colorIndex <= 255) color = palette[this.colorIndex];
			else if (this.colorIndex == 256 && layerName != null)
			{
				final DxfObject tables = root.findSection("SECTION", "TABLES");
				final DxfObject table = tables == null ? null : tables.findSection("TABLE", "LAYER");
				final Array<DxfLayer> layers = table == null ? new Array<>() : table.findAll(DxfLayer.class);
				for (final DxfLayer layer : layers)
					if (layerName.equals(layer.name))
					{
						color = layer.resolveColor(root, palette);
						break;
					}
			}
			if (!this.visible || color == null) return null;
			return (IShapeRepresentation) shape.withColor(color);
		}
	}

    static final class DxfPoint extends DxfEntity
	{
		/**
		 * Single vertex filled from groups 10, 20 and 30.
		 */
		private Vec3Array point;

		private DxfPoint()
		{
			this.point = new Vec3Array(1);
		}

		@Override
		final boolean readField(DxfReader cursor) throws IOException
		{
			switch (cursor.groupCode)
			{
			case 10:
				this.point.setX(0, cursor.readFloat());
				return true;
			case 20:
				this.point.setY(0, cursor.readFloat());
				return true;
			case 30:
				this.point.setZ(0, cursor.readFloat());
				return true;
			default:
				return super.readField(cursor);
			}
		}

		@Override
		final IShapeRepresentation<?> toShape(DxfObject root, DxfInsert insert, Color4b[] palette)
		{
			return applyColor(new Points(this.point), root, insert, palette);
		}
	}

    /**
     * Two vertices: groups 10/20/30 set the start and 11/21/31 the end.
     */
    static final class DxfLine extends DxfEntity
	{
		private Vec3Array verts;

		private DxfLine()
		{
			this.verts = new Vec3Array(2);
		}

		@Override
		final boolean readField(DxfReader cursor) throws IOException
		{
			switch (cursor.groupCode)
			{
			case 10:
				this.verts.setX(0, cursor.readFloat());
				return true;
			case 20:
				this.verts.setY(0, cursor.readFloat());
				return true;
			case 30:
				this.verts.setZ(0, cursor.readFloat());
				return true;
			case 11:
				this.verts.setX(1, cursor.readFloat());
				return true;
			case 21:
				this.verts.setY(1, cursor.readFloat());
				return true;
			case 31:
				this.verts.setZ(1, cursor.readFloat());
				return true;
			default:
				return super.readField(cursor);
			}
		}

		@Override
		final IShapeRepresentation<?> toShape(DxfObject root, DxfInsert insert, Color4b[] palette)
		{
			return applyColor(new Lines(this.verts), root, insert, palette);
		}
	}

    /**
     * Lightweight polyline whose vertex count comes from group 90. Each axis has its own write
     * index (vx, vy, vz), so repeated 10, 20 and 30 groups fill the vertices in order,
     * independently per axis. A coordinate that arrives before group 90, or beyond the count,
     * throws.
     */
    static final class DxfLwPolyline extends DxfEntity
	{
		private Vec3Array verts;
		private float[] bulge;
		private int vx, vy, vz, vb;
		private int flag;
		private float elev = 0;

		private DxfLwPolyline()
		{
		}

		@Override
		final boolean readField(DxfReader cursor) throws IOException
		{
			switch (cursor.groupCode)
			{
			case 10:
				checkedSlot(this.verts, this.vx).setX(this.vx++, cursor.readFloat());
				return true;
			case 20:
				checkedSlot(this.verts, this.vy).setY(this.vy++, cursor.readFloat());
				return true;
			case 30:
				checkedSlot(this.verts, this.vz).setZ(this.vz++, cursor.readFloat());
				return true;
			case 38:
				this.elev = cursor.readFloat();
				return true;
			case 42:
				// The bulge array is sized on first use to the vertex count, so group 90 must come
				// before any group 42.
				if (this.bulge == null) this.bulge = new float[checkedSlot(this.verts, this.vb).length];
				checkedSlot(this.bulge, this.vb)[this.vb++] = cursor.readFloat();
				return true;
			case 70:
				this.flag = cursor.readInt();
				return true;
			case 90:
				this.verts = new Vec3Array(checkedCount(cursor.readInt()));
				return true;
			default:
				return super.readField(cursor);
			}
		}

		/**
		 * Copies the vertices and replaces each z with the elevation from group 38; a vertex with
		 * non-zero z throws. Coordinates are stored as three floats per vertex, so vertex 2's z is
		 * raw index 8. Flag bit 1 closes the strip.
		 */
		@Override
		final IShapeRepresentation<?> toShape(DxfObject root, DxfInsert insert, Color4b[] palette)
		{
			final Vec3Array verts = new Vec3Array(this.verts.length);
			for (int i = 0; i < this.verts.length; i++)
			{
				if (this.verts.raw()[3 * i + 2] != 0) throw new IllegalStateException();
				verts.set(i, this.verts.get(i, new Vec3()));
				verts.raw()[3 * i + 2] = this.elev;
			}
			final boolean closed = (this.flag & 1) != 0;
			return applyColor(new LineStrip(verts, closed), root, insert, palette);
		}
	}

    /**
     * Classic polyline whose vertices arrive as VERTEX children; group 66 value 1 makes it collect
     * them until SEQEND.
     */
    static final class DxfPolyline extends DxfEntity
	{
		private int flags, poly;
		private float elev = 0;

		private DxfPolyline()
		{
		}

		@Override
		final boolean readField(DxfReader cursor) throws IOException
		{
			switch (cursor.groupCode)
			{
			case 66:
				this.closed = cursor.readInt() == 1;
				return true;
			case 70:
				this.flags = cursor.readInt();
				return true;
			case 38:
				this.elev = cursor.readFloat();
				return true;
			case 75:
				this.poly = cursor.readInt();
				return true;
			default:
				return super.readField(cursor);
			}
		}

		/**
		 * Only group 75 value 0 is drawn; other values are logged and give null. When none of flag
		 * bits 8, 16 and 64 is set, each vertex z is replaced by the elevation. For example, flags
		 * 9 give 9 & 88 = 8, so vertex z is kept, and bit 1 closes the strip.
		 */
		@Override
		final IShapeRepresentation<?> toShape(DxfObject root, DxfInsert insert, Color4b[] palette)
		{
			if (this.poly == 0)
			{
				final boolean standard = (this.flags & (16 | 8 | 64)) == 0;
				final Array<DxfVertex> vertSrc = findAll(DxfVertex.class);
				final Vec3Array vertices = new Vec3Array(vertSrc.size());
				for (int i = 0; i < vertices.length; i++)
				{
					vertices.set(i, vertSrc.get(i).point);
					if (standard) vertices.raw()[3 * i + 2] = this.elev;
				}
				final boolean closed = (this.flags & 1) != 0;
				return applyColor(new LineStrip(vertices, closed), root, insert, palette);
			}
			Log.println("Dxf polyline not supported with type " + this.poly);
			return null;
		}
	}

    /**
     * Vertex of a classic polyline; groups 42 and 70 are read and discarded.
     */
    static class DxfVertex extends DxfEntity
	{
		final Vec3 point;

		private DxfVertex()
		{
			this.point = new Vec3();
		}

		@Override
		final boolean readField(DxfReader cursor) throws IOException
		{
			switch (cursor.groupCode)
			{
			case 10:
				this.point.x = cursor.readFloat();
				return true;
			case 20:
				this.point.y = cursor.readFloat();
				return true;
			case 30:
				this.point.z = cursor.readFloat();
				return true;
			case 42:
				cursor.readFloat();
				return true;
			case 70:
				cursor.readInt();
				return true;
			default:
				return super.readField(cursor);
			}
		}
	}

    /**
     * Multiline read as vertices (11/21/31), direction vectors (12/22/32) and miter vectors
     * (13/23/33). All three are sized by group 72, and each axis has its own write index. Each
     * group 74 starts a new list of that many distance values, which the following 41 groups fill.
     */
    static final class DxfMLine extends DxfEntity
	{
		private Vec3 origin = new Vec3();
		private Vec3Array verts;
		private int vx, vy, vz;
		private Vec3Array dirs;
		private int dx, dy, dz;
		private Vec3Array miters;
		private int mx, my, mz;
		private Array<float[]> distances = new Array<>();
		private float[] last;
		private int di;

		private DxfMLine()
		{
		}

		@Override
		final boolean readField(DxfReader cursor) throws IOException
		{
			switch (cursor.groupCode)
			{
			case 71:
				cursor.readInt();
				return true;
			case 10:
				origin.x = cursor.readFloat();
				return true;
			case 20:
				origin.y = cursor.readFloat();
				return true;
			case 30:
				origin.z = cursor.readFloat();
				return true;
			case 72:
				final int count = checkedCount(cursor.readInt());
				verts = new Vec3Array(count);
				dirs = new Vec3Array(count);
				miters = new Vec3Array(count);
				return true;
			case 11:
				checkedSlot(verts, vx).setX(vx++, cursor.readFloat());
				return true;
			case 21:
				checkedSlot(verts, vy).setY(vy++, cursor.readFloat());
				return true;
			case 31:
				checkedSlot(verts, vz).setZ(vz++, cursor.readFloat());
				return true;
			case 12:
				checkedSlot(dirs, dx).setX(dx++, cursor.readFloat());
				return true;
			case 22:
				checkedSlot(dirs, dy).setY(dy++, cursor.readFloat());
				return true;
			case 32:
				checkedSlot(dirs, dz).setZ(dz++, cursor.readFloat());
				return true;
			case 13:
				checkedSlot(miters, mx).setX(mx++, cursor.readFloat());
				return true;
			case 23:
				checkedSlot(miters, my).setY(my++, cursor.readFloat());
				return true;
			case 33:
				checkedSlot(miters, mz).setZ(mz++, cursor.readFloat());
				return true;
			case 74:
				last = new float[checkedCount(cursor.readInt())];
				di = 0;
				distances.add(last);
				return true;
			case 41:
				checkedSlot(last, di)[di++] = cursor.readFloat();
				return true;
			default:
				return super.readField(cursor);
			}
		}

		/**
		 * Builds line segments from vertex pairs, so an odd count drops the last vertex: 5
		 * vertices give 4 endpoints. Distance lists are taken as evenly split per vertex. With 4
		 * vertices and 8 lists the stride is 8 / 4 = 2, so vertex 3 uses list 6; with fewer lists
		 * than vertices the stride is 0 and every vertex uses list 0. Each vertex is shifted along
		 * its miter by the first distance and along its direction by the second, with missing
		 * values counting as 0.
		 */
		@Override
		final IShapeRepresentation<?> toShape(DxfObject root, DxfInsert insert, Color4b[] palette)
		{
			final Vec3Array lines = new Vec3Array(this.verts.length - this.verts.length % 2);
			for (int i = 0; i < lines.length; i++)
			{
				final Vec3 vert = this.verts.get(i, new Vec3());
				final Vec3 miter = this.miters.get(i, new Vec3());
				final Vec3 dir = this.dirs.get(i, new Vec3());
				final float[] params = this.distances.get(i * (this.distances.size() / this.verts.length));
				final float x = params.length > 0 ? params[0] : 0;
				final float y = params.length > 1 ? params[1] : 0;
				vert.addScale(vert, miter, x);
				vert.addScale(vert, dir, y);
				lines.set(i, vert);
			}
			return applyColor(new Lines(lines), root, insert, palette);
		}
	}
    
    /**
     * Circle from a center (10/20/30) and a radius (40), drawn with the shared segment count and
     * oriented by AXIS_MINUS_Z, as arcs and ellipses are.
     */
    static class DxfCircle extends DxfEntity
	{
		final Vec3 center;
		float radius;

		private DxfCircle()
		{
			this.center = new Vec3();
		}

		@Override
		boolean readField(DxfReader cursor) throws IOException
		{
			switch (cursor.groupCode)
			{
			case 10:
				this.center.x = cursor.readFloat();
				return true;
			case 20:
				this.center.y = cursor.readFloat();
				return true;
			case 30:
				this.center.z = cursor.readFloat();
				return true;
			case 40:
				this.radius = cursor.readFloat();
				return true;

			default:
				return super.readField(cursor);
			}
		}

		@Override
		IShapeRepresentation<?> toShape(DxfObject root, DxfInsert insert, Color4b[] palette)
		{
			return applyColor(
				Ellipse.circle(
					this.radius,
					segments)
					.at(this.center, Orientation.AXIS_MINUS_Z),
				root,
				insert,
				palette);
		}
	}

    /**
     * Arc reuses the circle groups and adds start and end angles in degrees (50, 51), which
     * default to a full 0 to 360 turn.
     */
    static final class DxfArc extends DxfCircle
	{
		private float angle1 = 0, angle2 = 360;

		private DxfArc()
		{
		}

		@Override
		final boolean readField(DxfReader cursor) throws IOException
		{
			switch (cursor.groupCode)
			{
			case 50:
				this.angle1 = cursor.readFloat();
				return true;
			case 51:
				this.angle2 = cursor.readFloat();
				return true;
			default:
				return super.readField(cursor);
			}
		}

		@Override
		final IShapeRepresentation<?> toShape(DxfObject root, DxfInsert insert, Color4b[] palette)
		{
			// Angles become fractions of a turn for Ellipse.arc: 90 and 180 give 0.25 and 0.5.
			return applyColor(
				Ellipse.arc(
					this.radius,
					new Vec2(this.angle1 / 360f, this.angle2 / 360f),
					segments)
					.at(this.center, Orientation.AXIS_MINUS_Z),
				root,
				insert,
				palette);
		}
	}
    
    /**
     * Ellipse with a center (10/20/30), a major axis vector (11/21/31), a minor to major ratio
     * (40) and start and end parameters (41, 42).
     */
    static final class DxfEllipse extends DxfEntity
	{
		private Vec3 center;
		private Vec3 majorAxis;
		private float ratio, angle1, angle2;

		private DxfEllipse()
		{
			this.center = new Vec3();
			this.majorAxis = new Vec3();
			this.angle1 = 0;
			this.angle2 = 360;
		}

		@Override
		final boolean readField(DxfReader cursor) throws IOException
		{
			switch (cursor.groupCode)
			{
			case 10:
				this.center.x = cursor.readFloat();
				return true;
			case 20:
				this.center.y = cursor.readFloat();
				return true;
			case 30:
				this.center.z = cursor.readFloat();
				return true;
			case 11:
				this.majorAxis.x = cursor.readFloat();
				return true;
			case 21:
				this.majorAxis.y = cursor.readFloat();
				return true;
			case 31:
				this.majorAxis.z = cursor.readFloat();
				return true;
			case 40:
				this.ratio = cursor.readFloat();
				return true;
			case 41:
				// Parameters are read in radians and kept in degrees, so pi becomes 180 and later
				// the fraction 0.5.
				this.angle1 = (float) Math.toDegrees(cursor.readFloat());
				return true;
			case 42:
				this.angle2 = (float) Math.toDegrees(cursor.readFloat());
				return true;
			default:
				return super.readField(cursor);
			}
		}

		@Override
		final IShapeRepresentation<?> toShape(DxfObject root, DxfInsert insert, Color4b[] palette)
		{
			// The semi-axes come from the major axis length and the ratio: axis (3, 4, 0) with
			// ratio 0.5 gives a = 5 and b = 2.5. The major axis angle from X about Z is combined
			// with the AXIS_MINUS_Z orientation used for circles; a zero angle uses that
			// orientation alone.
			final float a = this.majorAxis.magnitude();
			final float b = a * this.ratio;
			final Transform t = new Transform();
			t.setPosition(this.center);
			final float angle = Vec3.AXIS_X.angleOriented(this.majorAxis, Vec3.AXIS_Z);
			if (angle != 0)
			{
				final Quat rotation = new Quat().setAxisAngle(Vec3.AXIS_Z, angle);
				rotation.multiply(rotation, Orientation.AXIS_MINUS_Z);
				t.setRotation(rotation);
			}
			else t.setRotation(Orientation.AXIS_MINUS_Z);
			return applyColor(
				new Ellipse(
					a,
					b,
					new Vec2(this.angle1 / 360f, this.angle2 / 360f),
					segments)
					.at(
						t),
				root,
				insert,
				palette);
		}
	}

    /**
     * Single-line text: insertion and alignment points are kept, and groups 1, 40, 50, 72 and 73
     * are read and discarded.
     */
    static final class DxfText extends DxfEntity
    {
        private Vec3 insert = new Vec3();
        private Vec3 alignment = new Vec3();

        private DxfText()
        {
        }

        @Override
        final boolean readField(DxfReader cursor) throws IOException
        {
            switch (cursor.groupCode)
            {
                case 72:
                    cursor.readInt();
                    return true;
                case 73:
                    cursor.readInt();
                    return true;
                case 10:
                    this.insert.x = cursor.readFloat();
                    return true;
                case 11:
                    this.alignment.x = cursor.readFloat();
                    return true;
                case 20:
                    this.insert.y = cursor.readFloat();
                    return true;
                case 21:
                    this.alignment.y = cursor.readFloat();
                    return true;
                case 30:
                    this.insert.z = cursor.readFloat();
                    return true;
                case 31:
                    this.alignment.z = cursor.readFloat();
                    return true;
                case 40:
                    cursor.readFloat();
                    return true;
                case 50:
                    cursor.readFloat();
                    return true;
                case 1:
                    cursor.readString();
                    return true;
                default:
                    return super.readField(cursor);
            }
        }

        @Override
        final IShapeRepresentation<?> toShape(DxfObject root, DxfInsert insert, Color4b[] palette)
        {
            // text is not rendered
            return null;
        }
    }

    /**
     * Multi-line text: groups 1 and 3 are appended to text in file order, insertion point and
     * direction are kept, and the other listed groups are read and discarded.
     */
    static final class DxfMText extends DxfEntity
    {
        private String text = "";
        private Vec3 insert = new Vec3();
        private Vec3 direction = new Vec3();

        private DxfMText()
        {
        }

        @Override
        final boolean readField(DxfReader cursor) throws IOException
        {
            switch (cursor.groupCode)
            {
                case 72:
                    cursor.readInt();
                    return true;
                case 63:
                    cursor.readInt();
                    return true;
                case 90:
                    cursor.readInt();
                    return true;
                case 10:
                    this.insert.x = cursor.readFloat();
                    return true;
                case 11:
                    this.direction.x = cursor.readFloat();
                    return true;
                case 20:
                    this.insert.y = cursor.readFloat();
                    return true;
                case 21:
                    this.direction.y = cursor.readFloat();
                    return true;
                case 30:
                    this.insert.z = cursor.readFloat();
                    return true;
                case 31:
                    this.direction.z = cursor.readFloat();
                    return true;
                case 40:
                    cursor.readFloat();
                    return true;
                case 41:
                    cursor.readFloat();
                    return true;
                case 42:
                    cursor.readFloat();
                    return true;
                case 43:
                    cursor.readFloat();
                    return true;
                case 50:
                    cursor.readFloat();
                    return true;
                case 1:
                case 3:
                    text += cursor.readString();
                    return true;
                default:
                    return super.readField(cursor);
            }
        }

        @Override
        final IShapeRepresentation<?> toShape(DxfObject root, DxfInsert insert, Color4b[] palette)
        {
            // text is not rendered
            return null;
        }
    }
    
    /**
     * Cursor shared by every object during one parse: groupCode holds the code just read, and
     * readInt, readFloat and readString fetch its value. Strings in both modes are decoded as
     * windows-1252. atStart stays true until the first read sets up binary or text input.
     */
    public static final class DxfReader 
    {
        final Charset charset = Charset.forName("windows-1252");
        final InputStream input;
        IByteInputStream binaryInput;
        BufferedReader reader;
        boolean binary, atStart;
        int groupCode;
        private int intValue;
        private float floatValue;
        private String stringValue;
        boolean eof;

        public DxfReader(InputStream input)
        {
            this.input = input;
            this.atStart = true;
        }

        /**
         * Reads the value for groupCode, choosing its type by code range, and stores it in
         * intValue, floatValue or stringValue. Only the field for that type changes, so the caller
         * must use the reader that matches the code's range; a mismatch returns a value left over
         * from an earlier group.
         */
        final void readGroup() throws IOException
        {
            // Codes 290 to 299 are booleans, one byte in binary and a parsed line in text; the
            // value is discarded.
            if (this.inRange(290, 299))
            {
                if (this.binary)
                {
                    this.binaryInput.readByte();
                    return;
                }
                ParserUtils.parseInt(this.reader.readLine().trim());
                return;
            }
            if (this.inRange(60, 79) || this.inRange(170, 179) || this.inRange(270, 289) || this.inRange(370, 389)
                    || this.inRange(400, 409) || this.inRange(1060, 1070))
            {
                if (this.binary)
                {
                    // 16-bit values are sign-extended, so a raw 0xFFFF reads as -1 and negative
                    // colour indices survive.
                    this.intValue = (short) this.binaryInput.readShort();
                    return;
                }
                this.intValue = ParserUtils.parseInt(this.reader.readLine().trim());
                return;
            }
            // 32-bit integers, such as the counts in group 90.
            if (this.inRange(90, 99) || this.inRange(420, 429) || this.inRange(440, 449) || this.inRange(1071, 1071)
                    || this.inRange(450, 459))
            {
                if (this.binary)
                {
                    this.intValue = this.binaryInput.readInt();
                    return;
                }
                this.intValue = ParserUtils.parseInt(this.reader.readLine().trim());
                return;
            }
            // 64-bit values are read and discarded.
            if (this.inRange(160, 169))
            {
                if (this.binary)
                {
                    this.binaryInput.readLong();
                    return;
                }
                ParserUtils.parseLong(this.reader.readLine().trim());
                return;
            }
            // Coordinates and other reals are doubles in the file, narrowed to float here.
            if (this.inRange(10, 59) || this.inRange(110, 149) || this.inRange(210, 239) || this.inRange(460, 469)
                    || this.inRange(1010, 1059))
            {
                if (this.binary)
                {
                    this.floatValue = (float) this.binaryInput.readDouble();
                    return;
                }
                this.floatValue = (float) ParserUtils.parseDouble(this.reader.readLine().trim());
                return;
            }
            if (this.inRange(0, 9) || this.inRange(100, 102) || this.inRange(105, 105) || this.inRange(300, 309)
                    || this.inRange(320, 369) || this.inRange(390, 399) || this.inRange(410, 419)
                    || this.inRange(430, 439) || this.inRange(470, 481) || this.inRange(999, 1003)
                    || this.inRange(1005, 1009))
            {
                if (this.binary)
                {
                    // Binary strings are read up to a terminator, with 2050 passed as the bound.
                    this.stringValue = this.binaryInput.readStringNullTerminatedVarLength(2050, this.charset);
                    return;
                }
                this.stringValue = this.reader.readLine().trim();
                return;
            }
            if (this.inRange(310, 319) || this.inRange(1004, 1004))
            {
                if (this.binary)
                {
                    // Binary chunk groups carry a one-byte length followed by that many bytes.
                    final int len = this.binaryInput.readByte();
                    this.stringValue = this.binaryInput.readString(len);
                    return;
                }
                this.stringValue = this.reader.readLine().trim();
                return;
            }
            // In binary mode an unlisted code has no known value size, so reading stops with an
            // exception; text mode skips one line.
            if (this.binary)
                throw new UnsupportedOperationException("Dxf code not supported:" + this.groupCode);
            this.reader.readLine();
            return;
        }

        final int readInt() throws IOException
        {
            this.readGroup();
            return this.intValue;
        }

        final float readFloat() throws IOException
        {
            this.readGroup();
            return this.floatValue;
        }

        final String readString() throws IOException
        {
            this.readGroup();
            return this.stringValue;
        }

        private final boolean inRange(int lo, int hi)
        {
            return this.groupCode >= lo && this.groupCode <= hi;
        }
    }
}
