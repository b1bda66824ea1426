/*
 * Writes a model's materials as MTL text: one block per material, with a name line, a fixed
 * illumination mode, optional opacity, the ambient, diffuse and specular colours, shininess, and
 * one line per named texture map, each block ended by a blank line.
 */
package app.engine;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.Model;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.obj.ObjWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

public final class MtlWriter {

	public static void write(final ModelWriterSettings settings, final Model model, final Stream stream) throws IOException {
		// The writer is built without a charset, so text is encoded in the platform default;
		// closing it in the finally block also closes the stream it wraps, even when writing
		// fails.
		final BufferedWriter w = new BufferedWriter(new OutputStreamWriter(stream.openOut()));
		try {
			settings.fireStreamAccess_(stream);

			// A fixed US locale keeps %f output dot-separated with six decimals, e.g. shininess 32
			// becomes 32.000000, whatever the default locale is.
			final Locale locale = Locale.US;
			for (int materialIndex = 0; materialIndex < model.getNumMaterials(); materialIndex++) {
				final MaterialStandard material = model.getMaterial(materialIndex);
				final SurfaceStandard surface = material.getSurfaceDefault();

				w.write(String.format(locale, "%s %s", "newmtl", ObjWriter.formatMaterialName(material)));
				w.newLine();
				// Every material gets illumination mode 2 regardless of its surface values.
				w.write(String.format(locale, "%s 2", "illum"));
				w.newLine();

				// "Tr" is written as opacity, the complement of the surface transparency
				if (surface.getTransparency() != 0) {
					w.write(String.format(locale, "%s %f", "Tr", 1f - surface.getTransparency()));
					w.newLine();
				}

				w.write(String.format(locale, "%s %f %f %f", "Ka", surface.ambient.r, surface.ambient.g, surface.ambient.b));
				w.newLine();
				w.write(String.format(locale, "%s %f %f %f", "Kd", surface.diffuse.r, surface.diffuse.g, surface.diffuse.b));
				w.newLine();
				w.write(String.format(locale, "%s %f %f %f", "Ks", surface.specular.r, surface.specular.g, surface.specular.b));
				w.newLine();
				w.write(String.format(locale, "%s %f", "Ns", surface.getShininess()));
				w.newLine();

				// Maps with no texture name, and map types not listed in the switch, write
				// nothing.
				for (final Map map : surface.getMapList()) {
					final String textureName = map.getTextureName();
					if (textureName != null) {
						switch (map.type) {
							case Reflect: {
								w.write(String.format(locale, "%s %s", "refl", textureName));
								w.newLine();
								break;
							}
							case Refract: {
								w.write(String.format(locale, "%s %s", "refract", textureName));
								w.newLine();
								break;
							}
							case Opacity: {
								w.write(String.format(locale, "%s %s", "map_opacity", textureName));
								w.newLine();
								break;
							}
							case Height: {
								w.write(String.format(locale, "%s %s", "map_height", textureName));
								w.newLine();
								break;
							}
							case Diffuse: {
								w.write(String.format(locale, "%s %s", "map_Kd", textureName));
								w.newLine();
								break;
							}
							case Diffuse2: {
								w.write(String.format(locale, "%s %s", "map_Kd2", textureName));
								w.newLine();
								break;
							}
							case Normal: {
								w.write(String.format(locale, "%s %s", "map_bump", textureName));
								w.newLine();
								break;
							}
							case Specular: {
								w.write(String.format(locale, "%s %s", "map_Ks", textureName));
								w.newLine();
								break;
							}
							default:
								break;
						}
					}
				}

				// The blank line separates this material's block from the next; a model with no
				// materials yields an empty file.
				w.newLine();
			}
		} finally {
			w.close();
		}
	}
}
