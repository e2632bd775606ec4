/*
 * Performs boolean union, subtraction and intersection on planar areas, each made of an outer
 * vertex loop plus hole loops. The selected loops, with some reversed, go to get_areas. get_areas
 * splits every edge at crossings and touch points to build a planar edge network
 * (construct_edge_network, add_edge_to_network, get_cross_points). It then walks that network into
 * closed loops (trace_loops, get_next_edge) and labels each loop with a nesting level by casting
 * rays through a bucket grid. Finally it keeps outer loops and holes by level and orientation sign
 * to assemble result areas. The bucket grid, the exact-match edge list and the intersection flag
 * live on the instance, so each public static call builds a fresh CSG4.
 */
package mesh;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import teddy.Edge2D;
import teddy.Rectangle2D;
import teddy.Util;
import teddy.Vector2D;

public class CSG4 {
			 
		 /**
		  * Static switch for the warnings printed in degenerate cases: no usable ray edge,
		  * duplicated split points, or edges nested inside one another.
		  */
		 static boolean WARING_ENABLED = false;
		 
		 public static Area union(Area a, Area b)
		 {
		  ArrayList areas = new ArrayList();
		  areas.add(a);
		  areas.add(b);
		  // Both operands share one loop list; union_main yields null when the result splits into
		  // two or more separate areas.
		  return new CSG4().union_main(areas);
		 }

		 /**
		  * Merges any number of areas; the result is null unless the loops join into a single
		  * outer loop.
		  */
		 public static Area union(ArrayList areas)
		 {
		  return new CSG4().union_main(areas);
		 }
		 /**
		  * Returns the pieces of a left after removing b, as a list that may be empty or hold
		  * several areas.
		  */
		 public static ArrayList subtract(Area a, Area b)
		 {
		  return new CSG4().subtract_main(a, b);
		 }
		 /**
		  * Returns the overlap of a and b as a list of areas, possibly empty.
		  */
		 public static ArrayList intersection(Area a, Area b)
		 {
		  return new CSG4().intersection_main(a, b);
		 }
		 
		 /**
		  * Instance switches for printing loop diagnostics and per-stage timings inside get_areas.
		  */
		 boolean DEBUG = false;
		 boolean SHOW_TIME = false;
		 
		 /**
		  * Pools every boundary and hole of every input into one loop list without reversing any,
		  * then lets get_areas rebuild the result.
		  */
		 Area union_main(ArrayList input_areas)
		 {
			ArrayList loops = new ArrayList();
			for (int i = 0; i< input_areas.size(); i++) {
					Area area = (Area)input_areas.get(i);
					loops.add(area.boundary_loop);
					for (int j = 0; j< area.holes.size(); j++) {
						loops.add(area.holes.get(j));
					}
			}

			ArrayList areas = get_areas(loops);
			// Several outer loops cannot form one Area, so null is returned.
			if (areas.size() >= 2) {
					return null;
			}
			else if (areas.size() == 0) {
					 // No outer loop survived; after printing an error, the first input area is
					 // returned unchanged.
					 System.out.println("error in CSG4.union_main()---------");
					 return (Area)input_areas.get(0);
			}
			else {
					return (Area)areas.get(0);
			}
		 }
		 
		 ArrayList subtract_main(Area a, Area b)
		 {

			ArrayList loops = new ArrayList();
			loops.add(a.boundary_loop);
			for (int i = 0; i< a.holes.size(); i++) {
				loops.add(a.holes.get(i));
			}
			// Reversing every loop of b flips its orientation, so where b overlaps a the signed
			// crossings cancel in the level count; a's loops keep their direction.
			loops.add(Util.reverse(b.boundary_loop));
			for (int i = 0; i< b.holes.size(); i++) {
					loops.add(Util.reverse(b.holes.get(i)));
			}

			ArrayList areas = get_areas(loops);
			return areas;
		 }

		 
		 ArrayList intersection_main(Area a, Area b) 
		{
		 // Must be set before get_areas runs, because both the ray casting and the loop
		 // classification read it.
		 COMPUTE_INTERSECTION = true;
		 ArrayList loops = new ArrayList();
		 loops.add(a.boundary_loop);
		 for (int i = 0; i< a.holes.size(); i++) {
			  loops.add(a.holes.get(i));
		 }
			 
		 // Unlike in subtract_main, b's boundary keeps its direction and only b's holes are
		 // reversed.
		 loops.add(b.boundary_loop);
		 for (int i = 0; i< b.holes.size(); i++) {
			  loops.add(Util.reverse(b.holes.get(i)));
		 }
		 
		 ArrayList areas = get_areas(loops);
		 return areas;
		}


		long time = 0;
		 /**
		  * Prints the milliseconds since the previous call with the given label; the first call
		  * only records the time, since time is still 0.
		  */
		 void time_check(String msg)
		 {
		  if (time != 0) {
		   System.out.println(msg + " " + (System.currentTimeMillis() - time));
		  }
		  time = System.currentTimeMillis();
		 }



		/**
		 * Selects which level pair get_areas accepts: 0 and -1 for union and subtraction, -1 and
		 * -2 for intersection.
		 */
		boolean COMPUTE_INTERSECTION = false;
		
