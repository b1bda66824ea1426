/*
 * Unit tests for the core utilities, each independent of the others: matrix, quaternion and
 * transform math checked against identities and hand-computed results, text parsing, the Array
 * list, Log output, the expression compiler, and byte stream round trips in both byte orders. Most
 * tests build fresh objects, so no state is shared between them. The one exception is logOutput,
 * which swaps the global System.out and puts it back in a finally block.
 */
package com.ixledex;

import static org.junit.Assert.*;

import com.ixledex.expression.compiler.ExpressionCompiler;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.log.Log;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteOrder;

import org.junit.Test;

public class FoundationTest {
	/**
	 * Packs both vectors into arrays so a single assertion with a 1e-4 tolerance compares all
	 * three components at once.
	 */
	static void assertVec(float x, float y, float z, Vec3 v) {
		assertArrayEquals(new float[] { x, y, z }, new float[] { v.x, v.y, v.z }, 1e-4f);
	}

	@Test
	public void matrixInverse() {
		// The matrix combines a rotation, a non-uniform scale and a translation, so every part of
		// the inverse is exercised.
		Mat4x4 m = new Mat4x4().setRotation(new Quat().setAxisAngle(new Vec3(1, 2, 3), 0.7f)).scale(new Vec3(2, 3, 4));
		m.setTranslationWorld(new Vec3(5, -6, 7));
		Mat4x4 p = new Mat4x4().multiply(m, new Mat4x4().inverse(m));
		assertArrayEquals(Mat4x4.IDENTITY.m, p.m, 1e-5f);
		try {
			// A zero Y scale makes the matrix singular, and inverse is expected to throw
			// ArithmeticException rather than return garbage.
			new Mat4x4().inverse(new Mat4x4().scale(new Vec3(1, 0, 1)));
			fail("singular");
		} catch (ArithmeticException expected) {
		}
	}

	@Test
	public void quaternionSlerp() {
		Quat a = new Quat(), b = new Quat().setAxisAngle(Vec3.AXIS_Z, (float) Math.PI / 2);
		// Halfway from identity to 90 degrees about Z is 45 degrees, so the X axis rotates to (h,
		// h, 0) with h = sqrt(0.5), about 0.7071.
		Vec3 v = new Quat().interpolate(a, b, 0.5f).rotate(new Vec3(), Vec3.AXIS_X);
		float h = (float) Math.sqrt(0.5);
		assertVec(h, h, 0, v);
		// -b is the same rotation: the shorter arc gives the same middle
		Quat nb = new Quat(-b.x, -b.y, -b.z, -b.w);
		assertVec(h, h, 0, new Quat().interpolate(a, nb, 0.5f).rotate(new Vec3(), Vec3.AXIS_X));
	}

	@Test
	public void transformComposeInvert() {
		Transform a = new Transform(), b = new Transform();
		a.setPosition(new Vec3(1, 2, 3)).setRotation(new Quat().setAxisAngle(Vec3.AXIS_Y, 0.5f)).setScale(new Vec3(2, 2, 2));
		b.setPosition(new Vec3(-4, 0, 1)).setRotation(new Quat().setAxisAngle(Vec3.AXIS_X, 1.2f));
		Vec3 p = new Vec3(0.3f, -0.7f, 2);
		// For each scale, applying the composed transform must match applying b then a, and
		// multiplyInverse(ab, b) must strip b off again so that only a's effect remains.
		for (Vec3 s : new Vec3[] { new Vec3(3, 3, 3), new Vec3(1, 2, 3) }) { // uniform, then matrix path
			b.setScale(s);
			Transform ab = new Transform().multiply(a, b);
			Vec3 expect = a.multiply(new Vec3(), b.multiply(new Vec3(), p));
			Vec3 got = ab.multiply(new Vec3(), p);
			assertVec(expect.x, expect.y, expect.z, got);
			Transform back = new Transform().multiplyInverse(ab, b);
			expect = a.multiply(new Vec3(), p);
			assertVec(expect.x, expect.y, expect.z, back.multiply(new Vec3(), p));
		}
	}

