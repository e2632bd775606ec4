// Stand-in for the scenegraph library's vector type, written from the ui package's calls: a
// javax.vecmath.Vector3d with the static helpers the callers use. Not the original library.
package scenegraph;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class Vector3 extends Vector3d {
  public static final Vector3 X_AXIS = new Vector3(1, 0, 0);
  public static final Vector3 Y_AXIS = new Vector3(0, 1, 0);
  public static final Vector3 Z_AXIS = new Vector3(0, 0, 1);

  public Vector3() {}

  public Vector3(double x, double y, double z) {
    super(x, y, z);
  }

  public Vector3(Tuple3d t) {
    super(t);
  }

  // Typed Vector3d, not Tuple3d: a static add(Tuple3d, Tuple3d) would clash with Tuple3d's own.
  public static Vector3 add(Vector3d a, Vector3d b) {
    return new Vector3(a.x + b.x, a.y + b.y, a.z + b.z);
  }

  public static Vector3 subtract(Tuple3d a, Tuple3d b) {
    return new Vector3(a.x - b.x, a.y - b.y, a.z - b.z);
  }

  public static Vector3 multiply(Tuple3d a, double s) {
    return new Vector3(a.x * s, a.y * s, a.z * s);
  }

  public static Vector3 crossProduct(Tuple3d a, Tuple3d b) {
    return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
  }

  public static double dotProduct(Tuple3d a, Tuple3d b) {
    return a.x * b.x + a.y * b.y + a.z * b.z;
  }

  /** A new unit vector along a; a zero vector gives NaN components, as Vector3d.normalize does. */
  public static Vector3 normalizeV(Tuple3d a) {
    Vector3 v = new Vector3(a);
    v.normalize();
    return v;
  }

  public double getLength() {
    return length();
  }
}
