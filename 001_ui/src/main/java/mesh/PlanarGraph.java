/*
 * Rebuilds possibly overlapping 2D point loops into closed loops that do not cross. add_loops
 * merges equal points into shared nodes and adds one undirected link per consecutive pair.
 * get_loops splits links at every crossing, traces region boundaries by walking links in both
 * directions, and keeps only the loops that is_clockwise accepts. Nodes and links refer to each
 * other, so delete detaches a link before it is dropped.
 */
package mesh;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import teddy.Edge2D;
import teddy.Util;
import teddy.Vector2D;

public class PlanarGraph{

	public static ArrayList<ArrayList<Vector2D>> reorganize(ArrayList<ArrayList<Vector2D>> loops) {
		PlanarGraph graph = new PlanarGraph();
		graph.add_loops(loops);
		return graph.get_loops();
	}

	PlanarGraph(){}

	List<Node> nodes = new ArrayList<Node>();
	List<Link> links = new ArrayList<Link>();
	HashMap<Vector2D, Node> p_to_node = new HashMap<Vector2D, Node>();

	/**
	 * Points that map to the same key in p_to_node share one node, so loops that touch at a point
	 * connect. The modulo closes each loop from the last point back to the first, and a link
	 * already present in either direction is not added again.
	 */
	void add_loops(ArrayList<ArrayList<Vector2D>> loops){
		for(ArrayList<Vector2D> loop:loops){
			Node[] new_nodes = new Node[loop.size()];
			for(int i=0; i<loop.size(); i++){
				Vector2D p = loop.get(i);
				Node node = p_to_node.get(p);
				if(node == null){
					node = new Node(p);
					p_to_node.put(p, node);
					nodes.add(node);
				}
				new_nodes[i] = node;
			}

			for(int i=0; i<loop.size(); i++){
				Node node0 = new_nodes[i];
				Node node1 = new_nodes[(i+1) % loop.size()];
				if(!contains(links, node0, node1)){
					links.add(new Link(node0, node1));
				}
			}
		}
	}
	
	boolean contains(List<Link> links, Node node0, Node node1){
		for(Link link:links){
			if(link.start == node0 && link.end == node1
					||link.start == node1 && link.end == node0){
				return true;
			}
		}
		return false;
	}
	
	ArrayList<ArrayList<Vector2D>> get_loops(){

		// Each crossing between two links that share no endpoint becomes one new node added to
		// both links' crosses, so the split pieces of both links meet at that node.
		for(int i=0; i<links.size()-1; i++){
			Link link0 = links.get(i);
			for(int j=i+1; j<links.size(); j++){
				Link link1 = links.get(j);
				if(link0.start == link1.start 
						|| link0.start == link1.end
						|| link0.end == link1.start
						|| link0.end == link1.end){
					continue;
				}
				if(Edge2D.cross(link0.start.p, link0.end.p, link1.start.p, link1.end.p)){
					Node new_node = new Node(Edge2D.cross_point(link0.start.p, link0.end.p, link1.start.p, link1.end.p));
					
					if(link0.crosses == null){
						link0.crosses = new ArrayList<Node>();
					}
					if(link1.crosses == null){
						link1.crosses = new ArrayList<Node>();
					}
					
					link0.crosses.add(new_node);
					link1.crosses.add(new_node);
				}
			}
		}
		
		// Iterates a copy because links gains pieces and loses the split link inside the loop.
		ArrayList<Link> old_links = new ArrayList<Link>();
		old_links.addAll(links);
		for(Link link: old_links){
			if(link.crosses == null){
				continue;
			}
			ArrayList<Node> crosses = (ArrayList<Node>) link.crosses;
			
			// Crossings are ordered by distance from link.start; with start prepended and end
			// appended, consecutive pairs become the pieces. For example, crossings a and b give
			// start-a, a-b and b-end.
			if(crosses.size() > 1){
				crosses =  Util.sort(crosses, new Comparator(){
					@Override
					public int compare(Object a, Object b){
						Node node0 = (Node) a;
						Node node1 = (Node) b;
						double d0 = Vector2D.distance(link.start.p, node0.p);
						double d1 = Vector2D.distance(link.start.p, node1.p);
						if(d0 < d1){
							return -1;
						}
						else if(d0 > d1){
							return 1;
						}
						return 0;
					}
				}
				);
			}
			crosses.add(0, link.start);
			crosses.add(link.end);
			for(int i=0; i<crosses.size()-1; i++){
				Node node0 = crosses.get(i);
				Node node1 = crosses.get(i+1);
				Link new_link = new Link(node0, node1);
				links.add(new_link);
			}
			// delete detaches the old link from its end nodes so tracing never follows it.
			link.delete();
			links.remove(link);
			
		}
		
		
		ArrayList<ArrayList<Vector2D>> closures = new ArrayList<ArrayList<Vector2D>>();
		// A side already walked by an earlier trace is skipped, so a boundary is not traced again
		// from another of its links.
		for(Link link:links){
			if(!link.forward_is_done){
				link.forward_is_done = true;
				closures.add(trace_main(link, link.start));
			}
			
			if(!link.backward_is_done){
				link.backward_is_done = true;
				closures.add(trace_main(link, link.end));
			}
		}
		
		ArrayList<ArrayList<Vector2D>> new_closures = new ArrayList<ArrayList<Vector2D>>();
		for(ArrayList<Vector2D> closure:closures){
			if(is_clockwise(closure)){
				new_closures.add(closure);
			}
		}
		closures = new_closures;
		
		return closures;
	}


