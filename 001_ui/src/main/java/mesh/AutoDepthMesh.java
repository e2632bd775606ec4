/*
 * Clamps the 3D target of a dragged vertex in z so it stays on a consistent side of nearby faces.
 * adjust_depth caches each vertex's 2D point and uses get_layers to gather the faces that the
 * vertex's edges cross in 2D at the old and new positions. Faces that share an edge across the two
 * sets pick the near and far bound faces, and the front flag settles faces left unconstrained. The
 * target z is then clamped between the bounds with a fixed 0.025 offset. Depth is the z
 * coordinate, and a larger z counts as below.
 */
package mesh;

import java.util.ArrayList;
import java.util.List;

import teddy.CameraInterface;
import teddy.Edge;
import teddy.Edge2D;
import teddy.Face;
import teddy.Mesh;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;

public class AutoDepthMesh {

	public static Vector3D adjust_depth(Vector2D target_p, Vertex dragged_vertex, List<Mesh> meshes, 
			CameraInterface camera, boolean front){
		// The vertex is sent to screen coordinates and back to local coordinates, and the target
		// screen point is sent to local coordinates; the vector between the two is added to the
		// vertex position to get the 3D target.
		Vector3D vec = new Vector3D(camera.screen_coords_to_local_coords(camera.local_coords_to_screen_coords(dragged_vertex.position)),
				camera.screen_coords_to_local_coords(target_p));
		Vector3D target_position = Vector3D.add(dragged_vertex.position, vec);
		target_p = new Vector2D(target_position.x, target_position.y);


		// get_layers tests crossings on the cached 2D point v.p, so every vertex's p must be
		// refreshed from its current x and y first.
		for(Mesh mesh:meshes){
			for(Vertex v:mesh.vertices){
				v.p = new Vector2D(v.position.x, v.position.y);
			}
		}
		
		Vector2D current_p = new Vector2D(dragged_vertex.position.x, dragged_vertex.position.y);
		ArrayList<Face> prev_layers = get_layers(current_p, dragged_vertex, meshes);
		ArrayList<Face> next_layers = get_layers(target_p, dragged_vertex, meshes);
		ArrayList<Face> updated_next_layers = (ArrayList<Face>) next_layers.clone();
		Face near_bound = null;
		Face far_bound = null;
		
		// A target face that shares an edge with a face crossed before shows which side the vertex
		// was on. If that old face was at or behind the vertex, the new face is a far bound
		// candidate and everything at or behind it is dropped; otherwise it is a near bound
		// candidate and everything in front of it is dropped. far_bound keeps the smallest-depth
		// candidate and near_bound the largest.
		for(Face v : next_layers){
			ArrayList<Face> old_layers = find_connected_layers(prev_layers, v);

			for(Face old_layer:old_layers){
				if(is_below(old_layer, dragged_vertex, camera)){
					remove_below(v, updated_next_layers, camera);
					if(far_bound == null || !is_below(v, far_bound, camera)){
						far_bound = v;
					}
				}
				else{
					remove_above(v, updated_next_layers, camera);
					if(near_bound == null || is_below(v, near_bound, camera)){
						near_bound = v;
					}
				}
			}
		}

		
		// Faces still left have no connected history: with front, the nearest becomes the far
		// bound so the vertex moves in front; otherwise the farthest becomes the near bound.
		if(updated_next_layers.size()>0){
			if(front){
				far_bound = get_the_nearest_layer(updated_next_layers, camera);
			}
			else{
				near_bound = get_the_farthest_layer(updated_next_layers, camera);
			}
		}
		
		// Example: a near face at depth 1.0 gives a near z of 1.025 and a far face at 0.9 gives a
		// far z of 0.875; near exceeds far, so the conflict branch averages them to 0.95.
		Vector3D near = near_bound==null ? null 
				: compute_offset_position(near_bound, target_position, dragged_vertex.radius, camera, false);
		Vector3D far = far_bound==null ? null
				: compute_offset_position(far_bound, target_position, dragged_vertex.radius, camera, true);

		if(near != null && far != null && get_depth(near, camera) > get_depth(far, camera)){
			//the two bounds conflict, so place the vertex halfway between them
			target_position = Vector3D.average(near, far);
		}
		else if(near!= null && get_depth(target_position, camera) < get_depth(near, camera)){
			target_position = near;
		}
		else if(far!= null && get_depth(target_position, camera) > get_depth(far, camera)){
			target_position = far;
		}

		return target_position;
	}


