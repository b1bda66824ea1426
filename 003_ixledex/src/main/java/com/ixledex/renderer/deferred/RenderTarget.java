package com.ixledex.renderer.deferred;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.GLEnums.DataType;
import com.ixledex.opengl.GLEnums.Format;
import com.ixledex.opengl.GLEnums.InternalFormat;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureLoader;

/**
 * Handles OpenGL Render Targets (ie Textures and Renderbuffers).
 */
public final class RenderTarget implements IDestroyable
{
    private final Type type;
    private final Format format;
    private final InternalFormat internalFormat;
    private final DataType dataType;
    private final int samples;
    private int width = -1, height = -1;
    private TextureID texture;
    private int renderBuffer;

    /**
     * Creates a new render target.
     * @param type The render target type (does it use a texture or a renderbuffer ?)
     * @param format The pixel format
     * @param dataType The data type
     */
    public RenderTarget(Type type, Format format, DataType dataType)
    {
        this(type, format, dataType, null);
    }

    /**
     * Creates a new render target with an alternative internal format.
     * @param type The render target type (does it use a texture or a renderbuffer ?)
     * @param format The pixel format
     * @param dataType The data type
     * @param internalFormat An alternate internal format (see glRenderbufferStorage, glTexImage2D)
     */
    public RenderTarget(Type type, Format format, DataType dataType, InternalFormat internalFormat)
    {
        this(type, format, dataType, internalFormat, 1);
    }

    /**
     * Creates a new render target with an alternative internal format.
     * @param type The render target type (does it use a texture or a renderbuffer ?)
     * @param format The pixel format
     * @param dataType The data type
     * @param internalFormat An alternate internal format (see glRenderbufferStorage, glTexImage2D)
     * @param samples The requested number of samples (at least 1)
     */
    public RenderTarget(Type type, Format format, DataType dataType, InternalFormat internalFormat, int samples)
    {
        this.type = type;
        this.format = format;
        this.dataType = dataType;
        this.internalFormat = internalFormat;
        // Values of 0 or below are treated as 1, meaning no multisampling.
        this.samples = MathFunc.max(samples, 1);
    }

    public final Type getType()
    {
        return this.type;
    }

    public final Format getFormat()
    {
        return this.format;
    }

    public final InternalFormat getInternalFormat()
    {
        return this.internalFormat;
    }

    public final DataType getDataType()
    {
        return this.dataType;
    }

    /**
     * Gets the requested number of samples.
     * A value of 1 means no anti-aliasing.
     */
    public final int getSamples()
    {
        return this.samples;
    }