	/**
	 * Sums the cross product of each point with the next, wrapping from last to first, which is
	 * twice the signed area; only a positive sum returns true, so a zero-area loop returns false.
	 */
	public static boolean is_clockwise(ArrayList<Vector2D> points){
		Vector2D q0 = points.get(points.size()-1);
		double area = 0;
		for(int i=0; i<points.size(); i++){
			Vector2D q1 = points.get(i);
			area += Vector2D.cross_product(q0, q1);
			q0 = q1;
		}

		if(area > 0){
			return true;
		}
		else{
			return false;
		}
		
	}	


	/**
	 * Walks from start_node along prev_link, marking each direction taken as done, and records
	 * each node's point until start_node comes round again, which is not added a second time.
	 */
	ArrayList<Vector2D> trace_main(Link prev_link, Node start_node){
		ArrayList<Vector2D> loop = new ArrayList<Vector2D>();

		Node prev_node = start_node;
		Node next_node = null;
		
		//at each node, follow the unused link with the largest angle from the incoming link
		while(true){
			loop.add(prev_node.p);
			if(prev_link.start == prev_node){
				next_node = prev_link.end;
				prev_link.forward_is_done = true;
			}
			else{
				next_node = prev_link.start;
				prev_link.backward_is_done = true;
			}

			if(next_node == start_node){
				break;
			}

			Link next_link = null;
			double max_angle = 0;

			// base_vec points back along the incoming link; because max_angle starts at 0, only
			// links at a positive angle from it can be chosen.
			Vector2D base_vec = new Vector2D(next_node.p, prev_node.p);

			for(Link link:next_node.links){
				if(link == prev_link
						|| link.start == next_node && link.forward_is_done
						|| link.end == next_node && link.backward_is_done){
					continue;
				}

				double angle = Vector2D.get_angle_360(base_vec, new Vector2D(next_node.p, link.get_opposite_node(next_node).p));
				if(angle > max_angle){
					max_angle = angle;
					next_link = link;
				}
			}

			prev_link = next_link;
			prev_node = next_node;
		}
		return loop;
	}


	class Node{
		Vector2D p;
		List<Link> links = new ArrayList<Link>();
		Node(Vector2D p){
			this.p = p;
		}
	}
	
	class Link{
		Node start;
		Node end;
		List<Node> crosses;
		
		boolean forward_is_done = false;
		boolean backward_is_done = false;
		
		Link(Node start, Node end){
			this.start = start;
			this.end = end;
			start.links.add(this);
			end.links.add(this);
		}
		
		void delete(){
			start.links.remove(this);
			end.links.remove(this);
		}
		
		Node get_opposite_node(Node node){
			return node == start ? end : start;
		}
	}
}
