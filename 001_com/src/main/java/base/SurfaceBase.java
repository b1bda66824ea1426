/*
 * Base for surfaces that hold a map list, one material shader and a shader state. Each shader set
 * here gets one use() call, and one release() call when it is replaced or cleared.
 * getSurfaceShader asks the material shader for the shader of a geometry, pass and scope, then
 * syncs that shader's state with this surface's state.
 */
package base;

import com.ixledex.material.ISurface;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.GeometryData;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderState;

public abstract class SurfaceBase implements ISurface {

    protected final MapList mapList = new MapList();

    private MaterialShader shader;

    private final ShaderState shaderState = new ShaderState();

    @Override
    public abstract SurfaceBase clone();

    public final void copyFrom(SurfaceBase drawing) {
        this.mapList.set(drawing.mapList);
        // Goes through setShader so this surface takes its own use() on the shared shader.
        setShader(drawing.getShader());
    }

    @Override
    public final void unreferenceAssets() {
        this.mapList.unreferenceAssets();
        // Setting null releases the held shader and leaves none.
        setShader(null);
    }

    @Override
    public final void setShader(MaterialShader materialShader) {
        MaterialShader previousShader;
        // Setting the shader already held does nothing, which keeps use and release calls paired.
        if ((previousShader = this.shader) != materialShader) {
            this.shader = materialShader;
            if (materialShader != null) {
                materialShader.use();
            }
            if (previousShader != null) {
                previousShader.release();
            }
        }
    }

    @Override
    public final Shader getSurfaceShader(GeometryData geometry, int pass, int scope) {
        MaterialShader materialShader;
        // Without a material shader, callers get null.
        if ((materialShader = this.shader) == null) {
            return null;
        }
        Shader shader;
        if ((shader = materialShader.getShader(geometry, pass, scope)) != null) {
            shader.getState().syncValues(this.shaderState);
        }
        return shader;
    }

    @Override
    public MapList getMapList() {
        return this.mapList;
    }

    @Override
    public MaterialShader getShader() {
        return this.shader;
    }

    public ShaderState getShaderState() {
        return this.shaderState;
    }
}
