/*
 * Records a vertex, a 2D point and one of three type codes.
 */
package mesh;

import teddy.Vector2D;
import teddy.Vertex;

class Node{
	Vertex v;
	Vector2D p;
	
	int type;
	static int AREA = 0;
	static int FACE = 1;
	static int CROSS = 2;
}
