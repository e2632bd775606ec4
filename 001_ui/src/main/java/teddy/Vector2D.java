package teddy;

import java.awt.Point;

/**
 * 2D point or vector. Angles are in degrees and positive counter-clockwise when x points right and
 * y points up. equals and hashCode stay Object's, so two instances with the same coordinates are
 * different keys; loops are joined through shared instances.
 */
public class Vector2D{
	/**
	 * Points closer than this touch. It stays below the 0.001 padding of CSG4's edge boxes.
	 */
	static final double TOUCH_DISTANCE = 0.0001;

	public double x, y;
	/**
	 * Set by CSG4 on the points it creates where two edges cross.
	 */
	public boolean CSG4_IS_CROSS = false;

	public Vector2D(){}
	public Vector2D(double x, double y){
		this.x = x; this.y = y;
	}
	public Vector2D(Vector2D v){
		x = v.x; y = v.y;
	}
	public Vector2D(Point p){
		x = p.x; y = p.y;
	}
	/**
	 * The vector to - from.
	 */
	public Vector2D(Vector2D from, Vector2D to){
		x = to.x - from.x; y = to.y - from.y;
	}
	public Vector2D(Point from, Point to){
		x = to.x - from.x; y = to.y - from.y;
	}
	public Point point(){
		return new Point((int)Math.round(x), (int)Math.round(y));
	}
	public void add_self(Vector2D v){
		x += v.x; y += v.y;
	}
	public void multiply_self(double s){
		x *= s; y *= s;
	}
	/**
	 * A zero vector is left as it is.
	 */
	public void normalize_self(){
		double length = length();
		if(length == 0) return;
		x /= length; y /= length;
	}
	public double length(){
		return Math.sqrt(x * x + y * y);
	}
	public boolean same_position(Vector2D v){
		return x == v.x && y == v.y;
	}
	/**
	 * Signed angle from this to v in (-180, 180]. A left turn of a quarter is +90.
	 */
	public double get_angle180(Vector2D v){
		// Adding 0.0 turns a cross product of -0.0 into 0.0, so opposite vectors give 180, not -180.
		return Math.toDegrees(Math.atan2(cross_product(this, v) + 0.0, dot_product(this, v)));
	}

	public static Vector2D add(Vector2D a, Vector2D b){
		return new Vector2D(a.x + b.x, a.y + b.y);
	}
	public static Vector2D add(Vector2D a, Vector2D b, Vector2D c){
		return new Vector2D(a.x + b.x + c.x, a.y + b.y + c.y);
	}
	public static Vector2D subtract(Vector2D a, Vector2D b){
		return new Vector2D(a.x - b.x, a.y - b.y);
	}
	public static Vector2D multiply(Vector2D v, double s){
		return new Vector2D(v.x * s, v.y * s);
	}
	public static double distance(Vector2D a, Vector2D b){
		return distance(a.x, a.y, b.x, b.y);
	}
	public static double distance(Point a, Point b){
		return distance(a.x, a.y, b.x, b.y);
	}
	public static double distance(double x0, double y0, double x1, double y1){
		return Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
	}
	public static double dot_product(Vector2D a, Vector2D b){
		return a.x * b.x + a.y * b.y;
	}
	/**
	 * Positive when b lies counter-clockwise of a.
	 */
	public static double cross_product(Vector2D a, Vector2D b){
		return a.x * b.y - a.y * b.x;
	}
	public static double cos(Vector2D a, Vector2D b){
		return dot_product(a, b) / (a.length() * b.length());
	}
	/**
	 * Quarter turn counter-clockwise.
	 */
	public static Vector2D rotate90(Vector2D v){
		return new Vector2D(-v.y, v.x);
	}
	/**
	 * get_angle180 taken into [0, 360): the counter-clockwise turn from a to b.
	 */
	public static double get_angle_360(Vector2D a, Vector2D b){
		double angle = a.get_angle180(b);
		if(angle < 0) angle += 360;
		// A tiny negative angle rounds to 360 when shifted; it is taken as 0.
		if(angle >= 360) angle = 0;
		return angle;
	}
	public static double get_angle_360(Vector2D p0, Vector2D center, Vector2D p1){
		return get_angle_360(new Vector2D(center, p0), new Vector2D(center, p1));
	}
	public static boolean touch(Vector2D a, Vector2D b){
		return distance(a, b) < TOUCH_DISTANCE;
	}
}
