package teddy;

import java.awt.Point;
import java.util.ArrayList;

/**
 * Stroke conversion and resampling. The resampled lists hold new points, spaced evenly along the
 * input at the step nearest to the requested length that divides it into whole parts.
 */
public class GeometryUtility{
	/**
	 * points holds java.awt.Point.
	 */
	public static ArrayList<Vector2D> convert_Points_to_Vertex2Ds(ArrayList points){
		ArrayList<Vector2D> result = new ArrayList<>();
		for(Object p : points){
			result.add(new Vector2D((Point)p));
		}
		return result;
	}
	/**
	 * Open polyline; the first and last points are kept. Fewer than two points come back as
	 * copies.
	 */
	public static ArrayList<Vector2D> resample_by_length_2D(ArrayList<Vector2D> points, double length){
		ArrayList<Vector3D> points3D = new ArrayList<>();
		for(Vector2D p : points) points3D.add(new Vector3D(p.x, p.y, 0));
		ArrayList<Vector2D> result = new ArrayList<>();
		for(Vector3D p : resample_by_length(points3D, length)) result.add(new Vector2D(p.x, p.y));
		return result;
	}
	/**
	 * Closed loop, including the segment from the last point back to the first. The first point
	 * is kept and not repeated at the end.
	 */
	public static ArrayList<Vector2D> resample_by_length_loop_2D(ArrayList<Vector2D> points, double length){
		ArrayList<Vector2D> closed = new ArrayList<>(points);
		if(points.size() > 0) closed.add(points.get(0));
		ArrayList<Vector2D> result = resample_by_length_2D(closed, length);
		if(result.size() > 1) result.remove(result.size() - 1);
		return result;
	}
	/**
	 * Open polyline; the first and last points are kept. Fewer than two points come back as
	 * copies.
	 */
	public static ArrayList<Vector3D> resample_by_length(ArrayList<Vector3D> points, double length){
		ArrayList<Vector3D> result = new ArrayList<>();
		if(points.size() < 2){
			for(Vector3D p : points) result.add(new Vector3D(p));
			return result;
		}
		double total = 0;
		for(int i = 0; i < points.size() - 1; i++){
			total += Vector3D.distance(points.get(i), points.get(i + 1));
		}
		int n = Math.max(1, (int)Math.round(total / length));
		double step = total / n;
		result.add(new Vector3D(points.get(0)));
		int i = 0;
		double walked = 0;
		for(int k = 1; k < n; k++){
			double target = step * k;
			double segment = Vector3D.distance(points.get(i), points.get(i + 1));
			while(walked + segment < target && i < points.size() - 2){
				walked += segment;
				i++;
				segment = Vector3D.distance(points.get(i), points.get(i + 1));
			}
			double t = segment == 0 ? 0 : (target - walked) / segment;
			result.add(Vector3D.interpolate(points.get(i), points.get(i + 1), t));
		}
		result.add(new Vector3D(points.get(points.size() - 1)));
		return result;
	}
}
