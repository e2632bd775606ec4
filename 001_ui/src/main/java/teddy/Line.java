package teddy;

/**
 * Infinite line through start along direction.
 */
public class Line{
	Vector3D start, direction;

	public Line(Vector3D start, Vector3D direction){
		this.start = start; this.direction = direction;
	}
}