    /**
     * Initializes the render target.
     * @param gl The IGL
     * @param width The render target width
     * @param height The render target height
     * @return Whether the render target was successfully initialized. The method can fail if the current IGL cannot
     * handle the specified target type or format.
     */
    public final boolean init(IGL gl, int width, int height)
    {
        final int dataType = this.dataType.getGLEnum();
        final int format = this.format.getGLEnum();
        // -1 means no alternate internal format; the pixel format is then used as the internal
        // format.
        final int internalFormat = (this.internalFormat == null ? -1 : this.internalFormat.getGLEnum());
        if(this.isTexture()) // Texture
        {
            // Storage already exists at this size; type, formats and samples are final, so nothing
            // else can differ.
            if(this.texture != null && this.width == width && this.height == height)
                return true;
            if(!this.checkSupport(gl))
                return false;
            // The request is clamped to the driver maximum; only more than one sample selects a
            // multisample allocation.
            final int samples = MathFunc.min(this.samples, TextureLoader.getMaxSamples(gl));
            final boolean massaged = samples > 1;
            int id;
            int target;
            if(this.texture == null)
            {
                id = gl.glGenTexture();
                target = (massaged ? 37120 /* GL_TEXTURE_2D_MULTISAMPLE */ : IGL.TEXTURE_2D);
            }
            else
            {
                // An existing texture keeps its name and target; only its storage is respecified
                // at the new size.
                id = this.texture.id;
                target = this.texture.target;
            }
            // Create storage
            gl.glBindTexture(target, id);
            if(massaged)
            {
                gl.glTexImage2DMultisample(target, samples, (internalFormat != -1 ? internalFormat : format), width, height, false);
            }
            else
            {
                // A null data pointer allocates storage without uploading pixels.
                gl.glTexImage2D(target, 0, 
                        (internalFormat != -1 ? internalFormat : format),
                        width, height, 0, format, dataType, null);
                // Clamped linear sampling keeps lookups near the edges from wrapping to the
                // opposite side. These parameters are set only on the single-sample path.
                gl.glTexParameter(target, IGL.TEXTURE_WRAP_S, IGL.CLAMP_TO_EDGE);
                gl.glTexParameter(target, IGL.TEXTURE_WRAP_T, IGL.CLAMP_TO_EDGE);
                gl.glTexParameter(target, IGL.TEXTURE_MAG_FILTER, IGL.LINEAR);
                gl.glTexParameter(target, IGL.TEXTURE_MIN_FILTER, IGL.LINEAR);
            }
            // The texture wrapper is rebuilt on every reallocation to carry the new size. Depth is
            // tagged grey, and formats holding alpha are tagged for alpha blending.
            gl.glBindTexture(target, 0);
            // Done
            this.texture = new TextureID(null, id, target, width, height, 1,
                    ((format == IGL.DEPTH_COMPONENT) ? TextureID.RgbMode.Grey : TextureID.RgbMode.Rgb),
                    ((format == IGL.RGBA || format == IGL.ALPHA || format == IGL.LUMINANCE_ALPHA) ?
                            TextureID.AlphaMode.AlphaBlend : TextureID.AlphaMode.No));
        }
        else // Render Buffer
        {
            // Same reuse rule as for textures: an existing renderbuffer at the same size is kept.
            if(this.renderBuffer != 0 && this.width == width && this.height == height)
                return true;
            if(!this.checkSupport(gl))
                return false;
            // Create storage
            if(this.renderBuffer == 0)
                this.renderBuffer = gl.glGenRenderbuffer();
            gl.glBindRenderbuffer(IGL.RENDERBUFFER, this.renderBuffer);
            // Sampling
            final int samples = MathFunc.min(this.samples, TextureLoader.getMaxSamples(gl));
            final boolean massaged = samples > 1;
            if(massaged)
                gl.glRenderbufferStorageMultisample(IGL.RENDERBUFFER, samples, (internalFormat != -1 ? internalFormat : format), width, height);
            else
                gl.glRenderbufferStorage(IGL.RENDERBUFFER, (internalFormat != -1 ? internalFormat : format), width, height);
            // Unbind
            gl.glBindRenderbuffer(IGL.RENDERBUFFER, 0);
        }
        // Done
        this.width = width;
        // The size is only recorded after storage was created, so a failed init leaves the old
        // size.
        this.height = height;
        return true;
    }

    /**
     * Checks if this target is compatible with the current IGL extensions.
     */
    private final boolean checkSupport(IGL gl)
    {
        // Float formats need float texture support
        if(this.dataType == DataType.Float && !gl.isSupported(GLApiExt.textureFloat))
            return false;
        // The float check applies to renderbuffers as well as textures.
        return true;
    }

    /**
     * Attaches this render target to the current framebuffer.
     * @param gl The IGL
     * @param attachment The attachment for this render target.
     */
    protected final void attach(IGL gl, Attachment attachment)
    {
        // Acts on the currently bound framebuffer and needs storage created by init.
        if(!this.isValid())
            throw new IllegalStateException();
        final int glAttachment = attachment.getGLEnum();
        // Attach
        if(this.isTexture())
            gl.glFramebufferTexture2D(IGL.FRAMEBUFFER, glAttachment, this.texture.target, this.texture.id, 0);
        else
            gl.glFramebufferRenderbuffer(IGL.FRAMEBUFFER, glAttachment, IGL.RENDERBUFFER, this.renderBuffer);
    }

    /**
     * Dettaches this render target from the current framebuffer.
     * @param gl The IGL
     * @param attachment The attachment for this render target.
     */
    protected final void dettach(IGL gl, Attachment attachment)
    {
        // Attaching object name 0 detaches. GL ignores the texture target in that case, so
        // TEXTURE_2D also fits multisample textures.
        final int glAttachment = attachment.getGLEnum();
        // Detach
        if(this.isTexture())
            gl.glFramebufferTexture2D(IGL.FRAMEBUFFER, glAttachment, IGL.TEXTURE_2D, 0, 0);
        else
            gl.glFramebufferRenderbuffer(IGL.FRAMEBUFFER, glAttachment, IGL.RENDERBUFFER, 0);
    }

    /**
     * Destroys the render target.
     * @param api The IGLApi
     */
    @Override
    public final void destroy(IGLApi api)
    {
        final IGL gl = api.getGL();
        // Clearing the handles makes isValid false and forces init to create new objects.
        if(this.texture != null)
        {
            gl.glDeleteTexture(this.texture.id);
            this.texture = null;
        }
        if(this.renderBuffer != 0)
        {
            gl.glDeleteRenderbuffer(this.renderBuffer);
            this.renderBuffer = 0;
        }
    }

