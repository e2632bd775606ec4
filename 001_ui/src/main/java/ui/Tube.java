/*
 * Builds and refreshes a triangle-mesh tube around a polyline of Vector3 points. setTubeITA gives
 * each segment two rings of `steps` vertices, one at its start and one at its end. Normals are
 * averaged where consecutive segments meet, and everything goes into one vertex array: segment
 * bands, then joint bands, then two cap centres, with indices to match. The ring arrays are stored
 * per IndexedTriangleArray in static maps. updateTubeITA must follow on the same array with the
 * same number of points; it reuses the stored rings and recomputes only positions and normals.
 */
package ui;

import java.util.HashMap;
import java.util.List;

import scenegraph.IndexedTriangleArray;
import scenegraph.Vector3;
import scenegraph.Vertex3d;

public class Tube {
	/**
	 * Stored ring arrays are sized by this value, so changing it after a tube is built breaks
	 * updateTubeITA for that tube.
	 */
	static int steps = 8; // radial segments
	static double RADIUS = 1.0;

	/**
	 * Needs at least two points; with one point the vertex count (n-1)*steps*2 + (n-2)*steps*2 + 2
	 * comes out negative.
	 */
	static IndexedTriangleArray setTubeITA(List/*<Vector3>*/ points,
					       double radius, IndexedTriangleArray tubeITA) {
		RADIUS = radius;

		Vertex3d[][] rings0 = new Vertex3d[points.size()][steps];
		Vertex3d[][] rings1 = new Vertex3d[points.size()][steps];
		// y_vec starts as +z and is carried from segment to segment, so each ring frame is derived
		// from the previous one and consecutive rings stay aligned.
		Vector3 y_vec = new Vector3(0, 0, 1);

		for(int i = 0; i < points.size() - 1; i++) {
			Vector3 p0 = (Vector3) points.get(i);
			Vector3 p1 = (Vector3) points.get(i + 1);
			Vector3 vec = Vector3.subtract(p1, p0);
			// x = y × dir and then y = dir × x give two axes perpendicular to the segment, with
			// the new y as close as possible to the previous one.
			Vector3 x_vec = Vector3.crossProduct(y_vec, vec);
			y_vec = Vector3.crossProduct(vec, x_vec);
			x_vec = Vector3.normalizeV(x_vec);
			y_vec = Vector3.normalizeV(y_vec);

			for(int j = 0; j < steps; j++) {
				// Evenly spaced around the circle. For example, with steps = 8, j = 2 gives π/2,
				// so radius_vec equals y_vec.
				double angle = Math.PI * 2 * j / steps;
				Vector3 radius_vec =
						Vector3.add(Vector3.multiply(x_vec, Math.cos(angle)),
									Vector3.multiply(y_vec, Math.sin(angle)));

				// rings0[i] sits around the segment start and rings1[i] around its end. Both use
				// the same offsets, so each band is a straight cylinder; row n-1 of each array
				// stays unused.
				rings0[i][j] = new Vertex3d(7);
				rings0[i][j].position.set(Vector3.add(p0, Vector3.multiply(radius_vec, RADIUS)));
				rings0[i][j].normal.set(radius_vec);

				rings1[i][j] = new Vertex3d(7);
				rings1[i][j].position.set(Vector3.add(p1, Vector3.multiply(radius_vec, RADIUS)));
				rings1[i][j].normal.set(radius_vec);
			}
		}

		//average_neighbors
		for(int i = 0; i < points.size() - 2; i++) {
			for(int j = 0; j < steps; j++) {
				Vector3 normal =
						Vector3.multiply(
							Vector3.add(rings1[i][j].normal,
										rings0[i + 1][j].normal),
							0.5);
				normal = Vector3.normalizeV(normal);
				rings1[i][j].normal.set(normal);
				rings0[i + 1][j].normal.set(normal);
			}
		}

		// Vertex slots are (n-1)*steps*2 for segment bands, (n-2)*steps*2 for joint bands, and 2
		// cap centres; for n = 3 and steps = 8 that is 32+16+2 = 50. Indices add steps*6 for both
		// caps: 96+48+48 = 192.
		Vertex3d[] vertices =
				new Vertex3d[(points.size() - 1) * steps * 2 + (points.size() - 2) *
				steps * 2 +
				2];
		int[] indices =
				new int[(points.size() - 1) * steps * 6 + (points.size() -
				2) * steps * 6 + steps * 6];
		//copy_vertices&indices_for_latitudinal_triangle_strips
		for(int i = 0; i < points.size() - 1; i++) {
			for(int j = 0; j < steps; j++) {
				vertices[i * steps * 2 + j] = rings0[i][j];
				vertices[
						i * steps * 2 + steps +
						j] = rings1[i][j];

				// With a the slot in the start ring and b the matching slot in the end ring, quad
				// j is split into triangles (a, a+1, b+1) and (b+1, b, a). (j+1)%steps wraps j = 7
				// back to 0 when steps = 8.
				indices[
						i * steps * 6 + j * 6 + 0] = i * steps * 2 + j;
				indices[
						i * steps * 6 + j * 6 + 1] = i * steps * 2 +
						(j + 1) %
						steps;
				indices[
						i * steps * 6 + j * 6 + 2] = i * steps * 2 +
						steps + (j + 1) % steps;

				indices[
						i * steps * 6 + j * 6 + 3] = i * steps * 2 +
						steps + (j + 1) % steps;
				indices[
						i * steps * 6 + j * 6 + 4] = i * steps * 2 +
						steps +
						j;
				indices[
						i * steps * 6 + j * 6 + 5] = i * steps * 2 + j;
			}
		}
		int offset_v = (points.size() - 1) * steps * 2;
		int offset_i = (points.size() - 1) * steps * 6;
		for(int i = 0; i < points.size() - 2; i++) {
			for(int j = 0; j < steps; j++) {
				// Joint bands reuse the same Vertex3d objects as the neighbouring segments' end
				// and start rings. Because the two rings share a centre but differ in frame, this
				// band covers the wedge left open at a bend.
				vertices[
						offset_v + i * steps * 2 +
						j] = rings1[i][j];
				vertices[
						offset_v + i * steps * 2 +
						steps + j] = rings0[i + 1][j];

				indices[
						offset_i + i * steps * 6 +
						j * 6 + 0] = offset_v + i * steps * 2 + j;
				indices[
						offset_i + i * steps * 6 +
						j * 6 + 1] = offset_v + i * steps * 2 +
						(j + 1) % steps;
				indices[
						offset_i + i * steps * 6 +
						j * 6 + 2] = offset_v + i * steps * 2 + steps +
						(j + 1) %
						steps;

				indices[
						offset_i + i * steps * 6 +
						j * 6 + 3] = offset_v + i * steps * 2 + steps +
						(j + 1) %
						steps;
				indices[
						offset_i + i * steps * 6 +
						j * 6 + 4] = offset_v + i * steps * 2 + steps +
						j;
				indices[
						offset_i + i * steps * 6 +
						j * 6 + 5] = offset_v + i * steps * 2 + j;
			}
		}
		offset_v = (points.size() - 1) * steps * 2 + (points.size() - 2) *
		    steps * 2;
		offset_i = (points.size() - 1) * steps * 6 + (points.size() - 2) *
		    steps * 6;
		Vector3 p0 = (Vector3) points.get(0);
		Vector3 p1 =
			(Vector3) points.get(points.size() - 1);
		vertices[
				offset_v] = new Vertex3d(7);
		vertices[
				offset_v +
				0].position.set(p0);
		// Cap normals point outward along the first and last segment and are not normalized.
		vertices[
				offset_v +
				0].normal.set(Vector3.subtract(p0, (Vector3) points.get(1)));
		vertices[
				offset_v +
				1] = new Vertex3d(7);
		vertices[
				offset_v +
				1].position.set(p1);
		vertices[
				offset_v +
				1].normal.set(Vector3.subtract(p1, (Vector3) points.get(points.size() - 2)));
		// The start cap fans from its centre over the first ring, slots 0..steps-1, in the order
		// centre, i+1, i. The end cap fans over the last segment's end ring, which starts at
		// (n-1)*steps*2 - steps; for n = 3 and steps = 8 that is 24.
		for(int i = 0; i < steps; i++) {
			indices[offset_i + i * 3 + 0] = offset_v + 0;
			indices[offset_i + i * 3 + 2] = i;
			indices[offset_i + i * 3 + 1] = (i + 1) % steps;
			indices[offset_i + steps *
					3 + i * 3 + 0] =
					offset_v + 1;
			indices[offset_i + steps *
					3 + i * 3 + 1] = (points.size() - 1) *
					steps * 2 - steps + i;
			indices[offset_i + steps *
					3 + i * 3 + 2] = (points.size() - 1) *
					steps * 2 - steps + (i + 1) % steps;
		}

		tubeITA.setVertices(vertices);
		tubeITA.setIndices(indices);

		// Entries are keyed by the array object and are never removed, so each tube built keeps
		// its rings reachable.
		hashmap_rings0.put(tubeITA, rings0);
		hashmap_rings1.put(tubeITA, rings1);
		return tubeITA;
	}
	static HashMap<IndexedTriangleArray, Vertex3d[][]> hashmap_rings0 = new HashMap<>();
	static HashMap<IndexedTriangleArray, Vertex3d[][]> hashmap_rings1 = new HashMap<>();
	/**
	 * tubeITA must have come from setTubeITA with the same point count and steps; otherwise the
	 * ring lookup returns null or an index runs out of range. Indices are not rewritten.
	 */
	static void updateTubeITA(List/*<Vector3>*/ points,
							  double radius, IndexedTriangleArray tubeITA) {
		RADIUS = radius;

		Vertex3d[][] rings0 = hashmap_rings0.get(tubeITA);
		Vertex3d[][] rings1 = hashmap_rings1.get(tubeITA);
		Vector3 y_vec = new Vector3(0, 0, 1);

		for(int i = 0; i < points.size() - 1; i++) {
			Vector3 p0 = (Vector3) points.get(i);
			Vector3 p1 = (Vector3) points.get(i + 1);
			Vector3 vec = Vector3.subtract(p1, p0);
			Vector3 x_vec = Vector3.crossProduct(y_vec, vec);
			y_vec = Vector3.crossProduct(vec, x_vec);
			x_vec = Vector3.normalizeV(x_vec);
			y_vec = Vector3.normalizeV(y_vec);

			for(int j = 0; j < steps; j++) {
				double angle = Math.PI * 2 * j / steps;
				Vector3 radius_vec =
						Vector3.add(Vector3.multiply(x_vec, Math.cos(angle)),
									Vector3.multiply(y_vec, Math.sin(angle)));

				rings0[i][j].position.set(Vector3.add(p0, Vector3.multiply(radius_vec, RADIUS)));
				rings0[i][j].normal.set(radius_vec);

				rings1[i][j].position.set(Vector3.add(p1, Vector3.multiply(radius_vec, RADIUS)));
				rings1[i][j].normal.set(radius_vec);
			}
		}

		//average_neighbors
		for(int i = 0; i < points.size() - 2; i++) {
			for(int j = 0; j < steps; j++) {
				Vector3 normal =
						Vector3.multiply(
							Vector3.add(rings1[i][j].normal,
										rings0[i + 1][j].normal),
							0.5);
				normal = Vector3.normalizeV(normal);
				rings1[i][j].normal.set(normal);
				rings0[i + 1][j].normal.set(normal);
			}
		}

		// The same ring objects are put back into the existing array, so their updated positions
		// and normals take effect in place.
		Vertex3d[] vertices = tubeITA.getVertices();
		//copy_vertices_for_latitudinal_triangle_strips
		for(int i = 0; i < points.size() - 1; i++) {
			for(int j = 0; j < steps; j++) {
				vertices[i * steps * 2 + j] = rings0[i][j];
				vertices[
						i * steps * 2 + steps +
						j] = rings1[i][j];
			}
		}
		int offset_v = (points.size() - 1) * steps * 2;
		int offset_i = (points.size() - 1) * steps * 6;
		for(int i = 0; i < points.size() - 2; i++) {
			for(int j = 0; j < steps; j++) {
				vertices[
						offset_v + i * steps * 2 +
						j] = rings1[i][j];
				vertices[
						offset_v + i * steps * 2 +
						steps + j] = rings0[i + 1][j];
			}
		}
		offset_v = (points.size() - 1) * steps * 2 + (points.size() - 2) *
		    steps * 2;
		offset_i = (points.size() - 1) * steps * 6 + (points.size() - 2) *
		    steps * 6;
		Vector3 p0 = (Vector3) points.get(0);
		Vector3 p1 =
			(Vector3) points.get(points.size() - 1);
		// Fresh cap-centre vertices replace the previous ones on every update.
		vertices[
				offset_v] = new Vertex3d(7);
		vertices[
				offset_v +
				0].position.set(p0);
		vertices[
				offset_v +
				0].normal.set(Vector3.subtract(p0, (Vector3) points.get(1)));
		vertices[
				offset_v +
				1] = new Vertex3d(7);
		vertices[
				offset_v +
				1].position.set(p1);
		vertices[
				offset_v +
				1].normal.set(Vector3.subtract(p1, (Vector3) points.get(points.size() - 2)));

		tubeITA.setVertices(vertices);
	}
}
