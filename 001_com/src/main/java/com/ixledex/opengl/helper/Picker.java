package com.ixledex.opengl.helper;

import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Colour-id picking: each object is drawn in its own colour inside a scissor rectangle, then the
 * pixels are read back and mapped to objects.
 */
public final class Picker {
    public static final boolean DEBUG = false;

    private static final int GL_DITHER = 0x0BD0;
    private static final int GL_MULTISAMPLE = 0x809D;
    private static final int GL_SCISSOR_TEST = 0x0C11;
    private static final int GL_COLOR_CLEAR_VALUE = 0x0C22;
    private static final int GL_COLOR_BUFFER_BIT = 0x4000;
    private static final int GL_DEPTH_BUFFER_BIT = 0x0100;
    private static final int GL_RGBA = 0x1908;
    private static final int GL_UNSIGNED_BYTE = 0x1401;
    private static final int GL_DEPTH_COMPONENT = 0x1902;
    private static final int GL_FLOAT = 0x1406;

    private final Pickable pickable;
    /**
     * Both maps are kept in sync by getColorId and cleared after each pick.
     */
    private final HashMap<Object, Integer> colorIdByObject = new HashMap<>();
    private final HashMap<Integer, Object> objectByColorId = new HashMap<>();
    private int colorCounter, clearColor;
    private boolean clearColorBuffer = true, clearAfterPicking = true;
    private int pickAccuracy = 1;

    public Picker(final Pickable pickable) {
        this.pickable = pickable;
    }

    /**
     * The size of the pickbuffer. Normally we pick one object but sometimes it's usefull to pick
     * all objects within a given area.
     * @param accuracy the size of the object pick buffer
     */
    public final void setPickAccuracy(final int accuracy) {
        // Values below 1 are raised to 1.
        this.pickAccuracy = MathFunc.max(accuracy, 1);
    }

    /**
     * To use the default picking method you should call this method and render the
     * rendereable object with the returned color.
     *
     * @param object functional reference of a rendereable object
     * @return [ int ]... the picking color for the object
     */
    public final int getColorId(final Object object) {
        // An object asked again within the same pick gets the same id.
        Integer colorId = this.colorIdByObject.get(object);
        if(colorId != null) return colorId.intValue();
        colorId = this.nextColorId();
        this.colorIdByObject.put(object, colorId);
        this.objectByColorId.put(colorId, object);
        return colorId;
    }

    private final int nextColorId() {
        this.colorCounter++;
        final int count = colorCounter;
        // Counter nibbles go to the upper four bits of each channel, red in the low byte. For
        // example, count 0x123 gives 0x102030 (red 0x30, green 0x20, blue 0x10). Low ids therefore
        // still differ when only the upper four bits are compared.
        int value = ((count) & 0x000F) << 4
                | ((count) & 0x00F0) << 8
                | ((count) & 0x0F00) << 12;

        // Larger counters spill into the lower channel bits.
        if(count > 4095) {
            value = value
                    | (((count) & 0x1000) >>> 9)
                    | (((count) & 0x2000) >>> 2)
                    | (((count) & 0x4000) << 5);
        }
        if(count > 32767) {
            value |= ((count) & 0x8000) >>> 5;
        }

        if(count > 65535) {
            value = value
                    | (((count) & 0x70000) >>> 16)
                    | (((count) & 0x180000) >>> 11)
                    | (((count) & 0xE00000) >>> 5);
        }

        /* A color id must not match the clear color */
        if(value == (this.clearColor & 0x00F0F0F0) || value == (this.clearColor & 0x00F8F8F8) || value == (this.clearColor & 0x00F8FCF8) || value == (this.clearColor & 0x00FFFFFF)) {
            // The recursive call advances the counter, so a skipped id is never handed out.
            value = this.nextColorId();
        }

        return value;
    }

