package com.ixledex.material;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;

import java.io.IOException;

/**
 * A texture map of a surface: its type, its texture (held by reference count in the asset
 * manager's texture list) and the tiling and offset of its coordinates.
 */
public final class Map
{
    /** What a map is used for. */
    public enum MapType
    {
        Diffuse,
        Diffuse2,
        Specular,
        Normal,
        Height,
        Opacity,
        Reflect,
        Refract,
        Emission,
        Lightmap;

        private static final MapType[] VALUES = values();

        /** Number of map types. */
        public static int size()
        {
            return VALUES.length;
        }

        /** The constants, in a shared array that must not be modified. */
        public static MapType[] valuesCached()
        {
            return VALUES;
        }
    }

    public MapType type;
    public float uTile = 1;
    public float vTile = 1;
    public float uOffset;
    public float vOffset;

    private Texture texture;

    public Map(MapType type)
    {
        this.type = type;
    }

    /** Sets the texture by name, taking a reference on it from the manager's texture list; null removes it. */
    public final void setTexture(AssetManager mgr, String name)
    {
        Texture previous = this.texture;
        this.texture = name != null ? mgr.textures.use(name) : null;
        if (previous != null)
            previous.release();
    }

    /** Sets the texture (taking a reference on it), releasing the previous one; null removes it. */
    public final void setTexture(Texture texture)
    {
        if (texture != null)
            texture.use();
        if (this.texture != null)
            this.texture.release();
        this.texture = texture;
    }

    public final Texture getTexture()
    {
        return texture;
    }

    /** Returns the name of the texture, or null. */
    public final String getTextureName()
    {
        return texture != null ? texture.name : null;
    }

    /** Returns the loaded texture, or null while it is not loaded. */
    public final TextureID getTextureID()
    {
        return texture != null ? texture.get() : null;
    }

    /** Releases the reference on the texture. */
    public final void unreferenceAssets()
    {
        if (texture != null)
        {
            texture.release();
            texture = null;
        }
    }

    @Override
    public final Map clone()
    {
        Map m = new Map(type);
        m.uTile = uTile;
        m.vTile = vTile;
        m.uOffset = uOffset;
        m.vOffset = vOffset;
        if ((m.texture = texture) != null)
            texture.use();
        return m;
    }

    /** Writes the type, the texture name (as an index in strings) and the tiling and offset. */
    public final void write(IByteOutputStream out, Array<String> strings) throws IOException
    {
        out.writeByte((byte) type.ordinal());
        out.writeInt(strings.indexOf(getTextureName()));
        out.writeFloat(uTile);
        out.writeFloat(vTile);
        out.writeFloat(uOffset);
        out.writeFloat(vOffset);
    }

    /** Reads a map written by {@link #write}, taking its texture from the manager. */
    public static final Map read(IByteInputStream in, AssetManager mgr, String[] strings) throws IOException
    {
        int type = in.readByte();
        if (type < 0 || type >= MapType.size())
            throw new IOException("Invalid map type: " + type);
        Map map = new Map(MapType.valuesCached()[type]);
        String name = Model.readString(in, strings, true);
        if (name != null)
            map.setTexture(mgr, name);
        map.uTile = in.readFloat();
        map.vTile = in.readFloat();
        map.uOffset = in.readFloat();
        map.vOffset = in.readFloat();
        return map;
    }

    @Override
    public String toString()
    {
        return type + ":" + getTextureName();
    }
}
