// Stand-in for the scenegraph library's scene, written from the ui package's calls: the root frame
// that the renderer draws from, with a background colour. Not the original library.
package scenegraph;

public class Scene extends ReferenceFrame {
  Background background;

  public void setBackground(Background background) {
    this.background = background;
    RenderTarget.changed();
  }
}
