/*
 * Reorders the stacking of rope parts that overlap on screen so that the clicked top part goes
 * beneath the one under it, then moves the affected rope vertices in depth to match. Each rope
 * vertex becomes a Layer, and layers that overlap on screen but are not rope neighbors are
 * collected into Groups. Each Group's layers are ordered front to back by camera depth. For the
 * clicked group, push_back2 enumerates per-group layer orders that are consistent across
 * neighboring groups and keeps the lowest-scoring combinations.
 * adjust_layer_depth_by_least_squares then turns each chosen order into depths, which set_depth
 * writes back along the camera ray.
 */
package rope;

import VisualNumerics.math.DoubleMatrix;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import teddy.CameraInterface;
import teddy.Permutation;
import teddy.Rope;
import teddy.Util;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;

public class FlipLayerRope {
	/**
	 * Expects every vertex radius in local units; the method rewrites v.p, v.layer and vertex
	 * positions as side effects, and nothing is returned.
	 */
	public static void flip_layer(
			Vector2D click_p,
			ArrayList<Rope> ropes,
			CameraInterface camera) {
		// Caches each vertex's screen position in v.p, which the contour step below reads.
		for(Rope rope : ropes) {
			for(Vertex v : rope.vertices) {
				v.p = camera.local_coords_to_screen_coords(v.position);
			}
		}
		// Gives screen pixels per local unit, so a local radius r covers r * ratio pixels.
		double local_to_screen_ratio = 1.0/ camera.screen_coords_to_local_coords(1.0);
		// --------------------------------
		// make contours from ropes
		// --------------------------------
		ArrayList<ArrayList<Vector2D>> loops = new ArrayList<ArrayList<Vector2D>>();
		for(Rope rope : ropes) {
			int n = rope.vertices.size();
			Vector2D[] side0 = new Vector2D[n];
			Vector2D[] side1 = new Vector2D[n];
			// Offsets each vertex perpendicular to the chord from its previous to its next vertex.
			// At an end, that chord runs from the end vertex itself to its single neighbor.
			for(int i=0; i<rope.vertices.size(); i++) {
				Vector2D p0 = (i == 0     ? rope.vertices.get(0  ).p : rope.vertices.get(i-1).p);
				Vector2D p1 =                                          rope.vertices.get(i  ).p;
				Vector2D p2 = (i == n - 1 ? rope.vertices.get(n-1).p : rope.vertices.get(i+1).p);
				// The 0.9 shrinks the outline slightly inside the true rope width.
				double r = rope.vertices.get(i).radius * local_to_screen_ratio * 0.9;
				Vector2D vec = new Vector2D(p0, p2);
				vec = Vector2D.rotate90(vec);
				vec.normalize_self();
				vec.multiply_self(r);
				side0[i] = Vector2D.add     (p1, vec);
				side1[i] = Vector2D.subtract(p1, vec);
			}
			// Walks side0 forward and side1 backward, so the points form one closed outline around
			// the rope.
			ArrayList<Vector2D> loop = new ArrayList<Vector2D>();
			for(int i=0; i<n; i++) {
				loop.add(side0[i]);
			}
			for(int i=0; i<n; i++) {
				loop.add(side1[n - i - 1]);
			}
			loops.add(loop);
		}
		// --------------------------------
		// make layers from vertices
		// --------------------------------
		ArrayList<Layer> all_layers = new ArrayList<Layer>();
		// Indices follow rope order across all ropes; the group-growing step relies on them to
		// build each layer set only in increasing order.
		int index = 0;
		for(Rope rope : ropes) {
			for(Vertex v : rope.vertices) {
				Layer layer = new Layer(v);
				layer.index = index++;
				v.layer = layer;
				all_layers.add(layer);
			}
		}
		ArrayList<Layer[]> neighbor_layer_pairs = new ArrayList<Layer[]>();
		ArrayList<Layer[]> vertex_pairs_on_fold = new ArrayList<Layer[]>();
		for(Rope rope : ropes) {
			// Consecutive vertices are both neighbors and fold partners. The i/i+2 pairs below are
			// neighbors only, so a layer never counts as overlapping the vertex two steps along
			// its own rope.
			for(int i=0; i<rope.vertices.size()-1; i++) {
				Layer[] pair = {
						(Layer)rope.vertices.get(i  ).layer,
						(Layer)rope.vertices.get(i+1).layer};
				neighbor_layer_pairs.add(pair);
				vertex_pairs_on_fold.add(pair);
			}
			for(int i=0; i<rope.vertices.size()-2; i++) {
				Layer[] pair = {
						(Layer)rope.vertices.get(i  ).layer,
						(Layer)rope.vertices.get(i+2).layer};
				neighbor_layer_pairs.add(pair);
			}
		}
		for(Layer[] pair : neighbor_layer_pairs) {
			pair[0].neighbors.add(pair[1]);
			pair[1].neighbors.add(pair[0]);
		}
		// --------------------------------
		// find overlapping layers
		// --------------------------------
		ArrayList<Group> all_groups = new ArrayList<Group>();
		for(int i=0; i<all_layers.size()-1; i++) {
			Layer layer0 = all_layers.get(i);
			Vector2D p0 = camera.local_coords_to_screen_coords(layer0.v.position);
			for(int j=i+1; j<all_layers.size(); j++) {
				Layer layer1 = all_layers.get(j);
				if(!layer0.neighbors.contains(layer1)) {
					Vector2D p1 = camera.local_coords_to_screen_coords(layer1.v.position);
					// Overlap means the screen centers are closer than 0.8 of the summed screen
					// radii, with neighbors excluded.
					if(Vector2D.distance(p0, p1) < (layer0.v.radius + layer1.v.radius) * local_to_screen_ratio * 0.8) {
						Group group = new Group();
						group.layers.add(layer0);
						group.layers.add(layer1);
						all_groups.add(group);
						layer0.overlaps.add(layer1);
						layer1.overlaps.add(layer0);
					}
				}
			}
		}
		// --------------------------------
		// find overlapping groups
		// --------------------------------
		ArrayList<Group> queue = new ArrayList<Group>();
		queue.addAll(all_groups);
		// Each group taken from the queue is extended by every layer that overlaps all of its
		// members and has a higher index. The extended groups are appended to all_groups but not
		// re-queued.
		while(queue.size() > 0) {
			Group group = queue.get(0);
			queue.remove(0);
			ArrayList<Layer> intersection = new ArrayList<Layer>();
			for(Layer layer : group.layers) {
				if(intersection.size() == 0) {
					for(Layer l : layer.overlaps) {
						// The index > layer.index filter keeps the same set from being produced in
						// several orders.
						if(l.index > layer.index) {
							intersection.add(l);
						}
					}
				} else {
					ArrayList<Layer> _intersection = new ArrayList<Layer>();
					for(Layer l : layer.overlaps) {
						if(l.index > layer.index &&
								intersection.contains(l)) {
							_intersection.add(l);
						}
					}
					intersection = _intersection;
				}
			}
			for(Layer new_layer : intersection) {
				Group new_group = new Group();
				new_group.layers.addAll(group.layers);
				new_group.layers.add(new_layer);
				all_groups.add(new_group);
			}
		}
		// remove groups contained in a later group
		HashSet<Group> deleted = new HashSet<Group>();
		// A group is dropped when every one of its layers also lies in some later group. Extended
		// groups are appended after their sources, so the smaller subsets are the ones removed.
		for(int i=0; i<all_groups.size()-1; i++) {
			Group group0 = all_groups.get(i);
			for(int j=i+1; j<all_groups.size(); j++) {
				Group group1 = all_groups.get(j);
				if(first_is_sub_graph_of_second(group0.layers, group1.layers)) {
					deleted.add(group0);
					break;
				}
			}
		}
		for(Group group : deleted) {
			all_groups.remove(group);
		}
		// --------------------------------
		// compute neighborhoods
		// --------------------------------
		for(int i=0; i<all_groups.size()-1; i++) {
			Group group0 = all_groups.get(i);
			for(int j=i+1; j<all_groups.size(); j++) {
				Group group1 = all_groups.get(j);
				for(Layer layer0 : group0.layers) {
					boolean flag = false;
					for(Layer layer1 : group1.layers) {
						if(layer0.neighbors.contains(layer1) ||
								layer0 == layer1) {
							group0.neighbors.add(group1);
							group1.neighbors.add(group0);
							flag = true;
							break;
						}
					}
					if(flag) {
						break;
					}
				}
			}
		}
		// --------------------------------
		// sort layers
		// --------------------------------
		{
			for(Group group : all_groups) {
				// Orders layers by ascending get_depth, so index 0 is the layer nearest the camera
				// along its view direction.
				group.layers = Util.sort(group.layers, new Comparator() {
					@Override
					public int compare(Object layer0, Object layer1) {
						double d0 = get_depth(((Layer)layer0).v.position, camera);
						double d1 = get_depth(((Layer)layer1).v.position, camera);
						if(d0 < d1) {
							return -1;
						} else if(d0 > d1) {
							return 1;
						} else {
							return 0;
						}
					}
				});
			}
		}
		for(Group group : all_groups) {
			System.out.println("group " + group + " " + group.layers);
			System.out.println("      " + group.neighbors);
		}
		for(Layer layer : all_layers) {
			System.out.println("layer " + layer + " " + layer.neighbors);
		}
		// --------------------------------
		// interaction
		// --------------------------------
		Group picked_group = pick_group(click_p, all_groups, camera);
		if(picked_group != null) {
			ArrayList<Layer> layers = picked_group.layers;
			if(layers.size() >= 2) {
				// After the depth sort, layers 0 and 1 are the top layer and the one directly
				// beneath it; the goal is to swap their order.
				Layer picked_layer = layers.get(0);
				Layer below_layer = layers.get(1);
				ArrayList<PermutatedGroups> best_permutatedgroups = push_back2(picked_layer, below_layer, picked_group, all_groups, vertex_pairs_on_fold);
				for(PermutatedGroups permutatedgroups : best_permutatedgroups) {
					ArrayList<Group> affected_groups = new ArrayList<Group>();
					ArrayList<Layer> affected_layers = new ArrayList<Layer>();
					// Installs the chosen layer order for each group before depths are solved,
					// because the solver reads group.layers.
					for(Group group : permutatedgroups.hashmap.keySet()) {
						affected_groups.add(group);
						group.layers = permutatedgroups.hashmap.get(group).layers;
						for(Layer layer : group.layers) {
							if(!affected_layers.contains(layer)) {
								affected_layers.add(layer);
							}
						}
					}
					// Only rope-neighbor pairs with both ends affected become smoothness rows, so
					// the system's columns stay limited to affected layers.
					ArrayList<Layer[]> affected_neighbor_layer_pairs = new ArrayList<Layer[]>();
					for(Layer[] pair : neighbor_layer_pairs) {
						if(affected_layers.contains(pair[0]) &&
								affected_layers.contains(pair[1])) {
							affected_neighbor_layer_pairs.add(pair);
						}
					}
					adjust_layer_depth_by_least_squares(
							affected_groups,
							affected_layers,
							affected_neighbor_layer_pairs,
							camera);
					for(Layer layer : affected_layers) {
						set_depth(layer.v, layer.depth, camera);
					}
				}
			}
		}
	}
	/**
	 * Builds an overdetermined system with one column per layer and solves it in the least-squares
	 * sense through the normal equations AᵀA x = Aᵀb. The results are written into layer.depth.
	 */
	static void adjust_layer_depth_by_least_squares(
			ArrayList<Group> all_groups,
			ArrayList<Layer> all_layers,
			ArrayList<Layer[]> neighbor_layer_pairs,
			CameraInterface camera) {
		int count = 0;
		for(Group group : all_groups) {
			count += group.layers.size();
		}
		for(Layer[] pair : neighbor_layer_pairs) {
			count ++;
		}
		// Overwrites layer.index with the column number; the overlap indices assigned earlier are
		// no longer valid after this.
		for(int i=0; i<all_layers.size(); i++) {
			Layer layer = all_layers.get(i);
			layer.index = i;
		}
		double[][] A = new double[count][all_layers.size()];
		double[] B = new double[count];
		double w = 1.0;
		count = 0;
		// Each consecutive pair in a group asks for the later layer to be 0.08 deeper, at weight
		// 1. The group's last layer is weakly pinned to 0 (weight 1e-5) so the system has a unique
		// solution. Example [a,b,c]: about a=0, b=0.08, c=0.16.
		for(Group group : all_groups) {
			w = 1.0;
			for(int i=0; i<group.layers.size()-1; i++) {
				Layer layer0 = group.layers.get(i);
				Layer layer1 = group.layers.get(i+1);
				A[count][layer0.index] = -1.0 * w;
				A[count][layer1.index] =  1.0 * w;
				B[count] = 0.08 * w;
				count ++;
			}
			w = 0.00001;
			A[count][group.layers.get(group.layers.size()-1).index] = 1.0 * w;
			B[count] = 0.0 * w;
			count ++;
		}
		// Rope neighbors are softly pulled to equal depth (weight 0.001), which drags uninvolved
		// parts of the rope along smoothly.
		w = 0.001;
		for(Layer[] pair : neighbor_layer_pairs) {
			A[count][pair[0].index] = +1.0 * w;
			A[count][pair[1].index] = -1.0 * w;
			B[count] = 0.0 * w;
			count ++;
		}
		double[][] ATA = DoubleMatrix.multiply(DoubleMatrix.transpose(A), A);
		double[] ATB = DoubleMatrix.multiply(DoubleMatrix.transpose(A), B);
		double[] x = null;
		try {
			x = DoubleMatrix.solve(ATA, ATB);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Shifts the solution so the deepest layer sits at 0. In the [a,b,c] example, this gives
		// -0.16, -0.08 and 0.
		double max = -Double.MAX_VALUE;
		for(double d : x) {
			if(d > max) {
				max = d;
			}
		}
		for(int i=0; i<all_layers.size(); i++) {
			Layer layer = all_layers.get(i);
			layer.depth = x[i] - max;
		}
	}
	/**
	 * Checks by membership only, so an empty list0 always yields true.
	 */
	static boolean first_is_sub_graph_of_second(
			ArrayList list0,
			ArrayList list1) {
		for(Object item : list0) {
			if(!list1.contains(item)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns the first group, in list order, whose every layer disc contains the click.
	 */
	static Group pick_group(
			Vector2D click_p,
			ArrayList<Group> all_groups,
			CameraInterface camera) {
		for(Group group : all_groups) {
			boolean picked = true;
			for(Layer layer : group.layers) {
				if(!pick_layer(click_p, layer, camera)) {
					picked = false;
					break;
				}
			}
			if(picked) {
				return group;
			}
		}
		return null;
	}
	static boolean pick_layer(
			Vector2D click_p,
			Layer layer,
			CameraInterface camera) {
		// The test radius is the full screen radius, unlike the 0.9 and 0.8 factors used above.
		double local_to_screen_ratio = 1.0 / camera.screen_coords_to_local_coords(1.0);
		Vector2D p = camera.local_coords_to_screen_coords(layer.v.position);
		if(Vector2D.distance(click_p, p) < layer.v.radius * local_to_screen_ratio) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Depth is the signed distance from the camera position along the camera direction vector.
	 */
	static double get_depth(Vector3D v, CameraInterface camera) {
		Vector3D normal = camera.get_camera_lay(null);
		Vector3D vec = new Vector3D(camera.get_camera_position(), v);
		return Vector3D.dot_product(normal, vec);
	}
	static void set_depth(Vertex v, double target_depth, CameraInterface camera) {
		// The +4 offset turns the solver's range, which is at most 0, into positive depths. A
		// layer solved at -0.08 ends up at depth 3.92.
		target_depth += 4;
		Vector3D normal = camera.get_camera_lay(null);
		Vector3D vec = new Vector3D(camera.get_camera_position(), v.position);
		double current_depth = Vector3D.dot_product(normal, vec);
		double delta_depth = target_depth - current_depth;
		// Moves the vertex only along the camera direction, so its screen position stays where it
		// was.
		v.position.add_self(Vector3D.multiply(normal, delta_depth));
	}
	/**
	 * Returns every combination of per-group orders that ties for the lowest score, or an empty
	 * list when no consistent combination exists.
	 */
	static ArrayList<PermutatedGroups> push_back2(
			Layer picked_layer,
			Layer below_layer,
			Group picked_group,
			ArrayList<Group> all_groups,
			ArrayList<Layer[]> vertex_pairs_on_fold) {
		// Computes permutations only for groups connected to the picked group through neighbor
		// groups of two or more layers.
		ArrayList<Group> nearby_groups = sort(all_groups, picked_group);
		for(Group group : nearby_groups) {
			group.permutations = collect_valid_permutations(group, vertex_pairs_on_fold);
		}
		{ // keep only permutations of the picked group in which below_layer
		  // is above picked_layer
			ArrayList<PermutatedLayers> updated_permutations = new ArrayList<PermutatedLayers>();
			// first_is_above_second(p, below, picked) holds when below_layer comes before
			// picked_layer, meaning the two are swapped relative to the current order.
			for(PermutatedLayers permutation : picked_group.permutations) {
				if(first_is_above_second(permutation, below_layer, picked_layer)) {
					updated_permutations.add(permutation);
				}
			}
			picked_group.permutations = updated_permutations;
		}
		// -----------------------------------------
		// select combinations of group permutations
		// -----------------------------------------
		ArrayList<PermutatedGroups> all_permutatedgroups = new ArrayList<PermutatedGroups>();
		// Starts from one empty combination that propagate extends group by group.
		all_permutatedgroups.add(new PermutatedGroups());
		all_permutatedgroups = propagate(nearby_groups, 0, all_permutatedgroups);
		all_permutatedgroups = Util.sort(all_permutatedgroups, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				double _a = ((PermutatedGroups)o1).score;
				double _b = ((PermutatedGroups)o2).score;
				if(_a < _b) {
					return -1;
				} else if(_a > _b) {
					return  1;
				} else {
					return  0;
				}
			}
		});
		if(all_permutatedgroups.isEmpty()) {
			return all_permutatedgroups;
		}
		// Scores come from PermutatedGroups.concatenate; ties with the minimum are all kept and
		// applied in turn by the caller.
		PermutatedGroups first_permutatedgroups = all_permutatedgroups.get(0);
		ArrayList<PermutatedGroups> best_permutatedgroups = new ArrayList<PermutatedGroups>();
		for(PermutatedGroups permutatedgroups : all_permutatedgroups) {
			if(permutatedgroups.score == first_permutatedgroups.score) {
				best_permutatedgroups.add(permutatedgroups);
			}
		}
		return best_permutatedgroups;
	}
	/**
	 * Does a breadth-first walk from the given group. The start group is included whatever its
	 * size, while reached groups need at least two layers.
	 */
	static ArrayList<Group> sort(
			ArrayList<Group> all_groups,
			Group group) {
		ArrayList<Group> sorted = new ArrayList<Group>();
		ArrayList<Group> queue = new ArrayList<Group>();
		queue.add(group);
		while(queue.size() > 0) {
			Group g = queue.get(0);
			queue.remove(0);
			if(sorted.contains(g)) {
				continue;
			}
			sorted.add(g);
			for(Group n : g.neighbors) {
				if(n.layers.size() >= 2 && !sorted.contains(n)) {
					queue.add(n);
				}
			}
		}
		return sorted;
	}
	/**
	 * Keeps only the orders from Permutation.get_sorted_permutations that pass the fold test, and
	 * carries over each order's score.
	 */
	static ArrayList<PermutatedLayers> collect_valid_permutations(
			Group group,
			ArrayList<Layer[]> vertex_pairs_on_fold) {
		ArrayList<PermutatedLayers> permutations = new ArrayList<PermutatedLayers>();
		ArrayList<Permutation> _permutations = Permutation.get_sorted_permutations(group.layers);
		for(Permutation _permutation : _permutations) {
			if(is_valid(_permutation.list, vertex_pairs_on_fold)) {
				permutations.add(new PermutatedLayers(group, _permutation.list, _permutation.score));
			}
		}
		return permutations;
	}
	static boolean is_valid(
			ArrayList permutation,
			ArrayList<Layer[]> vertex_pairs_on_fold) {
		// layers joined by a fold must not have another layer between them
		for(int i=0; i<permutation.size()-2; i++) {
			Layer l0 = (Layer)permutation.get(i);
			for(int j=i+2; j<permutation.size(); j++) {
				Layer l1 = (Layer)permutation.get(j);
				if(connected_by_fold(l0, l1, vertex_pairs_on_fold)) {
					return false;
				}
			}
		}
		return true;
	}
	static boolean connected_by_fold(
			Layer v0,
			Layer v1,
			ArrayList<Layer[]> vertex_pairs_on_fold) {
		for(Layer[] pair : vertex_pairs_on_fold) {
			if((v0 == pair[0] && v1 == pair[1]) ||
					(v0 == pair[1] && v1 == pair[0])) {
				return true;
			}
		}
		return false;
	}
	/**
	 * index only tests for size here, so a call starting at 0 always runs the loop once over all
	 * groups. A group with no permutations empties the result.
	 */
	static ArrayList<PermutatedGroups> propagate(
			ArrayList<Group> nearby_groups,
			int index,
			ArrayList<PermutatedGroups> all_permutatedgroups) {
		if(index == nearby_groups.size()) {
			return all_permutatedgroups;
		} else {
			for(int i=0; i<nearby_groups.size(); i++) {
				ArrayList<PermutatedGroups> new_all_permutatedgroups = new ArrayList<PermutatedGroups>();
				Group group = nearby_groups.get(i);
				for(PermutatedGroups permutatedgroups : all_permutatedgroups) {
					for(PermutatedLayers permutation : group.permutations) {
						// A group's order is accepted only if it agrees with the order already
						// chosen for every neighboring group in the combination.
						if(is_valid(permutatedgroups, permutation)) {
							PermutatedGroups next_permutatedgroups = PermutatedGroups.concatenate(permutatedgroups, group, permutation);
							new_all_permutatedgroups.add(next_permutatedgroups);
						}
					}
				}
				all_permutatedgroups = new_all_permutatedgroups;
			}
			return all_permutatedgroups;
		}
	}
	static boolean first_is_above_second(
			PermutatedLayers permutation,
			Layer layer0,
			Layer layer1) {
		int index0 = permutation.layers.indexOf(layer0);
		int index1 = permutation.layers.indexOf(layer1);
		// A missing layer gives true, so groups that lack either layer impose no constraint.
		if(index0 != -1 && index1 != -1) {
			if(index1 > index0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	static boolean is_valid(
			PermutatedGroups permutation_set,
			PermutatedLayers group_permutation) {
		for(Group group : permutation_set.hashmap.keySet()) {
			if(group.neighbors.contains(group_permutation.group) &&
					!is_consistent(permutation_set.hashmap.get(group), group_permutation)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Two orders conflict when a pair in one is reversed in the other, matching layers by identity
	 * or rope adjacency. For example, [x,y] against [y,x] fails because x matches below1 and y
	 * matches above1.
	 */
	static boolean is_consistent(
			PermutatedLayers permutation0,
			PermutatedLayers permutation1) {
		for(int i=0; i<permutation0.layers.size()-1; i++) {
			Layer above_layer0 = permutation0.layers.get(i);
			for(int j=i+1; j<permutation0.layers.size(); j++) {
				Layer below_layer0 = permutation0.layers.get(j);
				for(int ii=0; ii<permutation1.layers.size()-1; ii++) {
					Layer above_layer1 = permutation1.layers.get(ii);
					for(int jj=ii+1; jj<permutation1.layers.size(); jj++) {
						Layer below_layer1 = permutation1.layers.get(jj);
						if((above_layer0.neighbors.contains(below_layer1) || above_layer0 == below_layer1) &&
								(below_layer0.neighbors.contains(above_layer1) || below_layer0 == above_layer1)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
}
