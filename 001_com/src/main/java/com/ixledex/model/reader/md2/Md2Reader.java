/*
 * Reads an MD2 binary model. A little-endian seekable stream supplies a header whose version and
 * counts are checked. Skins, texture coordinates, triangles and frames are then read at the
 * header's offsets into a BinaryModelBuilder, which builds the model. When a separate texture
 * stream is given and meshes exist, one standard material is added with a diffuse map and a
 * matching _bump normal map, and it is assigned to the model by name before postProcess.
 */
package com.ixledex.model.reader.md2;

import app.engine.BinaryModelBuilder;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class Md2Reader implements IModelReader {

    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {

        Stream stream = settings.stream;
        model.name = settings.getId();
        // Registers the model file's folder with the assets before reading.
        settings.registerPath(model.assets, stream.getLocation());
        try {
            try (IByteInputStream.Seekable is = IByteInputStream.ofSeekable(stream, ByteOrder.LITTLE_ENDIAN)) {
                settings.fireStreamAccess_(stream);
                BinaryModelBuilder builder = new BinaryModelBuilder();
                builder.header = new BinaryModelBuilder.Header(is);

                // -- only header version 8 is supported
                int version = builder.header.version;
                if (version != 8) {
                    builder.header = null;
                    throw new IOException("Wrong header version: " + version);
                }
                // Negative counts are rejected before they are used as loop bounds and array sizes
                // below.
                if (builder.header.numSkins < 0 || builder.header.numFrames < 0
                        || builder.header.numTriangles < 0 || builder.header.numVertices < 0) {
                    builder.header = null;
                    throw new IOException("Invalid header counts");
                }

                // Each block is located by seeking to its own header offset, so the blocks may
                // appear in any order in the file.
                is.seek(builder.header.offsetSkins);
                List<String> skins = new ArrayList<>();
                for (int i = 0; i < builder.header.numSkins; i++) {
                    // Each skin name fills a fixed 64-byte field and is read up to its first null.
                    skins.add(is.readStringNullTerminatedFixedLength(64));
                }
                builder.skins = skins.toArray(new String[0]);
                is.seek(builder.header.offsetTexCoords);
                builder.texCoords = new BinaryModelBuilder.TexCoords(is, builder.header);
                is.seek(builder.header.offsetTriangles);
                builder.triangles = new BinaryModelBuilder.Triangles(is, builder.header.numTriangles);
                is.seek(builder.header.offsetFrames);

                // -- only the first frame is read when not animated
                int numFrames = settings.animated ? builder.header.numFrames : 1;
                List<BinaryModelBuilder.Frame> frames = new ArrayList<>();
                for (int i = 0; i < numFrames; i++) {
                    frames.add(new BinaryModelBuilder.Frame(is, builder.header.numVertices));
                }
                builder.frames = frames.toArray(new BinaryModelBuilder.Frame[0]);
                builder.build(model, settings);

                // Drops the builder's references to the parsed data once build has returned.
                builder.header = null;
                builder.skins = null;
                builder.texCoords = null;
                builder.triangles = null;
                builder.frames = null;
            }
        } finally {
            stream.close();
        }

        // The material needs at least one mesh to be assigned to.
        if (settings.textureStream != null && !model.getMeshes().isEmpty()) {

            Stream textureStream = settings.textureStream;
            // Adds the texture's folder to the texture finder so the texture name below can be
            // resolved there.
            model.assets.getTextureFinder().addFolder(textureStream.getLocation());
            MaterialStandard mat = new MaterialStandard(ModelReaderSettings.materialName(textureStream.getName(), true, true));

            // -- color map
            MapList mapList = mat.getSurfaceDefault().getMapList();
            model.addMaterial(mat);
            Map map = new Map(Map.MapType.Diffuse);
            map.setTexture(model.assets, settings.textureName(textureStream.getName()));
            mapList.put(map);

            // -- bump map
            String bumpMapPath = map.getTextureName();
            String extension = new Stream(bumpMapPath).getExtension();
            // Inserts _bump before the extension. For skin.pcx the extension is pcx, so
            // substring(0, 8 - 3 - 1) gives skin and the result is skin_bump.pcx. A name with no
            // extension gets no normal map.
            String nmfile = extension == null || extension.isEmpty() ? null : bumpMapPath.substring(0, bumpMapPath.length() - extension.length() - 1) + "_bump." + extension;
            if (nmfile != null) {
                map = new Map(Map.MapType.Normal);
                map.setTexture(model.assets, settings.textureName(nmfile));
                mapList.put(map);
            }

            // Assigns the new material to the model through its name.
            Utils.setMaterialKey(model, mat.getName());
        }

        settings.postProcess(model);
    }

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return "md2".equalsIgnoreCase(settings.getFormatExtension());
    }

}
