/*
 * Pins the geometry conventions that other code relies on: counter-clockwise turns and areas are
 * positive, Edge2D.cross is strict while cross_point takes touching ends, Face orders its corners
 * from its edges, pick ignores screen winding, and resampling keeps the ends at even spacing.
 */
package teddy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GeometryTest{
	static final double EPS = 1e-9;

	static Vector2D v(double x, double y){
		return new Vector2D(x, y);
	}
	@SafeVarargs
	static <T> ArrayList<T> list(T... items){
		return new ArrayList<>(Arrays.asList(items));
	}
	static void assert_at(double x, double y, Vector2D p){
		assertEquals(x, p.x, EPS); assertEquals(y, p.y, EPS);
	}
	/**
	 * Projects local (x, y, z) to screen (sx * x, y); sx = -1 mirrors, flipping a face's winding.
	 */
	static CameraInterface camera(double sx){
		// Face.pick calls only local_coords_to_screen_coords; the other methods return
		// placeholders.
		return new CameraInterface(){
			public Vector2D local_coords_to_screen_coords(Vector3D p){ return v(sx * p.x, p.y); }
			public Vector3D screen_coords_to_local_coords(Vector2D p){ return null; }
			public Vector3D get_camera_lay(Vector2D p){ return null; }
			public boolean front_facing(Vertex v, Vector3D lay){ return false; }
			public Vector3D get_camera_position(){ return null; }
			public double screen_coords_to_local_coords(double length){ return 0; }
		};
	}

	@Test
	void counter_clockwise_turns_and_area_are_positive(){
		assertEquals(1, Loop2D.compute_area(list(v(0, 0), v(1, 0), v(1, 1), v(0, 1))), EPS);
		assertEquals(90, v(1, 0).get_angle180(v(0, 1)), EPS);
		// The cross product of (-1,0) and (1,0) is -0.0; without the +0.0 in get_angle180 this
		// would be -180.
		assertEquals(180, v(-1, 0).get_angle180(v(1, 0)), EPS);
		assertEquals(270, Vector2D.get_angle_360(v(0, 1), v(1, 0)), EPS);
		// p0 first, center second: from center (1,1), east to north is a left turn.
		assertEquals(90, Vector2D.get_angle_360(v(2, 1), v(1, 1), v(1, 2)), EPS);
	}

	@Test
	void segments_cross_strictly_and_meet_at_touching_ends(){
		Vector2D a0 = v(0, 0), a1 = v(2, 2), b0 = v(0, 2), b1 = v(2, 0), t = v(1, 1);
		assertTrue(Edge2D.cross(a0, a1, b0, b1));
		// c0 = -4 and c1 = 4, so s = -4 / -8 = 0.5, halfway along a.
		assert_at(1, 1, Edge2D.cross_point(a0, a1, b0, b1));
		// b0-t ends on a; each order puts the touching end on a different side test.
		assertFalse(Edge2D.cross(a0, a1, b0, t) || Edge2D.cross(b0, t, a0, a1));
		assert_at(1, 1, Edge2D.cross_point(a0, a1, b0, t));
		assert_at(1, 1, Edge2D.cross_point(b0, t, a0, a1));
		// Collinear: c0 = c1 = 0, so cross_point returns null.
		assertFalse(Edge2D.cross(a0, a1, t, v(3, 3)));
		assertNull(Edge2D.cross_point(a0, a1, t, v(3, 3)));
		// Parallel to a: c0 = c1 = 2.
		assertNull(Edge2D.cross_point(a0, a1, v(1, 0), v(3, 2)));
		// a stops at (0.5,0.5): c0 = -4 and c1 = -2 have the same sign.
		assertNull(Edge2D.cross_point(a0, v(0.5, 0.5), b0, b1));
	}

	@Test
	void face_orders_corners_and_registers_on_edge_sides(){
		Vertex a = new Vertex(0, 0, 0), b = new Vertex(1, 0, 0), c = new Vertex(0, 1, 0);
		Vertex d = new Vertex(1, -1, 0);
		Edge ab = new Edge(a, b), bc = new Edge(b, c), ca = new Edge(c, a);
		Edge ad = new Edge(a, d), db = new Edge(d, b);
		Face f0 = new Face(ab, bc, ca);
		Face f1 = new Face(ab, ad, db);
		assertArrayEquals(new Vertex[]{a, b, c}, f0.v);
		// v[0] is b, the corner db shares with ab; ab runs from a to b against the corner order b
		// to a, so f1 is its right face.
		assertArrayEquals(new Vertex[]{b, a, d}, f1.v);
		assertSame(f0, ab.left_face);
		assertSame(f1, ab.right_face);
		assertSame(f0, ca.left_face);
		assertSame(f1, ad.left_face);
	}

	@Test
	void face_pick_works_for_either_screen_winding(){
		Vertex a = new Vertex(0, 0, 0), b = new Vertex(4, 0, 0), c = new Vertex(0, 4, 0);
		Face face = new Face(new Edge(a, b), new Edge(b, c), new Edge(c, a));
		for(double sx : new double[]{1, -1}){
			assertTrue(face.pick(v(sx, 1), camera(sx)));
			// (3,3) lies beyond the edge x + y = 4.
			assertFalse(face.pick(v(3 * sx, 3), camera(sx)));
		}
	}

	@Test
	void resampling_spaces_evenly_and_keeps_ends(){
		ArrayList<Vector2D> open = GeometryUtility.resample_by_length_2D(list(v(0, 0), v(4, 0), v(4, 4)), 2.2);
		// Length 8, and 8 / 2.2 rounds to 4 parts of 2, giving 5 points; the corner falls on the
		// third.
		assertEquals(5, open.size());
		assert_at(0, 0, open.get(0)); assert_at(4, 0, open.get(2));
		assert_at(4, 2, open.get(3)); assert_at(4, 4, open.get(4));

		ArrayList<Vector2D> loop = GeometryUtility.resample_by_length_loop_2D(
			list(v(0, 0), v(10, 0), v(10, 10), v(0, 10)), 5);
		// A perimeter of 40 gives 8 parts, so 9 points with the repeated start, which is then
		// dropped.
		assertEquals(8, loop.size());
		assert_at(0, 0, loop.get(0)); assert_at(0, 5, loop.get(7));

		ArrayList<Vector3D> rope = GeometryUtility.resample_by_length(
			list(new Vector3D(0, 0, 0), new Vector3D(0, 0, 0.1), new Vector3D(0, 0, 1)), 0.3);
		assertEquals(4, rope.size());
		// Length 1 splits into 3 parts; the first target, 1/3, passes the 0.1 segment, so t = (1/3
		// - 0.1) / 0.9 on the second.
		assertEquals(1.0 / 3, rope.get(1).z, EPS);
		assertEquals(1, rope.get(3).z, EPS);
	}
}
