/*
 * Flips the stacking order of overlapping surface layers of a projected mesh at a clicked point,
 * then moves vertices along the camera direction to match the new order. flip_layer drives the
 * work. It projects the vertices to the screen, and divide_mesh_at_fold_line splits the mesh along
 * edges where the surface turns from front-facing to back-facing. The boundary of the split mesh
 * is traced into 2D loops, and each loop becomes an area with one Group whose Layers are the mesh
 * pieces stacked over it. push_back2 searches layer orders for the clicked group and its
 * neighbors, adjust_depth_by_least_squares turns the chosen orders into depths, and
 * merge_mesh_at_fold_line rejoins the split. The static mesh_to_* maps carry the split records to
 * the merge, so a merge must follow a divide on the same Mesh objects.
 */
package mesh;

import VisualNumerics.math.DoubleMatrix;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import teddy.CameraInterface;
import teddy.Edge;
import teddy.Edge2D;
import teddy.Face;
import teddy.Mesh;
import teddy.Permutation;
import teddy.Util;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;

/**
 * All members are static; apart from the public flags, the only state kept between calls is the
 * mesh_to_* maps written by divide_mesh_at_fold_line.
 */
public class FlipLayerMesh{

	/**
	 * When true, push_back2 returns the first consistent assignment found by a depth-first search
	 * with backtracking; when false it enumerates every assignment and keeps all those tied for
	 * the lowest score.
	 */
	public static boolean beam_search=false;
	
	public static int trial_count=0;
	
	public static int total_time=0;

	/**
	 * Runs one flip for a click: the picked vertex selects a group, and the first two layers of
	 * that group's current order (smallest mean depth first) become the picked layer and the layer
	 * under it. Every best-scoring assignment found has its orders, depths and fold terminals
	 * applied in turn, so the last one applied is what remains. If nothing is picked or the group
	 * has fewer than two layers, the mesh is only split and merged again.
	 */
	public static void flip_layer
	(Vector2D click_p, List<Mesh> meshes, CameraInterface camera){
		
		long t0=System.currentTimeMillis();
		//update 2D vertex coordinates
		for(Mesh mesh : meshes){
			for(Vertex v : mesh.vertices){
				// Screen points must be fresh before the split, because front_facing, loop tracing
				// and every area test read v.p.
				v.p=camera.local_coords_to_screen_coords(v.position);
			}
		}

		//divide mesh into two layers
		HashSet<Vertex> on_fold_terminas=new HashSet<Vertex>();
		ArrayList<Vertex[]> vertex_pairs_on_fold=new ArrayList<Vertex[]>();
		// Fills on_fold_terminas with the copies of fold vertices that touch the mesh boundary or
		// split three or more ways, and fills vertex_pairs_on_fold with the copy pair of each fold
		// vertex that split exactly in two.
		divide_mesh_at_fold_line(meshes, on_fold_terminas, vertex_pairs_on_fold);
		//trace all boundary loops
		//each loop contains a closed sequence of 2D coordinates
		ArrayList<ArrayList<Vector2D>> loops=
			new ArrayList<ArrayList<Vector2D>>();
		// Keyed by vertex: a boundary edge whose start has already been visited lies on a loop
		// traced earlier, so it is skipped instead of tracing that loop again.
		HashMap traced=new HashMap();
		for(Mesh mesh : meshes){
			for(Edge edge : mesh.edges){
				// Only edges missing a face on one side are boundary edges; after the split the
				// fold edge copies qualify too, so the loops also outline where the front and back
				// sheets meet.
				if(	edge.left_face!=null && edge.right_face!=null ||
					traced.get(edge.start)!=null){
					continue;
				}
	
				ArrayList<Vector2D> loop=new ArrayList<Vector2D>();
				loops.add(loop);
				// The walk starts at edge.end with edge marked as the previous edge, so it leaves
				// along another boundary edge and stops when it gets back to edge.end.
				trace_loop(edge.end, edge, traced, loop);
			}
		}
		// The loops are rebuilt by PlanarGraph.reorganize before areas are made; is_connected
		// later compares loop points by object identity.
		loops=PlanarGraph.reorganize(loops);
		Visualizer.show_loops(loops);

		//construct layer graph
		ArrayList<Layer[]> neighbor_layer_pairs=new ArrayList<Layer[]>();
		// Each group is one screen area; its layers are the mesh pieces over that area, sorted by
		// ascending mean depth, and neighbor_layer_pairs lists layers of adjacent groups that clip
		// the same face.
		ArrayList<Group> groups=get_layer_groups_by_face(loops, meshes, camera, on_fold_terminas, neighbor_layer_pairs);
		ArrayList<Layer> layers=new ArrayList<Layer>();
		for(Group group : groups){
			layers.addAll(group.layers);
		}
		
		long t1=System.currentTimeMillis();

		Visualizer.show_groups(groups, neighbor_layer_pairs);

		//select a group
		long t2=0;
		Vertex picked_v=pick_vertex(click_p, meshes, camera);
		// No pick, or a vertex without a layer, gives an empty list, and the flip is skipped.
		ArrayList<Layer> group_layers=picked_v==null || picked_v.layer==null ? new ArrayList<Layer>() : ((Layer)picked_v.layer).group.layers;
		if(group_layers.size()>=2){
			Layer picked_layer=group_layers.get(0);
			Layer below_layer=group_layers.get(1);

			// Each call recomputes group.permutations and repeats the search; the results of these
			// nine calls are dropped, and only the result of the tenth call is used.
			for(int i=0;i<9;i++){
				push_back2(picked_layer, below_layer, groups, vertex_pairs_on_fold);
			}
			ArrayList<PermutatedGroups> best_permutatedgroups=push_back2(picked_layer, below_layer, groups, vertex_pairs_on_fold);
			t2=System.currentTimeMillis();
						
			for(PermutatedGroups permutatedgroups : best_permutatedgroups){
				//copy the permutation to groups
				for(Group group : permutatedgroups.hashmap.keySet()){
					// Writes the chosen order into each searched group; groups outside the search
					// keep their current order.
					group.layers=permutatedgroups.hashmap.get(group).layers;
				}

				//adjust depths
				adjust_depth_by_least_squares(groups, layers, neighbor_layer_pairs, camera);

				//adjust boundary vertex positions
				for(Vertex v : on_fold_terminas){
					// Each fold terminal copy is warped to the average position of its neighbors
					// that are not terminals themselves, so the open end of a fold follows the
					// surrounding layers after their depths change.
					Vector3D average=new Vector3D();
					int count=0;
					for(Edge edge : v.edges){
						Vertex v2=edge.get_opposite_vertex(v);
						if(!on_fold_terminas.contains(v2)){
							average.add_self(v2.position);
							count++;
						}
					}
					average.multiple_self(1.0/count);
					v.position.warp(average);
				}
			}
		}
				
		long t3=System.currentTimeMillis();

		//undivide mesh back into single layer
		merge_mesh_at_fold_line(meshes, camera);
	
		// Prints the vertex count and three timings: graph building, the search calls, and least
		// squares plus terminal adjustment.
		int number_of_vertices=0;
		for(Mesh mesh : meshes){
			number_of_vertices+=mesh.vertices.size();
		}
		System.out.println("# of vertices "+number_of_vertices);
		System.out.println("list graph = "+(t1-t0));
		System.out.println("search = "+(t2-t1));
		System.out.println("least-squares = "+(t3-t2));
		
	}
	
