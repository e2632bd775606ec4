/*
 * Moves a dragged rope vertex toward a screen point while keeping it in front of or behind the
 * other rope segments it overlaps. adjust_depth gathers the vertices overlapping the dragged one
 * at its current and target screen points. For each target overlap, the matching segment at the
 * current point decides which side the dragged vertex must stay on. The tightest of these give
 * depth limits, which compute_offset_position turns into positions. Depth is measured along the
 * camera ray from the camera, so larger means farther.
 */
package rope;

import java.util.ArrayList;
import java.util.List;

import teddy.CameraInterface;
import teddy.Rope;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;

public class AutoDepthRope
{

	/**
	 * 	Adjust the depth, so that the rope dragged onto a 2D coordinate will not intersect other ropes.
	 * 
	 * 	Returns: the adjusted position in local space.
	 */
	public static Vector3D adjust_depth(Vector2D target_p, Vertex dragged_vertex, List<Rope> ropes, CameraInterface camera, boolean front)
	{
		Vector2D current_p = camera.local_coords_to_screen_coords(dragged_vertex.position);

		// Overlaps at the current point record which side of each nearby rope segment the vertex
		// is on now.
		ArrayList<Vertex> prev_layers = get_layers(current_p, dragged_vertex, ropes, camera);
		ArrayList<Vertex> next_layers = get_layers(target_p, dragged_vertex, ropes, camera);


		// A copy is pruned so the loop below can still walk every target overlap.
		ArrayList<Vertex> updated_next_layers = (ArrayList<Vertex>) next_layers.clone();

		Vertex near_bound = null;
		Vertex far_bound = null;

		for(Vertex v : next_layers)
		{
			// If v's segment overlapped before and was farther than the dragged vertex, the vertex
			// must stay in front of v. Otherwise it must stay behind v. With no match, v sets no
			// limit.
			ArrayList<Vertex> old_layers = find_connected_layers(prev_layers, v);

			for(Vertex old_layer : old_layers)
				if(is_below(old_layer, dragged_vertex, camera)){
					remove_below(v, updated_next_layers, camera);
					// far_bound keeps the nearest vertex the dragged one must stay in front of,
					// near_bound the farthest it must stay behind.
					if(far_bound == null || !is_below(v, far_bound, camera))
						far_bound = v;
				}
				else{
					remove_above(v, updated_next_layers, camera);
					if(near_bound == null || is_below(v, near_bound, camera))
						near_bound = v;
				}
		}

		// Overlaps not removed above have no earlier relation, so front places the vertex ahead of
		// all of them and otherwise behind all of them.
		if(updated_next_layers.size() > 0) {
			if(front)
				far_bound = get_the_nearest_layer(updated_next_layers, camera);
			else
				near_bound = get_the_farthest_layer(updated_next_layers, camera);
		}


		// Screen displacement of the drag, converted to local space and added to the vertex
		// position.
		Vector3D vec = new Vector3D(camera.screen_coords_to_local_coords(current_p), camera.screen_coords_to_local_coords(target_p));
		Vector3D target_position = Vector3D.add(dragged_vertex.position, vec);

		Vector3D near = near_bound == null ? null : compute_offset_position(near_bound, target_p, dragged_vertex.radius, camera, false);
		Vector3D far = far_bound == null ? null : compute_offset_position(far_bound, target_p, dragged_vertex.radius, camera, true);
		

		// Contradictory limits (near deeper than far) give their midpoint; otherwise the target
		// depth is clamped into the allowed range.
		if(near != null && far != null && get_depth(near, camera) > get_depth(far, camera))
			target_position = Vector3D.average(near, far);
		else if(near != null && get_depth(target_position, camera) < get_depth(near, camera))
			target_position = near;
		else if(far != null && get_depth(target_position, camera) > get_depth(far, camera))
			target_position = far;

		return target_position;
	}

	static Vertex get_the_nearest_layer(ArrayList<Vertex> layers, CameraInterface camera){
		Vertex nearest = null;
		// Returns null for an empty list; adjust_depth only calls this on a non-empty one.
		double min = Double.MAX_VALUE;

		for(Vertex v : layers){
			double d = get_depth(v, camera);
			if(d < min){
				min = d;
				nearest = v;
			}
		}
		return nearest;
	}

	static Vertex get_the_farthest_layer(ArrayList<Vertex> layers, CameraInterface camera){
		Vertex farthest = null;
		double max = - Double.MAX_VALUE;
		for(Vertex v : layers){
			double d = get_depth(v, camera);
			if(d > max){
				max = d;
				farthest = v;
			}
		}
		return farthest;
	}

