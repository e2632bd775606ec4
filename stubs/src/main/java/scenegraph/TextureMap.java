// Stand-in for the scenegraph library's texture map, written from the ui package's calls. It only
// keeps the image: the stand-in renderer draws no textures. Not the original library.
package scenegraph;

import java.awt.Image;

public class TextureMap {
  private Image image;

  public void setImage(Image image) {
    this.image = image;
  }

  public Image getImage() {
    return image;
  }

  /** Taken and ignored. */
  public void setFormat(int format) {}
}