	/**
	 * Splits every mesh along its fold edges so that each vertex afterwards touches faces of only
	 * one side. A fold edge is replaced by two edges with the same endpoints, one keeping the
	 * front-facing face and one the back-facing face. Each fold vertex is replaced by one copy per
	 * group of its edges linked through shared faces, and each copy takes the original's position,
	 * screen point and original_position. Everything needed to undo the split is stored in the
	 * mesh_to_* maps.
	 */
	static void divide_mesh_at_fold_line
	(	List<Mesh> meshes, HashSet<Vertex> on_fold_terminals, 
		ArrayList<Vertex[]> vertex_pairs_on_fold ){
		
		// These three maps are created once per call and stored for every mesh, so they hold
		// entries of all meshes; lookups by original edge or vertex keep those entries apart.
		HashMap<Edge, Edge> front_edges=
			new HashMap<Edge, Edge>();
		HashMap<Edge, Edge> back_edges=
			new HashMap<Edge, Edge>();
		HashMap<Vertex, ArrayList<Vertex>> new_vertex_sets=
			new HashMap<Vertex, ArrayList<Vertex>>();
					
		for(Mesh mesh : meshes){
		
			//copy front and back layer into duplicated edges and vertices
			//separate new vertices so that each vertex has edges on only one side
			//vertices on the fold line are handled separately
			HashSet<Vertex> on_fold_vertices=new HashSet<Vertex>();
			HashSet<Edge> on_fold_edges=new HashSet<Edge>();
			for(Edge edge : mesh.edges){
				if(on_fold(edge)){
					on_fold_edges.add(edge);
				}
			}
	
			// Fold edge endpoints that also touch a boundary edge mark the places where a fold
			// runs into an open border.
			HashSet<Vertex> mesh_on_fold_terminals=new HashSet<Vertex>();
			for(Edge edge : on_fold_edges){
				if(on_boundary(edge.start)){
					mesh_on_fold_terminals.add(edge.start);
				}
				if(on_boundary(edge.end)){
					mesh_on_fold_terminals.add(edge.end);
				}
			}
			
			for(Edge edge : on_fold_edges){
		
				// Both copies start without faces; the branch below gives each exactly one face,
				// which is what makes them boundary edges for loop tracing.
				Edge front_edge=new Edge(edge.start, edge.end);
				Edge back_edge=new Edge(edge.start, edge.end);
							
				on_fold_vertices.add(edge.start);
				on_fold_vertices.add(edge.end);
				
				front_edges.put(edge, front_edge);
				back_edges.put(edge, back_edge);
				
				//assign left and right faces of the duplicated edges
				if(front_facing(edge.left_face)){
					front_edge.left_face=edge.left_face;
					back_edge.right_face=edge.right_face;
					
					replace_edge(edge.left_face, edge, front_edge);
					replace_edge(edge.right_face, edge, back_edge);
				}
				else{
					front_edge.right_face=edge.right_face;
					back_edge.left_face=edge.left_face;
					
					replace_edge(edge.right_face, edge, front_edge);
					replace_edge(edge.left_face, edge, back_edge);
				}
				
				//remove and add edges
				mesh.remove(edge);
				mesh.add(front_edge);
				mesh.add(back_edge);
			}
			
			//report fold vertices with many boundary edges
			for(Vertex v : on_fold_vertices){
		
				// Diagnostic only: counts incident edges that lack a face and prints when there
				// are exactly eight; nothing else reads the count.
				int count=0;
				for(Edge edge : v.edges){
					if(edge.left_face==null || edge.right_face==null){
						count++;
					}
				}
				if(count==8){
					System.out.println("8 boundary_edges "+count);
				}
			}
	
			for(Vertex v : on_fold_vertices){
							
				//separate the edge set of this vertex into multiple sets
				//each edge set consists of edges whose sharing faces are all front or back faces
				ArrayList<ArrayList<Edge>> edge_sets=new ArrayList<ArrayList<Edge>>();
				for(Edge edge : v.edges){
					ArrayList<Edge> edge_set=new ArrayList<Edge>();
					edge_set.add(edge);
					edge_sets.add(edge_set);
				}
				
				for(int i=0;i<v.edges.size()-1;i++){
					Edge edge0=v.edges.get(i);
					for(int j=i+1;j<v.edges.size();j++){
						Edge edge1=v.edges.get(j);
						
						if(edge0.left_face!=null && edge0.left_face==edge1.left_face){
							find_and_merge(edge0, edge1, edge_sets);
						}
						if(edge0.right_face!=null && edge0.right_face==edge1.left_face){
							find_and_merge(edge0, edge1, edge_sets);
						}
						if(edge0.left_face!=null && edge0.left_face==edge1.right_face){
							find_and_merge(edge0, edge1, edge_sets);
						}
						if(edge0.right_face!=null && edge0.right_face==edge1.right_face){
							find_and_merge(edge0, edge1, edge_sets);
						}
					}
				}
		
				// Three or more sets mean the fan breaks into more than two pieces; such a vertex
				// is handled like a boundary terminal, so its copies are later averaged toward
				// their neighbors.
				if(edge_sets.size()>=3){
					System.out.println("edge_sets.size()>=3 "+edge_sets.size());
					mesh_on_fold_terminals.add(v);
				}

				//make new vertices
				//duplicated vertices coincide with the original vertex
				ArrayList<Vertex> new_vertex_set=new ArrayList<Vertex>();
				for(ArrayList<Edge> edge_set : edge_sets){
					
					// Each edge set gets one copy; its edges are re-pointed to the copy with
					// replace_vertex and listed in the copy's edges, so none of v's edges still
					// refers to v.
					Vertex front_v=new Vertex();
					front_v.position.warp(v.position);
					front_v.p=v.p;
					front_v.original_position=v.original_position;
					
					new_vertex_set.add(front_v);
	
					for(Edge edge : edge_set){
						replace_vertex(edge, v, front_v);
	
						front_v.edges.add(edge);
					}
					
					mesh.add(front_v);
				}
				
				// The original vertex leaves the mesh but remains a key of new_vertex_sets, which
				// merge_mesh_at_fold_line uses to restore it.
				mesh.remove(v);
				new_vertex_sets.put(v, new_vertex_set);
			
				//save connectivity information across the fold line
				if(new_vertex_set.size()==2){
					for(int i=0;i<new_vertex_set.size()-1;i++){
						for(int j=i+1;j<new_vertex_set.size();j++){
							vertex_pairs_on_fold.add(
								new Vertex[]{new_vertex_set.get(i), new_vertex_set.get(j)}	
							);
						}
					}					
				}
			}
			
			// Terminal status passes from the removed originals to all of their copies, since only
			// the copies are in the mesh during the search.
			for(Vertex v : mesh_on_fold_terminals){
				for(Vertex v2 : new_vertex_sets.get(v)){
					on_fold_terminals.add(v2);
				}
			}
		
			mesh.set_parameters();
			mesh.check_consistency();
	
			//save intersection info for the mesh
			//to be used in merge_mesh_at_fold_line()
			mesh_to_on_fold_vertices.put(mesh, on_fold_vertices);
			mesh_to_on_fold_edges.put(mesh, on_fold_edges);
			mesh_to_new_vertex_sets.put(mesh, new_vertex_sets);
			mesh_to_front_edges.put(mesh, front_edges);
			mesh_to_back_edges.put(mesh, back_edges);
		}
	}
	
	/**
	 * Finds by linear scan the set holding each edge and moves edge1's whole set into edge0's set.
	 * Calling it for edges that are already in one set changes nothing.
	 */
	static void find_and_merge(Edge edge0, Edge edge1, ArrayList<ArrayList<Edge>> edge_sets){
		
		//this part can be improved by memoization
		ArrayList<Edge> edge_set0=null;
		for(ArrayList<Edge> edge_set : edge_sets){
			if(edge_set.contains(edge0)){
				edge_set0=edge_set;
			}
		}
		ArrayList<Edge> edge_set1=null;
		for(ArrayList<Edge> edge_set : edge_sets){
			if(edge_set.contains(edge1)){
				edge_set1=edge_set;
			}
		}
		if(edge_set0!=edge_set1){
			edge_set0.addAll(edge_set1);
			edge_sets.remove(edge_set1);
		}
	}

