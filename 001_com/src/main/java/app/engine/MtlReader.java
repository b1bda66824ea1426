/*
 * Reads Wavefront MTL text line by line and writes the materials it describes into a Model.
 * Recognized keywords fill one reused MaterialBuilder, and each newmtl line and the end of the
 * stream flush it through apply, which finds or creates the material by name, copies the values
 * onto its default surface and clears the builder. Texture names pass through settings, so
 * settings has to be assigned before parse meets any texture line.
 */
package app.engine;

import com.ixledex.io.ParserUtils;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

public final class MtlReader {
	public ModelReaderSettings settings;

	public final void parse(final Model model, final BufferedReader reader) throws IOException {
		String line;
		String token;

		final AssetManager assets = model.assets;
		final MaterialBuilder b = new MaterialBuilder();

		while ((line = reader.readLine()) != null) {
			final StringTokenizer parts = new StringTokenizer(line);
			if (!parts.hasMoreElements()) {
				continue;
			}
			// The pending material is flushed before the new name is stored, and apply only resets
			// while name is null, so attribute lines before the first newmtl are dropped. This
			// keyword is matched as a prefix, unlike the exact tests below.
			if ((token = parts.nextToken()).startsWith("newmtl")) {
				b.apply(model);
				// Only the next whitespace-delimited token is taken, so a name containing spaces
				// keeps just its first word.
				b.name = ModelReaderSettings.materialName(parts.nextToken());
			} else if (token.startsWith("#")) {
				// comment line
			} else if (token.equals("Tf")) {
				final Color3 color = parseColor(parts);
			} else if (token.equals("Ka")) {
				b.ambient = parseColor(parts);
			} else if (token.equals("Kd")) {
				b.diffuse = parseColor(parts);
			} else if (token.equals("Ks")) {
				b.specular = parseColor(parts);
			} else if (token.equals("illum")) {
				b.illum = ParserUtils.parseInt(parts.nextToken());
			} else if (token.equals("Ns")) {
				b.shininess = ParserUtils.parseFloat(parts.nextToken());
			} else if (token.equals("Tr")) {
				b.transparency = ParserUtils.parseFloat(parts.nextToken());
			} else if (token.equals("d")) {
				b.dissolve = ParserUtils.parseFloat(parts.nextToken());
			} else if (token.equalsIgnoreCase("map_Kd")) {
				// stripKeyword keeps the whole rest of the line rather than one token, so a
				// texture path with spaces survives; map_Kd and map_Ks match in any letter case.
				b.maps.put(createMap(stripKeyword(line, token), assets, Map.MapType.Diffuse));
			} else if (token.equalsIgnoreCase("map_Kd2")) {
				b.maps.put(createMap(stripKeyword(line, token), assets, Map.MapType.Diffuse2));
			} else if (token.equals("map_bump") || token.equals("bump")) {
				final Map map = createMap(stripKeyword(line, token), assets, Map.MapType.Normal);
				if (b.maps.get(Map.MapType.Height) == null) {
					// The Height copy is cloned before the texture is renamed below, so it keeps
					// the plain texture name while the Normal map gets the suffixed one; it is
					// added only when this material has no Height map yet.
					final Map heightMap = map.clone();
					heightMap.type = Map.MapType.Height;
					b.maps.put(heightMap);
				}
				// the normal map uses the texture name tagged with the DOT3 suffix
				map.setTexture(assets, settings.textureName(map.getTextureName() + "#DOT3#"));
				b.maps.put(map);
			} else if (token.equals("map_normal")) {
				b.maps.put(createMap(stripKeyword(line, token), assets, Map.MapType.Normal));
			} else if (token.equalsIgnoreCase("map_Ks")) {
				b.maps.put(createMap(stripKeyword(line, token), assets, Map.MapType.Specular));
			} else if (token.equals("map_height")) {
				b.maps.put(createMap(stripKeyword(line, token), assets, Map.MapType.Height));
			} else if (token.equals("refl")) {
				b.maps.put(createMap(stripKeyword(line, token), assets, Map.MapType.Reflect));
			} else if (token.equals("refract")) {
				b.maps.put(createMap(stripKeyword(line, token), assets, Map.MapType.Refract));
			} else if (token.equals("map_opacity")) {
				b.maps.put(createMap(stripKeyword(line, token), assets, Map.MapType.Opacity));
			}

		}
		// Flushes the last material, which no later newmtl line would otherwise write.
		b.apply(model);
	}

