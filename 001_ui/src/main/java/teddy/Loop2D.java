package teddy;

import java.util.ArrayList;

public class Loop2D{
	/**
	 * Signed area of the closed loop, positive when it runs counter-clockwise with y up.
	 */
	public static double compute_area(ArrayList<Vector2D> loop){
		double area = 0;
		for(int i = 0; i < loop.size(); i++){
			area += Vector2D.cross_product(loop.get(i), loop.get((i + 1) % loop.size()));
		}
		return area / 2;
	}
}
