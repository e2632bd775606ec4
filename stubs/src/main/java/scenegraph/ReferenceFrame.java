// Stand-in for the scenegraph library's coordinate frame, written from the ui package's calls: a
// container with a rigid transform (rotation, then translation) relative to its parent. Not the
// original library.
package scenegraph;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public abstract class ReferenceFrame extends Container {
  /** Columns: this frame's x, y, z axes in the parent's coordinates. */
  final Matrix3d rotation = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1);
  /** This frame's origin in the parent's coordinates. */
  final Vector3d translation = new Vector3d();

  @Override
  Matrix4d toRoot() {
    Matrix4d m = super.toRoot();
    m.mul(new Matrix4d(rotation, translation, 1));
    return m;
  }

  /** Maps point from this frame's coordinates into target's (null: this frame's parent). */
  public Vector3 transformTo(Tuple3d point, ReferenceFrame target) {
    Point3d p = new Point3d(point);
    toRoot().transform(p);
    Matrix4d back = seenBy(target);
    back.invert();
    back.transform(p);
    return new Vector3(p);
  }

  /** Makes this frame's transform to the root equal m, a rigid transform in root coordinates. */
  void setToRoot(Matrix4d m) {
    Matrix4d local = seenBy(null);
    local.invert();
    local.mul(m);
    local.getRotationScale(rotation);
    rotation.normalize(); // keeps the axes orthonormal against rounding drift
    translation.set(local.m03, local.m13, local.m23);
    RenderTarget.changed();
  }
}
