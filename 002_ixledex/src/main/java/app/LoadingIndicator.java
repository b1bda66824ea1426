package app;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.math.Color4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.util.TimerSystem;

/**
 * A 'spinning' indicator, for generic usage.
 *
 */
public abstract class LoadingIndicator
{
	/*----------
	data model
	----------*/

	private static final int maxDots = 3;

	/**
	 * Stays within 0..maxDots; it is 0 only while the indicator is inactive.
	 */
	private int  dotCount        = 0;
	private long elapsedMillis   = 0;

	// style
	private final UiTheme.LogoStyle logoStyle;
	private final boolean enabled;

	private final StringBuilder text = new StringBuilder();

	/*-----
	logic
	-----*/

	/**
	 * Dummy constructor: indicator disabled
	 */
	public LoadingIndicator()
	{
		// This is the only constructor subclasses can reach, so the indicator is disabled and
		// logoStyle is null.
		this(false, null);
	}

	/**
	 * Constructor
	 * @param enabled Whether the indicator is enabled.
	 * @param logoStyle The logo used in the indicator
	 */
	private LoadingIndicator(boolean enabled, final UiTheme.LogoStyle logoStyle)
	{
		this.enabled = enabled;
		this.logoStyle = logoStyle;
	}

	/*-----------
  // handlers
  -----------*/

	/**
	 * Runs the animation.
	 */
	public final void advance(final TimerSystem t)
	{
		if(this.isActive())
		{
			// Dot count is zeroed whenever the indicator is inactive, so the first active frame
			// starts at one dot.
			if(this.dotCount == 0)
				this.dotCount = 1;

			this.elapsedMillis += t.getTimePassedMillis();

			if(this.elapsedMillis > 1000)
			{
				// The remainder is kept, but a single long frame advances only one dot: 2500 ms
				// leaves 500 and adds one dot.
				this.elapsedMillis %= 1000;

				this.dotCount++;

				// Dots cycle 1, 2, 3, 1, ...
				if(this.dotCount > LoadingIndicator.maxDots)
				{
					this.dotCount = 1;
				}
			}
		}
		else
		{
			// Resetting here makes the next activation start again from one dot.
			this.elapsedMillis = 0;
			this.dotCount      = 0;
		}
	}

	/*----------
  // renderers
  ----------*/

	/**
	 * Renders the 'spinning' indicator.
	 */
	public final void render(final IGLApi gl, final Viewport viewport, final UI ui)
	{
		final SpriteRenderer renderer = ui.getSpriteRenderer();
		// Start and end the batch only if the caller has not already started one, so a batch the
		// caller owns is not ended early.
		final boolean fringesDone = renderer.isRendering();
		if(!fringesDone)
			renderer.start(gl, viewport);

		this.renderLabel(ui, viewport, renderer);

		if(!fringesDone)
			renderer.end();
	}

	/*-------
  // labels
  -------*/

	private void renderLabel(final UI ui, final Viewport viewport, final SpriteRenderer renderer)
	{
		final int width  = viewport.width;
		final int height = viewport.height;
		int xc           = viewport.x + width / 2;
		final int yc     = viewport.y + height / 2;
		final Anchor anchor    = Anchor.Center;
		final TextAlign align    = TextAlign.OnLine;

		// Without the "default" font, the dots are drawn as squares instead of text.
		final IFont font = ui.getTheme().getFontIfLoaded("default");
		if(font != null)
		{
			// The builder is reused every frame. A label "Loading" with two dots gives "Loading
			// ..".
			this.text.setLength(0);
			this.text.append(this.getLabel()).append(' ');
			for(int i = 0; i < this.dotCount; i++)
			{
				this.text.append('.');
			}

			renderer.renderText(font, UI.scale(font.getFontSize()), false, this.text.toString(), anchor, align, xc, yc, null, Color4.WHITE, 1f);
		}
		else
		{
			// The squares are dx on a side and placed dx + 6 apart. xc grows before each draw, so
			// even the first square sits one step right of the centre.
			int dx = UI.scale(4);

			for(int i = 0; i < this.dotCount; i++)
			{
				xc += dx + 6;
				renderer.renderRect(xc, yc, dx, dx, Color4.WHITE, 1f);
			}
		}
	}

	private void renderLogoSprite(final UI ui, final Viewport viewport, final SpriteRenderer renderer, final float alpha)
	{
		final int width = viewport.width;
		final int width0;
		final int width1;

		final Sprite sprite;
		// The larger source logo is divided by its own density, so a 96 px logo at scale 1.5 draws
		// 96 px wide, and a 128 px logo at scale 3 draws 192 px.
		if(UI.SCALE >= 2f)
		{
			sprite = this.logoStyle.logoForSize(128).getSprite(ui.getAssets());
			width0 = (int) ((sprite.getWidth() * UI.SCALE) / 2f);
			width1 = (int) ((sprite.getHeight() * UI.SCALE) / 2f);
		}
		else if(UI.SCALE >= 1.5f)
		{
			sprite = this.logoStyle.logoForSize(96).getSprite(ui.getAssets());
			width0 = (int) ((sprite.getWidth() * UI.SCALE) / 1.5f);
			width1 = (int) ((sprite.getHeight() * UI.SCALE) / 1.5f);
		}
		else
		{
			sprite = this.logoStyle.logoForSize(64).getSprite(ui.getAssets());
			width0 = UI.scale(sprite.getWidth());
			width1 = UI.scale(sprite.getHeight());
		}

		// Places the logo 20 px from the top and right edges, measured from the viewport width
		// only.
		renderer.renderSprite(width - width0 - 20, 20, width0, width1, sprite, alpha);
	}

	/**
	 * Renders the logo in the top right corner; skipped for a positive alpha.
	 */
	private void renderLogo(final IGLApi gl, final Viewport viewport, final UI ui, final float alpha)
	{
		if(alpha > 0f)
			return;

		final SpriteRenderer renderer = ui.getSpriteRenderer();
		final boolean fringesDone = renderer.isRendering();
		if(!fringesDone)
			renderer.start(gl, viewport);

		this.renderLogoSprite(ui, viewport, renderer, alpha);

		if(!fringesDone)
			renderer.end();
	}

	/*---------------
  // domain-specific
  ---------------*/

	/**
	 * Returns a value to indicate whether or not the {@code LoadingIndicator} should update animation.
	 */
	protected abstract boolean isActive();

	/**
	 * Returns the text displayed before the dots.
	 */
	protected abstract String getLabel();
}
