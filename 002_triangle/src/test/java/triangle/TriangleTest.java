/*
 * Tests Triangle's static triangulation and meshing calls on small polygons given as flat x, y
 * coordinate lists. The helpers turn coordinates into point lists, then check that every face uses
 * valid indices, winds counter-clockwise and adds up to the expected area.
 * Triangle.get_new_vertices() is read right after a triangulation call and compared with the
 * vertices that call added, so the order of the calls matters.
 */
package triangle;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TriangleTest {

	/**
	 * Pairs consecutive arguments into points: loop(0, 0, 10, 0) gives [0, 0] and [10, 0]; an odd
	 * count throws at xys[i + 1].
	 */
	static ArrayList<double[]> loop(double... xys) {
		ArrayList<double[]> points = new ArrayList<>();
		for (int i = 0; i < xys.length; i += 2) {
			points.add(new double[] { xys[i], xys[i + 1] });
		}
		return points;
	}

	/** Twice the signed area of the triangle (positive when counter-clockwise). */
	static double area2(List<?> vertices, int[] face) {
		double[] a = (double[]) vertices.get(face[0]);
		double[] b = (double[]) vertices.get(face[1]);
		double[] c = (double[]) vertices.get(face[2]);
		// Cross product of b - a and c - a: for (0, 0), (1, 0), (0, 1) it is 1 * 1 - 0 * 0 = 1,
		// twice the area 0.5.
		return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
	}

	/** Checks every face is a counter-clockwise triangle on valid indices; returns the total area. */
	static double checkedArea(List<?> vertices, List<?> faces) {
		double sum = 0;
		for (Object o : faces) {
			int[] face = (int[]) o;
			for (int i : face) {
				assertTrue(i >= 0 && i < vertices.size(), "index " + i);
			}
			double a2 = area2(vertices, face);
			// Requiring a strictly positive value also rejects zero-area faces.
			assertTrue(a2 > 0, "triangle not counter-clockwise");
			sum += a2 / 2;
		}
		return sum;
	}

	@Test
	void meshGenerationOfSquare() {
		ArrayList<double[]> square = loop(0, 0, 10, 0, 10, 10, 0, 10);
		double length = 1.5;
		ArrayList[] mesh = Triangle.mesh_generation(square, length);
		ArrayList vertices = mesh[0], faces = mesh[1];
		for (int i = 0; i < square.size(); i++) {
			// The input points must keep the first indices, with the added vertices after them.
			assertArrayEquals(square.get(i), (double[]) vertices.get(i));
		}
		assertTrue(vertices.size() > square.size(), "no vertices added");
		// The new vertices come back as flat x, y pairs, so half the length is the count added.
		assertEquals(vertices.size() - square.size(), Triangle.get_new_vertices().length / 2);
		assertEquals(100, checkedArea(vertices, faces), 1e-9);
		for (Object o : faces) {
			int[] f = (int[]) o;
			for (int i = 0; i < 3; i++) {
				double[] a = (double[]) vertices.get(f[i]), b = (double[]) vertices.get(f[(i + 1) % 3]);
				// The 1% slack allows for rounding in edges of exactly the target length.
				assertTrue(Math.hypot(a[0] - b[0], a[1] - b[1]) <= length * 1.01, "edge too long");
			}
		}
	}

	@Test
	void holesAreLeftEmpty() {
		ArrayList<double[]> outer = loop(0, 0, 10, 0, 10, 10, 0, 10);
		ArrayList<ArrayList<double[]>> holes = new ArrayList<>();
		holes.add(loop(3, 3, 3, 7, 7, 7, 7, 3));
		ArrayList<double[]> all = new ArrayList<>(outer);
		all.addAll(holes.get(0));
		ArrayList faces = Triangle.delaunary_triangulation_with_holes(outer, holes);
		assertEquals(0, Triangle.get_new_vertices().length);
		assertEquals(8, faces.size());
		// 10 x 10 outer square minus the 4 x 4 hole is 84; the hole points follow the outer ones
		// in all, matching the face indices.
		assertEquals(100 - 16, checkedArea(all, faces), 1e-9);

		ArrayList[] mesh = Triangle.mesh_generation_with_holes(outer, holes, 1.0);
		assertTrue(mesh[0].size() > all.size(), "no vertices added");
		assertEquals(100 - 16, checkedArea(mesh[0], mesh[1]), 1e-9);
		for (Object o : mesh[1]) {
			int[] f = (int[]) o;
			double x = 0, y = 0;
			for (int i : f) {
				x += ((double[]) mesh[0].get(i))[0] / 3;
				y += ((double[]) mesh[0].get(i))[1] / 3;
			}
			// No triangle's centroid may lie strictly inside the hole.
			assertFalse(x > 3 && x < 7 && y > 3 && y < 7, "triangle in the hole");
		}
	}

	@Test
	void degenerateLoopsDoNotCrash() {
		// A figure eight: its two segments crossing at (1, 1) add that point as index 4.
		ArrayList<double[]> eight = loop(0, 0, 2, 2, 2, 0, 0, 2);
		ArrayList faces = Triangle.delaunary_triangulation(eight);
		assertArrayEquals(new double[] { 1, 1 }, Triangle.get_new_vertices());
		// Appended so that index 4 resolves in checkedArea.
		eight.add(new double[] { 1, 1 });
		assertEquals(2, faces.size());
		// Each lobe, such as (0, 0), (1, 1), (0, 2), has base 2 and height 1, so area 1, giving 2
		// in total.
		assertEquals(2, checkedArea(eight, faces), 1e-12);

		// Repeated points (consecutive, and the first again at the end) stay unused.
		ArrayList<double[]> square = loop(0, 0, 1, 0, 1, 0, 1, 1, 0, 1, 0, 0);
		faces = Triangle.delaunary_triangulation(square);
		assertEquals(2, faces.size());
		assertEquals(1, checkedArea(square, faces), 1e-12);
		for (Object o : faces) {
			for (int i : (int[]) o) {
				// Indices 2 and 5 repeat (1, 0) and (0, 0).
				assertTrue(i != 2 && i != 5, "repeated point used");
			}
		}
	}

	@Test
	void mainPrintsTheUnitSquaresTwoTriangles() {
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(printed));
		try {
			Triangle.main(new String[0]);
		} finally {
			// Restoring in finally keeps System.out from staying captured if main throws.
			System.setOut(out);
		}
		// Expects six integers: the vertex indices of two triangles.
		String[] indices = printed.toString().trim().split("\\s+");
		assertEquals(6, indices.length);
		ArrayList<int[]> faces = new ArrayList<>();
		for (int i = 0; i < 6; i += 3) {
			faces.add(new int[] { Integer.parseInt(indices[i]), Integer.parseInt(indices[i + 1]), Integer.parseInt(indices[i + 2]) });
		}
		assertEquals(1, checkedArea(loop(0, 0, 1, 0, 1, 1, 0, 1), faces), 1e-12);
	}
}