		ArrayList get_areas(ArrayList input_loops)
		{
				if (SHOW_TIME)time_check("start");

				// The stages must run in this order. Ray casting queries the buckets and
				// exact_match_edges filled during network construction, and sorts by the edge
				// indices set in trace_loops.
				ArrayList network = construct_edge_network(input_loops);
				if (DEBUG)System.out.println("network " + network.size());
				if (SHOW_TIME)time_check("constuct_network");

				ArrayList loops = trace_loops(network);
				if (SHOW_TIME)time_check("trace_loop");

				compute_levels_by_lay_casting(loops);
				if (SHOW_TIME)time_check("compute_levels");

				if (DEBUG) {
						System.out.println("loops ");
						for (int i = 0; i< loops.size(); i++) {
								Loop loop = (Loop)loops.get(i);
								System.out.println(" " + loop.size() + " : " + loop.level + " " + (compute_area(loop) > 0));
						}
						System.out.println();
				}		  
				
				ArrayList outer_loops = new ArrayList();
				ArrayList inner_loops = new ArrayList();

				for (int i = 0; i< loops.size(); i++) {
						Loop loop = (Loop)loops.get(i);

						// An outer loop needs the expected level and a positive compute_area sum;
						// a hole needs the level one below it and a negative sum. Loops matching
						// neither pair are left out of the result.
						if (COMPUTE_INTERSECTION == false) {
								if (loop.level == 0) {

										if (compute_area(loop) > 0) {
												outer_loops.add(loop);
												loop.is_outer_loop = true;
												if (DEBUG) {
														System.out.println("outer_loop " + loop.size() + " : " + loop.level + " " + loop.children.size());
												}
										}
								}
								else if (loop.level == -1) {
										if (compute_area(loop) < 0) {
												inner_loops.add(loop);
												loop.is_inner_loop = true;
												if (DEBUG)System.out.println("inner_loop " + loop.size() + " : " + loop.level + " ");
										}
								}
						}
						else {
								if (loop.level == -1) {
										if (compute_area(loop) > 0) {
												outer_loops.add(loop);
												loop.is_outer_loop = true;
												if (DEBUG) {
														System.out.println("outer_loop " + loop.size() + " : " + loop.level + " " + loop.children.size());
												}
										}
								}
								else if (loop.level == -2) {
										if (compute_area(loop) < 0) {
												inner_loops.add(loop);
												loop.is_inner_loop = true;
												if (DEBUG)
														System.out.println("inner_loop " + loop.size() + " : " + loop.level + " ");
										}
								}
						}
				}

				ArrayList areas = new ArrayList();
				for (int i = 0; i< outer_loops.size(); i++) {
						Loop outer_loop = (Loop)outer_loops.get(i);
						if (DEBUG)System.out.println("  find loops " + outer_loop.size() + " " + outer_loop.children.size());
						ArrayList inner_vertex_loops = new ArrayList();
						// Only children flagged as holes are kept; other loops that the ray
						// casting recorded under this outer loop are skipped.
						for (int j = 0; j< outer_loop.children.size(); j++) {
								Loop inner_loop = (Loop)outer_loop.children.get(j);
								if (inner_loop.is_inner_loop)
									inner_vertex_loops.add(convert_edge_loop_to_vertex_loop(inner_loop));
						}

						if (DEBUG)System.out.println("  create area " + inner_vertex_loops.size());
					    Area area = new Area(convert_edge_loop_to_vertex_loop(outer_loop), inner_vertex_loops);
						// Areas whose boundary_loop comes out null are not returned.
						if (area.boundary_loop != null) 
							areas.add(area);
				}
				
				if (SHOW_TIME)time_check("create_areas");
				
				return areas;
		}
		/**
		 * Builds a list of the same size holding one new Vector2D constructed from each input
		 * point.
		 */
		public static ArrayList duplicate_points(ArrayList points) {
				ArrayList new_points = new ArrayList(points.size());
				for(int i = 0, length = points.size(); i < length; i++){
						new_points.add(new Vector2D((Vector2D)(points.get(i))));
				}
				return new_points;
		}
		
		/**
		 * Walks the children tree depth-first and puts every descendant of loop, but not loop
		 * itself, into deleted. A child already in the map is not entered again, so repeated
		 * children are visited once.
		 */
		static void recursive_delete(Loop loop, HashMap deleted)
		{
				for (int i = 0; i< loop.children.size(); i++) {
						Loop child = (Loop)loop.children.get(i);
						if (deleted.get(child) == null) {
								deleted.put(child, child);
								recursive_delete(child, deleted);
						}
				}
		}

		
		static ArrayList convert_edge_loops_to_vertex_loops(ArrayList loops)
		{
				ArrayList vertex_loops = new ArrayList();
				for (int i = 0; i< loops.size(); i++) {
						Loop loop = (Loop)loops.get(i);
						vertex_loops.add(convert_edge_loop_to_vertex_loop(loop));
				}
				return vertex_loops;
		}

