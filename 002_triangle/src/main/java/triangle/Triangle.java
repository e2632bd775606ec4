/*
 * Wraps a native triangulation library in Java helpers that turn lists of {x, y} points into flat
 * arrays and turn the native result back into lists. Each helper packs coordinates as x,y pairs
 * and passes per-loop point counts, outer boundary first and holes after. It then splits the
 * returned int array into index triples. The mesh variants call get_new_vertices right after the
 * triangulation call and append those points after the input points.
 */
package triangle;

import java.util.ArrayList;

public class Triangle {
	static {
		// Loading happens once when the class initializes; if the library cannot be found,
		// initialization fails and no method here can run.
		System.loadLibrary("triangle");
	}

	public static native int[] delaunary_triangulation(int n_loops, int n_xys[], double xys[],
			double edge_length);

	public static native double[] get_new_vertices();

	public static ArrayList delaunary_triangulation(ArrayList boundary_vertices) {
		int n = boundary_vertices.size();
		double[] xys = new double[n * 2];
		for (int i = 0; i < n; i++) {
			double[] xy = (double[]) boundary_vertices.get(i);
			xys[i * 2 + 0] = xy[0];
			xys[i * 2 + 1] = xy[1];
		}
		int[] n_xys = { n };
		// Double.MAX_VALUE is passed where the mesh variants pass the caller's edge length.
		int[] triangles = Triangle.delaunary_triangulation(1, n_xys, xys, Double.MAX_VALUE);
		ArrayList faces = new ArrayList();
		// Integer division drops any trailing partial triple; for example, 7 ints yield two faces.
		for (int i = 0; i < triangles.length / 3; i++) {
			int[] face = { triangles[i * 3], triangles[i * 3 + 1], triangles[i * 3 + 2] };
			faces.add(face);
		}
		return faces;
	}

	public static ArrayList[] mesh_generation(ArrayList boundary_vertices, double edge_length) {
		int n = boundary_vertices.size();
		double[] xys = new double[n * 2];
		for (int i = 0; i < n; i++) {
			double[] xy = (double[]) boundary_vertices.get(i);
			xys[i * 2 + 0] = xy[0];
			xys[i * 2 + 1] = xy[1];
		}
		int[] n_xys = { n };
		int[] triangles = Triangle.delaunary_triangulation(1, n_xys, xys, edge_length);
		double[] new_xys = Triangle.get_new_vertices();
		ArrayList faces = new ArrayList();
		for (int i = 0; i < triangles.length / 3; i++) {
			int[] face = { triangles[i * 3], triangles[i * 3 + 1], triangles[i * 3 + 2] };
			faces.add(face);
		}
		ArrayList all_vertices = new ArrayList();
		// Input points keep indices 0 to n-1 in their given order, and added points follow from
		// index n. A 4-point square with 2 added points puts them at indices 4 and 5.
		all_vertices.addAll(boundary_vertices);
		for (int i = 0; i < new_xys.length / 2; i++) {
			double[] v = { new_xys[i * 2], new_xys[i * 2 + 1] };
			all_vertices.add(v);
		}
		return new ArrayList[] { all_vertices, faces };
	}

	public static ArrayList delaunary_triangulation_with_holes(ArrayList<double[]> boundary,
			ArrayList<ArrayList<double[]>> holes) {
		// The count includes the outer boundary. For a 4-point boundary with holes of 3 and 3
		// points, n_xys is {4, 3, 3}, n is 10 and xys holds 20 values.
		int n_loops = 1 + holes.size();
		int[] n_xys = new int[n_loops];
		n_xys[0] = boundary.size();
		for (int i = 0; i < holes.size(); i++) {
			n_xys[1 + i] = holes.get(i).size();
		}
		int n = 0;
		for (int size : n_xys) {
			n += size;
		}
		double[] xys = new double[n * 2];
		// One running index writes each loop's coordinates straight after the previous loop's, in
		// the same order as n_xys.
		int index = 0;
		for (double[] xy : boundary) {
			xys[index++] = xy[0];
			xys[index++] = xy[1];
		}
		for (ArrayList<double[]> hole : holes) {
			for (double[] xy : hole) {
				xys[index++] = xy[0];
				xys[index++] = xy[1];
			}
		}
		int[] triangles = Triangle.delaunary_triangulation(n_loops, n_xys, xys, Double.MAX_VALUE);
		ArrayList faces = new ArrayList();
		for (int i = 0; i < triangles.length / 3; i++) {
			int[] face = { triangles[i * 3], triangles[i * 3 + 1], triangles[i * 3 + 2] };
			faces.add(face);
		}
		return faces;
	}

	public static ArrayList[] mesh_generation_with_holes(ArrayList<double[]> boundary,
			ArrayList<ArrayList<double[]>> holes, double edge_length) {
		int n_loops = 1 + holes.size();
		int[] n_xys = new int[n_loops];
		n_xys[0] = boundary.size();
		for (int i = 0; i < holes.size(); i++) {
			n_xys[1 + i] = holes.get(i).size();
		}
		int n = 0;
		for (int size : n_xys) {
			n += size;
		}
		double[] xys = new double[n * 2];
		int index = 0;
		for (double[] xy : boundary) {
			xys[index++] = xy[0];
			xys[index++] = xy[1];
		}
		for (ArrayList<double[]> hole : holes) {
			for (double[] xy : hole) {
				xys[index++] = xy[0];
				xys[index++] = xy[1];
			}
		}
		int[] triangles = Triangle.delaunary_triangulation(n_loops, n_xys, xys, edge_length);
		double[] new_xys = Triangle.get_new_vertices();
		ArrayList faces = new ArrayList();
		for (int i = 0; i < triangles.length / 3; i++) {
			int[] face = { triangles[i * 3], triangles[i * 3 + 1], triangles[i * 3 + 2] };
			faces.add(face);
		}
		ArrayList all_vertices = new ArrayList();
		// Boundary, then holes in list order, then new points, which matches the order used to
		// pack xys.
		all_vertices.addAll(boundary);
		for (ArrayList<double[]> hole : holes) {
			all_vertices.addAll(hole);
		}
		for (int i = 0; i < new_xys.length / 2; i++) {
			double[] v = { new_xys[i * 2], new_xys[i * 2 + 1] };
			all_vertices.add(v);
		}
		return new ArrayList[] { all_vertices, faces };
	}

	public static void main(String[] args) {
		// A unit square given as four x,y pairs, so one loop of 4 points.
		double[] xys = { 0, 0, 1, 0, 1, 1, 0, 1 };
		// n_xys holds point counts, two coordinates per point
		int[] triangles = Triangle.delaunary_triangulation(1, new int[] { xys.length / 2 }, xys, Double.MAX_VALUE);
		for (int i = 0; i < triangles.length; i++) {
			System.out.println(triangles[i] + "");
		}
	}
}
