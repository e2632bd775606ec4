package teddy;

/**
 * Plane through base, perpendicular to normal.
 */
public class Plane{
	Vector3D base, normal;

	public Plane(Vector3D base, Vector3D normal){
		this.base = base; this.normal = normal;
	}
	/**
	 * Where the line meets the plane, on either side of its start; null when it is parallel.
	 */
	public Vector3D cross_point(Line line){
		double denominator = Vector3D.dot_product(normal, line.direction);
		if(denominator == 0) return null;
		double t = Vector3D.dot_product(normal, new Vector3D(line.start, base)) / denominator;
		return Vector3D.add(line.start, Vector3D.multiply(line.direction, t));
	}
}
