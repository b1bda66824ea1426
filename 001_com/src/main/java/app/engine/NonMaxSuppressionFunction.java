/*
 * Thins an edge magnitude image. An interior pixel keeps its magnitude only if it beats the
 * magnitude interpolated from its neighbours along the gradient on both sides; otherwise it
 * becomes 0. The gradient direction comes from the x and y gradient functions at the same pixel
 * and layer. Border rows and columns are never written.
 */
package app.engine;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.FixedResolutionFunction;
import com.ixledex.procedural.IExplicitFunction;

/**
 * A simple non max suppression filter 
 */
public final class NonMaxSuppressionFunction extends FixedResolutionFunction
{
	private IExplicitFunction magnitude;
	private IExplicitFunction gradientX;
	private IExplicitFunction gradientY;

	public NonMaxSuppressionFunction(IExplicitFunction magnitude, IExplicitFunction gradientX, IExplicitFunction gradientY)
	{
		super(magnitude.getWidth(), magnitude.getHeight(), 1, magnitude.getLayers(), false, false);
		
		this.magnitude = magnitude;
		this.gradientX = gradientX;
		this.gradientY = gradientY;
	}

	@Override
	public final void fillBuffer()
	{
		for(int h = 0; h < layers; ++h)
		{
			float[][] image = fa[h][0];
			for(int y = 1; y < height - 1; ++y)
			{
				for(int x = 1; x < width - 1; ++x)
				{
					float v = magnitude.getExplicit2D(x, y, h);
					float gx = gradientX.getExplicit2D(x, y, h);
					float gy = gradientY.getExplicit2D(x, y, h);
					
					// get sign of x/y gradient components
					int sx = (int)MathFunc.sign(gx);
					int sy = (int)MathFunc.sign(gy);
					
					// get the absolute values
					float ax = MathFunc.abs(gx);
					float ay = MathFunc.abs(gy);
					
					// output value, zero unless this pixel is a local maximum
					float im = 0.0f;
					
					// determine pattern
					if (ax > ay)
					{
						float mx = ax * v;
						float m1 = magnitude.getExplicit2D(x + sx, y, h);
						float m2 = magnitude.getExplicit2D(x + sx, y - sy, h);
						float m3 = magnitude.getExplicit2D(x - sx, y, h);
						float m4 = magnitude.getExplicit2D(x - sx, y + sy, h);
						// The interpolation is scaled by ax so no division is needed. With gx = 2,
						// gy = 1 and v = 5 the test is 10 >= m2 + m1, meaning v must be at least
						// the mean of the axial and diagonal neighbours. Using >= on one side and
						// > on the other tends to keep only one of two equal neighbours.
						if (mx >= ay * m2 + (ax - ay) * m1 && mx > ay * m4 + (ax - ay) * m3)
						{
							// The output is the gradient magnitude v.
							im = v;
						}
					}
					else
					{
						float my = ay * v;
						float m1 = magnitude.getExplicit2D(x, y - sy, h);
						float m2 = magnitude.getExplicit2D(x + sx, y - sy, h);
						float m3 = magnitude.getExplicit2D(x, y + sy, h);
						float m4 = magnitude.getExplicit2D(x - sx, y + sy, h);
						if (my >= ax * m2 + (ay - ax) * m1 && my > ax * m4 + (ay - ax) * m3)
						{
							im = v;
						}
					}
					
					image[y][x] = im;
					
					// min and max widen with every written value, zeros included.
					min = MathFunc.min(min, im);
					max = MathFunc.max(max, im);
				}
			}
		}
	}
}