	private final Map createMap(final String path, final AssetManager assets, final Map.MapType type) {
		final Map map = new Map(type);
		map.setTexture(assets, settings.textureName(path));
		return map;
	}

	private static final String stripKeyword(final String line, final String keyword) {
		// replaceFirst takes the keyword as a regular expression, which for these
		// letter-and-underscore keywords matches literally; "map_Kd  tex/a b.png" gives "tex/a
		// b.png".
		return line.replaceFirst(keyword, "").trim();
	}

	private static final Color3 parseColor(final StringTokenizer parts) {
		return new Color3(ParserUtils.parseFloat(parts.nextToken()), ParserUtils.parseFloat(parts.nextToken()),
				ParserUtils.parseFloat(parts.nextToken()));
	}

	/**
	 * Collects one material's values between newmtl lines; -1 and null mark values the file never
	 * set, and apply skips them.
	 */
	static final class MaterialBuilder {
		String name;
		int illum;
		Color3 diffuse, ambient, specular;
		float transparency;
		float dissolve;
		float shininess;
		MapList maps;

		MaterialBuilder() {
			reset();
		}

		private void reset() {
			name = null;
			illum = -1;
			ambient = null;
			diffuse = null;
			specular = null;

			transparency = -1;
			dissolve = -1;
			shininess = -1;

			maps = new MapList();
		}

		/**
		 * A linear search by name reuses an existing material, so repeated newmtl blocks merge
		 * into one; otherwise a new material is added. reset runs even when no name was set.
		 */
		@SuppressWarnings("hiding")
		final void apply(final Model model) {
			if (name != null) {
				final String name = this.name;
				MaterialStandard material = null;
				for (int n = 0; n < model.getNumMaterials(); ++n) {
					final MaterialStandard mat = model.getMaterial(n);
					if (mat.getName().equals(name)) {
						material = mat;
						break;
					}
				}
				if (material == null) {
					material = new MaterialStandard(name);
					model.addMaterial(material);
				}
				final SurfaceStandard surface = material.getSurfaceDefault();
				// illum unset (-1) or 2 to 9 copies all three colours, 1 copies ambient and
				// diffuse only, and 0 or above 9 copies none; illum 1 with a Ks line leaves
				// specular colour and shininess untouched.
				final boolean setAmbientColor = illum == -1 || (illum > 0 && illum <= 9);
				final boolean setDiffuseColor = illum == -1 || (illum > 0 && illum <= 9);
				final boolean setSpecularColor = illum == -1 || (illum >= 2 && illum <= 9);
				if (setAmbientColor) {
					if (ambient != null) {
						surface.ambient.set(ambient);
					}
				}
				if (setDiffuseColor) {
					if (diffuse != null) {
						surface.diffuse.set(diffuse.r, diffuse.g, diffuse.b);
					}
				}
				if (setSpecularColor) {
					if (specular != null) {
						surface.specular.set(specular);
					}
					// Written only when positive, so Ns 0 or a missing Ns keeps the surface's own
					// value.
					if (shininess > 0) {
						surface.setShininess(shininess);
					}
				}
				// d takes priority over Tr. d is stored as 1 minus its value, so d 0.8 gives a
				// transparency of 0.2, while Tr is stored as given.
				if (dissolve > 0) {
					surface.setTransparency(1f - dissolve);
				} else if (transparency > 0) {
					surface.setTransparency(transparency);
				}
				for (final Map map : maps) {
					surface.getMapList().put(map);
				}
			}
			reset();
		}
	}

}
