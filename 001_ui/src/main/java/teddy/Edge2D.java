package teddy;

/**
 * Segment between two shared Vector2D points. cross is strict; cross_point and touch also accept
 * an end lying on the other segment.
 */
public class Edge2D{
	public Vector2D start, end;

	public Edge2D(Vector2D start, Vector2D end){
		this.start = start; this.end = end;
	}
	public Vector2D mid_point(){
		return new Vector2D((start.x + end.x) / 2, (start.y + end.y) / 2);
	}
	/**
	 * Compared by identity; returns null when v is neither end.
	 */
	public Vector2D get_the_other_vertex(Vector2D v){
		if(v == start) return end;
		if(v == end) return start;
		return null;
	}
	/**
	 * True when each segment has its ends strictly on both sides of the other's line. Touching,
	 * shared ends and collinear overlaps do not cross.
	 */
	public static boolean cross(Vector2D a0, Vector2D a1, Vector2D b0, Vector2D b1){
		Vector2D a = new Vector2D(a0, a1);
		Vector2D b = new Vector2D(b0, b1);
		return Vector2D.cross_product(b, new Vector2D(b0, a0)) * Vector2D.cross_product(b, new Vector2D(b0, a1)) < 0
			&& Vector2D.cross_product(a, new Vector2D(a0, b0)) * Vector2D.cross_product(a, new Vector2D(a0, b1)) < 0;
	}
	public static boolean cross(Edge2D e0, Edge2D e1){
		return cross(e0.start, e0.end, e1.start, e1.end);
	}
	/**
	 * A new point where the segments meet, ends included, or null when they miss each other or
	 * are parallel. It uses the same side tests as cross, so crossing segments always get a point
	 * between a0 and a1.
	 */
	public static Vector2D cross_point(Vector2D a0, Vector2D a1, Vector2D b0, Vector2D b1){
		Vector2D a = new Vector2D(a0, a1);
		Vector2D b = new Vector2D(b0, b1);
		double c0 = Vector2D.cross_product(b, new Vector2D(b0, a0));
		double c1 = Vector2D.cross_product(b, new Vector2D(b0, a1));
		// c0 == c1 when a is parallel to b, both 0 when the segments lie on one line.
		if(c0 == c1 || c0 * c1 > 0) return null;
		double d0 = Vector2D.cross_product(a, new Vector2D(a0, b0));
		if(d0 * Vector2D.cross_product(a, new Vector2D(a0, b1)) > 0) return null;
		double s = c0 / (c0 - c1);
		return new Vector2D(a0.x + a.x * s, a0.y + a.y * s);
	}
	public static Vector2D cross_point(Edge2D e0, Edge2D e1){
		return cross_point(e0.start, e0.end, e1.start, e1.end);
	}
	/**
	 * True when p is within Vector2D.touch's distance of the segment.
	 */
	public static boolean touch(Vector2D p, Edge2D e){
		Vector2D d = new Vector2D(e.start, e.end);
		double length2 = Vector2D.dot_product(d, d);
		double t = length2 == 0 ? 0 : Vector2D.dot_product(new Vector2D(e.start, p), d) / length2;
		t = Math.max(0, Math.min(1, t));
		return Vector2D.touch(p, Vector2D.add(e.start, Vector2D.multiply(d, t)));
	}
	public static boolean touch(Edge2D e, Vector2D p){
		return touch(p, e);
	}
}