	static Face get_the_nearest_layer(ArrayList<Face> layers, CameraInterface camera){
		double min = Double.MAX_VALUE;
		Face nearest = null;
		for(Face v:layers){
			double d = get_depth(v, camera);
			if(d < min){
				min = d;
				nearest = v;
			}
		}
		return nearest;
	}

	static Face get_the_farthest_layer(ArrayList<Face> layers, CameraInterface camera){
		double max = -Double.MAX_VALUE;
		Face farthest = null;
		for(Face v:layers){
			double d = get_depth(v, camera);
			if(d > max){
				max = d;
				farthest = v;
			}
		}
		return farthest;
	}



	/**
	 * The search radius is twice the first edge's length, so the vertex needs at least one edge,
	 * and faces whose first corner lies beyond it in 3D are skipped. Face edges that share an
	 * endpoint with a vertex edge are ignored, and each face is added once.
	 */
	static ArrayList<Face> get_layers(Vector2D p, Vertex dragged_vertex, List<Mesh> meshes){
		double r = dragged_vertex.edges.get(0).length() * 2;
		double r2 = r*r;
		ArrayList<Face> layers = new ArrayList<Face>();
		for(Mesh mesh:meshes){
			for(Face face:mesh.faces){
				if(Vector3D.distance_squared(face.v[0].position, dragged_vertex.position) > r2){
					continue;
				}

				for(Edge edge:dragged_vertex.edges){
					for(Edge face_edge : face.edges){
						if(edge.start == face_edge.start || edge.start == face_edge.end
								||edge.end == face_edge.start || edge.end == face_edge.end){
							continue;
						}
						Vertex v = edge.get_opposite_vertex(dragged_vertex);
						if (Edge2D.cross(p, v.p, face_edge.start.p, face_edge.end.p)){
							if(!layers.contains(face)){
								layers.add(face);
							}
						}
					}
				}
			}
		}
		return layers;

	}


	static void remove_below(Face v, ArrayList<Face> layers, CameraInterface camera){
		// Iterates a clone so removals are safe; v itself is removed too, since it shares its own
		// edges.
		ArrayList<Face> original_layers = (ArrayList<Face>) layers.clone();
		for(Face layer:original_layers){
			if(is_below(layer, v, camera) || is_connected(layer, v)){
				layers.remove(layer);
			}
		}
	}

	static void remove_above(Face v, ArrayList<Face> layers, CameraInterface camera){
		ArrayList<Face> original_layers = (ArrayList<Face>) layers.clone();
		for(Face layer:original_layers){
			if(!is_below(layer, v, camera) || is_connected(layer, v)){
				layers.remove(layer);
			}
		}
	}

	public static ArrayList<Face> find_connected_layers(ArrayList<Face> layers, Face v){
		ArrayList<Face> connected_layers = new ArrayList<Face>();
		for(Face layer:layers){
			if(is_connected(layer, v)){
				connected_layers.add(layer);
			}
		}
		return connected_layers;
	}


	public static boolean is_connected(Face face, Face other){
		for(Edge edge:face.edges){
			for(Edge other_edge:other.edges){
				if(edge == other_edge){
					return true;
				}
			}
		}
		return false;
	}


	public static boolean is_connected(Face face, Vertex v){
		for(Vertex face_v : face.v){
			if(v == face_v){
				return true;
			}
		}
		return false;
	}

	public static boolean is_below(Face layer, Vertex v, CameraInterface camera){
		if(get_depth(layer, camera)>= get_depth(v, camera)){
			return true;	
		}	
		else{
			return false;
		}
	}

	public static boolean is_below(Face layer, Face v, CameraInterface camera){
		if(get_depth(layer, camera)>= get_depth(v, camera)){
			return true;	
		}	
		else{
			return false;
		}
	}


	public static double get_depth(Face face, CameraInterface  camera){
		return (get_depth(face.v[0], camera) + get_depth(face.v[1], camera) + get_depth(face.v[2], camera)) / 3;
	}

	public static double get_depth(Vertex v, CameraInterface camera){return v.position.z;}
	public static double get_depth(Vector3D v, CameraInterface camera){return v.z;}



	static Vector3D compute_offset_position(Face face, Vector3D v, double radius, CameraInterface camera, boolean front){
		v = new Vector3D(v);
		double depth = get_depth(face, camera);
		if(front){
			depth -= 0.025;
		}
		else{
			depth += 0.025;
		}
		set_depth(v, depth, camera);
		return v;
	}

	static void set_depth(Vector3D v, double target_depth, CameraInterface camera){
		v.z = target_depth;
	}


}