	/**
	 * Per-mesh records written by divide_mesh_at_fold_line and read by merge_mesh_at_fold_line; a
	 * later divide overwrites the entries for the same Mesh.
	 */
	static HashMap<Mesh, HashSet<Vertex>> mesh_to_on_fold_vertices=
		new HashMap<Mesh, HashSet<Vertex>>();
	static HashMap<Mesh, HashSet<Edge>> mesh_to_on_fold_edges=
		new HashMap<Mesh, HashSet<Edge>>();
	static HashMap<Mesh, HashMap<Vertex, ArrayList<Vertex>>> mesh_to_new_vertex_sets=
		new HashMap<Mesh, HashMap<Vertex, ArrayList<Vertex>>>();
	static HashMap<Mesh, HashMap<Edge, Edge>> mesh_to_front_edges=
		new HashMap<Mesh, HashMap<Edge, Edge>>();
	static HashMap<Mesh, HashMap<Edge, Edge>> mesh_to_back_edges=
		new HashMap<Mesh, HashMap<Edge, Edge>>();
	/**
	 * Undoes the split mesh by mesh. Each fold vertex takes back the edges of its copies and is
	 * set to the mean camera depth of those copies. Each pair of edge copies is then replaced by
	 * the original edge in the faces and in the mesh, and the original vertices are reinserted
	 * into mesh.vertices at their index.
	 */
	static void merge_mesh_at_fold_line
	(List<Mesh> meshes, CameraInterface camera){
		for(Mesh mesh : meshes){
		
			ArrayList<Vertex> recovered_vertices=new ArrayList<Vertex>();
			HashSet<Vertex> on_fold_vertices=mesh_to_on_fold_vertices.get(mesh);
			HashSet<Edge> on_fold_edges=mesh_to_on_fold_edges.get(mesh);
			HashMap<Vertex, ArrayList<Vertex>> new_vertex_sets=mesh_to_new_vertex_sets.get(mesh);
			HashMap<Edge, Edge> front_edges=mesh_to_front_edges.get(mesh);
			HashMap<Edge, Edge> back_edges=mesh_to_back_edges.get(mesh);
			
			for(Vertex v : on_fold_vertices){
		
				ArrayList<Vertex> new_vertex_set=new_vertex_sets.get(v);

				for(Vertex new_v : new_vertex_set){
					for(Edge edge : new_v.edges){
						replace_vertex(edge, new_v, v);
					}
				}
				// v.edges is rebuilt from the union of its copies' edge lists, so it again lists
				// every edge the copies shared out.
				v.edges=new ArrayList<Edge>();
				for(Vertex new_v : new_vertex_set){
					v.edges.addAll(new_v.edges);
				}
				for(Vertex new_v : new_vertex_set){
					mesh.remove(new_v);
				}
				recovered_vertices.add(v);
				
				//move a vertex back to the fold line
				double average=0;
				for(Vertex new_v : new_vertex_set){
					average+=get_depth(new_v.position, camera);
				}
				average/=new_vertex_set.size();
				set_depth(v, average, camera);
			}			
					
			for(Edge edge : on_fold_edges){
			
				Edge front_edge=front_edges.get(edge);
				Edge back_edge=back_edges.get(edge);
				
				// Each edge copy has a face on one side only; replace_edge ignores the null side,
				// so both faces end up pointing at the original edge again.
				replace_edge(front_edge.left_face, front_edge, edge);
				replace_edge(front_edge.right_face, front_edge, edge);
				replace_edge(back_edge.left_face, back_edge, edge);
				replace_edge(back_edge.right_face, back_edge, edge);
				
				edge.start.edges.remove(front_edge);
				edge.end.edges.remove(front_edge);
				edge.start.edges.add(edge);
				edge.end.edges.add(edge);
		
				mesh.remove(front_edge);
				mesh.remove(back_edge);
				mesh.add(edge);
			}
		
			//recover the vertex order of mesh.vertices
			recovered_vertices=
				Util.sort(
					recovered_vertices, 
					new Comparator(){
						public int compare(Object o1, Object o2){
							Vertex v0=(Vertex)o1;
							Vertex v1=(Vertex)o2;
							if(v0.index<v1.index){
								return -1;
							}
							else if(v0.index>v1.index){
								return 1;
							}
							return 0;
						}
					}
				);	
			// The ascending sort lets each insert land before every higher index. For example,
			// with [0,2,4] left, inserting 1 and then 3 restores 0..4; inserting 3 first would
			// give [0,2,4,3].
			for(Vertex v : recovered_vertices){
				mesh.vertices.add(v.index, v);
			}
	
			mesh.set_parameters();
			mesh.check_consistency();
		}
	}

	/**
	 * Replaces the first slot of the face's three-edge array that holds old_edge. A null face is
	 * ignored, and a face without old_edge only triggers a printed error and stays unchanged.
	 */
	static void replace_edge(Face face, Edge old_edge, Edge new_edge){
		if(face==null){
			return;
		}
		for(int i=0;i<3;i++){
			if(face.edges[i]==old_edge){
				face.edges[i]=new_edge;
				return;
			}
		}
		System.out.println("error in FlipLayerMesh2.replace_edge()");
	}
	/**
	 * Re-points whichever end of the edge is old_v, checking start first; an edge matching on
	 * neither end only triggers a printed error.
	 */
	static void replace_vertex(Edge edge, Vertex old_v, Vertex new_v){
		if(edge.start==old_v){
			edge.start=new_v;
			return;
		}
		else if(edge.end==old_v){
			edge.end=new_v;
			return;
		}
		System.out.println("error in FlipLayerMesh2.replace_vertex()");
	}

	/**
	 * True when any incident edge lies on a fold.
	 */
	static boolean on_fold(Vertex v){
		for(Edge edge : v.edges){
			if(on_fold(edge)){
				return true;
			}
		}
		return false;
	}
	/**
	 * A fold edge has faces on both sides with opposite screen orientation. Edges missing a face
	 * never count, so neither the open border nor the split copies are folds.
	 */
	static boolean on_fold(Edge edge){
		if(edge.left_face==null || edge.right_face==null){
			return false;
		}
		boolean left_is_front=front_facing(edge.left_face);
		boolean right_is_front=front_facing(edge.right_face);

		
		return left_is_front^right_is_front;		
	}
	/**
	 * Orientation of the projected triangle: a positive 2D cross product of v0→v1 and v0→v2 counts
	 * as front-facing. Zero, as for a triangle seen edge-on, counts as back-facing. Reads only
	 * v.p, so it must run after a projection.
	 */
	static boolean front_facing(Face face){
		Vector2D vec0=new Vector2D(face.v[0].p, face.v[1].p);
		Vector2D vec1=new Vector2D(face.v[0].p, face.v[2].p);
		if(Vector2D.cross_product(vec0, vec1)>0){
			return true;
		}
		return false;
	}
	
	//get depth for each layer
	static void adjust_depth_by_least_squares
	(	ArrayList<Group> groups, ArrayList<Layer> layers, 
		ArrayList<Layer[]> neighbor_layer_pairs, CameraInterface camera ){

		// Solves one depth per layer by least squares through the normal equations AᵀA x = AᵀB.
		// Each group adds one row per consecutive pair in its current order, asking the later
		// layer to be 0.05 deeper (weight 1), plus one row pinning its last layer near 0 (weight
		// 0.00001). Each neighbor pair adds one row asking for equal depth (weight 0.001). This
		// first pass only counts rows so that A can be sized.
		int count=0;

			//constraint on each group
			for(Group group : groups){
			
				//continuity
				for(int i=0;i<group.layers.size()-1;i++){
					count++;
				}
				//amplitude
				count++;
			}
			
			//constraint on neighbor layer pairs
			for(Layer[] pair : neighbor_layer_pairs){
				//amplitude
				count++;
			}
			
			//assign index
			//from this point, do not change the number of layers
			for(int i=0;i<layers.size();i++){
				Layer layer=layers.get(i);
				// Layer.index becomes the layer's column in A and its slot in x.
				layer.index=i;
			}
	
			//construct matrices
			double A[][]=new double[count][layers.size()];
			double B[]=new double[count];
			double w=1;
			count=0;
				
			//constraint on each group
			for(Group group : groups){
			
				w=1;
				//continuity
				for(int i=0;i<group.layers.size()-1;i++){
					Layer layer0=group.layers.get(i);
					Layer layer1=group.layers.get(i+1);
					
					A[count][layer0.index]=-1*w;
					A[count][layer1.index]=1*w;
					
					B[count]=0.05*w;
					
					count++;
				}
				
				// Continuity and neighbor rows fix only differences, so without this row any
				// constant shift would also solve the system; the tiny weight pins the offset
				// without noticeably pulling against the other rows.
				w=0.00001;
				//amplitude
				A[count][group.layers.get(group.layers.size()-1).index]=1*w;
				B[count]=0*w;
				count++;
			}
	
			// Neighbor rows are weaker than continuity rows, so a group's own spacing wins over
			// keeping layers of adjacent groups level.
			w=0.001;
			//constraint on neighbor layer pairs
			for(Layer[] pair : neighbor_layer_pairs){			
				//amplitude
				A[count][pair[0].index]=1*w;
				A[count][pair[1].index]=-1*w;
				B[count]=0*w;
				count++;
			}
	
			double[][] ATA=
				DoubleMatrix.multiply(
					DoubleMatrix.transpose(A), A
				);
			double[] ATB=
				DoubleMatrix.multiply(
					DoubleMatrix.transpose(A), B
				);
			double[] x=null;
			try{
				x=DoubleMatrix.solve(ATA, ATB);
			}
			catch(Exception e){
				e.printStackTrace();
			}
	
			//copy x values to layers
			double max=-Double.MAX_VALUE;
			for(double d : x){
				if(d>max){
					max=d;
				}
			}
			for(int i=0;i<layers.size();i++){
				Layer layer=layers.get(i);
				layer.depth=x[i]-max;
				for(Vertex v : layer.vertices){
					set_depth(v, layer.depth, camera);
				}
			}
	}

	/**
	 * Returns the position of the layer vertex closest to v, or null for an empty layer; the
	 * result is that vertex's own position object.
	 */
	static Vector3D pick_within_layer(Vector3D v, Layer layer){
		Vector3D picked=null;
		double min=Double.MAX_VALUE;
		for(Vertex u : layer.vertices){
			double d=Vector3D.distance(u.position, v);
			if(d<min){
				min=d;
				picked=u.position;
			}
		}
		return picked;
	}

