package com.ixledex.procedural.noise;

import com.ixledex.procedural.util.Interpolator;
import com.ixledex.procedural.util.Randomizer;

/**
 * Gradient (Perlin) noise on an integer lattice, with analytic derivatives. Values lie about in
 * -0.5..0.5.
 */
public final class ImprovedPerlin
{
    /** Lattice permutation, doubled so that p[p[i] + j] needs no wrap. */
    private static final int[] P = new int[512];

    /** Gradients of the 3-D noise: the 12 edge midpoints of a cube. */
    private static final int[][] GRAD3 = {
        {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0},
        {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
        {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}};

    /** Gradients of the 2-D noise. */
    private static final int[][] GRAD2 = {
        {1, 1}, {-1, 1}, {1, -1}, {-1, -1}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    static
    {
        // Fisher-Yates shuffle of 0..255, driven by the LCG so the lattice is the same every run.
        int[] p = new int[256];
        for (int i = 0; i < 256; i++)
            p[i] = i;
        int r = 0x1F2E3D4C;
        for (int i = 255; i > 0; i--)
        {
            r = Randomizer.randomLCG(r);
            int j = (int) ((r & 0xFFFFFFFFL) % (i + 1));
            int t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        for (int i = 0; i < 512; i++)
            P[i] = p[i & 255];
    }

    /** Blending curve between lattice points. */
    private final Interpolator interpolator;

    public ImprovedPerlin(Interpolator interpolator)
    {
        this.interpolator = interpolator;
    }

    private static int wrap(int i, int period)
    {
        int m = ((i % period) + period) % period;
        return m & 255;
    }

    /**
     * Returns the 2-D noise at (x, y) and writes d/dx and d/dy to derivatives[0..1]. The lattice
     * repeats every period cells (at most 256).
     */
    public double noiseWithDerivatives2D(float x, float y, float[] derivatives, int period)
    {
        int xf = (int) Math.floor(x), yf = (int) Math.floor(y);
        float fx = x - xf, fy = y - yf;
        int x0 = wrap(xf, period), x1 = wrap(xf + 1, period);
        int y0 = wrap(yf, period), y1 = wrap(yf + 1, period);

        int[] ga = GRAD2[P[P[x0] + y0] & 7];
        int[] gb = GRAD2[P[P[x1] + y0] & 7];
        int[] gc = GRAD2[P[P[x0] + y1] & 7];
        int[] gd = GRAD2[P[P[x1] + y1] & 7];

        float a = ga[0] * fx + ga[1] * fy;
        float b = gb[0] * (fx - 1) + gb[1] * fy;
        float c = gc[0] * fx + gc[1] * (fy - 1);
        float d = gd[0] * (fx - 1) + gd[1] * (fy - 1);

        float u = interpolator.interpolate(fx), v = interpolator.interpolate(fy);
        float du = interpolator.derivative(fx), dv = interpolator.derivative(fy);

        float k1 = b - a, k2 = c - a, k3 = a - b - c + d;
        float n = a + u * k1 + v * k2 + u * v * k3;

        // derivative of the blended value plus the blended gradients
        float dx = du * (k1 + v * k3)
            + ga[0] + u * (gb[0] - ga[0]) + v * (gc[0] - ga[0]) + u * v * (ga[0] - gb[0] - gc[0] + gd[0]);
        float dy = dv * (k2 + u * k3)
            + ga[1] + u * (gb[1] - ga[1]) + v * (gc[1] - ga[1]) + u * v * (ga[1] - gb[1] - gc[1] + gd[1]);
        derivatives[0] = dx * 0.5f;
        derivatives[1] = dy * 0.5f;
        return n * 0.5;
    }

    /**
     * Returns the 3-D noise at (x, y, z) and writes the three partial derivatives to
     * derivatives[0..2]. The lattice repeats every period cells (at most 256).
     */
    public double noiseWithDerivatives3D(float x, float y, float z, float[] derivatives, int period)
    {
        int xf = (int) Math.floor(x), yf = (int) Math.floor(y), zf = (int) Math.floor(z);
        float fx = x - xf, fy = y - yf, fz = z - zf;
        int[] xi = {wrap(xf, period), wrap(xf + 1, period)};
        int[] yi = {wrap(yf, period), wrap(yf + 1, period)};
        int[] zi = {wrap(zf, period), wrap(zf + 1, period)};

        // values and gradients at the 8 corners, index = i + 2j + 4k
        float[] val = new float[8];
        int[][] g = new int[8][];
        for (int k = 0; k < 2; k++)
            for (int j = 0; j < 2; j++)
                for (int i = 0; i < 2; i++)
                {
                    int c = i + 2 * j + 4 * k;
                    g[c] = GRAD3[P[P[P[xi[i]] + yi[j]] + zi[k]] % 12];
                    val[c] = g[c][0] * (fx - i) + g[c][1] * (fy - j) + g[c][2] * (fz - k);
                }

        float u = interpolator.interpolate(fx), v = interpolator.interpolate(fy), w = interpolator.interpolate(fz);
        float du = interpolator.derivative(fx), dv = interpolator.derivative(fy), dw = interpolator.derivative(fz);

        float n = trilinear(val[0], val[1], val[2], val[3], val[4], val[5], val[6], val[7], u, v, w);
        for (int axis = 0; axis < 3; axis++)
        {
            // blended corner gradients along this axis
            float gs = trilinear(g[0][axis], g[1][axis], g[2][axis], g[3][axis], g[4][axis], g[5][axis], g[6][axis], g[7][axis], u, v, w);
            float s;
            if (axis == 0)
                s = du * (bilinear(val[1], val[3], val[5], val[7], v, w) - bilinear(val[0], val[2], val[4], val[6], v, w));
            else if (axis == 1)
                s = dv * (bilinear(val[2], val[3], val[6], val[7], u, w) - bilinear(val[0], val[1], val[4], val[5], u, w));
            else
                s = dw * (bilinear(val[4], val[5], val[6], val[7], u, v) - bilinear(val[0], val[1], val[2], val[3], u, v));
            derivatives[axis] = (gs + s) * 0.5f;
        }
        return n * 0.5;
    }

    private static float bilinear(float a, float b, float c, float d, float s, float t)
    {
        float ab = a + (b - a) * s;
        float cd = c + (d - c) * s;
        return ab + (cd - ab) * t;
    }

    private static float trilinear(float v000, float v100, float v010, float v110, float v001, float v101, float v011, float v111, float u, float v, float w)
    {
        float z0 = bilinear(v000, v100, v010, v110, u, v);
        float z1 = bilinear(v001, v101, v011, v111, u, v);
        return z0 + (z1 - z0) * w;
    }
}
