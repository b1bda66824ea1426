package com.ixledex.renderer.deferred;

import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Handles OpenGL FrameBuffer objects.
 */
public final class Framebuffer implements IDestroyable
{
    /**
     * 0 means no GL object yet, or destroyed.
     */
    private int framebufferId;
    private EnumMap<Attachment, RenderTarget> renderTargets;
    private int width, height;
    private int[] drawBuffers;

    private boolean dirty;
    private boolean needsStatusCheck;
    private boolean complete;
    private boolean active;

    public Framebuffer()
    {
        // -1 marks that no size has been applied yet.
        this.width = -1;
        this.height = -1;
        this.renderTargets = new EnumMap<Attachment, RenderTarget>(Attachment.class);
    }

    /**
     * Binds a new render target to the frame buffer.
     * If there was already a render target bound to the specified attachment, it is dettached and replaced
     * by this one.
     * It is necessary to call {@link #init(IGL, int, int)} after this.
     * @param gl The IGL
     * @param renderTarget The render target
     * @param attachment The framebuffer attachment for this render target
     * @return The render target previously attached to this attachment, or null
     */
    public final RenderTarget attach(IGL gl, RenderTarget renderTarget, Attachment attachment)
    {
        // The previous target is returned, not destroyed; the caller owns it from then on.
        RenderTarget oldTarget = this.dettach(gl, attachment);
        // Add render target
        this.renderTargets.put(attachment, renderTarget);
        this.dirty = true;
        // Return old render target
        return oldTarget;
    }

    /**
     * Dettaches the render target bound to the specified attachment.
     * It is necessary to call {@link #init(IGL, int, int)} after this.
     * @param gl The IGL
     * @param attachment The framebuffer attachment for this render target
     * @return The detached RenderTarget or null if none was attached to this attachment
     */
    public final RenderTarget dettach(IGL gl, Attachment attachment)
    {
        RenderTarget target = this.renderTargets.remove(attachment);
        // Without a GL object there is nothing to detach in GL, so only the map entry is removed.
        if(target != null && this.framebufferId != 0)
        {
            // Bind
            final boolean bind = !this.active;
            // Between start and end this framebuffer is already bound. Rebinding or unbinding here
            // would break the active pass.
            if(bind)
                gl.glBindFramebuffer(IGL.FRAMEBUFFER, this.framebufferId);
            // Dettach
            target.dettach(gl, attachment);
            // Restore
            if(bind)
                gl.glBindFramebuffer(IGL.FRAMEBUFFER, 0);
            // Status check is needed after init
            this.needsStatusCheck = true;
        }
        return target;
    }

    /**
     * Sets the attachments to be used with glDrawBuffers,
     * which allows writing to multiple rendertargets simultaneously in one pass.
     * @param attachments The attachments.
     */
    public final void setMRTAttachments(Attachment[] attachments)
    {
        // Stores GL enums in the given order, which becomes the fragment output order passed to
        // glDrawBuffers.
        this.drawBuffers = new int[attachments.length];
        for(int i = 0; i < attachments.length; i++)
            this.drawBuffers[i] = attachments[i].getGLEnum();
        this.dirty = true;
    }

    /**
     * Initializes the framebuffer and render targets if setup or modified.
     * If successful, the returned value indicates whether the framebuffer is ready for use,
     * ie if the frame buffer can be bound.
     * @param gl 
     * @param width
     * @param height
     * @return Whether the framebuffer is ready for use.
     */
    public final boolean init(IGL gl, int width, int height)
    {
        // Negative sizes clear complete, so isValid stays false; a size of 0 is let through to GL.
        if(width < 0 || height < 0)
        {
            this.complete = false;
            return false;
        }
        // Is ok
        if(!this.dirty && this.framebufferId != 0 && this.width == width && this.height == height)
        {
            // Needs to perform a complete check because render buffers changed
            if(this.needsStatusCheck)
            {
                // Bind and check
                gl.glBindFramebuffer(IGL.FRAMEBUFFER, this.framebufferId);
                this.checkStatus(gl);
                // Restore
                gl.glBindFramebuffer(IGL.FRAMEBUFFER, 0);
            }
            // The cached result from the last checkStatus.
            return this.complete;
        }
        // Multiple Render Targets
        final boolean useMRT = gl.isSupported(GLApiExt.mrt);
        int[] buffers = this.drawBuffers;
        // Without MRT support only a single draw buffer can be honoured. This returns before any
        // GL call, leaving dirty and complete as they were.
        if(!useMRT && buffers != null && buffers.length > 1)
            return false;
        // Set before any step that can fail, so isValid reports false until a full init reaches
        // checkStatus.
        this.needsStatusCheck = true;
        // Create object
        if(this.framebufferId == 0)
        {
            this.framebufferId = gl.glGenFramebuffer();
            // A zero name means creation failed. The id stays 0, so the next call tries again.
            if(this.framebufferId == 0)
                return false;
        }
        // Update dimensions
        this.width = width;
        // Recorded before the targets are sized. If a target fails, dirty is still true and the
        // next call redoes the whole path.
        this.height = height;
        // Bind
        gl.glBindFramebuffer(IGL.FRAMEBUFFER, this.framebufferId);
        // Attach render targets
        for(Map.Entry<Attachment, RenderTarget> entry : this.renderTargets.entrySet())
        {
            Attachment attachment = entry.getKey();
            RenderTarget target = entry.getValue();
            // Each target is detached before its storage is respecified and attached again after,
            // so the framebuffer references the current storage.
            target.dettach(gl, attachment); // dettach
            if(!target.init(gl, width, height)) // init
            {
                gl.glBindFramebuffer(IGL.FRAMEBUFFER, 0);
                return false;
            }
            target.attach(gl, attachment); // attach again
        }
        // MRT
        if(useMRT)
        {
            // Default buffers
            if(buffers == null)
            {
                // With no explicit MRT list, draw to Color0 if present. Otherwise use an empty
                // list, for example for a depth-only framebuffer.
                if(this.getRenderTarget(Attachment.Color0) != null)
                    buffers = new int[]{ IGL.COLOR_ATTACHMENT0 };
                else
                    buffers = new int[0];
            }
            // Set
            gl.glDrawBuffers(BufferPool.wrap(buffers));
        }
        // Check bind state
        this.checkStatus(gl);
        // Restore
        gl.glBindFramebuffer(IGL.FRAMEBUFFER, 0);
        // Done
        this.dirty = false;
        return this.complete;
    }