    /**
     * Whether this target is implemented using a texture object. Otherwise, it is a simple renderbuffer.
     */
    public final boolean isTexture()
    {
        return this.type == Type.Texture;
    }

    /**
     * Gets the underlying texture, if this is a texture render target.
     * Only valid if {@link #isValid()} is true.
     * @return The texture, or null
     */
    public final TextureID getTexture()
    {
        // Throws for renderbuffer targets. Before init, or after destroy, this returns null.
        if(!this.isTexture())
            throw new IllegalStateException();
        return this.texture;
    }

    /**
     * Whether this target is implemented as a renderbuffer (vs as a texture).
     */
    public final boolean isRenderBuffer()
    {
        return !this.isTexture();
    }

    /**
     * Gets the underlying renderbuffer ID.
     * Only valid if {@link #isValid()} is true.
     * @return The renderbuffer ID, or 0.
     */
    public final int getRenderBuffer()
    {
        // Throws for texture targets; returns 0 when no storage exists.
        if(!this.isRenderBuffer())
            throw new IllegalStateException();
        return this.renderBuffer;
    }

    /**
     * Gets the width.
     * Only valid if {@link #isValid()} is true.
     * @return The width
     */
    public final int getWidth()
    {
        return this.width;
    }

    /**
     * Gets the height.
     * Only valid if {@link #isValid()} is true.
     * @return The height
     */
    public final int getHeight()
    {
        return this.height;
    }

    /**
     * Whether this is a valid render target. This is either a valid Texture or RenderBuffer instance.
     */
    public final boolean isValid()
    {
        // Is texture
        if(this.isTexture())
        {
            if(this.texture != null)
                return true;
            return false;
        }
        // Is render buffer
        if(this.renderBuffer != 0)
            return true;
        return false;
    }

    /**
     * Returns the approximate video memory usage, in bytes.
     */
    public final int getMemoryUsage()
    {
        // Estimate = width * height * components * bytes per component * requested samples. For
        // example, 1920x1080 RGBA with UByte gives 1920*1080*4*1 = 8,294,400 bytes. A format or
        // type without a map entry adds 0.
        int bytes = 0;
        if(this.isValid())
        {
            int sizeAlpha = 0;
            int sizeComp  = 0;
            // Component count
            switch(getFormatMap()[this.format.ordinal()])
            {
            case 1: sizeAlpha = 1; break; // Red
            case 2: sizeAlpha = 2; break; // RG
            case 3: sizeAlpha = 3; break; // RGB
            case 4: sizeAlpha = 4; break; // RGBA
            case 5: sizeAlpha = 1; break; // Alpha
            case 6: sizeAlpha = 1; break; // Luminance
            case 7: sizeAlpha = 2; break; // LuminanceAlpha
            case 8: // Depth
                {
                    // A depth target without an internal format is counted as D32, giving 4.
                    final InternalFormat ifmt = (this.internalFormat != null ? this.internalFormat : InternalFormat.D32);
                    switch(getInternalFormatMap()[ifmt.ordinal()])
                    {
                    case 28: sizeAlpha = 2; break; // D16
                    case 30: sizeAlpha = 4; break; // D32
                    default: sizeAlpha = 3; break; // D24 and others
                    }
                }
                break;
            }
            // Composant size
            switch(getDataTypeMap()[this.dataType.ordinal()])
            {
            case 1: // Byte
            case 2: // UByte
                sizeComp = 1;
                break;
            case 3: // UShort
                sizeComp = 2;
                break;
            case 4: // UInt
                sizeComp = 4;
                break;
            case 5: // Float
                {
                    // A float target without an internal format is counted as R32f, giving 4 bytes
                    // per component. The 16f formats give 2; for example, 1280x720 RGBA16f is
                    // 1280*720*4*2 = 7,372,800 bytes.
                    final InternalFormat ifmt = (this.internalFormat != null ? this.internalFormat : InternalFormat.R32f);
                    switch(getInternalFormatMap()[ifmt.ordinal()])
                    {
                    case 2: // R16f
                    case 5: // RG16f
                    case 9: // RGB16f
                    case 14: // RGBA16f
                    case 18: // L16f
                    case 22: // A16f
                    case 26: // LA16f
                        sizeComp = 2;
                        break;
                    default:
                        sizeComp = 4;
                        break;
                    }
                }
                break;
            }
            // Total
            bytes += (width * height * sizeAlpha * sizeComp * this.samples);
        }
        return bytes;
    }

    /**
     * Render target type.
     */
    public static enum Type
    {
        Texture,
        RenderBuffer;
    }

