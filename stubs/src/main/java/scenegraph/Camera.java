// Stand-in for the scenegraph library's camera, written from the ui package's calls. A camera has
// no transform of its own: it sits at its parent frame's origin and looks along that frame's +z,
// with +x to the right of the viewport and +y up (viewport y grows downward). Not the original.
package scenegraph;

import javax.vecmath.Tuple3d;

public abstract class Camera extends Node {
  /** Depth 0 and 1 of the viewport lie at these distances along the camera's +z. */
  static final double NEAR = 0.1, FAR = 100;

  /** Camera coordinates to pixel x, y and depth 0..1 in a viewport width x height pixels. */
  abstract Vector3 toViewport(Tuple3d p, int width, int height);

  /** The inverse of toViewport. */
  abstract Vector3 fromViewport(Tuple3d p, int width, int height);
}