		/**
		 * Output points are the original_p of each edge's start. Result areas therefore hold the
		 * caller's Vector2D objects or the points created at crossings, not the Vertex copies.
		 */
		static ArrayList convert_edge_loop_to_vertex_loop(Loop loop)
		{
				ArrayList vertex_loop = new ArrayList();
				for (int j = 0; j< loop.size(); j++) {
						Edge edge = (Edge)loop.get(j);
						vertex_loop.add(((Vertex)edge.start).original_p);
				}
				return vertex_loop;
		}

		
		// Casts a ray from an edge of each unlabeled loop and assigns levels by counting signed crossings.
		void compute_levels_by_lay_casting(ArrayList loops)
		 {
		  boolean DEBUG = false;
		  // Every loop starts at the sentinel level 1000, meaning unlabeled, and every edge learns
		  // its loop so that a crossing can be traced back to its loop.
		  for (int i = 0; i< loops.size(); i++) {
			   Loop loop = (Loop)loops.get(i);
			   loop.level = 1000;
			   for(int j = 0; j < loop.size(); j++) {
					Edge edge = (Edge)loop.get(j);
					edge.loop = loop;
			   }
		  }

		  for (int i = 0; i< loops.size(); i++) {
			   Loop loop = (Loop)loops.get(i);

			   // One ray labels every unlabeled loop it crosses, so only loops still at 1000 after
			   // earlier rays cast a ray of their own.
			   if (loop.level == 1000) {
					Edge edge = find_non_horizontal_edge(loop);
					Vector2D mid_p = edge.mid_point();
					Vector2D direction;
					// The ray points to +x for an edge rising in y and to -x otherwise, so it
					// leaves from the right-hand side of the edge's direction. The 0.0001
					// component tilts it slightly off horizontal.
					if (edge.start.y < edge.end.y) {
						 direction = new Vector2D(1, +0.0001);
					} 
					else {
						 direction = new Vector2D(-1, +0.0001);
					}
					
					// At 10000 units, the far end of the ray is taken to be outside every loop;
					// the crossing walk below starts there at level 0.
					Vector2D p1 = Vector2D.add(mid_p, Vector2D.multiply(direction, 10000));
					Edge2D lay = new Edge2D(mid_p, p1);
					// Only edges in grid cells under the ray's box are tested; clamped cell
					// indices send far-off parts of the ray to border cells.
					HashSet edges = buckets.get_edges(get_bbox(lay));
					if (DEBUG)System.out.println("lay cast " + loop.size() + " " + edges.size());


					ArrayList crossings = new ArrayList();
					// The source edge enters as a crossing at distance 0 with sign false. After
					// the descending sort it is handled last, so its loop gets the level reached
					// just outside it.
					crossings.add(new LayCrossing(mid_p, edge, false, 0));
					Iterator iter = edges.iterator();

					while(iter.hasNext()) {
							Edge _edge = (Edge)iter.next();
							if (edge == _edge)
									continue;
							Vector2D cross = Edge2D.cross_point(lay, _edge);

							// An edge with the same start and end vertices as the source edge is a
							// coincident twin, so it is forced to cross at mid_p, distance 0.
							if (_edge.start == edge.start && _edge.end == edge.end) {
									cross = mid_p;
							}
							if (cross == null)
									continue;
							// Crossings behind the ray start are dropped.
							if (Vector2D.dot_product(new Vector2D(mid_p, cross), direction) < 0)
									continue;
							
							
							// The sign records whether the crossed edge starts on the right of the
							// ray; edges with both ends on the same side do not count.
							boolean start_is_right = Vector2D.cross_product(direction, new Vector2D(mid_p, _edge.start)) > 0;
							boolean end_is_right = Vector2D.cross_product(direction, new Vector2D(mid_p, _edge.end)) > 0;

							if (start_is_right && end_is_right)
									continue;
							if (!start_is_right && !end_is_right)
									continue;
							crossings.add(new LayCrossing(cross, _edge, start_is_right, Vertex.distance(mid_p, cross)));
					}
					
					// The sort orders crossings from the far end of the ray toward mid_p, so the
					// walk meets outer loops before inner ones.
					crossings = Util.sort(crossings, new CrossingComparator());
					// The level is the net count of signed crossings from the far end. For
					// example, signs true then false give the two loops levels 0 and 1, and the
					// running level returns to 0.
					int level = 0;
					// Intersection areas sit one level deeper (see get_areas), so their outer loops
					// are tracked at -1 and their holes met at -2.
					int outer_level = COMPUTE_INTERSECTION ? -1 : 0;
					if (DEBUG)System.out.println("crossing");

					ArrayList closures = new ArrayList();
					for (int j = 0; j< crossings.size(); j++) 
					{
						 LayCrossing crossing = (LayCrossing)crossings.get(j);
						 if (DEBUG)System.out.println(" " + crossing.edge.loop.size() + " " + level);
						 // Loops labeled by an earlier ray keep their level; the running level
						 // still changes at every crossing.
						 if (crossing.edge.loop.level == 1000) {
							crossing.edge.loop.level = level;
							// A loop first met one level below outer_level is recorded as a child
							// of an outer_level loop still open in closures.
							if (level == outer_level - 1) {
								 // Among several open candidates, the last one in closures with
								 // level outer_level wins, which is the one opened most recently.
								 Loop closure = null;
								 for (int k = 0; k< closures.size(); k++) {
										 Loop closure0 = (Loop)closures.get(k);
										 if (closure0.level == outer_level) {
											  closure = closure0;
										 }
								 }
								 if (closure != null) {
										closure.children.add(crossing.edge.loop);
								 }
							}
						 }

						 // At outer_level, a sign-false crossing opens that loop as an enclosing
						 // candidate and a sign-true crossing closes it.
						 if (level == outer_level) {
								if (crossing.sign) {
									 closures.remove(crossing.edge.loop);
								}
								else {
									 closures.add(crossing.edge.loop);
								}
						 }

						 if (crossing.sign)
							   level += 1;
							   
						 else 
							   level += -1;
					}
					if (DEBUG)System.out.println();
			   }
		  }
	   }

	  /**
	   * Sorts by descending distance d. At equal d, the order depends only on c1's sign:
	   * descending edge index when it is false, ascending when it is true.
	   */
	  class CrossingComparator implements Comparator
	  {
		   public int compare(Object o1, Object o2) 
		   {
			LayCrossing c1 = (LayCrossing)o1;
			LayCrossing c2 = (LayCrossing)o2;

			if (c1.d < c2.d) return 1;
			else if (c1.d > c2.d) return -1;
			if (!c1.sign) {
					return c2.edge.index - c1.edge.index;
			}
			else {
					return c1.edge.index - c2.edge.index;
			}
		   }
	  }


   /**
    * One hit of the ray: the point v, the edge crossed, whether that edge starts right of the ray
    * (sign), and the distance d from mid_p.
    */
   class LayCrossing
   {
		Vector2D v;
		Edge edge;
		boolean sign;
		double d;

		LayCrossing(Vector2D _v, Edge _edge, boolean _sign, double _d)
		{
		 v = _v;
		 edge = _edge;
		 sign = _sign;
		 d = _d;
		}
	}

