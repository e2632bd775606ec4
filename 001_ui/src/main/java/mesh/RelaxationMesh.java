/*
 * Runs a damped, velocity-based relaxation that pulls each mesh toward its original shape while
 * pushing overlapping parts apart. Each iteration, shape matching of edge stencils (or of single
 * faces) yields goal positions. Their per-vertex average becomes a force, to which gravity,
 * vertex–face separation, boundary-edge separation and a pull back from positive z are added.
 * Integration then moves every non-fixed vertex. All stages talk through the per-vertex fields
 * goal_position, count, force and velocity, so their order within an iteration matters. The static
 * flags soft_fold, depth_only and draggedMesh change how matching and integration behave.
 */
package mesh;

import java.util.ArrayList;

import teddy.Edge;
import teddy.Face;
import teddy.Mesh;
import teddy.ShapeMatch;
import teddy.Vector3D;
import teddy.Vertex;

public class RelaxationMesh {
	/**
	 * When true, integration updates only z and leaves x and y alone. While draggedMesh is set,
	 * relax overwrites it for each mesh.
	 */
	public static boolean depth_only=false;
	/**
	 * When true, an edge whose two faces have normal z of opposite sign is matched face by face
	 * instead of as one four-vertex stencil.
	 */
	public static boolean soft_fold=false;
	public static void relax(ArrayList<Mesh> meshes, int iterations) {
		for (int it=0;it<iterations;it++) {
			for (Mesh mesh : meshes) {
				for (Vertex v : mesh.vertices) {
					// Goals and counts are sums over all edges touching a vertex, so they must
					// start at zero every iteration.
					v.goal_position.x=0;
					v.goal_position.y=0;
					v.goal_position.z=0;
					v.count=0;
				}
				for (Face face : mesh.faces) {
					// Normals are refreshed from current positions because the fold test,
					// distance() and the boundary push vectors all read them later in this
					// iteration.
					face.set_normal();
				}
			}

			if (true) {
				
				for (Mesh mesh : meshes) {
					for (Edge edge : mesh.edges) {
						// Boundary edges have no second face, so they have no four-vertex stencil
						// to match.
						if (edge.left_face==null||edge.right_face==null) {
							continue;
						}
						// A negative product means one face normal points toward +z and the other
						// toward −z.
						if (soft_fold&&edge.left_face.normal.z*edge.right_face.normal.z<0) {
							shape_match_face(edge.left_face);
							shape_match_face(edge.right_face);
							continue;
						}
						// Stencil order is start, end, the left face's opposite vertex, then the
						// right face's opposite vertex. ShapeMatch returns goals g in the same
						// order.
						Vector3D[] x = new Vector3D[4];
						Vector3D[] x0 = new Vector3D[4];
						x[0]=edge.start.position;
						x0[0]=edge.start.original_position;
						x[1]=edge.end.position;
						x0[1]=edge.end.original_position;
						x[2]=edge.left_face.get_opposite_vertex(edge).position;
						x0[2]=edge.left_face.get_opposite_vertex(edge).original_position;
						x[3]=edge.right_face.get_opposite_vertex(edge).position;
						x0[3]=edge.right_face.get_opposite_vertex(edge).original_position;

						Vector3D[] g = ShapeMatch.shape_match(x,x0,edge.U);
						
						edge.start.goal_position.add_self(g[0]);
						edge.start.count++;
						
						edge.end.goal_position.add_self(g[1]);
						edge.end.count++;
						
						edge.left_face.get_opposite_vertex(edge).goal_position.add_self(g[2]);
						edge.left_face.get_opposite_vertex(edge).count++;

						edge.right_face.get_opposite_vertex(edge).goal_position.add_self(g[3]);
						edge.right_face.get_opposite_vertex(edge).count++;

					}
				}
			}
			
			// Force is set, not added, to the gap divided by 2, which also discards last
			// iteration's forces. For example, a goal x of 1.0 and a position x of 0.6 give a
			// force of 0.2.
			double goal_weight=2;
			
			for (Mesh mesh : meshes) {
				for (Vertex v : mesh.vertices) {
					// Averaging turns the summed goals into a mean. A vertex touched by six
					// stencils gets the mean of six goal positions.
					v.goal_position.x/=v.count;
					v.goal_position.y/=v.count;
					v.goal_position.z/=v.count;
					v.force.x=(v.goal_position.x-v.position.x)/goal_weight;
					v.force.y=(v.goal_position.y-v.position.y)/goal_weight;
					v.force.z=(v.goal_position.z-v.position.z)/goal_weight;
				}
			}
			
			
			Vector3D gravity = new Vector3D(0,0,0.0005);
			for (Mesh mesh : meshes) {
				for (Vertex v : mesh.vertices) {
					v.force.add_self(gravity);
				}
			}
			
			// if below other meshes...
			double h=0.05;
			// Every vertex is tested against every face of every mesh, its own mesh included.
			// Faces that contain the vertex are skipped.
			for (Mesh mesh : meshes) {
				for (Vertex v : mesh.vertices) {
					for (Mesh mesh1 : meshes) {
						for (Face face : mesh1.faces) {
							if (face.v[0]==v||face.v[1]==v||face.v[2]==v) {
								continue;
							}
							double d = distance(v, face);
							// distance() returns 10000 when the vertex is outside the triangle, so
							// only vertices above or below the triangle and within h of its plane
							// react. For example, d=0.02 becomes 0.03: the vertex moves +0.03
							// along the normal and each face corner moves −0.01.
							if (Math.abs(d)<h) {
								if (d>0)
									d=h-d;
								else
									d=-h-d;
								
								v.force.add_self(Vector3D.multiply(face.normal,d));
								face.v[0].force.add_self(Vector3D.multiply(face.normal,-d/3.0));
								face.v[1].force.add_self(Vector3D.multiply(face.normal,-d/3.0));
								face.v[2].force.add_self(Vector3D.multiply(face.normal,-d/3.0));
							}
							
						}
					}
				}
			}
			if (true) {
				double h2=0.02;
				for (Mesh mesh0 : meshes) {
					for (Edge edge0 : mesh0.boundary_edges) {
						// This is a cheap xy-only prefilter. Midpoints must lie within √8 (about
						// 2.83) edge0 lengths before the exact segment distance is computed.
						double max_dist2=edge0.length()*edge0.length()*4*2;
						double x0 = (edge0.start.position.x+edge0.end.position.x)/2;
						double y0 = (edge0.start.position.y+edge0.end.position.y)/2;
						for (Mesh mesh1 : meshes) {
							for (Edge edge1 : mesh1.boundary_edges) {
								// Boundary edges that share a vertex as end/start are skipped,
								// since their distance is zero.
								if (edge0.end==edge1.start||edge0.start==edge1.end)
									continue;
								double x1 = (edge1.start.position.x+edge1.end.position.x)/2;
								double y1 = (edge1.start.position.y+edge1.end.position.y)/2;
								if ((x1-x0)*(x1-x0)+(y1-y0)*(y1-y0)<=max_dist2) {
									Vector3D[] v01 = nearest_points(edge0,edge1);
									double d = Vector3D.distance(v01[0], v01[1]);
									if (d<h2) {
										d=h2-d;
										Vector3D out_vec0;
										// The vector lies in the face plane, perpendicular to the
										// edge. The edge direction is reversed for a left face
										// versus a right face, so both cases are oriented the same
										// way relative to the face that owns the edge.
										if (edge0.left_face==null) {
											out_vec0=Vector3D.cross_product(edge0.right_face.normal, new Vector3D(edge0.start.position,edge0.end.position));
										}
										else {
											out_vec0=Vector3D.cross_product(edge0.left_face.normal, new Vector3D(edge0.end.position,edge0.start.position));
										}
										out_vec0.normalize_self();
										Vector3D out_vec1;
										if (edge1.left_face==null) {
											out_vec1=Vector3D.cross_product(edge1.right_face.normal, new Vector3D(edge1.start.position,edge1.end.position));
										}
										else {
											out_vec1=Vector3D.cross_product(edge1.left_face.normal, new Vector3D(edge1.end.position,edge1.start.position));
										}
										out_vec1.normalize_self();
										// Each edge's two vertices are pushed along the other
										// edge's vector, scaled by how far inside h2 the edges
										// are.
										edge0.start.force.add_self(Vector3D.multiply(out_vec1, -d));
										edge0.end.force.add_self(Vector3D.multiply(out_vec1, -d));
										edge1.start.force.add_self(Vector3D.multiply(out_vec0, -d));
										edge1.end.force.add_self(Vector3D.multiply(out_vec0, -d));
									}
								}
							}
						}
					}
				}
			}
			if (true) {
				for (Mesh mesh : meshes) {
					for (Vertex v : mesh.vertices) {
						// The downward pull is z/2, capped at 0.0025. For example, z=0.004 gives
						// 0.002 and z=0.01 gives 0.0025. Gravity adds +0.0005 in z every
						// iteration.
						if (v.position.z>0) {
							v.force.add_self(new Vector3D(0,0,-Math.min(0.0025,v.position.z/(goal_weight))));
						}
					}
				}
			}
			
			if (true) {
				for (Mesh mesh : meshes) {
					// While a mesh is dragged, only that mesh moves in x and y. Every other mesh
					// moves only in z.
					if (draggedMesh!=null) {
						if (mesh==draggedMesh) {
							depth_only=false;
						}
						else {
							depth_only=true;
						}
					}
					for (Vertex v : mesh.vertices) {
						// Fixed vertices neither gain velocity nor move, but they still take part
						// in the force computations above.
						if (v.fixed==false) {
							v.velocity.x+=v.force.x;
							v.velocity.y+=v.force.y;
							v.velocity.z+=v.force.z;
							if (depth_only) {
								
							}
							else {
								// Positions advance by half the velocity. Velocity then keeps 85%
								// each iteration.
								v.position.x+=0.5*v.velocity.x;
								v.position.y+=0.5*v.velocity.y;
							}
							v.position.z+=0.5*v.velocity.z;
							
							v.velocity.x*=0.85;
							v.velocity.y*=0.85;
							v.velocity.z*=0.85;
						}
						
					}
				}
			}
			// Resets the flag so a non-dragged mesh's true value does not outlast the iteration.
			if (draggedMesh !=null) {
				depth_only=false;
			}
		}
	}
	public static Mesh draggedMesh=null;
	/**
	 * Matches a single triangle and adds to the same goal and count accumulators as the edge
	 * stencils, so the averaging step treats both kinds alike.
	 */
	static void shape_match_face(Face face) {
		Vector3D[] x = new Vector3D[3];
		Vector3D[] x0 = new Vector3D[3];
		
		x[0]=face.v[0].position;
		x0[0]=face.v[0].original_position;
		x[1]=face.v[1].position;
		x0[1]=face.v[1].original_position;
		x[2]=face.v[2].position;
		x0[2]=face.v[2].original_position;

		Vector3D[] g = ShapeMatch.shape_match(x,x0,face.U);
		
		face.v[0].goal_position.add_self(g[0]);
		face.v[0].count++;
		face.v[1].goal_position.add_self(g[1]);
		face.v[1].count++;
		face.v[2].goal_position.add_self(g[2]);
		face.v[2].count++;

	}
	/**
	 * Returns one point on each edge. a and b are parameters along edge0 and edge1, found by
	 * solving the 2×2 system for the closest approach of the two infinite lines. Each is then
	 * clamped to [0,1] on its own.
	 */
	static Vector3D[] nearest_points(Edge edge0, Edge edge1) {
		Vector3D p0 = edge0.start.position;
		Vector3D v0 = new Vector3D(edge0.start.position,edge0.end.position);
		Vector3D p1 = edge1.start.position;
		Vector3D v1 = new Vector3D(edge1.start.position,edge1.end.position);
		Vector3D p01 = new Vector3D(p1,p0);
		double v0v0=Vector3D.dot_product(v0, v0);
		double v0v1=Vector3D.dot_product(v0, v1);
		double v1v1=Vector3D.dot_product(v1, v1);
		double p01v0=Vector3D.dot_product(p01, v0);
		double p01v1=Vector3D.dot_product(p01, v1);
		double a = (p01v0*v1v1-p01v1*v0v1)/(v0v1*v0v1-v1v1*v0v0);
		double b = (p01v0*v0v1-p01v1*v0v0)/(v0v1*v0v1-v1v1*v0v0);
		if (a<0)
			a=0;
		else if (a>1)
			a=1;
		if (b<0)
			b=0;
		else if (b>1)
			b=1;
		return new Vector3D[] {
			Vector3D.add(p0, Vector3D.multiply(v0, a)),
			Vector3D.add(p1, Vector3D.multiply(v1, b)),
		};
	}
	// signed distance from the vertex to the face plane, or 10000 if it lies outside the triangle
	static double distance(Vertex v, Face face) {
		Vector3D v0 = face.v[0].position;
		Vector3D v1 = face.v[1].position;
		Vector3D v2 = face.v[2].position;
		// Each test takes (normal × edge) · (point − edge start). A negative value means the point
		// is on the outer side of that edge, which is checked for all three edges in turn.
		if ((face.normal.y*(v1.z-v0.z)-face.normal.z*(v1.y-v0.y))*(v.position.x-v0.x)+(face.normal.z*(v1.x-v0.x)-face.normal.x*(v1.z-v0.z))*(v.position.y-v0.y)+(face.normal.x*(v1.y-v0.y)-face.normal.y*(v1.x-v0.x))*(v.position.z-v0.z)<0)
			return 10000;
		if ((face.normal.y*(v2.z-v1.z)-face.normal.z*(v2.y-v1.y))*(v.position.x-v1.x)+(face.normal.z*(v2.x-v1.x)-face.normal.x*(v2.z-v1.z))*(v.position.y-v1.y)+(face.normal.x*(v2.y-v1.y)-face.normal.y*(v2.x-v1.x))*(v.position.z-v1.z)<0)
			return 10000;
		if ((face.normal.y*(v0.z-v2.z)-face.normal.z*(v0.y-v2.y))*(v.position.x-v2.x)+(face.normal.z*(v0.x-v2.x)-face.normal.x*(v0.z-v2.z))*(v.position.y-v2.y)+(face.normal.x*(v0.y-v2.y)-face.normal.y*(v0.x-v2.x))*(v.position.z-v2.z)<0)
			return 10000;
		
		// The offset from v0 projected onto the face normal, positive on the side the normal
		// points to.
		return face.normal.x*(v.position.x-v0.x)+face.normal.y*(v.position.y-v0.y)+face.normal.z*(v.position.z-v0.z);
	}
}
