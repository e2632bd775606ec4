// Stand-in base for what a scenegraph Visual shows (IndexedTriangleArray, LineArray), written from
// the ui package's calls. Not the original library.
package scenegraph;

public abstract class Geometry {
  Vertex3d[] vertices;

  public void setVertices(Vertex3d[] vertices) {
    this.vertices = vertices;
    RenderTarget.changed();
  }

  /** The array last set (not a copy): callers change its entries and set it again. */
  public Vertex3d[] getVertices() {
    return vertices;
  }

  public int getVertexCount() {
    Vertex3d[] v = vertices;
    return v == null ? 0 : v.length;
  }
}
