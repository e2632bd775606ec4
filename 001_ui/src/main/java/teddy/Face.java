package teddy;

import java.util.ArrayList;

/**
 * Triangle of a Mesh. v[0], v[1], v[2] wind counter-clockwise around normal, and edges[i] joins
 * v[i] and v[(i+1)%3]. An edge running from v[i] to v[(i+1)%3] has this face as its left_face;
 * one running the other way has it as its right_face.
 */
public class Face{
	public Vertex[] v = new Vertex[3];
	public Edge[] edges = new Edge[3];
	public Vector3D normal = new Vector3D();
	public int index;
	public boolean disposed;
	public ArrayList<Face> above_faces = new ArrayList<>();
	public ArrayList<Face> below_faces = new ArrayList<>();
	public Matrix33 U = Matrix33.GetIdentity();

	/**
	 * An empty face for get_duplicated; the caller fills edges and then calls set_v.
	 */
	Face(){}
	/**
	 * Consecutive edges must share a vertex. The face registers itself on each edge as left_face
	 * or right_face according to the edge's direction.
	 */
	public Face(Edge e0, Edge e1, Edge e2){
		edges[0] = e0; edges[1] = e1; edges[2] = e2;
		set_v();
		for(int i = 0; i < 3; i++){
			if(edges[i].start == v[i] && edges[i].end == v[(i + 1) % 3]){
				edges[i].left_face = this;
			}
			else{
				edges[i].right_face = this;
			}
		}
	}
	/**
	 * Re-derives the corners from the edges: v[i] is the vertex edges[i] shares with the edge
	 * before it.
	 */
	public void set_v(){
		v[0] = edges[2].get_common_vertex(edges[0]);
		v[1] = edges[0].get_common_vertex(edges[1]);
		v[2] = edges[1].get_common_vertex(edges[2]);
	}
	/**
	 * Unit normal of (v1 - v0) x (v2 - v0).
	 */
	public void set_normal(){
		normal = Vector3D.cross_product(new Vector3D(v[0], v[1]), new Vector3D(v[0], v[2]));
		normal.normalize_self();
	}
	/**
	 * The copy keeps index and a copy of the normal, but has no edges, corners or layers.
	 */
	public Face get_duplicated(){
		Face new_face = new Face();
		new_face.index = index;
		new_face.normal = new Vector3D(normal);
		return new_face;
	}
	public Vertex get_opposite_vertex(Edge edge){
		for(int i = 0; i < 3; i++){
			if(!edge.contains(v[i])) return v[i];
		}
		return null;
	}
	public Edge get_opposite_edge(Vertex vertex){
		for(int i = 0; i < 3; i++){
			if(!edges[i].contains(vertex)) return edges[i];
		}
		return null;
	}
	/**
	 * True when p lies inside the projected triangle or on its border, whichever way it winds on
	 * screen.
	 */
	public boolean pick(Vector2D p, CameraInterface camera){
		Vector2D[] q = new Vector2D[3];
		for(int i = 0; i < 3; i++){
			q[i] = camera.local_coords_to_screen_coords(v[i].position);
		}
		boolean has_positive = false, has_negative = false;
		for(int i = 0; i < 3; i++){
			double c = Vector2D.cross_product(new Vector2D(q[i], q[(i + 1) % 3]), new Vector2D(q[i], p));
			if(c > 0) has_positive = true;
			if(c < 0) has_negative = true;
		}
		return !(has_positive && has_negative);
	}
	/**
	 * The corner whose screen projection is closest to p.
	 */
	public Vertex get_nearest_vertex(Vector2D p, CameraInterface camera){
		Vertex nearest = null;
		double min = Double.MAX_VALUE;
		for(int i = 0; i < 3; i++){
			double d = Vector2D.distance(p, camera.local_coords_to_screen_coords(v[i].position));
			if(d < min){
				min = d;
				nearest = v[i];
			}
		}
		return nearest;
	}
}
