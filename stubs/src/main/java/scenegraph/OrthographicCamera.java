// Stand-in for the scenegraph library's parallel-projection camera, written from the ui package's
// calls. Not the original library.
package scenegraph;

import javax.vecmath.Tuple3d;

public class OrthographicCamera extends Camera {
  // The sides of the view in camera units; NaN sides follow from the viewport's aspect.
  private double left = Double.NaN, bottom = -1, right = Double.NaN, top = 1;

  /**
   * Sets the view's sides in camera units. A NaN side is derived so that pixels stay square: from
   * the other side of its pair, or centred on 0 when both of the pair are NaN. If neither pair is
   * complete, a missing vertical side is taken 2 units from the other (or -1 and 1).
   */
  public void setPlane(double left, double bottom, double right, double top) {
    this.left = left;
    this.bottom = bottom;
    this.right = right;
    this.top = top;
    RenderTarget.changed();
  }

  /** left, bottom, right, top with NaN sides resolved for a width x height viewport. */
  private double[] sides(int width, int height) {
    double l = left, b = bottom, r = right, t = top;
    double aspect = (double) width / height;
    boolean across = !Double.isNaN(l) && !Double.isNaN(r);
    boolean upright = !Double.isNaN(b) && !Double.isNaN(t);
    if (!across && !upright) {
      if (Double.isNaN(b) && Double.isNaN(t)) { b = -1; t = 1; }
      else if (Double.isNaN(b)) b = t - 2;
      else t = b + 2;
      upright = true;
    }
    if (!across) {
      double w = (t - b) * aspect;
      if (Double.isNaN(l) && Double.isNaN(r)) { l = -w / 2; r = w / 2; }
      else if (Double.isNaN(l)) l = r - w;
      else r = l + w;
    } else if (!upright) {
      double h = (r - l) / aspect;
      if (Double.isNaN(b) && Double.isNaN(t)) { b = -h / 2; t = h / 2; }
      else if (Double.isNaN(b)) b = t - h;
      else t = b + h;
    }
    return new double[] {l, b, r, t};
  }

  @Override
  Vector3 toViewport(Tuple3d p, int width, int height) {
    double[] s = sides(width, height);
    return new Vector3((p.x - s[0]) / (s[2] - s[0]) * width,
                       (s[3] - p.y) / (s[3] - s[1]) * height,
                       (p.z - NEAR) / (FAR - NEAR));
  }

  @Override
  Vector3 fromViewport(Tuple3d p, int width, int height) {
    double[] s = sides(width, height);
    return new Vector3(s[0] + p.x / width * (s[2] - s[0]),
                       s[3] - p.y / height * (s[3] - s[1]),
                       NEAR + p.z * (FAR - NEAR));
  }
}