	/**
	 * Falls back to the first edge, with a warning, when every edge has |dy| of at most 0.001 or
	 * is an exact-match edge.
	 */
	Edge find_non_horizontal_edge(Loop loop)
	{
			for (int i = 0; i< loop.size(); i++) {
					Edge e = (Edge)loop.get(i);
					if (Math.abs(e.start.y - e.end.y) > 0.001) 
							if(!exact_match_edges.contains(e)){
									return e;
							}
			}
			if (WARING_ENABLED) System.out.println("warning, CSG4 find_non_horizontal_edge");
			return (Edge)loop.get(0);
	}
	/**
	 * Alternative to the ray casting: each unordered pair of loops is compared once, so the cost
	 * grows with the square of the loop count.
	 */
	void compute_levels_with_exhaustive_enclosure_test(ArrayList loops)
	{
			for (int i = 0; i< loops.size() - 1; i++) {
					Loop loop0 = (Loop)loops.get(i);
					for (int j = i+1; j< loops.size(); j++) {
							Loop loop1 = (Loop)loops.get(j);
							compute_relation_and_adjust_level(loop0, loop1);
					}
			}
	}
	/**
	 * Loops whose bounding boxes do not overlap cannot nest and are skipped. Otherwise the winding
	 * total of one loop's first edge midpoint around the other decides: above 180 raises the inner
	 * loop's level, below -180 lowers it, and the inner loop becomes a child. loop1 inside loop0
	 * is tested first, then the reverse.
	 */
	void compute_relation_and_adjust_level(Loop loop0, Loop loop1)
	{
			if (Rectangle2D.overlaps(loop0.get_bbox(), loop1.get_bbox()) == false)
					return;
			
			double angle = compute_loop_angle(((Edge)loop1.get(0)).mid_point(), loop0);
			if (angle > 180) {
					loop1.level +=1;
					loop0.children.add(loop1);
					return;
			}
			else if (angle < -180) {
					loop1.level -=1;
					loop0.children.add(loop1);
					return;
			}
			angle = compute_loop_angle(((Edge)loop0.get(0)).mid_point(), loop1);
			if (angle > 180) {
					loop0.level +=1;
					loop1.children.add(loop0);
					return;
			}
			else if (angle < -180) {
					loop0.level -=1;
					loop1.children.add(loop0);
					return;
			}
	}
	/**
	 * Sums get_angle180 between the vectors from p to each edge's ends, giving the winding total
	 * that compute_relation_and_adjust_level compares against ±180.
	 */
	double compute_loop_angle(Vector2D p, Loop loop)
	{
			double angle = 0;
			for (int i = 0; i< loop.size(); i++) {
					Edge e = (Edge)loop.get(i);
					Vector2D v0 = new Vector2D(p, e.start);
					Vector2D v1 = new Vector2D(p, e.end);
					angle += v0.get_angle180(v1);
			}
			return angle;
	}
	/**
	 * Edges found to overlap an existing edge running the same way; trace_loops starts from them
	 * first, and find_non_horizontal_edge refuses them as ray sources.
	 */
	ArrayList exact_match_edges = new ArrayList();
	/**
	 * Grid built in construct_edge_network and queried again by the ray casting, so every split,
	 * removal and addition of network edges is mirrored in it.
	 */
	Buckets buckets;
    ArrayList trace_loops(ArrayList network)
	{
			// These indices break ties in EdgeComparator and CrossingComparator and drive the
			// 360-degree rule in get_next_edge.
			for (int i = 0; i< network.size(); i++) {
					Edge edge = (Edge)network.get(i);
					edge.index = i;
			}

			ArrayList loops = new ArrayList();
			HashMap used = new HashMap();
			// Loops are started from exact-match edges before any others; because tracing deletes
			// edges from their vertices, this order shapes which loops the remaining edges form.
			for (int i = 0; i< exact_match_edges.size(); i++) {
					Edge edge = (Edge)exact_match_edges.get(i);
				if (used.get(edge) == null) {
						   loops.add(trace_loop(edge, used));
					   }
			}

			// Each network edge not already used by a traced loop starts its own trace.
			for (int i = 0; i< network.size(); i++) {
					Edge e = (Edge)network.get(i);
				if (used.get(e) == null) {
				   loops.add(trace_loop(e, used));
				}
			}

			return loops;
	}

	/**
	 * Follows get_next_edge from top_edge until an edge ends at top_edge's start vertex. Each edge
	 * taken is deleted from its vertices so it cannot be chosen again; if no continuation exists,
	 * an error is printed and the open chain is returned.
	 */
	Loop trace_loop(Edge top_edge, HashMap used)
	{
		 boolean DEBUG = false;
		 Loop loop = new Loop();
		 Edge current_edge = top_edge;
		 if (DEBUG)System.out.println("trace");
		 while (true) {
			if (DEBUG)System.out.print(" " + current_edge.start);
			loop.add(current_edge);
			used.put(current_edge, current_edge);
			current_edge.delete();
			if (current_edge.end == top_edge.start) {
				break;
			}
			else {
				current_edge = get_next_edge(current_edge);
				if (current_edge == null) 
				{
					System.out.println("error in trace_loop, abort");
					break;
				}
			}
		 }
		  if (DEBUG)System.out.println();
		 return loop;
	}

	
	/**
	 * The arriving edge has already been deleted, so the remaining incident edges are sorted by
	 * angle from the arrival direction, largest first. In the scan, each incoming edge opens a
	 * pair and each outgoing edge closes one; the first outgoing edge met with no pair open is
	 * taken.
	 */
	Edge get_next_edge(Edge edge)
	  {
			Vertex v = (Vertex)edge.end;

			// With a single incident edge left, it is returned without checking its direction.
			if (v.edges.size() == 1) 
					return (Edge)v.edges.get(0);

			Edge[] edges = new Edge[v.edges.size()];
			for (int i = 0; i< v.edges.size(); i++) {
					edges[i] = (Edge)v.edges.get(i);
					edges[i].angle = Vector2D.get_angle_360(edge.start, v, edges[i].get_the_other_vertex(v));
					// An edge lying exactly back along the arrival is moved to 360 when its index
					// is below the arriving edge's, which puts it first in the descending sort.
					if (edges[i].angle == 0 && edges[i].index < edge.index)edges[i].angle = 360;
					
			}

			Arrays.sort(edges, new EdgeComparator(v));

			int level = 0;
			for (int i = 0; i< edges.length; i++) {
					Edge ei = edges[i];
					if (ei.start == v) {
							if (level == 0) {
									return ei;
							}
							else {
									level -= 1;
							}
					}
					else if (ei.start != v) {
							level +=1;
					}
			}
			// Reached when every outgoing edge is matched by an earlier incoming one; trace_loop
			// then ends that loop.
			return null;
	  }
 /**
  * Descending by angle. Equal angles are ordered by ascending signed index, positive for edges
  * leaving v and negative for edges arriving, so arriving edges with a nonzero index come first.
  * It never returns 0.
  */
 class EdgeComparator implements Comparator {
 
  Vertex v;
  public EdgeComparator(Vertex _v)
  {
   v = _v;
  }
  public int compare(Object o1, Object o2) 
  {
   Edge c1 = (Edge)o1;
   Edge c2 = (Edge)o2;

   if (c1.angle < c2.angle) return 1;
   else if (c1.angle > c2.angle) return -1;
   else {
		int index1 = c1.start == v? c1.index: -c1.index;
		int index2 = c2.start == v? c2.index: -c2.index;
		if (index1 > index2) return 1;
		else return -1;
   }
  }
 }

