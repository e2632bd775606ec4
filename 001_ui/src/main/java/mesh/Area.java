/*
 * Holds a polygon outline with holes and computes its enclosed area as the outline's absolute area
 * minus each hole's absolute area, so loop winding does not matter.
 */
package mesh;

import java.util.ArrayList;

import teddy.Loop2D;
import teddy.Vector2D;

class Area{
	Group group;
	ArrayList<Vector2D> boundary_loop = new ArrayList<Vector2D>();
	ArrayList<ArrayList<Vector2D>> holes = new ArrayList<ArrayList<Vector2D>>();
	
	
	Area(){
		
	}

	
	Area(ArrayList<Vector2D> boundary_loop, ArrayList<ArrayList<Vector2D>> holes){
		this.boundary_loop = boundary_loop;
		this.holes = holes;
	}
	
	
	double compute_area_size(){
		double area = Loop2D.compute_area(boundary_loop);
		area = Math.abs(area);
		for(ArrayList<Vector2D> hole:holes){
			double hole_area = Loop2D.compute_area(hole);
			area -= Math.abs(hole_area);
		}
		return area;
	}
}
