package com.ixledex;

import static org.junit.Assert.*;

import com.ixledex.procedural.ConstantParam;
import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.filter.Filter;
import com.ixledex.procedural.filter.Kernel;
import com.ixledex.procedural.modifier.ScaleDomain;
import com.ixledex.procedural.modifier.Transition;
import com.ixledex.procedural.noise.ImprovedPerlin;
import com.ixledex.procedural.noise.Voronoi;
import com.ixledex.procedural.noise.Worley;
import com.ixledex.procedural.util.Interpolator;

import org.junit.Test;

public class ProceduralTest {
	@Test
	public void noise() {
		ImprovedPerlin perlin = new ImprovedPerlin(Interpolator.HERMITE);
		float[] d = new float[2], e = new float[2];
		assertEquals(0, perlin.noiseWithDerivatives2D(3, 7, d, 256), 1e-7); // zero on the lattice
		double v = perlin.noiseWithDerivatives2D(1.3f, 2.6f, d, 4);
		assertEquals(v, perlin.noiseWithDerivatives2D(1.3f - 4, 2.6f + 8, e, 4), 1e-6); // period 4, negative side too
		float h = 1e-3f;
		double dx = (perlin.noiseWithDerivatives2D(1.3f + h, 2.6f, e, 4) - perlin.noiseWithDerivatives2D(1.3f - h, 2.6f, e, 4)) / (2 * h);
		assertEquals(dx, d[0], 2e-2);
		// the cell search floors through zero: no jump at 0
		Voronoi voronoi = new Voronoi(5, 1, Worley.DistanceFunction.EUCLIDIAN, Voronoi.VoronoiType.DISTANCE);
		float at0 = voronoi.get2D(0, 0.3f, 0);
		assertTrue(at0 >= 0);
		assertEquals(at0, voronoi.get2D(-1e-4f, 0.3f, 0), 1e-3f);
		assertEquals(at0, voronoi.get2D(1e-4f, 0.3f, 0), 1e-3f);
	}

	@Test
	public void modifiers() {
		IFunction f = (x, y, z, o) -> x + 10 * y + 100 * z;
		ScaleDomain s = new ScaleDomain(f, ConstantParam.of(2), ConstantParam.of(0));
		assertEquals(6, s.get2D(3, 5, 0), 0); // a factor of 0 collapses y
		assertEquals(406, s.get(3, 5, 4, 0), 0); // built for 2D: z is kept
		Transition t = new Transition(ConstantParam.of(1), ConstantParam.of(3));
		assertEquals(1, t.get2D(0, 0, 0), 1e-6f);
		assertEquals(2 - Math.log(2) / 32, new Transition(ConstantParam.of(2), ConstantParam.of(2)).get2D(0, 0, 0), 1e-5);
	}

	static Filter filter(IFunction f, Kernel k, int radius) {
		return new Filter(f, k, radius, 8, 4, 1);
	}

	@Test
	public void kernelFilters() {
		// a column kernel (DX) slides along x, a row kernel (DY) along y; edges clamp
		Filter dx = filter((x, y, z, o) -> x, Kernel.DX, 0);
		dx.ensureFilled();
		assertArrayEquals(new float[] { .125f, .25f, .25f, .25f, .25f, .25f, .25f, .125f }, dx.fa[0][0][2], 1e-6f);
		Filter dy = filter((x, y, z, o) -> y, Kernel.DY, 0);
		assertEquals(0.5f, dy.getExplicit2D(5, 1, 0), 1e-6f);
		assertEquals(0.25f, dy.getExplicit2D(5, 3, 0), 1e-6f);
		// zero-sum kernel (LAPLACE1) is not divided by zero; a ramp has no curvature
		Filter laplace = filter((x, y, z, o) -> x + y, Kernel.LAPLACE1, 0);
		assertEquals(0, laplace.getExplicit2D(4, 2, 0), 1e-6f);
		// two-pass GAUSSIAN keeps a ramp and a constant
		Filter gauss = filter((x, y, z, o) -> x * 8, Kernel.GAUSSIAN, 2);
		assertEquals(4, gauss.getExplicit2D(4, 1, 0), 1e-5f);
		assertEquals(1, filter(ConstantParam.of(1), Kernel.BOX, 1).getExplicit2D(0, 0, 0), 1e-6f);
		// MEDIAN drops a spike
		Filter median = filter((x, y, z, o) -> Math.round(x * 8) == 3 && Math.round(y * 4) == 2 ? 9 : 1, Kernel.MEDIAN, 1);
		assertEquals(1, median.getExplicit2D(3, 2, 0), 0);
		assertEquals(1, median.max, 0);
	}
}
