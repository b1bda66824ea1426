/*
 * Loads a texture in the background as an asset whose ID is the texture's name. The task points
 * the parser context at the asset manager's context, reads the texture with the manager's texture
 * finder, and resets the context afterwards. The asset's load notification does nothing.
 */
package app.engine;

import com.ixledex.io.ParserUtils;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncAsset;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.Task;

public final class AsyncTextureAsset extends AsyncAsset {

  public AsyncTextureAsset(AssetManager assetManager, Texture texture, TextureParam textureParams) {
    super(texture.name, new TextureLoadTask(assetManager, texture, textureParams));
  }

  @Override
  public final String toString() {
    return "async-texture:" + getID();
  }

  @Override
  public final void notifyLoad(Object loadResult) {
  }

  /**
   * Task equality and hash code both use only the texture name, so two load tasks for the same
   * texture name compare equal.
   */
  static final class TextureLoadTask extends Task<Texture> {
    TextureLoadTask(AssetManager assetManager, Texture texture, TextureParam textureParams) {
      super(task -> {
        ParserUtils.setContext(assetManager.context);

        boolean success = false;

        // The finally block resets the parser context to null even when reading throws, so the
        // context set above never outlives this read.
        try {
          success = assetManager.textures.read(assetManager.getTextureFinder(),
                                               texture, textureParams);
        } finally {
          ParserUtils.setContext(null);
        }

        // A failed read yields null rather than a half-loaded texture.
        return success ? texture : null;
      });

      this.texture = texture;

      setPriority(-1);
    }

    private final Texture texture;

    @Override
    public final int hashCode() {
      return texture.name.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      TextureLoadTask that = (TextureLoadTask)o;

      return texture.name.equals(that.texture.name);
    }
  }
}
