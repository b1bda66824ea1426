/*
 * Decodes texels of a block-compressed texture whose blocks hold one or two 8-byte units read by
 * Dds.getTileTexelA_DXT5, as grey or as an x/y/z colour, and picks a GL compressed format from the
 * available extensions. The swizzling passed at construction steers getColor and is reported by
 * getDdsSwizzling.
 */
package app.engine;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;
import com.ixledex.texture.format.TextureDXT5;

public abstract class DdsDxtFormat extends BlockCompressedTexture
{
    protected final Dds.DdsSwizzling swizzling;

    public DdsDxtFormat(int width, int height, int glFormat, int mipmaps, int bytesPerElement, byte[] texels, Dds.DdsSwizzling swizzling)
    {
        // glFormat 2 selects 16-byte blocks and passes 3 to the superclass; any other value
        // selects 8-byte blocks and passes 1.
        super(width, height, glFormat == 2 ? 3 : 1, mipmaps, bytesPerElement, glFormat == 2 ? 16 : 8, texels);
        
        this.swizzling = swizzling;
    }
    
    @Override
    protected final void swapTileRGB(byte[] texels, int blockOffset)
    {
        repackAlphaNibbles(texels, blockOffset);
    }
    @Override
    protected final void swapTileA(byte[] texels, int blockOffset)
    {
        repackAlphaNibbles(texels, blockOffset);
    }
    
    // Rearranges the 4-bit groups of the six bytes that follow the two endpoint bytes
    private static void repackAlphaNibbles(byte[] texels, int blockOffset)
    {
        // Skips the two endpoint bytes; all twelve 4-bit groups are read before any write, because
        // the writes overwrite their own sources.
        blockOffset += 2;
        
        int a0 = (texels[blockOffset]     & 0x0F);
        int a1 = (texels[blockOffset]     & 0xF0) >> 4;
        int a2 = (texels[blockOffset + 1] & 0x0F);
        int a3 = (texels[blockOffset + 1] & 0xF0) >> 4;
        int a4 = (texels[blockOffset + 2] & 0x0F);
        int a5 = (texels[blockOffset + 2] & 0xF0) >> 4;
        int a6 = (texels[blockOffset + 3] & 0x0F);
        int a7 = (texels[blockOffset + 3] & 0xF0) >> 4;
        int a8 = (texels[blockOffset + 4] & 0x0F);
        int a9 = (texels[blockOffset + 4] & 0xF0) >> 4;
        int aa = (texels[blockOffset + 5] & 0x0F);
        int ab = (texels[blockOffset + 5] & 0xF0) >> 4;
        
        // For example, new byte 0 takes a9 (high half of old byte 4) as its low nibble and aa (low
        // half of old byte 5) as its high nibble.
        texels[blockOffset + 0] = (byte)(a9 | (aa << 4));
        texels[blockOffset + 1] = (byte)(ab | (a6 << 4));
        texels[blockOffset + 2] = (byte)(a7 | (a8 << 4));
        texels[blockOffset + 3] = (byte)(a3 | (a4 << 4));
        texels[blockOffset + 4] = (byte)(a5 | (a0 << 4));
        texels[blockOffset + 5] = (byte)(a1 | (a2 << 4));
    }
    
    @Override
    protected final int getColor(byte[] texels, int texelOffset, int subpixels)
    {
        final int tx = (texelOffset % 4);
        final int ty = (subpixels % 4);
        
        int y, x, z;
        
        if (blockSize == 16)
        {
            x = getAlphaTexel(texels, 0, tx, ty);
            y = getAlphaTexel(texels, 8, tx, ty);
            
            // z comes from both channels before the A2XY swap, so the swap moves only x and y.
            z = TextureDXT5.genZ(y, x);
            
            final int t;
            
            if (swizzling == Dds.DdsSwizzling.A2XY)
            {
                t = x;
                x = y;
                y = t;
            }
        }
        else
            x = y = z = getAlphaTexel(texels, 0, tx, ty);
        
        // Opaque ARGB with z in red, x in green and y in blue; e.g. x=0x80, y=0x40, z=0xC0 gives
        // 0xFFC08040, and 8-byte blocks give three equal channels, a grey.
        return 0xFF000000 | ((z & 0xFF) << 16) | ((x & 0xFF) << 8) | ((y & 0xFF) << 0);
    }
    
    private static int getAlphaTexel(byte[] texels, int blockOffset, int tx, int ty)
    {
        return (Dds.getTileTexelA_DXT5(texels, blockOffset, tx, ty) & 0xFF000000) >>> 24;
    }
    
    /**
     * Tries extensions in a fixed order that differs by block size and returns the first match; 0
     * means none is supported.
     */
    @Override
    public final int getInternalFormat(IGL gl, int textureDataType)
    {
        final boolean Support3Dc = gl.isSupported(GLApiExt.textureCompressed3dc);
        final boolean SupportRgtc = gl.isSupported(GLApiExt.textureCompressedRgtc);
        final boolean SupportLatc = gl.isSupported(GLApiExt.textureCompressedLatc);
        
        if (blockSize == 16)
        {
            if (SupportRgtc) return 0x8DBD;
            if (SupportLatc) return 0x8C72;
            if (Support3Dc) return 0x8837;
        }
        else
        {
            if (SupportLatc) return 0x8C70;
            if (SupportRgtc) return 0x8DBB;
        }
        
        return 0;
    }
    
    @Override
    public final Dds.DdsSwizzling getDdsSwizzling()
    {
        return swizzling;
    }
}
