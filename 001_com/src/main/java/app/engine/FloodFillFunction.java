package app.engine;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.FixedResolutionFunction;
import com.ixledex.procedural.IExplicitFunction;

/**
 * Keeps the pixels of the source at or above fillThreshold, then grows them into 8-connected
 * neighbours whose source value reaches seedThreshold. Pixels reached by neither pass keep their
 * buffer value.
 */
public final class FloodFillFunction extends FixedResolutionFunction
{
	private IExplicitFunction source;

	private float seedThreshold;
	private float fillThreshold;

	/**
	 * Creates a function that takes a source image and removes any unconnected flood fills.
	 * Essentially filters the image with a connected components algorithm once thresholded. 
	 * 
	 *  NOTE: it uses a recursive depth-first approach to fill each pixel, which does not work
	 *  well for large image sizes. A try-catch guards against a stack overflow error.
	 *
	 * @param	source				source function, must be explicit
	 * @param	seedThreshold		(t) defines the threshold when to stop the flood fill algorithm
	 * @param	fillThreshold		(t2) threshold used to determine if a pixel is a fill or not (t2 >= t )
	 */
	public FloodFillFunction(IExplicitFunction source, float seedThreshold, float fillThreshold)
	{
		super(source.getWidth(), source.getHeight(), 1, source.getLayers(), false, false);
		
		this.source = source;
		this.seedThreshold = seedThreshold;
		this.fillThreshold = fillThreshold;
	}

	@Override
	public final void fillBuffer()
	{
		for(int h = 0; h < layers; ++h)
		{
			float[][] image = fa[h][0];
			for(int y = 0; y < height; ++y)
			{
				for(int x = 0; x < width; ++x)
				{
					float v;
					// The first pass copies only values at or above fillThreshold. Pixels below it
					// are left untouched in the buffer.
					if ((v = source.getExplicit2D(x, y, h)) >= fillThreshold)
					{	
						image[y][x] = v;
					}
				}
			}
		}
		
		// filter
		for(int h = 0; h < layers; ++h)
		{
			float[][] image = fa[h][0];
			for(int y = 0; y < height; ++y)
			{
				for(int x = 0; x < width; ++x)
				{
					// Every nonzero pixel seeds a fill. This includes pixels written by earlier
					// fills in this same pass.
					if (image[y][x] != 0)
					{
						floodFill(image, x, y, x, y, h);
					}
				}
			}
		}
		
		// The reported range is fixed at 0..1. It is not measured from the values written.
		min = 0;
		max = 1;
	}

	private void floodFill(float[][] image, int x, int y, int orgX, int orgY, int l)
	{		
		// only process if we dont loop
		if (y > orgY || (y == orgY && x > orgX))
		{
			return;
		}
		
		int fromY = MathFunc.max(y - 1, 0);
		int toY = MathFunc.min(y + 1, height - 1);
		
		for (int i = fromY; i <= toY; ++i)
		{
			int fromX = MathFunc.max(x - 1, 0);
			int toX = MathFunc.min(x + 1, width - 1);
			for(int j = fromX; j <= toX; ++j)
			{
				// Only zero pixels are tested. A pixel that is already written is never entered
				// again, and this is what ends the recursion.
				if (image[i][j] == 0)
				{
					float v;
					if ((v = source.getExplicit2D(j, i, l)) >= seedThreshold)
					{
						image[i][j] = v;
						
						// A StackOverflowError ends only this branch of the fill. Pixels written
						// so far keep their values.
						try
						{
							floodFill(image, j, i, orgX, orgY, l);
						}
						catch(StackOverflowError e)
						{ }
					}
					else
					{
						image[i][j] = 0;
					}
				}	
			}
		}
	}
}