	 /**
	  * Each input point list becomes a closed chain of edges inserted one at a time, so every new
	  * edge is split against all edges already in the network.
	  */
	 ArrayList construct_edge_network(ArrayList input_loops)
	{

			ArrayList network = new ArrayList();
			buckets = new Buckets(input_loops);

			for (int i = 0; i< input_loops.size(); i++) {
					ArrayList vertices = (ArrayList)input_loops.get(i);
					Edge prev_edge = null;
					Vertex prev_vertex = null;
					for (int j = 0; j< vertices.size(); j++) {
							// Edge j runs from point j to point j+1, wrapping to point 0. The end
							// Vertex of one edge is reused as the next edge's start, but the
							// wrap-around point gets a fresh Vertex, so closing the chain depends
							// on the touch tests in get_cross_points.
							Vector2D v1 = (Vector2D)vertices.get(Util.mod(j + 1, vertices.size()));
							if (prev_vertex == null) {
									Vector2D v0 = (Vector2D)vertices.get(j);
									prev_vertex = new Vertex(v0);
							}

							Vertex cur_vertex = new Vertex(v1);
							Edge cur_edge = new Edge(prev_vertex, cur_vertex);
							cur_edge.prev_edge = prev_edge;
							network = add_edge_to_network(cur_edge, network, buckets);
							prev_edge = cur_edge;
							prev_vertex = cur_vertex;
					}
			}
			return network;
	}

	/**
	 * Example: an E0 from (0,0) to (10,0) with split points (7,0) and (3,0) is replaced by the
	 * edges (0,0)-(3,0), (3,0)-(7,0) and (7,0)-(10,0).
	 */
	ArrayList add_edge_to_network(Edge E0, ArrayList network, Buckets buckets) {

			ArrayList points = get_cross_points(E0, network, buckets);
			// A null result means get_cross_points dropped or absorbed E0.
			if (points == null)
					return network;
			if (points.size() == 0) {
					network.add(E0);
					buckets.add_edge(E0);
					return network;
			}

			// Points are sorted by distance from E0.start and then bracketed by E0's endpoints, so
			// each consecutive pair becomes one piece.
			points = Util.sort(points, new MyComparator(E0.start));
			points.add(0, E0.start);
			points.add(E0.end);
			Vertex v_prev = (Vertex)points.get(0);

			for (int i = 0; i< points.size() - 1; i++) {
					Vertex v2 = (Vertex)points.get(i + 1);

					// A point touching the previous one yields no zero-length piece. If the two
					// are distinct Vertex objects, v2's edges are reattached to v_prev so they act
					// as one vertex.
					if (Vector2D.touch(v_prev, v2)) {
						if (WARING_ENABLED) {
							System.out.println("?? warning! duplicated point in cross_points, add_edge_to_network, CSG4 " + i + " / " + points.size());
						}
						if (WARING_ENABLED) {
							System.out.println(E0.start + " " + v_prev + " " + E0.end + "  " + (v_prev == v2));
						}
						if (v_prev != v2) {
								// merge the duplicated vertex into the previous one
								for (int j = 0; j< v2.edges.size(); j++) {
										Edge edge = (Edge)v2.edges.get(j);
										if (edge.start == v2) {
											edge.start = v_prev;
										}
										else {
											edge.end = v_prev;
										}
										v_prev.edges.add(edge);
								}
						}
					}
					else {
							Edge new_edge = new Edge(v_prev, v2);
							network.add(new_edge);
							buckets.add_edge(new_edge);
							v_prev = v2;
					}
			}
			// E0 itself never enters the network on this path; delete unregisters it so only the
			// pieces remain at its endpoints.
			E0.delete();
			return network;
	}

