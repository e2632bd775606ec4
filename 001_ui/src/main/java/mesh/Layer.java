/*
 * Plain data for one layer: fragments, vertex set, neighboring layers, owning group, closure
 * loops, target layer, center, index and depth; toString prints the vertex count.
 */
package mesh;

import java.util.ArrayList;
import java.util.HashSet;

import teddy.Vector2D;
import teddy.Vertex;

class Layer {
	ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	HashSet<Vertex> vertices = new HashSet<Vertex>();
	ArrayList<Layer> neighbors = new ArrayList<Layer>();
	Group group;
	ArrayList<ArrayList<Vector2D>> closure_loops;
	Layer target_layer = null;
	Vector2D center;

	int index;
	double depth;

@Override
public String toString(){
	return vertices.size() + "";
}
}
