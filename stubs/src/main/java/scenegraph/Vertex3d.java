// Stand-in for the scenegraph library's vertex, written from the ui package's calls. Every vertex
// carries a position, a normal and a texture coordinate whatever the format. Not the original.
package scenegraph;

import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;

public class Vertex3d {
  public Point3d position = new Point3d();
  public Vector3d normal = new Vector3d();
  public TexCoord2f textureCoordinate0 = new TexCoord2f();

  /** format names the parts in use (the callers pass 7); this stand-in always has all three. */
  public Vertex3d(int format) {}
}