	/**
	 * Finds stacking orders for the picked group and every group reachable from it through
	 * neighbors with at least two layers, such that picked_layer comes after below_layer in the
	 * picked group's order. Each group's candidate orders are stored in group.permutations,
	 * overwriting earlier ones. Returns at most one assignment when beam_search is set; otherwise
	 * it returns all assignments sharing the lowest score. An empty list means no assignment
	 * passed.
	 */
	static ArrayList<PermutatedGroups> push_back2(Layer picked_layer, Layer below_layer, ArrayList<Group> all_groups, ArrayList<Vertex[]> vertex_pairs_on_fold){
					
		//current group
		Group picked_group=picked_layer.group;
	

		//get all groups in the vicinity
		ArrayList<Group> nearby_groups=sort(all_groups, picked_group);

		//create candidate permutations
		for(Group group : nearby_groups){
			group.permutations=collect_valid_permutations(group, vertex_pairs_on_fold);		
		}

		//first layer is always below the second layer		
		ArrayList<PermutatedLayers> updated_permutations=
			new ArrayList<PermutatedLayers>();
		// first_is_above_second gets (below_layer, picked_layer) and keeps orders where
		// picked_layer has the larger index. With picked P and below B, [P,B,C] is dropped, while
		// [B,P,C] and [B,C,P] are kept.
		for(PermutatedLayers permutation : picked_group.permutations){
			if(first_is_above_second(permutation, below_layer, picked_layer)==true){
				updated_permutations.add(permutation);
			}
		}
		picked_group.permutations=updated_permutations;
				
		//search
		if(beam_search==true){			
			PermutatedGroups permutatedgroups=new PermutatedGroups();
			permutatedgroups=beam_search(nearby_groups, 0, permutatedgroups);
			
			ArrayList<PermutatedGroups> best_permutatedgroups=new ArrayList<PermutatedGroups>();
			if(permutatedgroups!=null){
				best_permutatedgroups.add(permutatedgroups);
			}
			return best_permutatedgroups;
		}
		else{		
			ArrayList<PermutatedGroups> all_permutatedgroups=new ArrayList<PermutatedGroups>();
			all_permutatedgroups.add(new PermutatedGroups());
			all_permutatedgroups=exhaustive_search(nearby_groups, 0, all_permutatedgroups);
			// Sorted ascending, so the lowest score counts as best; every assignment tied with it
			// is returned, and flip_layer applies each in turn.
			all_permutatedgroups=Util.sort(
				all_permutatedgroups,
			  	new Comparator(){
					public int compare(Object o1, Object o2){
						double score0=((PermutatedGroups)o1).score;
						double score1=((PermutatedGroups)o2).score;
						if(score0<score1){
							return -1;
						}
						else if(score0>score1){
							return 1;
						}
						return 0;
					}	
				}
			);
			if(all_permutatedgroups.isEmpty()){
				return all_permutatedgroups;
			}
			PermutatedGroups first_permutatedgroups=all_permutatedgroups.get(0);
			ArrayList<PermutatedGroups> best_permutatedgroups=new ArrayList<PermutatedGroups>();
			for(PermutatedGroups permutatedgroups : all_permutatedgroups){
				if(permutatedgroups.score==first_permutatedgroups.score){
					best_permutatedgroups.add(permutatedgroups);
				}
			}
			return best_permutatedgroups;
		}
		
	}
	
	/**
	 * Depth-first search with backtracking over groups in nearby_groups order. Each candidate
	 * order of the group at index is tried if it agrees with the neighbors already chosen, in the
	 * sequence collect_valid_permutations produced them. The first full assignment found is
	 * returned, or null when none exists.
	 */
	static PermutatedGroups beam_search(ArrayList<Group> nearby_groups, int index, PermutatedGroups permutatedgroups){

		if(index==nearby_groups.size()){
			return permutatedgroups;
		}
		
		Group group=nearby_groups.get(index);

		for(PermutatedLayers permutation : group.permutations){
			if(is_valid(permutatedgroups, permutation)){
				PermutatedGroups next_permutatedgroups=PermutatedGroups.concatenate(permutatedgroups, group, permutation);
				PermutatedGroups final_permutatedgroups=beam_search(nearby_groups, index+1, next_permutatedgroups);
				if(final_permutatedgroups!=null){
					return final_permutatedgroups;
				}
			}
		}
		
		return null;
	}

	/**
	 * Extends every partial assignment by each agreeing order of the next group, for all groups in
	 * nearby_groups, so the list can grow to the product of the order counts, e.g. 2×3×2 = 12.
	 * index is only compared with the end, and the loop always starts at group 0. A group with no
	 * agreeing order empties the list.
	 */
	static ArrayList<PermutatedGroups> exhaustive_search(ArrayList<Group> nearby_groups, int index, ArrayList<PermutatedGroups> all_permutatedgroups){

		if(index==nearby_groups.size()){
			return all_permutatedgroups;
		}
		
		for(int i=0;i<nearby_groups.size();i++){
			ArrayList<PermutatedGroups> new_all_permutatedgroups=new ArrayList<PermutatedGroups>();

			Group group=nearby_groups.get(i);
			
			for(PermutatedGroups permutatedgroups : all_permutatedgroups){
				for(PermutatedLayers permutation : group.permutations){
					if(is_valid(permutatedgroups, permutation)){
						PermutatedGroups next_permutatedgroups=PermutatedGroups.concatenate(permutatedgroups, group, permutation);
						new_all_permutatedgroups.add(next_permutatedgroups);
					}
				}
			}

			all_permutatedgroups=new_all_permutatedgroups;
		}
		
		return all_permutatedgroups;
	}

	//order groups reachable from the given group, larger areas first
	static ArrayList<Group> sort(ArrayList<Group> all_groups, Group group){
		// Best-first traversal: each round takes the largest-area group discovered so far. The
		// contains check drops repeats, so each reachable group appears once. For example, start S
		// (area 5) with neighbor A (area 1), and A with neighbor B (area 10), gives S, A, B. The
		// starting group is included even with fewer than two layers.
		ArrayList<Group> sorted=new ArrayList<Group>();
		ArrayList<Group> queue=new ArrayList<Group>();
		queue.add(group);
		while(queue.size()>0){
			//pick top
			Group first=delete_largest_area(queue);
			if(sorted.contains(first)){
				continue;
			}
			sorted.add(first);
			//add neighbors
			for(Group next : first.neighbors){
				if(next.layers.size()>=2 && sorted.contains(next)==false){
					queue.add(next);
				}
			}
		}
		return sorted;
	}
	/**
	 * Removes and returns the group with the largest positive area; on ties the earliest group in
	 * the queue wins.
	 */
	static Group delete_largest_area(ArrayList<Group> queue){
		Group largest=null;
		double max=0;
		for(Group group : queue){
			if(group.area_size>max){
				max=group.area_size;
				largest=group;
			}
		}
		queue.remove(largest);
		return largest;
	}
		
	/**
	 * Each surviving order's score is permutation.score scaled by the group's area size.
	 */
	static ArrayList<PermutatedLayers> collect_valid_permutations(Group group, ArrayList<Vertex[]> vertex_pairs_on_fold){
		
		ArrayList<PermutatedLayers> permutations=new ArrayList<PermutatedLayers>();
		ArrayList<Permutation> sorted_permutations=Permutation.get_sorted_permutations(group.layers);
		for(Permutation permutation : sorted_permutations){
			//reject permutations that separate layers connected by a fold
			if(is_valid(permutation.list, vertex_pairs_on_fold)){
				//group score is initialized here
				permutations.add(
					new PermutatedLayers(
						group,
						permutation.list,
						permutation.score*group.area_size
					)
				);
			}
		}
		
		return permutations;
	}
		