    /**
     * GLEnums.InternalFormat switch map
     */
    private static int[] internalFormatOrdinalMap = null;
    /**
     * Translates enum ordinals into fixed case keys, so the switches in getMemoryUsage do not
     * depend on the declaration order of the enum.
     */
    private static int[] getInternalFormatMap()
    {
        if( internalFormatOrdinalMap != null )
            return internalFormatOrdinalMap;

        // Slots default to 0, which matches no case. A constant absent from the enum at run time
        // throws NoSuchFieldError and keeps its slot at 0.
        final int[] newMap = new int[InternalFormat.values().length];
        try { newMap[InternalFormat.A16f.ordinal()]  = 22; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.A32f.ordinal()]  = 23; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.A4.ordinal()]    = 20; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.A8.ordinal()]    = 21; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.D16.ordinal()]   = 28; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.D24.ordinal()]   = 29; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.D32.ordinal()]   = 30; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.L16f.ordinal()]  = 18; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.L32f.ordinal()]  = 19; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.L4.ordinal()]    = 16; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.L8.ordinal()]    = 17; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.LA16f.ordinal()] = 26; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.LA32f.ordinal()] = 27; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.LA4.ordinal()]   = 24; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.LA8.ordinal()]   = 25; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.R16f.ordinal()]  = 2; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.R32f.ordinal()]  = 3; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.R8.ordinal()]    = 1; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.RG16f.ordinal()] = 5; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.RG32f.ordinal()] = 6; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.RG8.ordinal()]   = 4; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.RGB16f.ordinal()]= 9; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.RGB32f.ordinal()]= 10;} catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.RGB4.ordinal()]  = 7; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.RGB5A1.ordinal()]= 13;} catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.RGB8.ordinal()]  = 8; } catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.RGBA16f.ordinal()]= 14;} catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.RGBA32f.ordinal()]= 15;} catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.RGBA4.ordinal()] = 11;} catch( NoSuchFieldError e ) {}
        try { newMap[InternalFormat.RGBA8.ordinal()] = 12;} catch( NoSuchFieldError e ) {}

        // Built on first use and then reused for the life of the class.
        internalFormatOrdinalMap = newMap;
        return newMap;
    }

    /**
     * GLEnums.Format switch map
     */
    private static int[] formatOrdinalMap = null;
    /**
     * Same scheme as getInternalFormatMap, for the pixel format keys used in getMemoryUsage.
     */
    private static int[] getFormatMap()
    {
        if( formatOrdinalMap != null )
            return formatOrdinalMap;

        final int[] newMap = new int[Format.values().length];
        try { newMap[Format.Alpha.ordinal()]          =5; } catch( NoSuchFieldError e ) {}
        try { newMap[Format.Depth.ordinal()]          =8; } catch( NoSuchFieldError e ) {}
        try { newMap[Format.Luminance.ordinal()]      =6; } catch( NoSuchFieldError e ) {}
        try { newMap[Format.LuminanceAlpha.ordinal()] =7; } catch( NoSuchFieldError e ) {}
        try { newMap[Format.RG.ordinal()]             =2; } catch( NoSuchFieldError e ) {}
        try { newMap[Format.RGB.ordinal()]            =3; } catch( NoSuchFieldError e ) {}
        try { newMap[Format.RGBA.ordinal()]           =4; } catch( NoSuchFieldError e ) {}
        try { newMap[Format.Red.ordinal()]            =1; } catch( NoSuchFieldError e ) {}

        formatOrdinalMap = newMap;
        return newMap;
    }

    /**
     * GLEnums.DataType switch map
     */
    private static int[] dataTypeOrdinalMap = null;
    /**
     * Same scheme, for the data type keys used in getMemoryUsage.
     */
    private static int[] getDataTypeMap()
    {
        if( dataTypeOrdinalMap != null )
            return dataTypeOrdinalMap;

        final int[] newMap = new int[DataType.values().length];
        try { newMap[DataType.Byte.ordinal()]  = 1; } catch( NoSuchFieldError e ) {}
        try { newMap[DataType.Float.ordinal()] = 5; } catch( NoSuchFieldError e ) {}
        try { newMap[DataType.UByte.ordinal()] = 2; } catch( NoSuchFieldError e ) {}
        try { newMap[DataType.UInt.ordinal()]  = 4; } catch( NoSuchFieldError e ) {}
        try { newMap[DataType.UShort.ordinal()]= 3; } catch( NoSuchFieldError e ) {}
    
        dataTypeOrdinalMap = newMap;
        return newMap;
    }
}
