// Stand-in for the scenegraph library's directional light, written from the ui package's calls.
// The stand-in renderer takes the light and ignores it. Not the original library.
package scenegraph;

public class DirectionalLight extends Node {
  Color color = Color.WHITE;

  public void setColor(Color color) {
    this.color = color;
  }
}