	// Returns null when E0 must not be added to the network.
	ArrayList get_cross_points(Edge E0, ArrayList network, Buckets buckets)
	{

			// Besides collecting the split points of E0, this snaps E0's ends onto matching
			// vertices and splits existing edges at E0's ends. Duplicate points are possible and
			// are skipped by add_edge_to_network.
			ArrayList points = new ArrayList();
			HashSet edges = buckets.get_edges(E0.get_bbox());
			Iterator iter = edges.iterator();
				
			while(iter.hasNext()) {
					Edge E1 = (Edge)iter.next();
					// The chain's previous edge meets E0 at their shared vertex and is not a split
					// candidate.
					if (E1 == E0.prev_edge && E0.start == E1.end) {

							continue;
					}
					// The grid returns every edge in the same cells; this box test discards those
					// too far away.
					if (Rectangle2D.overlaps(E0.get_bbox(), E1.get_bbox()) == false)
							continue;

					if (Edge2D.touch(E0.start, E1)) {
							if (Vector2D.touch(E0.start, E1.end)) {
									E0.replace_start_vertex((Vertex)E1.end);
									// E0 is E1 reversed, so both are removed and neither enters
									// the network: the opposite edges cancel.
									if (Vector2D.touch(E0.end, E1.start)) {
											if (DEBUG)
													System.out.println("exact match, remove, get_cross_points in CSG4");
											network.remove(E1);
											E1.delete();
											E0.delete();
											buckets.remove_edge(E1);
											return null;
									}
									else if (Edge2D.touch(E0.end, E1)) {
											// E0.end lies inside E1, so E1 is split there and the
											// stretch E0 covers becomes its own edge.
											Edge  edge0 = new Edge((Vertex)E1.start, (Vertex)E0.end);
											Edge  edge1 = new Edge((Vertex)E0.end, (Vertex)E1.end);
											network.add(edge0);
											network.add(edge1);
											E1.delete();
											network.remove(E1);
											buckets.remove_edge(E1);
											buckets.add_edge(edge0);
											buckets.add_edge(edge1);
									}
									else {
											if (Edge2D.touch(E1.start,E0)){
												points.add(E1.start);
											}
									}
							}
							else if (Vector2D.touch(E0.start, E1.start)) {
									E0.replace_start_vertex((Vertex)E1.start);
									// Same endpoints and same direction: E0 is kept as a duplicate
									// and recorded as an exact match.
									if (Vector2D.touch(E0.end, E1.end)) {
											E0.replace_end_vertex((Vertex)E1.end);
											if (DEBUG)System.out.println("exact match, ovelapping edge, get_cross_points in CSG4 " + E0.start + " " + E0.end);
											this.exact_match_edges.add(E0);
									}
									else if (Edge2D.touch(E1, E0.end)) {
											Edge  edge0 = new Edge((Vertex)E1.start, (Vertex)E0.end);
											Edge  edge1 = new Edge((Vertex)E0.end, (Vertex)E1.end);
											network.add(edge0);
											network.add(edge1);
											E1.delete();
											network.remove(E1);
											buckets.remove_edge(E1);
											buckets.add_edge(edge0);
											buckets.add_edge(edge1);
									}
									else {
											if (Edge2D.touch(E0, E1.end)) {
												points.add(E1.end);
										}
								    	}
									
							} 
							else if (Vector2D.touch(E0.end, E1.start)) {
									// E0 runs from inside E1 back to E1.start, against E1's
									// direction. E1 is cut to begin at E0.start and E0 is dropped,
									// so the overlapping stretch cancels.
									E1.replace_start_vertex((Vertex)E0.start);
									E0.delete();
									return null;
							}
							else if (Vector2D.touch(E0.end, E1.end)) {
									// E0 is the same-direction tail of E1. E1 is split at
									// E0.start, and E0, snapped to E1's end, duplicates the second
									// piece.
									exact_match_edges.add(E0);
									E0.replace_end_vertex((Vertex)E1.end);
									Edge  edge0 = new Edge((Vertex)E1.start, (Vertex)E0.start);
									Edge  edge1 = new Edge((Vertex)E0.start, (Vertex)E1.end);
									network.add(edge0);
									network.add(edge1);
									E1.delete();
									network.remove(E1);
									buckets.remove_edge(E1);
									buckets.add_edge(edge0);
									buckets.add_edge(edge1);
							}
							else if (Edge2D.touch(E0.end, E1)) {
									if (WARING_ENABLED)System.out.println("edge0 is completely included in edge1. Divide into 3");
								   // Both ends of E0 lie inside E1, so E1 is split in three, with
								   // v0 the end nearer E1.start. For E1 (0,0)-(10,0) and E0
								   // (7,0)-(3,0), v0 is (3,0), v1 is (7,0), and the pieces end at
								   // 3, 7 and 10.
								   Vertex v0 = (Vertex)E0.start;
								   Vertex v1 = (Vertex)E0.end;
								   if (Vector2D.distance(E1.start, v1) < Vector2D.distance(E1.start, v0)) {
										v0 = (Vertex)E0.end;
										v1 = (Vertex)E0.start;
								   }

								   Edge edge0 = new Edge((Vertex)E1.start, v0);
								   Edge edge1 = new Edge(v0, v1);
								   Edge edge2 = new Edge(v1, (Vertex)E1.end);
								   network.add(edge0);
								   network.add(edge1);
								   network.add(edge2);
								   E1.delete();
								   network.remove(E1);
								   buckets.remove_edge(E1);
								   buckets.add_edge(edge0);
								   buckets.add_edge(edge1);
								   buckets.add_edge(edge2);
							}
							
							else {
									// Only E0.start lies inside E1: E1 is split there, and an E1
									// end lying on E0 becomes a split point of E0.
									Edge  edge0 = new Edge((Vertex)E1.start, (Vertex)E0.start);
									Edge  edge1 = new Edge((Vertex)E0.start, (Vertex)E1.end);
									network.add(edge0);
									network.add(edge1);
									E1.delete();
									network.remove(E1);
									buckets.remove_edge(E1);
									buckets.add_edge(edge0);
									buckets.add_edge(edge1);
									
									if (Edge2D.touch(E0, E1.start)) {
										points.add(E1.start);
	
								}
									else if (Edge2D.touch(E0, E1.end)) {
										points.add(E1.end);
									}
							}


					} 
					else if (Edge2D.touch(E0.end, E1)) {
							// Here E0.end lies on E1 but E0.start does not. E0.end is snapped to a
							// matching E1 end; otherwise E1 is split at E0.end.
							if (Vector2D.touch(E0.end, E1.start)) {
									E0.replace_end_vertex((Vertex)E1.start);
									if (Edge2D.touch(E1.end, E0)) {
											points.add(E1.end);
									}
							}
							else if (Vector2D.touch(E0.end, E1.end)) {
									E0.replace_end_vertex((Vertex)E1.end);
								   
									// E1 then overlaps E0's tail in the same direction, so E1 is
									// recorded as an exact match.
									if (Edge2D.touch(E1.start,E0)) {
											points.add(E1.start);
											this.exact_match_edges.add(E1);
									}
							}
							else {
									Edge  edge0 = new Edge((Vertex)E1.start, (Vertex)E0.end);
									Edge  edge1 = new Edge((Vertex)E0.end, (Vertex)E1.end);
									network.add(edge0);
									network.add(edge1);
									E1.delete();
									network.remove(E1);
									buckets.remove_edge(E1);
									buckets.add_edge(edge0);
									buckets.add_edge(edge1);
									if (Edge2D.touch(E0, E1.start)) {
											points.add(E1.start);
									}
									else if (Edge2D.touch(E0, E1.end)) {
										points.add(E1.end);
									}
							}
					}
					
					else if (Edge2D.touch(E1.start, E0)) {
					
							// Neither end of E0 touches E1, but E1's ends lying on E0 become split
							// points; both do when E1 lies wholly within E0.
							points.add(E1.start);
							if (Edge2D.touch(E0, E1.end)) {
									if (WARING_ENABLED) System.out.println("edge1 is completely included in edge0." );
									points.add(E1.end);
							}
					}
					else if (Edge2D.touch(E0, E1.end)) {
							points.add(E1.end);
					}
					else if (Edge2D.cross(E0, E1)) {
							// A proper crossing creates one vertex shared by both edges: E1 is
							// split here, and E0 is split later in add_edge_to_network.
							Vertex cross_point = new Vertex(Edge2D.cross_point(E0, E1));
							
							// The flag is set on original_p, which
							// convert_edge_loop_to_vertex_loop places in the output loops.
							cross_point.original_p.CSG4_IS_CROSS = true;
							if (DEBUG)System.out.println("  cross " + cross_point);
							Edge edge0 = new Edge((Vertex)E1.start, cross_point);
							Edge edge1 = new Edge(cross_point, (Vertex)E1.end);
							network.add(edge0);
							network.add(edge1);
							E1.delete();
							network.remove(E1);
							buckets.remove_edge(E1);
							buckets.add_edge(edge0);
							buckets.add_edge(edge1);
							points.add(cross_point);
					}
			}
			return points;
	}

   /**
    * Orders points by ascending distance from base, the start of the edge being split.
    */
   class MyComparator implements Comparator {
	Vector2D base;
	MyComparator(Vector2D _base)
	{
		 base = _base;
	}
	public int compare(Object o1, Object o2) 
	{
		double d0 = Vector2D.distance(base, (Vector2D)o1);
		double d1 = Vector2D.distance(base, (Vector2D)o2);

		if (d0 < d1) {
			return -1;
		}
		else if (d0 == d1) {
			return 0;
		}
		else {
			return 1;
		}
	}
		} 
	 
