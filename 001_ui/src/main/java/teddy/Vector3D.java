package teddy;

/**
 * 3D point or vector. The instance methods change this vector; the static ones return a new one.
 */
public class Vector3D{
	public double x, y, z;

	public Vector3D(){}
	public Vector3D(double x, double y, double z){
		this.x = x; this.y = y; this.z = z;
	}
	public Vector3D(Vector3D v){
		x = v.x; y = v.y; z = v.z;
	}
	/**
	 * The vector to - from.
	 */
	public Vector3D(Vector3D from, Vector3D to){
		x = to.x - from.x; y = to.y - from.y; z = to.z - from.z;
	}
	/**
	 * The vector between the two vertex positions, to - from.
	 */
	public Vector3D(Vertex from, Vertex to){
		this(from.position, to.position);
	}
	public void add_self(Vector3D v){
		x += v.x; y += v.y; z += v.z;
	}
	public void subtract_self(Vector3D v){
		x -= v.x; y -= v.y; z -= v.z;
	}
	public void multiple_self(double s){
		x *= s; y *= s; z *= s;
	}
	/**
	 * Scales this vector in place, like multiple_self.
	 */
	public void multiply(double s){
		multiple_self(s);
	}
	/**
	 * A zero vector is left as it is.
	 */
	public void normalize_self(){
		double length = Math.sqrt(x * x + y * y + z * z);
		if(length == 0) return;
		x /= length; y /= length; z /= length;
	}
	/**
	 * Takes v's coordinates; v itself is not kept.
	 */
	public void warp(Vector3D v){
		x = v.x; y = v.y; z = v.z;
	}

	public static Vector3D add(Vector3D a, Vector3D b){
		return new Vector3D(a.x + b.x, a.y + b.y, a.z + b.z);
	}
	public static Vector3D add(Vector3D a, Vector3D b, Vector3D c){
		return new Vector3D(a.x + b.x + c.x, a.y + b.y + c.y, a.z + b.z + c.z);
	}
	public static Vector3D subtract(Vector3D a, Vector3D b){
		return new Vector3D(a.x - b.x, a.y - b.y, a.z - b.z);
	}
	public static Vector3D multiply(Vector3D v, double s){
		return new Vector3D(v.x * s, v.y * s, v.z * s);
	}
	public static Vector3D average(Vector3D a, Vector3D b){
		return new Vector3D((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
	}
	/**
	 * a + (b - a) t: t=0 gives a, t=1 gives b.
	 */
	public static Vector3D interpolate(Vector3D a, Vector3D b, double t){
		return new Vector3D(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
	}
	public static Vector3D cross_product(Vector3D a, Vector3D b){
		return new Vector3D(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}
	public static double dot_product(Vector3D a, Vector3D b){
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}
	public static double distance(Vector3D a, Vector3D b){
		return Math.sqrt(distance_squared(a, b));
	}
	public static double distance_squared(Vector3D a, Vector3D b){
		double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
		return dx * dx + dy * dy + dz * dz;
	}
}
