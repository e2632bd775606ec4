/*
 * Computes the region's size as the absolute area of the boundary loop minus the absolute area of
 * every hole.
 */
package rope;

import java.util.ArrayList;

import teddy.Loop2D;
import teddy.Vector2D;

class Area
{
	ArrayList<Vector2D> boundary_loop;
	ArrayList<ArrayList<Vector2D>> holes = new ArrayList<> ();
	
	double compute_area_size(){
		double area = Math.abs(Loop2D.compute_area(boundary_loop));
		for(ArrayList<Vector2D> hole : holes){
			area -= Math.abs(Loop2D.compute_area(hole));
		}
		return area;
	}
}
