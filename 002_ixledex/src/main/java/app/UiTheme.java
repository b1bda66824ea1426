/*
 * Holds the default style ids, paddings and colours as private static values, and maps each logo
 * style and pixel size to a logo image whose sprite is loaded on demand. LogoStyle.logoForSize
 * picks one LogoImage constant for a size of 64, 96 or 128. LogoImage.getSprite then turns that
 * constant's resource path into a Sprite through the asset manager and keeps it for later calls.
 */
package app;

import com.ixledex.math.Color4;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.Sprite;

/**
 * Utility class storing IxleDex's default assets ids.
 */
public final class UiTheme
{
	/*-------------------
  // common UI elements
  -------------------*/

	private static String
		defaultIconStyle      = "defaultI",
		defaultButtonStyle    = "defaultB";

	private static int
		panelPadding          = 20,
		smallPadding          = 16,
		borderWidth           = 5;

	/**
	 * Both greys are 60% opaque; the lighter one raises each colour channel from 0.5 to 0.6.
	 */
	private static Color4
		translucentGray       = new Color4(0.5f, 0.5f, 0.5f, 0.6f),
		lighterTranslucentGray = new Color4(0.6f, 0.6f, 0.6f, 0.6f);

	/*------
  styles
  ------*/

	private static String
		labelAlphaStyle1      = "labelWithBackground-alpha1",
		labelAlphaStyle2      = "labelWithBackground-alpha2",
		labelAlphaStyle3      = "labelWithBackground-alpha3",
		panelAlphaStyle1      = "panelWithBackground-alpha1",
		panelAlphaStyle2      = "panelWithBackground-alpha2",
		panelAlphaStyle3      = "panelWithBackground-alpha3",
		labelOpaqueStyle1     = "labelWithBackground-opaque1",
		labelOpaqueStyle3     = "labelWithBackground-opaque3",
		panelOpaqueStyle1     = "panelWithBackground-opaque1",
		panelOpaqueStyle3     = "panelWithBackground-opaque3",
		fileLabelListStyle    = "fileLabelList",
		fileLabelListPreSelectedStyle = "fileLabelListPreSelected",
		fileLabelListSelectedStyle    = "fileLabelListSelected";

	/*
	 * application logo
	 */
	public enum LogoStyle
	{
		BlackAndWhiteLight,
		BlackAndWhiteDark,
		ColoredLight,
		ColoredDark;

		/**
		 * Returns null for any size other than 64, 96 or 128. For example, ColoredDark with 96
		 * yields ColoredDark96, and ColoredDark with 100 yields null.
		 */
		public final LogoImage logoForSize(final int i)
		{
			final LogoImage image;
			switch(this)
			{
				case BlackAndWhiteDark:
					if(i == 64)
						image = LogoImage.BlackAndWhiteDark64;
					else if(i == 96)
						image = LogoImage.BlackAndWhiteDark96;
					else if(i == 128)
						image = LogoImage.BlackAndWhiteDark128;
					else
						image = null;
					break;

				case BlackAndWhiteLight:
					if(i == 64)
						image = LogoImage.BlackAndWhiteLight64;
					else if(i == 96)
						image = LogoImage.BlackAndWhiteLight96;
					else if(i == 128)
						image = LogoImage.BlackAndWhiteLight128;
					else
						image = null;
					break;

				case ColoredDark:
					if(i == 64)
						image = LogoImage.ColoredDark64;
					else if(i == 96)
						image = LogoImage.ColoredDark96;
					else if(i == 128)
						image = LogoImage.ColoredDark128;
					else
						image = null;
					break;

				case ColoredLight:
					if(i == 64)
						image = LogoImage.ColoredLight64;
					else if(i == 96)
						image = LogoImage.ColoredLight96;
					else if(i == 128)
						image = LogoImage.ColoredLight128;
					else
						image = null;
					break;

				// Every constant has its own case, so this branch only exists so that image is
				// definitely assigned on every path through the switch.
				default:
					image = null;
					break;
			}

			return image;
		}
	}

	public enum LogoImage
	{
		ColoredDark64("ixledex-colored-dark-64.tga"),
		ColoredLight64("ixledex-colored-light-64.tga"),
		BlackAndWhiteDark64("ixledex-blackwhite-dark-64.tga"),
		BlackAndWhiteLight64("ixledex-blackwhite-light-64.tga"),
		ColoredDark96("ixledex-colored-dark-96.tga"),
		ColoredLight96("ixledex-colored-light-96.tga"),
		BlackAndWhiteDark96("ixledex-blackwhite-dark-96.tga"),
		BlackAndWhiteLight96("ixledex-blackwhite-light-96.tga"),
		ColoredDark128("ixledex-colored-dark-128.tga"),
		ColoredLight128("ixledex-colored-light-128.tga"),
		BlackAndWhiteDark128("ixledex-blackwhite-dark-128.tga"),
		BlackAndWhiteLight128("ixledex-blackwhite-light-128.tga");

		/**
		 * Built once in the constructor by prefixing the logo folder to the file name.
		 */
		private final String filepath;
		/**
		 * Cached per constant and filled on the first getSprite call. Enum constants are single
		 * instances, so every caller of a given logo gets the same Sprite.
		 */
		private Sprite sprite;

		LogoImage(final String resource)
		{
			// For example, ColoredDark64 becomes "/ixledex/tool/logo/ixledex-colored-dark-64.tga".
			this.filepath = "/ixledex/tool/logo/" + resource;
		}

		/**
		 * Only the first call looks up the texture and wraps it in a Sprite. Later calls return
		 * the cached sprite and ignore the assets argument.
		 */
		public final Sprite getSprite(final AssetManager assets)
		{
			if(this.sprite == null)
				this.sprite = new Sprite(assets.textures.get(this.filepath));
			return this.sprite;
		}
	}
}
