// Stand-in for the scenegraph library's surface appearance, written from the ui package's calls.
// The renderer reads the diffuse colour and filling style (0: outlines only, else filled); shading
// style, colour map and opacity are taken and ignored. Not the original library.
package scenegraph;

public class Appearance {
  Color diffuseColor = Color.WHITE;
  int fillingStyle = 1;

  public void setDiffuseColor(Color color) {
    diffuseColor = color;
    RenderTarget.changed();
  }

  public void setFillingStyle(int style) {
    fillingStyle = style;
    RenderTarget.changed();
  }

  public void setShadingStyle(int style) {}

  public void setDiffuseColorMap(TextureMap map) {}

  public void setOpacity(double opacity) {}
}