	static ArrayList<Vertex> get_layers(Vector2D p, Vertex dragged_vertex, List<Rope> ropes, CameraInterface camera){
		// Converts local radii to screen distance. If one screen unit maps to 0.01 local, the
		// ratio is 100, so radii summing 0.1 become 10 screen units.
		double local_to_screen_ratio = 1 / camera.screen_coords_to_local_coords(1.0);
		ArrayList<Vertex> layers = new ArrayList<> ();
		for(Rope rope:ropes)
			for(Vertex v:rope.vertices){
				// The dragged vertex's own nearby segment is never treated as an obstacle.
				if(is_connected(v, dragged_vertex))
					continue;

				Vector2D q = camera.local_coords_to_screen_coords(v.position);
				
				if(Vector2D.distance(p, q) < (v.radius + dragged_vertex.radius) * local_to_screen_ratio)
					layers.add(v);
			}
		return layers;
	}
	

	static void remove_below(Vertex v, ArrayList<Vertex> layers, CameraInterface camera)
	{
		// Iterating over a copy avoids modifying the list being iterated. The connected check also
		// drops v's own segment.
		ArrayList<Vertex> original_layers = (ArrayList<Vertex>) layers.clone();
		for(Vertex layer : original_layers)
			if(is_below(layer, v, camera) || is_connected(layer, v))
				layers.remove(layer);
	}

	static void remove_above(Vertex v, ArrayList<Vertex> layers, CameraInterface camera)
	{
		ArrayList<Vertex> original_layers = (ArrayList<Vertex>) layers.clone();
		for(Vertex layer : original_layers)
			if(!is_below(layer, v, camera) || is_connected(layer, v))
				layers.remove(layer);
	}

	public static ArrayList<Vertex> find_connected_layers(ArrayList<Vertex> layers, Vertex v)
	{
		ArrayList<Vertex> connected_layers = new ArrayList<> ();

		for(Vertex layer : layers)
			if(is_connected(layer, v))
				connected_layers.add(layer);

	
		return connected_layers;	
	}

	public static boolean is_connected(Vertex layer, Vertex v){
		// Same rope and at most 5 indices apart: indices 10 and 15 are connected, 10 and 16 are
		// not.
		if(layer.rope != v.rope)
			return false;

		if(Math.abs(layer.index - v.index) > 5)
			return false;

		return true;
	}

	public static boolean is_below(Vertex layer, Vertex v, CameraInterface camera){
		// Equal depth counts as below.
		if(get_depth(layer, camera) >= get_depth(v, camera))
			return true;
		else
			return false;
	}

	public static double get_depth(Vertex v, CameraInterface camera){
		return Vector3D.dot_product(camera.get_camera_lay(null), new Vector3D(camera.get_camera_position(), v.position));
	}

	public static double get_depth(Vector3D v, CameraInterface camera){
		return Vector3D.dot_product(camera.get_camera_lay(null), new Vector3D(camera.get_camera_position(), v));
	}


	/**
	 * 	@param	front	true if the offset should make the depth less, false otherwise.
	 */
	static Vector3D compute_offset_position(Vertex nearest_vertex, Vector2D p, double radius, CameraInterface camera, boolean front)
	{
		Vector3D v = camera.screen_coords_to_local_coords(p);
		Vector3D center = nearest_vertex.position;

		Vector3D v_to_center = new Vector3D(v, center); // = center - v;
		Vector3D camera_vec = camera.get_camera_lay(p);
		camera_vec.normalize_self();

		// Foot of the perpendicular from center to the pencil line(perpendicular to the screen), passing through p.
		Vector3D foot = Vector3D.add(v, Vector3D.multiply(camera_vec, Vector3D.dot_product(camera_vec, v_to_center)));


		double foot_center = Vector3D.distance(center, foot);

		double depth_offset = nearest_vertex.radius + radius;

		// When the spheres reach the ray, the depth where they touch follows from Pythagoras.
		// Radii summing 5 with lateral distance 3 give an offset of 4. Otherwise the full radius
		// sum is used.
		if(depth_offset > foot_center)
			depth_offset = Math.sqrt(depth_offset * depth_offset - foot_center * foot_center);

		Vector3D near = Vector3D.subtract(foot, Vector3D.multiply(camera_vec, depth_offset));
		Vector3D far = Vector3D.add(foot, Vector3D.multiply(camera_vec, depth_offset));

		if(front)
			return near;
		else 
			return far;
	}

}