    /**
     * processes the current picking process
     *
     * @param pickingEvent the current picking event (mouse / touch)
     * @param area the current picking area (default: [x, y, width=0, height=0]
     */
    public final void processPicking(final IGLApi gpu, final SceneView scene, final PickingEvent pickingEvent, final Area area) {
        final IGL gl = gpu.getGL();
        final GLc gLc = gl.getGLc();

        // Returning false skips all GL state changes.
        if(!this.pickable.pickEvent(gpu, pickingEvent, area)) return;

        int x = area.x, y = area.y;
        int w = area.width, h = area.height;
        // An empty size becomes an accuracy-sized square centred on the point. For example,
        // accuracy 5 at x=100 gives x=98 and w=5.
        if(w <= 0) {
            w = this.pickAccuracy;
            x -= w / 2;
        }
        if(h <= 0) {
            h = this.pickAccuracy;
            y -= h / 2;
        }
        // Dithering and multisampling alter the drawn colours, so they are disabled. They are
        // re-enabled only if they were on before.
        final boolean restoreDither = gl.glIsEnabled(GL_DITHER);
        if(restoreDither) {
            gl.glDisable(GL_DITHER);
        }
        final boolean restoreMultisampling = gl.glIsEnabled(GL_MULTISAMPLE);
        if(restoreMultisampling) {
            gl.glDisable(GL_MULTISAMPLE);
        }

        /* Scissor area defined by the radius of the pickbuffer */
        gl.glEnable(GL_SCISSOR_TEST);
        gl.glScissor(x, y, w, h);

        /* Remember clear color so that no color id equals it */
        final FloatBuffer clearColorBuffer = BufferPool.useFloatBuffer(16);
        gl.glGetFloat(GL_COLOR_CLEAR_VALUE, clearColorBuffer);
        this.clearColor = Color4.floatToInt(clearColorBuffer.get(0), clearColorBuffer.get(1), clearColorBuffer.get(2), 0);

        // this.clearColorBuffer is the boolean field, not the local FloatBuffer above. When true,
        // depth is cleared too.
        gl.glClear(this.clearColorBuffer ? GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT : GL_COLOR_BUFFER_BIT);

        Object closestObj = null;
        float closestDepth = Float.MAX_VALUE;
        final Set<Object> pickedSet = new HashSet<>();
        // Ids restart from 1 for each pick.
        this.colorCounter = 0;
        final boolean isAreaEvent;

        try {
            this.pickable.renderObjects(gpu, scene, this);

            /* the depth pass is only required for non area events */
            isAreaEvent = pickingEvent == PickingEvent.Area || pickingEvent == PickingEvent.Drag;

            /* Read the rendered pick area into a buffer */
            BufferPool.push();
            // Four bytes per pixel for RGBA.
            final ByteBuffer colorBuffer = BufferPool.useByteBuffer(w * h * 4);
            gl.glReadPixels(x, y, w, h, GL_RGBA, GL_UNSIGNED_BYTE, colorBuffer);

            /* For non area events also read the depth buffer */
            FloatBuffer depthBuffer = null;
            if (!isAreaEvent) {
                depthBuffer = BufferPool.useFloatBuffer(w * h);
                gl.glReadPixels(x, y, w, h, GL_DEPTH_COMPONENT, GL_FLOAT, depthBuffer);
            }

            /* Loop through all pixels, collect the picked objects and keep the closest one */
            for (int dy = 0; dy < h; ++dy) {
                for (int dx = 0; dx < w; ++dx) {

                    final int pixelIndex = dx + dy * w;
                    final float depth = isAreaEvent ? 0 : depthBuffer.get(pixelIndex);
                    // For point events only a pixel nearer than the best so far is examined, so
                    // closestObj ends as the nearest hit. For area events every pixel counts, and
                    // closestObj is the last hit in row-by-row order.
                    if (isAreaEvent || depth < closestDepth) {
                        final int colorIndex = pixelIndex * 4;
                        // Red is read into the low byte to match the layout from nextColorId;
                        // alpha is ignored.
                        final int colorId = (colorBuffer.get(colorIndex) & 0xFF) | ((colorBuffer.get(colorIndex + 1) & 0xFF) << 8) | ((colorBuffer.get(colorIndex + 2) & 0xFF) << 16);

                        /* On android only the upper 4 bits of each channel are compared */
                        final int realColorId = GLc.android ? colorId & 0xF0F0F0 : colorId;

                        /* Get the object that matches the color ID, if it was found it is added to the buffer */
                        final Object object = this.objectByColorId.get(realColorId);
                        if (object != null) {
                            pickedSet.add(object);
                            closestObj = object;
                            closestDepth = depth;
                        }
                    }
                }
            }
            BufferPool.pop();
        } finally {
            /* remove temp colors and objects for this pick event */
            this.colorIdByObject.clear();
            this.objectByColorId.clear();
            if(this.clearAfterPicking) {
                // The scissor test is still enabled here, so only the pick rectangle is cleared.
                gl.glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
            }
            /* Restore default GL states */
            gLc.setColor(1,1,1,1);

            gl.glDisable(GL_SCISSOR_TEST);
            if(restoreMultisampling) {
                gl.glEnable(GL_MULTISAMPLE);
            }
            if(restoreDither) {
                gl.glEnable(GL_DITHER);
            }
        }

        /* If no result was found, notify the listener with the 'event missed' call back */
        if(closestObj == null) {
            // No pixel in the rectangle matched a known id.
            this.pickable.pickMissed(gpu, pickingEvent, area);
        } else {
            if(!isAreaEvent) {
                pickedSet.add(closestObj);
            }
            this.pickable.processPicked(gpu, pickingEvent, area, closestObj, pickedSet);
        }
    }

    /**
     * @return [ Pickable ]... the target pickable (readonly) instance
     */
    public final Pickable getPickable() {
        return this.pickable;
    }

    /**
     * @return [ Boolean ]... true if the pick buffer should get deleted after reading, false to remove the buffer manual
     */
    public final boolean isClearAfterPicking() {
        return this.clearAfterPicking;
    }

    /**
     * @param value true if the pick buffer should get deleted after reading, false to remove the buffer manual
     */
    public final void setClearAfterPicking(final boolean value) {
        this.clearAfterPicking = value;
    }

    /**
     * @return [ Integer ]... the configured pick accuracy within the given draw area
     */
    public final int getPickAccuracy() {
        return this.pickAccuracy;
    }
}
