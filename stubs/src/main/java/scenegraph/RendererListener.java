// Stand-in for the scenegraph library's render callback, written from ui.JaliceFrame: called after
// each frame with a Graphics on it that the listener may draw on and dispose. Not the original.
package scenegraph;

import java.awt.Graphics;

public interface RendererListener {
  void rendered(Graphics g);
}
