/*
 * Reads MD3 models, either as one file or, in character mode, as head, upper and lower parts
 * loaded from sibling files. Their names are derived from the stream name and the quality and skin
 * settings. The parts share one tag map that loadMd3 fills and attachTag uses to hang upper on
 * lower, head on upper and an optional weapon on upper; only lower is added directly to the model.
 * An animation config and default animations are applied when animated, the model may be rotated
 * about X, and postProcess runs last.
 */
package com.ixledex.model.reader.md3;

import app.engine.Md3Loader;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Model reader for the MD3 file format.
 *
 * @see Md3Animation
 */
public final class Md3Reader implements IModelReader {

    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        Stream stream = settings.stream;
        model.name = settings.getId();
        settings.registerPath(model.assets, stream.getLocation());
        // Enables back-face culling on every model read here, character or single file.
        model.setCullBackFace(true, true);

        Md3Loader loader = new Md3Loader(settings);
        if (settings.character) {
            String location = Stream.appendsSeparator(loader.settings.stream.getLocation());
            String name = loader.settings.stream.getName();
            String qualityName = loader.settings.qualityName;
            String skinName = loader.settings.skinName;

            // -- split base names and extensions, with defaults
            String extension = new Stream(name).getExtension();
            if (extension.equals("")) {
                extension = "md3";
            } else {
                name = name.substring(0, name.lastIndexOf("."));
            }
            String skinExtension = new Stream(skinName).getExtension();
            if (skinExtension.equals("")) {
                skinExtension = "skin";
            } else {
                skinName = skinName.substring(0, skinName.lastIndexOf("."));
            }
            // Example: name player.md3, quality hi and skin red give player_lower_hi.md3 and
            // location + player_lower_red.skin. With empty quality and skin the same steps give
            // player_lower.md3 and player_lower.skin.
            if (!name.equals("")) {
                name = name + "_";
            }
            if (qualityName == null) {
                qualityName = "";
            } else if (!qualityName.equals("")) {
                qualityName = "_" + qualityName;
            }
            if (skinName == null) {
                skinName = "";
            } else if (!skinName.equals("")) {
                skinName = "_" + skinName;
            }

            String lowerFile = name + "lower" + qualityName + "." + extension;
            String upperFile = name + "upper" + qualityName + "." + extension;
            String headFile = name + "head" + qualityName + "." + extension;
            String lowerSkin = location + name + "lower" + skinName + "." + skinExtension;
            String upperSkin = location + name + "upper" + skinName + "." + skinExtension;
            String headSkin = location + name + "head" + skinName + "." + skinExtension;

            Model head = new Model(model.assets);
            head.name = "head";
            Model upper = new Model(model.assets);
            upper.name = "upper";
            Model lower = new Model(model.assets);
            lower.name = "lower";

            // One map is shared by every loadMd3 call so that attachTag can reach tags loaded from
            // any part.
            HashMap tagMap = new HashMap<>();
            loader.loadMd3(head, new Stream(location, headFile), tagMap);
            loader.loadMd3(upper, new Stream(location, upperFile), tagMap);
            loader.loadMd3(lower, new Stream(location, lowerFile), tagMap);
            // Skins are applied only after all three parts are loaded, and each call receives
            // qualityName already prefixed with an underscore.
            loader.applySkinFile(lower, lowerSkin, qualityName);
            loader.applySkinFile(upper, upperSkin, qualityName);
            loader.applySkinFile(head, headSkin, qualityName);

            if (loader.settings.animated) {
                // The config sits beside the parts under the same prefix, for example
                // player_animation.cfg, and its entries are split between the upper and lower
                // parts.
                Stream cfg = new Stream(location + name + "animation.cfg");
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(cfg.open()));
                    loader.settings.fireStreamAccess_(cfg);
                    Md3Loader.readAnimationConfig(reader, upper, lower);
                } finally {
                    cfg.close();
                }
            }

            // -- link parts together through their tags
            loader.attachTag(lower, upper, "tag_torso", tagMap);
            loader.attachTag(upper, head, "tag_head", tagMap);
            model.addChild(lower);

            Model weapon = null;
            if (loader.settings.weaponStream != null) {
                weapon = new Model(model.assets);
                weapon.name = "weapon";
                try {
                    loader.settings.registerPath(model.assets, loader.settings.weaponStream.getLocation());
                    loader.loadMd3(weapon, loader.settings.weaponStream, tagMap);
                    loader.applyTextureFile(weapon, loader.settings.weaponStream.withExtension("shader").getPath());
                    loader.attachTag(upper, weapon, "tag_weapon", tagMap);
                } catch (Throwable e) {
                    Log.printStack(e);
                    weapon = null;
                }
            }

            if (loader.settings.animated) {
                // These calls find the parts by the names set above, so they can only succeed once
                // lower has been added to the model.
                Md3Animation.setLegsAnimation(model, Md3Animation.LEGS_IDLE);
                Md3Animation.setTorsoAnimation(model, Md3Animation.TORSO_STAND);
                head.md3 = true;
                upper.md3 = true;
                lower.md3 = true;
                if (weapon != null) {
                    weapon.md3 = true;
                }
            }
        } else {
            // Without character mode the stream is loaded straight into the model, with no tag
            // map.
            loader.loadMd3(model, stream, null);
        }

        if (settings.options.isReaderMd3SwapPosition()) {
            // -- transform by 90 deg
            Transform t = new Transform();
            // The angle -1.5707964 radians is -90 degrees, applied about the X axis.
            t.setRotation(new Quat().setAxisAngle(Vec3.AXIS_X, -1.5707964F));
            model.transform(t);
        }
        settings.postProcess(model);
    }

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return "md3".equalsIgnoreCase(settings.getFormatExtension());
    }
}
