/*
 * Panel overlay with an indicator widget, a stats label and, while gallery assets are working, up
 * to three small quads drawn near the top right of the scene viewport. The owner Gallery3DUi links
 * it to the GalleryScreen, which supplies the viewport width, the load phase and the FPS; detach
 * clears that link. updateStats samples the Cache download counter for a rate and advances the dot
 * count with the timer's elapsed time. buildStatsText formats asset errors, phase, memory, batch,
 * download and FPS figures into lines.
 */
package ixledex.gallery3d;

import com.ixledex.io.cache.Cache;
import com.ixledex.math.Color4;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.TimerSystem;

import java.util.Locale;

public final class DebugGui extends Panel
{
	private static final int statsIntervalMillis = 5000;

	/*----
  data
  ----*/

	private Gallery3DUi owner;

	private final Label statsLabel;
	private final Widget indicator;

	private float downloadRate = 0;
	private long lastBytes     = 0;
	/**
	 * -1 means no download sample has been taken yet; the first updateStats call only records a
	 * baseline.
	 */
	private long lastSampleMillis = -1;

	private float totalRate;

	private long pendingBytes  = 0;
	private long pendingMillis = 0;
	/*--------------------
  // 'working' indicator
  --------------------*/

	// dots ("...") count
	private int  dotCount        = 0;
	/**
	 * Zero means the animation is reset, so the next working frame restarts at one dot.
	 */
	private long dotElapsedMillis = 0L;

	/**
	 * The 15x15 indicator sits at (5,5), and the stats label is placed just below it at y 20.
	 */
	public DebugGui()
	{
		this.indicator = new Widget();
		this.indicator.setInsets(0, 0, 0, 0);
		this.indicator.setLocation(5, 5);
		this.indicator.setSize(15, 15);

		this.statsLabel = new Label("");
		this.statsLabel.setColor(Color4.WHITE);
		this.statsLabel.setLocation(5, 20);
		this.add(this.indicator);
		this.add(this.statsLabel);
	}

	/**
	 * Detaches the overlay from its owner UI.
	 */
	final void detach()
	{
		this.owner = null;
	}

	@Override
	public final void update(UI ui, long t)
	{
		this.isVisibleHerited();
	}

	@Override
	protected final void renderGL(UI ui)
	{
		super.renderGL(ui);
		// dotCount is above zero only while GalleryAssets reported working in updateStats.
		if(this.dotCount > 0)
		{
			final int width = this.owner.getGallery3d().scene.getSceneView().getViewport().width;
			final IGLApi api = ui.getSpriteRenderer().getGLApi();

			// The first dot is 10 px in from the viewport's right edge at y 5.
			Vec3 v0 = new Vec3(width - 10, 5, 0f);
			Vec3 hd20 = new Vec3(5, 0f,0f);
			Vec3 vd2 = new Vec3(0, 5,0f);

			IShapeRepresentation[] reps = new IShapeRepresentation[this.dotCount];
			for(int i = 0 ; i < this.dotCount ; i++)
			{
				// Each quad gets a clone of v0, so moving v0 left for the next dot does not shift
				// earlier quads. With a width of 800 and three dots, the x positions are 790, 780
				// and 770.
				reps[i] = new Quad(hd20, vd2, Vec2.ONE).at(v0.clone());
				v0.x -= 10;
			}

			ShapeRenderer.renderShape(api, false, null, reps);
		}
	}

	/*-------------------------------------
  // stats screen (downloads + FPS, etc.)
  -------------------------------------*/

	private void updateStats(final TimerSystem t)
	{
		final long currentMillis   = t.getTimeMillis();
		final long currentBytes    = Cache.get().getNumBytesDownloaded();
		if(this.lastSampleMillis == -1)
		{
			this.lastBytes  = Cache.get().getNumBytesDownloaded();
			this.lastSampleMillis = t.getTimeMillis();
		}
		/*---------------------------------
    // download bandwidth (every 1/4 sec)
    ---------------------------------*/
		else if(currentMillis - this.lastSampleMillis > 250)
		{
			// The rate is in KiB per second. For example, 51200 new bytes over 500 ms gives 50 /
			// 0.5 = 100.
			this.downloadRate = (currentBytes - this.lastBytes) / 1024f / ((currentMillis - this.lastSampleMillis) / 1000f);
			this.lastBytes    = currentBytes;
			this.lastSampleMillis = currentMillis;
		}
		/*----------------
    // 'busy' indicator
    ----------------*/

		this.owner.getGallery3d();
		if(GalleryAssets.getInstance().isWorking2())
		{
			// reset
			if(this.dotElapsedMillis == 0)
				this.dotCount = 1;

			this.dotElapsedMillis += t.getTimePassedMillis();

			if(this.dotElapsedMillis > 1000)
			{
				// Subtracting keeps the overshoot: 1030 ms leaves 30 ms toward the next dot, so
				// the one-second pace does not drift.
				this.dotElapsedMillis -= 1000;

				this.dotCount++;

				// The count cycles 1, 2, 3, 1, and so on.
				if(this.dotCount > 3)
					this.dotCount = 1;
			}
		}
		else
		{
			this.dotElapsedMillis = 0;
			this.dotCount      = 0;
		}
	}

	private static String formatf(final float val)
	{
		// Locale.US fixes the decimal separator as a dot whatever the default locale is.
		return String.format(Locale.US, "%.2f", val);
	}

	private static String formatMegs(final long byteCount)
	{
		// 1048576 is 1024 × 1024 bytes per MiB; for example, 3145728 bytes gives "3.00".
		return formatf(byteCount / 1048576f);
	}

	private String buildStatsText()
	{
		String result = "";
		GalleryAssets.AssetType assetType = GalleryAssets.getInstance().getAssetType();
		if(assetType != GalleryAssets.AssetType.none)
		{
			result += assetType.name() + " error" + "\n";
		}
		// The phase line appears only while the gallery is not yet Loaded.
		if(this.owner.getGallery3d().phase != GalleryScreen.GalleryPhase.Loaded)
		{
			result += this.owner.getGallery3d().phase.name() + "\n";
		}

		Runtime runtime = Runtime.getRuntime();
		// Shows used/total/max heap in MiB; used is total minus free.
		String vmMem = formatMegs(runtime.totalMemory()-runtime.freeMemory())+"/"+formatMegs(runtime.totalMemory())+"/"+formatMegs(runtime.maxMemory());
		String physMem = formatMegs(0)+"/"+formatMegs(0)+" mo";

		BatchProfile profile = BatchProfile.get();
		// Shows batches, indices and vertices from the previous batch profile.
		String batchThreed = profile.getPrevNumBatches()+"/"+profile.getPrevNumIndices()+"/"+profile.getPrevNumVertices();

		final long pendingBytes  = Cache.get().getNumBytesToDownload();
		String lastBytesStr = formatf(this.lastBytes/1024f);
		String downloadRate = formatf(this.downloadRate);
		String pendingBytesStr = formatf(pendingBytes/1024f);


		result +="VmMem="+vmMem + "\n";
		result +="Mem="+physMem + "\n";
		result +="3D="+batchThreed + "\n";
		// The request part is appended only when bytes are still waiting to download.
		result +="DL="+ lastBytesStr +" ko @ "+ downloadRate +" ko/sec"+ ((pendingBytes == 0L) ? "" : " [request: "+ pendingBytesStr + " ko] ")  +"\n";
		result +="FPS="+formatf(this.owner.getGallery3d().scene.getTimer().getFPS())+"\n";

		return result;
	}
}
