// Stand-in for the scenegraph library's scene background, written from the ui package's calls: a
// plain colour the renderer fills the view with. Not the original library.
package scenegraph;

public class Background {
  Color color = Color.WHITE;

  public void setColor(Color color) {
    this.color = color;
    RenderTarget.changed();
  }
}
