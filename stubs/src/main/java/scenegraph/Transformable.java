// Stand-in for the scenegraph library's movable frame, written from the ui package's calls. Every
// "asSeenBy" frame may be null, meaning this node's parent. Not the original library.
package scenegraph;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class Transformable extends ReferenceFrame {

  /** Puts this frame's origin at position, given in asSeenBy's coordinates. */
  public void setPosition(Tuple3d position, ReferenceFrame asSeenBy) {
    Point3d p = new Point3d(position);
    seenBy(asSeenBy).transform(p);
    Matrix4d m = toRoot();
    m.setTranslation(new Vector3d(p));
    setToRoot(m);
  }

  /** This frame's origin in asSeenBy's coordinates. */
  public Vector3 getPosition(ReferenceFrame asSeenBy) {
    return transformTo(new Point3d(), asSeenBy);
  }

  /**
   * Turns this frame so that its z axis points along forward and its y axis along up made
   * perpendicular to forward; x = y cross z. Both directions are in asSeenBy's coordinates.
   */
  public void setOrientation(Tuple3d forward, Tuple3d up, ReferenceFrame asSeenBy) {
    Matrix3d r = rotationOf(seenBy(asSeenBy));
    Vector3d f = new Vector3d(forward);
    Vector3d u = new Vector3d(up);
    r.transform(f);
    r.transform(u);
    orient(f, u);
  }

  /** A matrix whose columns are this frame's x, y, z axes in asSeenBy's coordinates. */
  public Matrix3d getAxes(ReferenceFrame asSeenBy) {
    Matrix3d seen = rotationOf(seenBy(asSeenBy));
    seen.transpose();
    seen.mul(rotationOf(toRoot()));
    return seen;
  }

  /**
   * Turns this frame, its origin and its axes, by angle radians (right-handed) about the line
   * through asSeenBy's origin along axis, given in asSeenBy's coordinates.
   */
  public void rotate(Tuple3d axis, double angle, ReferenceFrame asSeenBy) {
    Matrix4d seen = seenBy(asSeenBy);
    Vector3d a = new Vector3d(axis);
    seen.transform(a); // a direction: rotated only
    if (a.length() == 0) return;
    a.normalize();
    Vector3d center = new Vector3d(seen.m03, seen.m13, seen.m23);
    Matrix4d turn = new Matrix4d();
    turn.set(new AxisAngle4d(a, angle));
    Matrix4d m = new Matrix4d();
    m.setIdentity();
    m.setTranslation(center);
    m.mul(turn);
    Matrix4d back = new Matrix4d();
    back.setIdentity();
    center.negate();
    back.setTranslation(center);
    m.mul(back);
    m.mul(toRoot());
    setToRoot(m);
  }

  /**
   * Turns this frame's z axis toward the point offset (in target's coordinates), its y axis toward
   * up (in asSeenBy's coordinates) as far as it can. A null target means this frame's parent.
   */
  public void pointAt(ReferenceFrame target, Tuple3d offset, Tuple3d up, ReferenceFrame asSeenBy) {
    Point3d p = new Point3d(offset);
    seenBy(target).transform(p);
    Matrix4d m = toRoot();
    Vector3d f = new Vector3d(p.x - m.m03, p.y - m.m13, p.z - m.m23);
    Vector3d u = new Vector3d(up);
    rotationOf(seenBy(asSeenBy)).transform(u);
    orient(f, u);
  }

  /** Sets the axes from forward and up directions in root coordinates; a zero forward does nothing. */
  private void orient(Vector3d forward, Vector3d up) {
    if (forward.length() == 0) return;
    Vector3d z = new Vector3d(forward);
    z.normalize();
    Vector3d y = new Vector3d(up);
    y.scaleAdd(-y.dot(z), z, y);
    if (y.length() < 1e-12 * Math.max(1, up.length())) {
      // up is along forward: take any direction perpendicular to it.
      y.set(Math.abs(z.x) < 0.9 ? 1 : 0, Math.abs(z.x) < 0.9 ? 0 : 1, 0);
      y.scaleAdd(-y.dot(z), z, y);
    }
    y.normalize();
    Vector3d x = new Vector3d();
    x.cross(y, z);
    Matrix4d m = toRoot();
    Matrix3d r = new Matrix3d();
    r.setColumn(0, x);
    r.setColumn(1, y);
    r.setColumn(2, z);
    m.setRotationScale(r);
    setToRoot(m);
  }

  private static Matrix3d rotationOf(Matrix4d m) {
    Matrix3d r = new Matrix3d();
    m.getRotationScale(r);
    return r;
  }
}
