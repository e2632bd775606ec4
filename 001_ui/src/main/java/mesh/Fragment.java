/*
 * Bundles a face, its area and its nodes as plain data.
 */
package mesh;

import java.util.ArrayList;

import teddy.Face;

class Fragment{
	Face face;
	Area area;
	ArrayList<Node> nodes = new ArrayList<Node>();
}