	@Test
	public void parsing() {
		assertEquals(2.5f, ParserUtils.parseFloat(" 2.5 "), 0);
		// Leading whitespace and upper case are accepted, but "yes" is not a true value.
		assertTrue(ParserUtils.parseBool("1") && ParserUtils.parseBool(" TRUE") && !ParserUtils.parseBool("yes"));
		assertVec(1, -2, 3.5f, TagUtil.parseVec3("1; -2;3.5"));
		assertArrayEquals(new int[] { 4, 5 }, TagUtil.parseInts("2:4;5"));
		// parseVec3 signals bad text by returning null, both for a non-numeric part and for too
		// few parts, whereas parseInt below throws instead.
		assertNull(TagUtil.parseVec3("1;x;3"));
		assertNull(TagUtil.parseVec3("1;2"));
		try {
			ParserUtils.parseInt("12a");
			fail("malformed");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void arraySortAndStack() {
		Array<String> a = Array.of("d", "b", "c");
		a.add(0, "a");
		a.push("e");
		// After the front insert and the push, sort(null) gives natural String order, and Array
		// compares equal to a java.util.List holding the same elements.
		a.sort(null);
		assertEquals(java.util.List.of("a", "b", "c", "d", "e"), a);
		assertEquals("e", a.pop());
		assertEquals("b", a.remove(1));
		assertEquals(java.util.List.of("a", "c", "d"), a);
		// After pop and remove(1) the size is 3, and the backing array's slot 3 must be null, so
		// removed slots are cleared.
		assertNull(a.fastAccess()[3]);
	}

	@Test
	public void logOutput() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// An autoflushing stream catches Log's output. The expected text "7-x!" plus a line
		// separator shows printf and println add no prefix of their own.
		System.setOut(new PrintStream(buffer, true));
		try {
			Log.printf("%d-%s", 7, "x");
			Log.println("!");
		} finally {
			System.setOut(out);
		}
		assertEquals("7-x!" + System.lineSeparator(), buffer.toString());
	}

	@Test
	public void expressionCompiler() {
		ExpressionCompiler c = new ExpressionCompiler();
		float[] p = { 3, 4 };
		assertEquals(1 + 2 * 3 - 8 / 4f, c.evaluable("1 + 2*3 - 8/4").eval(p), 1e-6f);
		assertEquals(4.2f, c.evaluable("(@0 - @1) / -(2 + @0) + @1").eval(p), 1e-6f);
		assertEquals(3 + 4 * 8 - 2, c.evaluable("@0 + @1 * 2^@0 - 8 / @1").eval(p), 1e-4f);
		// 2^(3^2) = 2^9 = 512, whereas left association would give (2^3)^2 = 64.
		assertEquals(512, c.evaluable("2^@0^2").eval(p), 1e-2f); // right associative
		assertEquals(24, c.evaluable("mult(@0, @1, 2)").eval(p), 0);
		assertEquals(5, c.evaluable("sqrt(@0*@0 + @1*@1)").eval(p), 1e-5f);
		// Compiling the same text twice returns the same object, so evaluables are cached by their
		// source string.
		assertSame(c.evaluable("@0"), c.evaluable("@0"));
		// A dangling operator, an unclosed parenthesis, an unknown function and two adjacent
		// operands must each raise IllegalArgumentException.
		for (String bad : new String[] { "1 +", "(@0", "nofunc(1)", "2 3" }) {
			try {
				c.evaluable(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void byteStreamRoundTrip() throws Exception {
		for (ByteOrder order : new ByteOrder[] { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (IByteOutputStream out = IByteOutputStream.of(bytes, order, 8)) {
				out.writeInt(0x01020304);
				out.writeFloats(new float[] { 1.5f, -2, 3 }, 1, 2);
				out.writeShort((short) -3);
				out.writeDouble(Math.PI);
				out.writeLongs(new long[] { Long.MIN_VALUE, 42 }, 0, 2);
			}
			byte[] b = bytes.toByteArray();
			// The total is 4 (int) + 2 * 4 (floats) + 2 (short) + 8 (double) + 2 * 8 (longs) = 38
			// bytes, so nothing extra is written.
			assertEquals(4 + 8 + 2 + 8 + 16, b.length);
			// The first byte shows the order: 0x01, the most significant byte, comes first in
			// big-endian, and 0x04 comes first in little-endian.
			assertEquals(order == ByteOrder.BIG_ENDIAN ? 1 : 4, b[0]);
			IByteInputStream in = IByteInputStream.of(new ByteArrayInputStream(b), order, 8);
			assertEquals(0x01020304, in.readInt());
			float[] f = new float[2];
			in.readFloats(f, 0, 2);
			assertArrayEquals(new float[] { -2, 3 }, f, 0);
			assertEquals(-3, in.readShort());
			assertEquals(Math.PI, in.readDouble(), 0);
			long[] l = new long[2];
			in.readLongs(l, 0, 2);
			assertArrayEquals(new long[] { Long.MIN_VALUE, 42 }, l);
			// Once every value has been read, nothing may remain in the stream.
			assertEquals(0, in.readFully().length);
		}
	}
}
