package mesh;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import teddy.Vector2D;

/** Rules under a mesh layer flip (job 20) that a click on the shipped scenes does not reach. */
class FlipLayerMeshTest {
	static ArrayList<Vector2D> loop(double... xy) {
		ArrayList<Vector2D> loop = new ArrayList<Vector2D>();
		for (int i = 0; i < xy.length; i += 2) loop.add(new Vector2D(xy[i], xy[i + 1]));
		return loop;
	}

	@Test
	void intersection_keeps_the_holes_of_the_area() {
		// As in a flip, the hole winds the way its boundary does.
		Area square = new Area(loop(0, 0, 10, 0, 10, 10, 0, 10), new ArrayList<>(List.of(loop(4, 4, 6, 4, 6, 6, 4, 6))));
		Area face = new Area(loop(-1, -1, 30, -1, -1, 30), new ArrayList<>());
		ArrayList<Area> areas = CSG4.intersection(face, square);
		assertEquals(1, areas.size());
		assertEquals(1, areas.get(0).holes.size());
		assertEquals(96, areas.get(0).compute_area_size(), 1e-9);
	}

	static Group group(Layer... layers) {
		Group group = new Group(new ArrayList<>(Arrays.asList(layers)));
		group.area_size = 1;
		for (Layer layer : layers) layer.group = group;
		return group;
	}

	@Test
	void search_without_a_consistent_order_finds_none() {
		Layer a = new Layer(), b = new Layer(), e = new Layer(), f = new Layer();
		// e and f each border both a and b, so neither order of e, f agrees with b over a.
		for (Layer[] pair : new Layer[][] { { a, e }, { a, f }, { b, e }, { b, f } }) {
			pair[0].neighbors.add(pair[1]);
			pair[1].neighbors.add(pair[0]);
		}
		Group picked = group(a, b), next = group(e, f);
		picked.neighbors.add(next);
		next.neighbors.add(picked);
		try {
			for (boolean beam : new boolean[] { true, false }) {
				FlipLayerMesh.beam_search = beam;
				assertTrue(FlipLayerMesh.push_back2(a, b, new ArrayList<>(List.of(picked, next)), new ArrayList<>()).isEmpty());
			}
		} finally {
			FlipLayerMesh.beam_search = false;
		}
	}
}
