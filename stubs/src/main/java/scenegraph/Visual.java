// Stand-in for the scenegraph library's visible node, written from the ui package's calls: a
// geometry drawn with an appearance, in its parent's frame. Not the original library.
package scenegraph;

public class Visual extends Node {
  Geometry geometry;
  Appearance appearance;

  public void setGeometry(Geometry geometry) {
    this.geometry = geometry;
    RenderTarget.changed();
  }

  public void setFrontFacingAppearance(Appearance appearance) {
    this.appearance = appearance;
    RenderTarget.changed();
  }
}
