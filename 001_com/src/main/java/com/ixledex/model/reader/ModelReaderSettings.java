package com.ixledex.model.reader;

import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Optimizer;
import com.ixledex.util.Array;
import com.ixledex.util.ReaderSettings;
import com.ixledex.visibility.VolumeType;

/** What to read for a model and how. */
public class ModelReaderSettings extends ReaderSettings implements Cloneable {

	/** Switches of single readers. */
	public static final class ReaderOptions implements Cloneable {
		private boolean readerMd3SwapPosition = true;
		private boolean reader3dsSwapPosition = true;
		private boolean readerDaeNormals = true;
		private boolean readerDaeFixBadsidedNormals = false;
		private boolean readerObjNormals = true;
		private boolean readerFbxNormals = true;
		private boolean readerFbxHighAccuracyDoubleConversion = false;

		@Override
		public final ReaderOptions clone() {
			try {
				return (ReaderOptions) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Swap the Y and Z axes of MD3 models. */
		public final boolean isReaderMd3SwapPosition() { return readerMd3SwapPosition; }
		public final void setReaderMd3SwapPosition(boolean swap) { readerMd3SwapPosition = swap; }
		/** Swap the Y and Z axes of 3DS models. */
		public final boolean isReader3dsSwapPosition() { return reader3dsSwapPosition; }
		public final void setReader3dsSwapPosition(boolean swap) { reader3dsSwapPosition = swap; }
		/** Read the normals of COLLADA files instead of computing them. */
		public final boolean isReaderDaeNormals() { return readerDaeNormals; }
		public final void setReaderDaeNormals(boolean read) { readerDaeNormals = read; }
		/** Turn COLLADA normals that point against their faces. */
		public final boolean isReaderDaeFixBadsidedNormals() { return readerDaeFixBadsidedNormals; }
		public final void setReaderDaeFixBadsidedNormals(boolean fix) { readerDaeFixBadsidedNormals = fix; }
		/** Read the normals of OBJ files instead of computing them. */
		public final boolean isReaderObjNormals() { return readerObjNormals; }
		public final void setReaderObjNormals(boolean read) { readerObjNormals = read; }
		/** Read the normals of FBX files instead of computing them. */
		public final boolean isReaderFbxNormals() { return readerFbxNormals; }
		public final void setReaderFbxNormals(boolean read) { readerFbxNormals = read; }
		/** Keep double precision FBX vertices close to their value when they are made float. */
		public final boolean isReaderFbxHighAccuracyDoubleConversion() { return readerFbxHighAccuracyDoubleConversion; }
		public final void setReaderFbxHighAccuracyDoubleConversion(boolean high) { readerFbxHighAccuracyDoubleConversion = high; }
	}

	/** Identifier of the model, the stream path when null. */
	public String id;
	/** The format extension, the extension of the stream when null. */
	public String formatExt;
	/** Read the animations. */
	public boolean animated;
	/** A motion file loaded with the model. */
	public Stream animationStream;
	/** More motion files loaded with the model. */
	public Stream[] animationAdditional;
	/** Cuts the animation of the model into named animations. */
	public AnimationSplitInfo[] animationSplit;
	/** MD3: read the head, upper and lower parts of a character. */
	public boolean character;
	/** MD3: the weapon model attached to a character. */
	public Stream weaponStream;
	/** MD3: the quality suffix of the part files. */
	public String qualityName;
	/** MD3: the skin name. */
	public String skinName;
	/** MD2: the texture of the model. */
	public Stream textureStream;
	/** Put in front of each texture name. */
	public String prependTexturePath;
	/** The folder of the model is searched for textures. */
	public boolean addPathInTextureFinder = true;
	public LightingMode lighting = LightingMode.Default;
	/** Faces whose angle is below it share their normals, in degrees. */
	public float lightingSmoothAngle = 45;
	/** Receives the cameras, lights and splines of the file. */
	public IExtraAsset extraAsset;
	/** Applied to the model once read. */
	public Optimizer optimizer;
	/** Lower levels of detail, read into the same model. */
	public ModelReaderSettings lod1, lod2, lod3;
	public ReaderOptions options = new ReaderOptions();

	public ModelReaderSettings() {
	}

	@Override
	public ModelReaderSettings clone() {
		ModelReaderSettings s = new ModelReaderSettings();
		s.stream = stream == null ? null : stream.clone();
		s.key = key;
		s.setStreamListeners(this);
		s.id = id;
		s.formatExt = formatExt;
		s.animated = animated;
		s.animationStream = animationStream;
		s.animationAdditional = animationAdditional == null ? null : animationAdditional.clone();
		s.animationSplit = animationSplit == null ? null : animationSplit.clone();
		s.character = character;
		s.weaponStream = weaponStream;
		s.qualityName = qualityName;
		s.skinName = skinName;
		s.textureStream = textureStream;
		s.prependTexturePath = prependTexturePath;
		s.addPathInTextureFinder = addPathInTextureFinder;
		s.lighting = lighting;
		s.lightingSmoothAngle = lightingSmoothAngle;
		s.extraAsset = extraAsset;
		s.optimizer = optimizer == null ? null : optimizer.clone();
		s.lod1 = lod1 == null ? null : lod1.clone();
		s.lod2 = lod2 == null ? null : lod2.clone();
		s.lod3 = lod3 == null ? null : lod3.clone();
		s.options = options.clone();
		return s;
	}

	@Override
	public String toString() {
		return getId();
	}

	/** @return The id, else the path of the stream. */
	@Override
	public String getId() {
		if (id != null) return id;
		return stream == null ? null : stream.getPath();
	}

	public final String getFormatExtension() {
		if (formatExt != null) return formatExt;
		return stream == null ? null : stream.getExtension();
	}

	/** The name of the animation of a file holding one skin animation: the stream name without extension. */
	public final String getDefaultSkinAnimName() {
		return stream == null ? "default" : stream.getNameWithoutExtension();
	}

	/** Adds the folder of the model to the folders searched for textures, unless {@link #addPathInTextureFinder} is off. */
	public final void registerPath(AssetManager assets, String location) {
		if (addPathInTextureFinder && assets != null && location != null) assets.getTextureFinder().addFolder(location);
	}

	/** @return The texture name with {@link #prependTexturePath} in front. */
	public final String textureName(String name) {
		if (name == null || prependTexturePath == null) return name;
		return prependTexturePath + name;
	}

	/** @return The material name as used in a model. */
	public static final String materialName(String name) {
		return name == null ? null : name.trim();
	}

	/** @return A material name made of a file path. */
	public static final String materialName(String path, boolean removePath, boolean removeExtension) {
		if (path == null) return null;
		String name = path.trim().replace('\\', '/');
		if (removePath) name = name.substring(name.lastIndexOf('/') + 1);
		if (removeExtension) {
			int dot = name.lastIndexOf('.');
			if (dot > 0 && dot > name.lastIndexOf('/')) name = name.substring(0, dot);
		}
		return name;
	}

	/** Splits the animations, runs the optimizer and prepares the model once a reader is done. */
	public void postProcess(Model model) {
		if (animationSplit != null && animationSplit.length > 0) splitAnimations(model);
		if (optimizer != null) optimizer.optimize(model);
		model.initialize();
	}

	/** Replaces the animation playing the whole file by the animations of {@link #animationSplit}. */
	private void splitAnimations(Model model) {
		Animation source = null;
		for (int i = 0; i < model.getNumAnimations() && source == null; i++) {
			Animation animation = model.getAnimation(i);
			if (!"bind-pose".equals(animation.name)) source = animation;
		}
		if (source == null) return;
		model.removeAnimation(model.getAnimationIndex(source));
		for (AnimationSplitInfo info : animationSplit) {
			float scale = info.fps > 0 ? 1f / info.fps : 1f;
			Animation animation = source.clone();
			animation.name = info.name;
			animation.start = info.start * scale;
			animation.end = info.end * scale;
			animation.loop = info.loop < 0 ? animation.start : info.loop * scale;
			model.addAnimation(animation);
		}
		model.getAnimationContext().setAnimation(model.getAnimation(model.getNumAnimations() - animationSplit.length));
	}

	/**
	 * Computes and keeps the static volumes of every geometry of the model and its children.
	 * @param types The or-ed {@link VolumeType#volumeOptions} of the volume types. */
	public static final void precomputeBv(Model model, int types) {
		Array<Mesh> pending = new Array<Mesh>();
		for (int lod = 0; lod < model.getNumLodLevels(); lod++)
			pending.addAll(model.getMeshes(lod));
		while (!pending.isEmpty()) {
			Mesh mesh = pending.removeLast();
			pending.addAll(mesh.getChilds());
			for (GeometryData geometry : mesh.getGeometries())
				for (VolumeType type : VolumeType.values())
					if (type != VolumeType.DEFAULT && (types & type.volumeOptions & 0xF0) != 0) geometry.getVolume(type.volumeOptions);
		}
		for (Model child : model.getChilds())
			precomputeBv(child, types);
	}
}