	/**
	 * Layers joined at a fold must be adjacent in the order, so every pair two or more positions
	 * apart is tested. With A and C joined, [A,B,C] is rejected and [A,C,B] is kept; orders of
	 * fewer than three layers always pass.
	 */
	static boolean is_valid(ArrayList permutation, ArrayList<Vertex[]> vertex_pairs_on_fold){
		for(int i=0;i<permutation.size()-2;i++){
			Layer layer0=(Layer)permutation.get(i);
			for(int j=i+2;j<permutation.size();j++){
				Layer layer1=(Layer)permutation.get(j);
				if(connected_by_fold(layer0, layer1, vertex_pairs_on_fold)){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * True if some recorded fold pair has one copy in each layer, in either order; the cost grows
	 * with the product of both vertex counts and the number of pairs.
	 */
	static boolean connected_by_fold(Layer layer0, Layer layer1, ArrayList<Vertex[]> vertex_pairs_on_fold){
		for(Vertex v0 : layer0.vertices){
			for(Vertex v1 : layer1.vertices){
				for(Vertex[] pair : vertex_pairs_on_fold){
					if(	v0==pair[0] && v1==pair[1] || 
						v0==pair[1] && v1==pair[0]){
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Returns true when layer1 has a larger index than layer0, and also when either layer is
	 * missing from the order.
	 */
	static boolean first_is_above_second(PermutatedLayers permutation, Layer layer0, Layer layer1){
		int index0=permutation.layers.indexOf(layer0);
		int index1=permutation.layers.indexOf(layer1);
		if(index0==-1 || index1==-1){
			return true;
		}
		if(index1>index0){
			return true;
		}
		return false;
	}
		
	/**
	 * A candidate order is checked only against chosen orders of groups that list its group as a
	 * neighbor; other groups never constrain it.
	 */
	static boolean is_valid(PermutatedGroups permutation_set, PermutatedLayers group_permutation){
		for(Group group : permutation_set.hashmap.keySet()){
			if(group.neighbors.contains(group_permutation.group)==false){
				continue;
			}
			if(is_consistent(permutation_set.hashmap.get(group), group_permutation)==false){
				return false;
			}
		}
		return true;
	}

	/**
	 * Two orders conflict when a pair of layers swaps across the group boundary: a0 before b0 in
	 * one order and a1 before b1 in the other, with a0 a neighbor of b1 and b0 a neighbor of a1.
	 * Example: sheets S and T cross both groups as S0,T0 and S1,T1. Order S0 before T0 with T1
	 * before S1 gives a0=S0, b0=T0, a1=T1, b1=S1, which is rejected.
	 */
	static boolean is_consistent(PermutatedLayers permutation0, PermutatedLayers permutation1){
		for(int i=0;i<permutation0.layers.size()-1;i++){
			Layer above_layer0=permutation0.layers.get(i);
			for(int j=i+1;j<permutation0.layers.size();j++){
				Layer below_layer0=permutation0.layers.get(j);
				for(int ii=0;ii<permutation1.layers.size()-1;ii++){
					Layer above_layer1=permutation1.layers.get(ii);
					for(int jj=ii+1;jj<permutation1.layers.size();jj++){
						Layer below_layer1=permutation1.layers.get(jj);
						if(	above_layer0.neighbors.contains(below_layer1) &&
							below_layer0.neighbors.contains(above_layer1)){
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	//////////////// get intersection between face and area
	
	static ArrayList<Group> get_layer_groups_by_face
	(	final ArrayList<ArrayList<Vector2D>> loops, List<Mesh> meshes, 
		final CameraInterface camera, HashSet<Vertex> on_fold_terminas, ArrayList<Layer[]> neighbor_layer_pairs ){

		//make area
		ArrayList<Area> areas=new ArrayList<Area>();
		// Builds one Area per loop with its directly nested loops as holes, and one Group per
		// area. Every face is clipped against every area; clipped pieces over one area that meet
		// at a mesh vertex or a common crossing point form one Layer. Layers of neighboring groups
		// that clip the same face become neighbors, groups without layers are dropped, and each
		// group's layers are sorted by ascending mean depth.
		HashMap<ArrayList<Vector2D>, Area> loop_to_area=
			new HashMap<ArrayList<Vector2D>, Area>();
		for(ArrayList<Vector2D> loop : loops){
			Area area=new Area();
			areas.add(area);
			
			loop_to_area.put(loop, area);

			area.boundary_loop=loop;
			//copy only the holes
			//an element of holes can still have other loops inside 
			for(ArrayList<Vector2D> loop2 : loops){
				if(loop==loop2){
					continue;
				}
				// A loop counts as a hole when every point of it is an element of loop or lies
				// inside it, so deeper nested loops are included at first. Example: L1 ⊃ L2 ⊃ L3
				// first gives L1 the holes {L2, L3}; the pass below then removes L3 because it is
				// a hole of L2.
				if(enclosed(loop2, loop)==true){
					area.holes.add(loop2);
				}
			}
		}
		//remove holes whose inner loop contain another loop
		for(Area area : areas){
			ArrayList<ArrayList<Vector2D>> new_holes=new ArrayList<ArrayList<Vector2D>>();
			new_holes.addAll(area.holes);
			for(ArrayList<Vector2D> hole : area.holes){
				Area inner_area=loop_to_area.get(hole);
				for(ArrayList<Vector2D> inner_hole : inner_area.holes){
					new_holes.remove(inner_hole);
				}
			}
			area.holes=new_holes;
		}


		//make groups of areas
		ArrayList<Group> all_groups=new ArrayList<Group>();
		for(Area area : areas){
			Group group=new Group();
			group.area=area;
			group.area_size=area.compute_area_size();
			all_groups.add(group);
			area.group=group;
		}
		//connect groups
		ArrayList<Group[]> neighbor_group_pairs=new ArrayList<Group[]>();
		for(int i=0;i<areas.size()-1;i++){
			Area area0=areas.get(i);
			for(int j=i+1;j<areas.size();j++){
				Area area1=areas.get(j);
				// Areas touch when their loops share a Vector2D object; see is_connected(Area,
				// Area).
				if(is_connected(area0, area1)){
					area0.group.neighbors.add(area1.group);
					area1.group.neighbors.add(area0.group);
					neighbor_group_pairs.add(new Group[]{area0.group, area1.group});
				}
			}
		}

		//get all faces intersecting areas
		//make fragments from intersections
		HashMap<Face, ArrayList<Fragment>> face_to_fragments=
			new HashMap<Face, ArrayList<Fragment>>();
		HashMap<Area, ArrayList<Fragment>> area_to_fragments=
			new HashMap<Area, ArrayList<Fragment>>();
		for(Area area : areas){
			area_to_fragments.put(area, new ArrayList<Fragment>());
		}
		for(Mesh mesh : meshes){
			for(Face face : mesh.faces){
				face_to_fragments.put(face, new ArrayList<Fragment>());
			}
		}
		ArrayList<Fragment> all_fragments=new ArrayList<Fragment>();
		for(Area area : areas){
			ArrayList<Fragment> area_fragments=new ArrayList<Fragment>();
			for(Mesh mesh : meshes){
				for(Face face : mesh.faces){
					
					// One fragment for each piece returned by CSG4.intersection; each fragment is
					// recorded both under its face and under its area.
					ArrayList<Fragment> new_fragments=
						intersections(face, area);
					for(Fragment fragment : new_fragments){
						area_fragments.add(fragment);
						all_fragments.add(fragment);
						
						face_to_fragments.get(face).add(fragment);
						area_to_fragments.get(area).add(fragment);
					}
				}
			}
			//divide fragments on an area into layers
			//using union-find
			ArrayList<ArrayList<Fragment>> fragment_groups=
				new ArrayList<ArrayList<Fragment>>();
			for(Fragment fragment : area_fragments){
				ArrayList<Fragment> fragment_group=new ArrayList<Fragment>();
				fragment_group.add(fragment);
				fragment_groups.add(fragment_group);
			}
			// Fragments join when they share a mesh vertex or a crossing point at identical
			// coordinates, so pieces of one connected sheet over this area form one layer, while
			// sheets stacked over it stay apart.
			for(int i=0;i<area_fragments.size()-1;i++){
				Fragment fragment0=area_fragments.get(i);
				for(int j=i+1;j<area_fragments.size();j++){
					Fragment fragment1=area_fragments.get(j);
					if(is_connected_at_face_vertex(fragment0, fragment1)){
						find_and_merge(fragment_groups, fragment0, fragment1);
					}
				}
			}
			//making layers
			for(ArrayList<Fragment> fragment_group : fragment_groups){
				Layer layer=new Layer();
				layer.group=area.group;
				layer.fragments=fragment_group;
				area.group.layers.add(layer);
				for(Fragment fragment : fragment_group){
					for(Node node : fragment.nodes){
						// Only FACE nodes are mesh vertices; CROSS and AREA nodes carry new
						// vertices from project and are left out of the layer. A vertex that falls
						// in layers of several areas keeps the layer assigned last.
						if(node.type==Node.FACE){
							layer.vertices.add(node.v);
							node.v.layer=layer;
						}
					}
				}
			}
		}

		//connect layers
		for(Group[] pair : neighbor_group_pairs){
			Group group0=pair[0];
			Group group1=pair[1];
			for(Layer layer0 : group0.layers){
				for(Layer layer1 : group1.layers){
					for(Fragment fragment0 : layer0.fragments){
						for(Fragment fragment1 : layer1.fragments){
							// Clipping the same face means the two layers are one surface
							// continuing across the border of the two groups; these links feed
							// is_consistent and the equal-depth rows.
							if(fragment0.face==fragment1.face){
								layer0.neighbors.add(layer1);
								layer1.neighbors.add(layer0);
								neighbor_layer_pairs.add(new Layer[]{layer0, layer1});
								break;												
							}
						}
					}
				}
			}
		}
		
		//delete groups that have no layer (think about when adjust_depth_by_least_squares is called)
		ArrayList<Group> updated_all_groups=new ArrayList<Group>();
		for(Group group : all_groups){
			if(group.layers.size()>0){
				updated_all_groups.add(group);
			}
		}
		all_groups=updated_all_groups;
		
		//sort the each layer in each group in order of depth
		for(Group group : all_groups){
			group.layers=Util.sort(
				group.layers,
				new Comparator(){
					public int compare(Object o1, Object o2){
						Layer layer0=(Layer)o1;
						Layer layer1=(Layer)o2;
						// A layer's depth is the mean over all its fragment nodes, including the
						// projected crossing and area points.
						double d0=get_depth(layer0.fragments, camera);
						double d1=get_depth(layer1.fragments, camera);
						if(d0<d1){
							return -1;
						}
						else if(d0>d1){
							return 1;
						}
						return 0;
					}
				}
			);
		}
		
		return all_groups;
	}

/**
 * Clips the face's screen triangle against the area with CSG4.intersection; a back-facing triangle
 * is reversed so that its corners run in the front-facing orientation in both cases.
 */
static ArrayList<Fragment> intersections(Face face, Area area){
		
		//make area of the face
		Area face_area=new Area();
		face_area.boundary_loop.add(face.v[0].p);
		face_area.boundary_loop.add(face.v[1].p);
		face_area.boundary_loop.add(face.v[2].p);
		if(!front_facing(face)){
			face_area.boundary_loop=Util.reverse(face_area.boundary_loop);
		}
	
		ArrayList<Area> areas=CSG4.intersection(face_area, area);
		
		ArrayList<Fragment> fragments=new ArrayList<Fragment>();
		for(Area fragment_area : areas){
			Fragment fragment=new Fragment();
			fragment.face=face;
			fragment.area=area;
			fragment.nodes=new ArrayList<Node>();
			// Each point of a result loop becomes a Node: CROSS if flagged as a crossing, FACE if
			// it exactly equals a triangle corner, and otherwise AREA, a point of the area's
			// outline inside the face. CROSS and AREA nodes get a new vertex on the face from
			// project.
			for(Vector2D p : fragment_area.boundary_loop){
				Node node=new Node();
				node.p=p;
				if(p.CSG4_IS_CROSS){
					node.v=project(face, p);
					node.type=Node.CROSS;
				}
				else if(same_position(p, face.v[0].p)){
					node.v=face.v[0];
					node.type=Node.FACE;
				}
				else if(same_position(p, face.v[1].p)){
					node.v=face.v[1];
					node.type=Node.FACE;
				}
				else if(same_position(p, face.v[2].p)){
					node.v=face.v[2];
					node.type=Node.FACE;
				}
				else{
					node.v=project(face, p);
					node.type=Node.AREA;
				}
				
				fragment.nodes.add(node);
			}
			
			fragments.add(fragment);
		}
		
		return fragments;
	}
	
	/**
	 * Exact coordinate equality with no tolerance, so a corner whose coordinates changed by
	 * rounding would not match and would be classed as AREA.
	 */
	static boolean same_position(Vector2D first, Vector2D second){
		if(first.x==second.x && first.y==second.y){
			return true;
		}
		return false;
	}
	
	/**
	 * Solves p - v0 = s(v1 - v0) + t(v2 - v0) in screen space and applies the same s and t to the
	 * 3D edges from face.v[0]. For example, p halfway between the screen points of v1 and v2 gives
	 * s = t = 0.5 and the 3D midpoint of that edge. The result is a new Vertex that belongs to no
	 * mesh.
	 */
	static Vertex project(Face face, Vector2D p){
		Vector2D p01=new Vector2D(face.v[0].p, face.v[1].p);
		Vector2D p02=new Vector2D(face.v[0].p, face.v[2].p);
		Vector2D p0p=new Vector2D(face.v[0].p, p);
		double[] st=barycentric_coords(p01, p02, p0p);
		Vector3D vec0=new Vector3D(face.v[0], face.v[1]);
		Vector3D vec1=new Vector3D(face.v[0], face.v[2]);
		Vector3D v=Vector3D.add(
			face.v[0].position, 
			Vector3D.multiply(vec0, st[0]), Vector3D.multiply(vec1, st[1])
		);

		return new Vertex(v);
	}
	
	/**
	 * Solves the 2×2 system [vec0 vec1]·(s,t) = vec; if the solver throws, it prints the trace and
	 * returns null.
	 */
	static double[] barycentric_coords(Vector2D vec0, Vector2D vec1, Vector2D vec){
		
		double[][] A=new double[][]{
			{vec0.x, vec1.x},
			{vec0.y, vec1.y}
		};
		double[] b=new double[]{
				vec.x,vec.y
		};
		try{
			return DoubleMatrix.solve(A,b);
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Two fragments connect when they share a FACE node on the same mesh vertex or have CROSS
	 * nodes at identical coordinates; AREA points never link them.
	 */
	static boolean is_connected_at_face_vertex(Fragment fragment0, Fragment fragment1){
	
		for(Node node0 : fragment0.nodes){
			if(node0.type==Node.AREA){
				continue;
			}
			for(Node node1 : fragment1.nodes){
				if(node0.type==Node.AREA){
					continue;
				}
				if(node0.type==Node.FACE && node1.type==Node.FACE && node0.v==node1.v){
					return true;
				}
				//if both are cross and the same coordinates
				if(node0.type==Node.CROSS && node1.type==Node.CROSS){
					if(same_position(node0.p, node1.p)){
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Builds groups from vertices instead of clipped faces. For each area and mesh, each connected
	 * component of vertices contributes the vertices whose screen point lies inside the area, and
	 * that set is split by flood fill into layers. Groups are linked when a vertex of one shares
	 * an edge with a vertex of the other, and layers are sorted by mean vertex depth.
	 */
	static ArrayList<Group> get_layer_groups
	(	final ArrayList<ArrayList<Vector2D>> loops, List<Mesh> meshes, 
		final CameraInterface camera, HashSet<Vertex> on_fold_terminas ){

		//make area
		ArrayList<Area> areas=new ArrayList<Area>();
		HashMap<ArrayList<Vector2D>, Area> loop_to_area=
			new HashMap<ArrayList<Vector2D>, Area>();
		for(ArrayList<Vector2D> loop : loops){
			Area area=new Area();
			areas.add(area);
			
			loop_to_area.put(loop, area);

			area.boundary_loop=loop;
			//copy only the holes
			//an element of holes can still have other loops inside 
			for(ArrayList<Vector2D> loop2 : loops){
				if(loop==loop2){
					continue;
				}
				if(enclosed(loop2, loop)==true){
					area.holes.add(loop2);
				}
			}
		}
		//remove holes whose inner loop contain another loop
		for(Area area : areas){
			ArrayList<ArrayList<Vector2D>> new_holes=new ArrayList<ArrayList<Vector2D>>();
			new_holes.addAll(area.holes);
			for(ArrayList<Vector2D> hole : area.holes){
				Area inner_area=loop_to_area.get(hole);
				for(ArrayList<Vector2D> inner_hole : inner_area.holes){
					new_holes.remove(inner_hole);
				}
			}
			area.holes=new_holes;
		}

		//make groups
		ArrayList<Group> groups=new ArrayList<Group>();
		for(Area area : areas){
			Group group=new Group();
			group.area_size=area.compute_area_size();
			
			//make layers of each group
			for(Mesh mesh : meshes){
				//make vertex groups using union-find
				ArrayList<ArrayList<Vertex>> vertex_groups=get_vertex_groups(mesh);
				for(ArrayList<Vertex> vertex_group : vertex_groups){
					Layer layer=new Layer();
					for(Vertex v : vertex_group){

						Vector2D p=v.p;
						// A boundary vertex lies on a loop, where the inside test is ambiguous, so
						// it is tested 0.0001 toward a weighted mean of its neighbors' screen
						// points, with interior edges weighing 10 and boundary edges 1. Example:
						// boundary neighbors a and b and interior neighbor c give (a + b +
						// 10c)/12.
						if(on_boundary(v)){
							Visualizer.debug.add(v.p);

							//shift the vertex slightly toward the weighted center of its neighbors
							Vector2D center=new Vector2D();
							int count=0;
							for(Edge edge : v.edges){
								int weight;
								if(edge.left_face!=null && edge.right_face!=null){
									weight=10;
								}
								else{
									weight=1;
								}
								center.add_self(
									Vector2D.multiply(
										edge.get_opposite_vertex(v).p,
										weight
									)
								);
								count+=weight;
							}
							center.multiply_self(1.0/count);
							
							Vector2D vec=new Vector2D(p, center);
							vec.normalize_self();

							// Debug markers: the vertex itself and a point 5 units along the nudge
							// direction.
							Visualizer.debug.add(
								Vector2D.add(p, Vector2D.multiply(vec, 5))
							);
							
							p=Vector2D.add(p, Vector2D.multiply(vec, 0.0001));
						}

						if(enclosed(p, area)==true){
							layer.vertices.add(v);
							v.layer=layer;
						}
					}
					if(layer.vertices.size()>0){
						//divide into connected components
						ArrayList<Layer> layers=
							divide_layer_into_connected_components(layer, area);
						for(Layer sub_layer : layers){
							group.layers.add(sub_layer);
							sub_layer.group=group;
						}
					}
				}
			}
			if(group.layers.size()>0){
				groups.add(group);
			}
		}

		//connect groups that have connected vertices
		for(int i=0;i<groups.size()-1;i++){
			Group group0=groups.get(i);
			for(int j=i+1;j<groups.size();j++){
				Group group1=groups.get(j);
				search:
				for(Layer layer0 : group0.layers){
					for(Vertex v0 : layer0.vertices){
						for(Layer layer1 : group1.layers){
							for(Vertex v1 : layer1.vertices){
								if(is_connected(v0, v1)){
									group0.neighbors.add(group1);
									group1.neighbors.add(group0);

									break search;
								}
							}
						}
					}
				}
			}
		}

		//sort the each layer in each group in order of depth
		for(Group group : groups){
			group.layers=Util.sort(
				group.layers,
				new Comparator(){
					public int compare(Object o1, Object o2){
						Layer layer0=(Layer)o1;
						Layer layer1=(Layer)o2;
						double d0=get_depth(layer0, camera);
						double d1=get_depth(layer1, camera);
						if(d0<d1){
							return -1;
						}
						else if(d0>d1){
							return 1;
						}
						return 0;
					}
				}
			);
		}

		return groups;
	}

	/**
	 * Repeatedly flood-fills faces from a start face and moves the layer vertices reached onto a
	 * new Layer. Retagging ends the loop: find_start_face only picks vertices still tagged with
	 * the old layer, and the face it returns contains such a vertex, so each round retags at least
	 * one vertex.
	 */
	static ArrayList<Layer> divide_layer_into_connected_components(Layer layer, Area area){
		ArrayList<Layer> new_layers=new ArrayList<Layer>();
		while(true){
			//find a face to start from
			Face start_face=find_start_face(layer);
			if(start_face==null){
				break;
			}
			
			//start flood fill
			HashSet<Face> faces=new HashSet<Face>();
			propagate(start_face, faces, layer, area);
			
			//make new layer using faces
			HashSet<Vertex> vertices=new HashSet<Vertex>();
			for(Face face : faces){
				for(int i=0;i<3;i++){
					if(face.v[i].layer==layer){
						vertices.add(face.v[i]);
					}
				}
			}
			Layer new_layer=new Layer();
			new_layer.vertices.addAll(vertices);
			for(Vertex v : new_layer.vertices){
				v.layer=new_layer;
			}
			
			new_layers.add(new_layer);
		}
		return new_layers;
	}

	/**
	 * Prefers a face on an edge whose two ends are both still in the layer, falling back to the
	 * first face around any such vertex; returns null once no vertex is tagged with this layer.
	 */
	static Face find_start_face(Layer layer){
	
		//prefer a face on an edge connecting two vertices of this layer
		for(Vertex v : layer.vertices){
			if(v.layer!=layer){
				continue;
			}
			for(Edge edge : v.edges){
				Vertex v2=edge.get_opposite_vertex(v);
				if(v2.layer!=layer){
					continue;
				}
				if(edge.left_face!=null){
					return edge.left_face;
				}
				else{
					return edge.right_face;
				}
			}
		}
		
		//otherwise pick any face having a vertex in this layer
		for(Vertex v : layer.vertices){
			if(v.layer!=layer){
				continue;
			}
			return v.get_faces().get(0);
		}
		
		return null;
	}

	/**
	 * Recursive flood fill over face adjacency. A neighbor face is entered if it has a vertex
	 * tagged with the layer or if any of its edges crosses the area's outline or a hole, so the
	 * fill can pass through faces lying across the border. The faces set prevents revisits.
	 */
	static void propagate(Face face, HashSet<Face> faces, Layer layer, Area area){
		if(faces.contains(face)){
			return;
		}
		faces.add(face);
		for(int i=0;i<3;i++){
			Face next_face=face.edges[i].get_opposite_face(face);
			if(	next_face!=null &&
				(next_face.v[0].layer==layer || 
				 next_face.v[1].layer==layer || 
				 next_face.v[2].layer==layer ||
				 intersects(next_face.edges[0], area) || 
				 intersects(next_face.edges[1], area) || 
				 intersects(next_face.edges[2], area))){
				
				propagate(next_face, faces, layer, area);
			}
		}
	}

	static boolean intersects(Edge edge, Area area){
		if(intersects(edge, area.boundary_loop)){
			return true;
		}
		for(ArrayList<Vector2D> hole : area.holes){
			if(intersects(edge, hole)){
				return true;
			}
		}
		return false;
	}
	/**
	 * True if the edge's screen segment crosses any segment of the loop; the last point is joined
	 * back to the first to close the loop.
	 */
	static boolean intersects(Edge edge, ArrayList<Vector2D> loop){
		for(int i=0;i<loop.size();i++){
			Vector2D v0=loop.get(i);
			Vector2D v1=loop.get((i+1)%loop.size());
			if(Edge2D.cross(edge.start.p, edge.end.p, v0, v1)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Each inner point must be an element of outer_loop (List.contains, so by Vector2D.equals) or
	 * pass the point test, so points shared by both loops count as inside.
	 */
	static boolean enclosed(ArrayList<Vector2D> inner_loop, ArrayList<Vector2D> outer_loop){
		for(Vector2D p : inner_loop){
			if(	outer_loop.contains(p)==false &&
				enclosed(p, outer_loop)==false){
				return false;
			}
		}
		return true;
	}

	/**
	 * Union-find by list scans: each edge merges its endpoints' sets, the smaller into the larger,
	 * leaving the connected components of the mesh's vertices; isolated vertices stay as
	 * singletons.
	 */
	static ArrayList<ArrayList<Vertex>> get_vertex_groups(Mesh mesh){
		ArrayList<ArrayList<Vertex>> vertex_groups=
			new ArrayList<ArrayList<Vertex>>();
		for(Vertex v : mesh.vertices){
			ArrayList<Vertex> vertex_group=new ArrayList<Vertex>();
			vertex_group.add(v);
			vertex_groups.add(vertex_group);
		}
		for(Edge edge : mesh.edges){
			ArrayList<Vertex> group0=find(vertex_groups, edge.start);
			ArrayList<Vertex> group1=find(vertex_groups, edge.end);
			if(group0!=group1){
				if(group0.size()>group1.size()){
					group0.addAll(group1);
					vertex_groups.remove(group1);
				}
				else{
					group1.addAll(group0);
					vertex_groups.remove(group0);
				}
			}
		}
		return vertex_groups;
	}
	static ArrayList<Vertex> find(ArrayList<ArrayList<Vertex>> vertex_groups, Vertex v){
		for(ArrayList<Vertex> group : vertex_groups){
			if(group.contains(v)){
				return group;
			}
		}
		return null;
	}
	/**
	 * True when some edge of v0 has v1 as an endpoint.
	 */
	static boolean is_connected(Vertex v0, Vertex v1){
		for(Edge edge : v0.edges){
			if(edge.start==v1 || edge.end==v1){
				return true;
			}
		}
		return false;
	}

	/**
	 * The point must lie inside the outer loop and inside none of the holes.
	 */
	static boolean enclosed(Vector2D p, Area area){
		if(enclosed(p, area.boundary_loop)==false){
			return false;
		}
		for(ArrayList<Vector2D> hole : area.holes){
			if(enclosed(p, hole)==true){
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Tests one representative point: the last interior vertex of the layer, or, if every vertex
	 * is on the boundary, the first vertex nudged 0.0001 toward the mean screen point of its
	 * neighbors.
	 */
	static boolean enclosed(Layer layer, Area area){
		Vector2D p=null;
		for(Vertex v : layer.vertices){
			if(on_boundary(v)==false){
				p=v.p;
			}
		}
		if(p==null){
			Vertex v=layer.vertices.iterator().next();
			p=v.p;

			Vector2D center=new Vector2D();
			for(Edge edge : v.edges){
				center.add_self(edge.get_opposite_vertex(v).p);	
			}
			center.multiply_self(1.0/v.edges.size());
			Vector2D vec=new Vector2D(p, center);
			vec.normalize_self();
			p=Vector2D.add(p, Vector2D.multiply(vec, 0.0001));
		}
		return enclosed(p, area);
	}

	/**
	 * Groups are connected when any of their layers lists a layer of the other group as a
	 * neighbor.
	 */
	static boolean is_connected(Group group0, Group group1){
		for(Layer layer0 : group0.layers){
			for(Layer layer1 : group1.layers){
				if(layer0.neighbors.contains(layer1)){
					return true;
				}
			}
		}
		return false;
	}

	static boolean enclosed(Layer layer, ArrayList<Vector2D> loop){
		Vector2D p=null;
		for(Vertex v : layer.vertices){
			if(on_boundary(v)==false){
				p=v.p;
			}
		}
		if(p==null){
			Vertex v=layer.vertices.iterator().next();
			p=v.p;
			
			Vector2D center=new Vector2D();
			for(Edge edge : v.edges){
				center.add_self(edge.get_opposite_vertex(v).p);	
			}
			center.multiply_self(1.0/v.edges.size());
			Vector2D vec=new Vector2D(p, center);
			vec.normalize_self();
			p=Vector2D.add(p, Vector2D.multiply(vec, 0.0001));
		}
		return enclosed(p, loop);
	}
		
	/**
	 * Signed crossing count of a ray from p toward smaller x: each segment strictly straddling p.y
	 * and crossing at x ≤ p.x adds +1 if it rises in y and -1 if it falls. The point is inside
	 * only when the sum is exactly -1, so loop orientation matters. Example: for loop
	 * (0,0),(1,0),(1,1),(0,1) and p=(0.5,0.5), only (0,1)→(0,0) counts and falls, giving true; the
	 * reversed loop gives +1 and false.
	 */
	static boolean enclosed(Vector2D p, ArrayList<Vector2D> loop){
		int count=0;
		for(int i=0;i<loop.size();i++){
			Vector2D v0=loop.get(i);
			Vector2D v1=loop.get((i+1)%loop.size());
			if((p.y-v0.y)*(p.y-v1.y)<0){
				double t=(p.y-v0.y)/(v1.y-v0.y);
				double x=v0.x*(1-t)+v1.x*t;
				if(x>p.x){
					continue;
				}
				if(v1.y>v0.y){
					count++;
				}
				else{
					count--;
				}
			}
		}
		if(count==-1){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * A vertex is on the boundary if any incident edge lacks a face on one side; after the split
	 * this includes the fold vertex copies.
	 */
	static boolean on_boundary(Vertex v){
		Edge[] edges=new Edge[2];
		int count=0;
		for(Edge edge : v.edges){
			if(edge.left_face==null || edge.right_face==null){
				return true;
			}
		}
		return false;
	}

	/**
	 * Equality tested with contains in both directions, so order and duplicate counts are ignored.
	 */
	static boolean equals(ArrayList<ArrayList<Vector2D>> loops0, ArrayList<ArrayList<Vector2D>> loops1){
		for(ArrayList<Vector2D> loop0 : loops0){
			if(loops1.contains(loop0)==false){
				return false;
			}
		}
		for(ArrayList<Vector2D> loop1 : loops1){
			if(loops0.contains(loop1)==false){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Walks boundary edges from start_v, taking at each vertex the first edge in v.edges that
	 * lacks a face and is not the edge just used. It records each screen point and marks each
	 * vertex in traced, until the walk returns to start_v. At a vertex with more than two boundary
	 * edges, the choice follows v.edges order.
	 */
	static void trace_loop(Vertex start_v, Edge prev_edge, HashMap traced, ArrayList<Vector2D> loop){
		Vertex v=start_v;
		while(true){
			traced.put(v, v);
			loop.add(v.p);

			Edge next_edge=null;
			for(Edge edge : v.edges){
				if(	(edge.left_face==null || edge.right_face==null)&& 
					edge!=prev_edge){
					next_edge=edge;
					break;
				}
			}
			Vertex next_v=next_edge.get_opposite_vertex(v);

			if(next_v==start_v){
				return;
			}

			v=next_v;
			prev_edge=next_edge;
		}
	}

	/**
	 * True when v's screen point lies strictly on the same side of the edge's line as the third
	 * vertex of right_face; right_face must not be null.
	 */
	static boolean inside(Edge edge, Vertex v){
		Vector2D v0=edge.start.p;
		Vector2D v1=edge.end.p;
		Vector2D v2=edge.right_face.get_opposite_vertex(edge).p;
				
		if(Vector2D.cross_product(new Vector2D(v0, v1), new Vector2D(v0, v2))*
			Vector2D.cross_product(new Vector2D(v0, v1), new Vector2D(v0, v.p))
			> 0){
			return true;
		}
		
		return false;
	}

	/**
	 * Merges the groups holding the two layers, moving the layers of the smaller group into the
	 * larger and dropping the absorbed group from all_groups.
	 */
	static void find_and_merge(Layer layer0, Layer layer1, ArrayList<Group> all_groups){
		Group group0=find(all_groups, layer0);
		Group group1=find(all_groups, layer1);
		if(group0!=group1){
			if(group0.layers.size()>group1.layers.size()){
				group0.layers.addAll(group1.layers);
				all_groups.remove(group1);
			}
			else{
				group1.layers.addAll(group0.layers);
				all_groups.remove(group0);
			}
		}
	}

	static Group find(ArrayList<Group> all_groups, Layer layer){
		for(Group group : all_groups){
			if(group.layers.contains(layer)){
				return group;
			}
		}
		return null;
	}

	/**
	 * Same union step for fragment sets: the smaller set is appended to the larger and removed
	 * from fragment_groups.
	 */
	static void find_and_merge(ArrayList<ArrayList<Fragment>> fragment_groups, Fragment fragment0, Fragment fragment1){
		ArrayList<Fragment> group0=find(fragment_groups, fragment0);
		ArrayList<Fragment> group1=find(fragment_groups, fragment1);
		if(group0!=group1){
			if(group0.size()>group1.size()){
				group0.addAll(group1);
				fragment_groups.remove(group1);
			}
			else{
				group1.addAll(group0);
				fragment_groups.remove(group0);
			}
		}	
	}
	static ArrayList<Fragment> find(ArrayList<ArrayList<Fragment>> fragment_groups, Fragment fragment){
		for(ArrayList<Fragment> group : fragment_groups){
			if(group.contains(fragment)){
				return group;
			}
		}
		return null;
	}

	//check if the boundary loops of two areas share a point
	static boolean is_connected(Area area0, Area area1){
		// Shared points are detected by identity (==), not by equal coordinates, so only loops
		// built from the same Vector2D objects link. Checked in turn: boundary to boundary,
		// boundary to hole in both directions, and hole to hole.
		if(is_connected(area0.boundary_loop, area1.boundary_loop)){
			return true;
		}
		for(ArrayList<Vector2D> hole1 : area1.holes){
			if(is_connected(area0.boundary_loop, hole1)){
				return true;
			}		
		}
		for(ArrayList<Vector2D> hole0 : area0.holes){
			if(is_connected(hole0, area1.boundary_loop)){
				return true;
			}
			for(ArrayList<Vector2D> hole1 : area1.holes){
				if(is_connected(hole0, hole1)){
					return true;
				}						
			}
		}
		return false;	
	}

	static boolean is_connected(ArrayList<Vector2D> loop0, ArrayList<Vector2D> loop1){
		for(Vector2D v0 : loop0){
			for(Vector2D v1 : loop1){
				if(v0==v1){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Mean camera depth of the layer's vertices; an empty layer gives 0/0 = NaN.
	 */
	static double get_depth(Layer layer, CameraInterface camera){
		double total=0;
		for(Vertex v : layer.vertices){
			total+=get_depth(v.position, camera);
		}
		return total/layer.vertices.size();
	}
	
	/**
	 * Mean depth over every node of every fragment; with no nodes the result is 0/0 = NaN.
	 */
	static double get_depth(ArrayList<Fragment> fragments, CameraInterface camera){
		double d=0;
		int count=0;
		
		for(Fragment fragment : fragments){
			for(Node node : fragment.nodes){
				d+=get_depth(node.v.position, camera);
				count++;
			}
		}
		
		return d/count;
	}

	/**
	 * Among faces that report the click inside them, takes each face's vertex nearest the click
	 * and keeps the one with the smallest depth; returns null when no face is hit.
	 */
	static Vertex pick_vertex(Vector2D click_p, List<Mesh> meshes, CameraInterface camera){
		
		double min=Double.MAX_VALUE;
		Vertex picked=null;
		for(Mesh mesh : meshes){
			for(Face face : mesh.faces){
				if(face.pick(click_p, camera)){
					Vertex v=face.get_nearest_vertex(click_p, camera);
					double d=get_depth(v.position, camera);
					if(d<min){
						min=d;
						picked=v;
					}
				}
			}
		}
		
		return picked;
	}
	
	/**
	 * Depth is the projection of the camera-to-point vector on the vector from get_camera_lay,
	 * minus 4.0; set_depth adds the 4.0 back, so both functions use the same scale.
	 */
	static double get_depth(Vector3D v, CameraInterface camera){
		Vector3D normal=camera.get_camera_lay(null);
		Vector3D vec=new Vector3D(camera.get_camera_position(), v);
		double depth=Vector3D.dot_product(normal, vec)-4.0;
		return depth;
	}

	/**
	 * Moves the vertex along the get_camera_lay vector so that its projection becomes target_depth
	 * + 4.0; the move is exact when that vector has unit length. Example: a projection of 4.3 and
	 * a target of 0 give a delta of -0.3.
	 */
	static void set_depth(Vertex v, double target_depth, CameraInterface camera){
		target_depth+=4.0;
		Vector3D normal=camera.get_camera_lay(null);
		Vector3D vec=new Vector3D(camera.get_camera_position(), v.position);
		double current_depth=Vector3D.dot_product(normal, vec);
		double delta_depth=target_depth-current_depth;
		v.position.add_self(Vector3D.multiply(normal, delta_depth));
	}
	 

	/**
	 * Returns the first layer whose vertex set contains v, or null.
	 */
	static Layer find_2(ArrayList<Layer> layer_sets, Vertex v){
		for(Layer set : layer_sets){
			if(set.vertices.contains(v)){
				return set;
			}
		}
		return null;
	}
}