    /**
     * Checks the framebuffer status.
     * @param gl 
     */
    private final void checkStatus(IGL gl)
    {
        // Queries whatever framebuffer is bound, so callers must bind this one first.
        this.complete = gl.glCheckFramebufferStatus(IGL.FRAMEBUFFER) == IGL.FRAMEBUFFER_COMPLETE;
        this.needsStatusCheck = false;
    }

    /**
     * Whether this framebuffer is initialized and valid for use.
     * @param gl 
     * @return Whether this framebuffer is ready for use.
     */
    public final boolean isValid(IGL gl)
    {
        if(this.complete && !this.dirty && !this.needsStatusCheck)
            return true;

        return false;
    }

    /**
     * Gets the width.
     * Only valid if {@link #isValid(IGL)} is true.
     * @return The width
     */
    public final int getWidth()
    {
        return this.width;
    }

    /**
     * Gets the height.
     * Only valid if {@link #isValid(IGL)} is true.
     * @return The height
     */
    public final int getHeight()
    {
        return this.height;
    }

    /**
     * Starts (binds) this framebuffer.
     * @param gl 
     */
    public final void start(IGL gl)
    {
        // Only a framebuffer whose last init fully succeeded and was not modified since may be
        // bound.
        if(!this.isValid(gl))
            throw new IllegalStateException();
        // Bind framebuffer
        gl.glBindFramebuffer(IGL.FRAMEBUFFER, this.framebufferId);
        this.active = true;
    }

    /**
     * Ends (unbinds) this framebuffer.
     * @param gl 
     */
    public final void end(IGL gl)
    {
        this.active = false;
        gl.glBindFramebuffer(IGL.FRAMEBUFFER, 0);
    }

    /**
     * Adds a render target to the framebuffer.
     * It is necessary to call {@link #init(IGL, int, int)} after this.
     * @param renderTarget The render target
     * @param attachment The framebuffer attachment for this render target
     */
    public final void addRenderTarget(RenderTarget renderTarget, Attachment attachment)
    {
        // Unlike attach, this never replaces an existing target.
        if(this.renderTargets.containsKey(attachment))
            throw new IllegalStateException();
        // Add render target
        this.renderTargets.put(attachment, renderTarget);
        this.dirty = true;
    }

    /**
     * Gets the render target associated to the specified attachment.
     * @param attachment The framebuffer attachment to be queried
     * @return The render target used by that attachment, or null if none.
     */
    public final RenderTarget getRenderTarget(Attachment attachment)
    {
        return this.renderTargets.get(attachment);
    }

    /**
     * Gets a set of attachments currently bound to this framebuffer.
     * @return The set of attachments. The returned set is unmodifiable.
     */
    public final Set<Attachment> getAttachments()
    {
        return Collections.unmodifiableSet(this.renderTargets.keySet());
    }

    /**
     * Destroys this frame buffer and the attached render targets.
     * @param api 
     */
    @Override
    public final void destroy(IGLApi api)
    {
        final IGL gl = api.getGL();
        // Delete frame buffer
        if(this.framebufferId != 0)
        {
            // Targets stay in the map after destroy. Since the id is 0, the next init takes the
            // full path and recreates them.
            gl.glDeleteFramebuffer(this.framebufferId);
            this.framebufferId = 0;
            this.complete = false;
        }
        // Delete render targets
        for(RenderTarget renderTarget : this.renderTargets.values())
            renderTarget.destroy(api);
    }

    /**
     * Returns the approximate video memory usage of all attached render targets, in bytes.
     */
    public final int getMemoryUsage()
    {
        int bytes = 0;
        for(RenderTarget target : this.renderTargets.values())
            bytes += target.getMemoryUsage();
        return bytes;
    }
}