	/**
	 * Builds a closed ring of edges over fresh vertices, with the last edge joining back to the
	 * first Vertex object; the ring is not added to the network or buckets.
	 */
	ArrayList get_edges(ArrayList vertex_loop)
	{
				ArrayList vertices = new ArrayList();
				ArrayList edges = new ArrayList();
				for (int j = 0; j< vertex_loop.size(); j++) {
						Vertex vertex = new Vertex((Vector2D)vertex_loop.get(j));
						vertices.add(vertex);
				}

				for (int j = 0; j< vertex_loop.size(); j++) {
						Vertex vj = (Vertex)vertices.get(j);
						Vertex vj1 = (Vertex)vertices.get(Util.mod(j+1, vertices.size()));
						Edge edge0 = new Edge(vj, vj1);
						edges.add(edge0);
				}
				return edges;
	}
	
	 /**
	  * Sums the cross products of each edge's start and end; get_areas uses only the sign,
	  * positive for outer loops and negative for holes.
	  */
	 static double compute_area(ArrayList edges)
	{
			double area = 0;
			for (int i = 0; i  < edges.size(); i++) {
					Edge edge = (Edge)edges.get(i);	
					area += Vector2D.cross_product(edge.start, edge.end);
			}
			return area;
	}

	
	/**
	 * Network node: it copies the point's coordinates, keeps the point itself in original_p for
	 * output, and lists the edges currently registered at it.
	 */
	class Vertex extends Vector2D 
	{
		ArrayList edges = new ArrayList();
		Vector2D original_p;
		
		Vertex(Vector2D _p)
		{
			original_p = _p;
			x = _p.x;
			y = _p.y;
		
		}
		
		/**
		 * Returns the first incident edge other than E, or null if there is none.
		 */
		Edge get_the_other_edge(Edge E)
		{
			for(int i = 0; i < this.edges.size(); i++){
				Edge edge = (Edge)edges.get(i);
				if(edge != E){
						return edge;
				}
			}
			return null;
		}
		
	}

	
	
	/**
	 * The constructor registers the edge with both vertices; delete and the replace methods keep
	 * those lists in step, and get_next_edge reads them.
	 */
	class Edge extends Edge2D 
	{
		/**
		 * loop is set during ray casting, prev_edge during construction, index by trace_loops;
		 * angle is scratch space for get_next_edge's sort.
		 */
		Loop loop;
		Edge prev_edge;
		int index;
		
		Edge(Vertex v0, Vertex v1){
			super(v0, v1);
			v0.edges.add(this);
			v1.edges.add(this);
			
		}
		/**
		 * Unregisters the edge from both endpoints only; the network list and the buckets are not
		 * touched.
		 */
		void delete() 
		{
				((Vertex)start).edges.remove(this);
				((Vertex)end).edges.remove(this);
		}

		boolean connected(Edge E)
		{
				if (this.start == E.start || this.start == E.end
				 || this.end == E.start || this.end == E.end) {
				 return true;
				}
				else {
					 return false;
				}
		}
		
		double angle = 0;
		
		void replace_start_vertex(Vertex v)
		{
			((Vertex)start).edges.remove(this);
			start = v;
			v.edges.add(this);
		}
		
		void replace_end_vertex(Vertex v)
		{
			((Vertex)end).edges.remove(this);
			end = v;
			v.edges.add(this);
		}
		
		void replace_vertex(Vertex orig_v, Vertex new_v)
		{
			if (start == orig_v)
				replace_start_vertex(new_v);
			else if (end == orig_v)
				replace_end_vertex(new_v);
		}

		/**
		 * Padding of 0.001 on each side, so edges within 0.002 of each other have overlapping
		 * boxes.
		 */
		double radius = 0.001;
		/**
		 * Cached on the first get_bbox call. add_edge and remove_edge both read this cache, so
		 * removal visits the same cells as insertion even after endpoints are snapped.
		 */
		Rectangle2D bbox = null;
		
		public Rectangle2D get_bbox() {
			if (bbox == null) {
					bbox = get_bbox_main(radius);
			}
			return bbox;
		}

		
		/**
		 * Recomputes the padded box from the current endpoints and leaves the cache alone.
		 */
		public Rectangle2D get_bbox_central_axis() {
			return get_bbox_main(radius);
		}
		
		/**
		 * The result is (x, y, width, height): for start (2,5), end (6,3) and r of 0.001 it is
		 * (1.999, 2.999, 4.002, 2.002).
		 */
		public Rectangle2D get_bbox_main(double r) {

			double x0, x1, y0, y1;

			x0 = Math.min(start.x, end.x) - r;
			y0 = Math.min(start.y, end.y) - r;

			x1 = Math.abs(end.x - start.x) + 2 * r;
			y1 = Math.abs(end.y - start.y) + 2 * r;
			return new Rectangle2D(x0, y0, x1, y1);
		}
		
	}
	
	
	/**
	 * Unpadded box of any Edge2D, used to query the buckets along the ray.
	 */
	public Rectangle2D get_bbox(Edge2D edge) {

			double x0, x1, y0, y1;

			x0 = Math.min(edge.start.x, edge.end.x);
			y0 = Math.min(edge.start.y, edge.end.y);

			x1 = Math.abs(edge.end.x - edge.start.x);
			y1 = Math.abs(edge.end.y - edge.start.y);
			return new Rectangle2D(x0, y0, x1, y1);
	}


/**
 * Traced loop: its edges in walk order, plus the level, children and outer/hole flags set by ray
 * casting and get_areas.
 */
class Loop extends ArrayList
	 {
		int level = 0;
		ArrayList children = new ArrayList();
		boolean is_outer_loop = false;
		boolean is_inner_loop = false;
		
		Rectangle2D bbox;
		Rectangle2D get_bbox()
		{
			if (bbox == null) {
					bbox = compute_bbox(this);
			}
			return bbox;
		}
		
		Rectangle2D compute_bbox(ArrayList edges) {
				double x0 = Double.MAX_VALUE;
				double y0 = Double.MAX_VALUE;
				double x1 = -Double.MAX_VALUE;
				double y1 = -Double.MAX_VALUE;

				for (int i = 0; i< edges.size(); i++) {
						Edge edge = (Edge)edges.get(i);

						x0 = Math.min(x0, Math.min(edge.start.x, edge.end.x));
						y0 = Math.min(y0, Math.min(edge.start.y, edge.end.y));
						x1 = Math.max(x1, Math.max(edge.start.x, edge.end.x));
						y1 = Math.max(y1, Math.max(edge.start.y, edge.end.y));
				}

				return new Rectangle2D(x0, y0, x1 - x0, y1 - y0);
		}

		
		
	}

