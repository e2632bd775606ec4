// Stand-in for the scenegraph library's indexed triangle list, written from the ui package's calls:
// every three indices into the vertices make one triangle. Not the original library.
package scenegraph;

public class IndexedTriangleArray extends Geometry {
  int[] indices;

  public void setIndices(int[] indices) {
    this.indices = indices;
    RenderTarget.changed();
  }

  /** Drops the vertices and indices; the array then shows nothing until they are set again. */
  public void release() {
    vertices = null;
    indices = null;
    RenderTarget.changed();
  }
}