 /**
  * Fixed n-by-n grid over the input points. Each cell lists the edges whose padded box reaches it,
  * so a neighbourhood query avoids scanning the whole network.
  */
 public class Buckets implements Serializable
 {
	 double x0, y0, x1, y1;
	 double dx, dy;
	 int n = 5;
	 ArrayList[][] buckets;
	 
	 /**
	  * Cell indices come from truncating division by the cell size, clamped to 0..n-1, so boxes
	  * partly or wholly outside the grid map to border cells. The HashSet removes edges listed in
	  * several cells.
	  */
	 public HashSet get_edges(Rectangle2D bbox)
	  {
	   int u0, v0, u1, v1;
	   u0 = (int)((bbox.x - x0)/dx);
	   v0 = (int)((bbox.y - y0)/dy);
	   u1 = (int)((bbox.x + bbox.width - x0)/dx);
	   v1 = (int)((bbox.y + bbox.height - y0)/dy);
	   u0 = Math.max(0, u0);
	   v0 = Math.max(0, v0);
	   u1 = Math.min(n - 1, u1);
	   v1 = Math.min(n - 1, v1);
	   HashSet edges = new HashSet();
	   for (int u = u0; u <= u1; u++) {
			for (int v = v0; v <= v1; v++) {
				 if (buckets[u][v] != null) {
					  for (int i = 0; i< buckets[u][v].size(); i++) {
						   edges.add(buckets[u][v].get(i));
					  }
				 }
			}
	   }
	   return edges;
	  }

	  public void add_edge(Edge edge)
	  {
	   Rectangle2D rect0 = edge.get_bbox();
	   int u0, v0, u1, v1;
	   u0 = (int)((rect0.x - x0)/dx);
	   v0 = (int)((rect0.y - y0)/dy);
	   u1 = (int)((rect0.x + rect0.width - x0)/dx);
	   v1 = (int)((rect0.y + rect0.height - y0)/dy);
	   u0 = Math.max(0, u0);
	   v0 = Math.max(0, v0);
	   u1 = Math.min(n - 1, u1);
	   v1 = Math.min(n - 1, v1);

	   for (int u = u0; u <= u1; u++) {
			for (int v = v0; v <= v1; v++) {
				 if (buckets[u][v] == null) {
					  buckets[u][v] = new ArrayList();
				 }
				 buckets[u][v].add(edge);
			}
	   }

	  }
	  /**
	   * Visits the same clamped cells as add_edge, creating an empty list in any visited cell that
	   * had none.
	   */
	  public void remove_edge(Edge edge)
	  {
	   Rectangle2D rect0 = edge.get_bbox();
	   int u0, v0, u1, v1;
	   u0 = (int)((rect0.x - x0)/dx);
	   v0 = (int)((rect0.y - y0)/dy);
	   u1 = (int)((rect0.x + rect0.width - x0)/dx);
	   v1 = (int)((rect0.y + rect0.height - y0)/dy);
	   u0 = Math.max(0, u0);
	   v0 = Math.max(0, v0);
	   u1 = Math.min(n - 1, u1);
	   v1 = Math.min(n - 1, v1);

	   for (int u = u0; u <= u1; u++) {
			for (int v = v0; v <= v1; v++) {
				 if (buckets[u][v] == null) {
					  buckets[u][v] = new ArrayList();
				 }
				 buckets[u][v].remove(edge);
			}
	   }
	  }

	  private Buckets(ArrayList strokes) {

	   int count = 0;

	   for (int i = 0; i< strokes.size(); i++) {
			ArrayList points = (ArrayList)strokes.get(i);
			count += points.size();
	   }

	   if (DEBUG)System.out.println("count " + count);
	   buckets = new ArrayList[n][n];

	   Rectangle2D bbox = compute_bbox(strokes);
	   x0 = bbox.x;
	   x1 = bbox.x + bbox.width;
	   y0 = bbox.y;
	   y1 = bbox.y + bbox.height;

	   // Widening by 1 keeps the largest coordinate inside cell n-1 and the cell size nonzero even
	   // for a single point. With x from 0 to 10 and n at 5, dx is 2.2 and x of 10 lands in cell
	   // 4.
	   x1 += 1;
	   y1 += 1;

	   dx = (x1 - x0)/n;
	   dy = (y1 - y0)/n;
	  }
	  /**
	   * Union of the per-stroke boxes, as (x, y, width, height).
	   */
	  Rectangle2D compute_bbox(ArrayList strokes) {
	   double x0 = Double.MAX_VALUE;
	   double y0 = Double.MAX_VALUE;
	   double x1 = -Double.MAX_VALUE;
	   double y1 = -Double.MAX_VALUE;

	   for (int i = 0; i< strokes.size(); i++) {
			ArrayList stroke = (ArrayList)strokes.get(i);
			Rectangle2D bbox = get_bbox(stroke);
			x0 = Math.min(x0, bbox.x);
			y0 = Math.min(y0, bbox.y);
			x1 = Math.max(x1, bbox.x + bbox.width);
			y1 = Math.max(y1, bbox.y + bbox.height);
	   }

	   return new Rectangle2D(x0, y0, x1 - x0, y1 - y0);

	  }
	  /**
	   * Box of one point list; an empty list leaves the Double.MAX_VALUE sentinels in place.
	   */
	  Rectangle2D get_bbox(ArrayList stroke) {
	   double x0 = Double.MAX_VALUE;
	   double y0 = Double.MAX_VALUE;
	   double x1 = -Double.MAX_VALUE;
	   double y1 = -Double.MAX_VALUE;

	   for (int i = 0; i< stroke.size(); i++) {
			Vector2D p = (Vector2D)stroke.get(i);
			if (x0 > p.x) x0 = p.x;
			if (y0 > p.y) y0 = p.y;
			if (x1 < p.x) x1 = p.x;
			if (y1 < p.y) y1 = p.y;
	   }
	   return new Rectangle2D(x0, y0, x1 - x0, y1 - y0);
	  }

}

}
