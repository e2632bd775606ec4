// Stand-in for the scenegraph library's renderer, written from the ui package's calls: it makes
// render targets and repaints them. Not the original library.
package scenegraph;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Renderer {
  private final List<RenderTarget> targets = new CopyOnWriteArrayList<>();

  public RenderTarget createRenderTarget() {
    RenderTarget target = new RenderTarget();
    targets.add(target);
    return target;
  }

  /** Asks every target's component to paint again (asynchronously, on the AWT thread). */
  public void repaint() {
    for (RenderTarget target : targets) target.getAWTComponent().repaint();
  }
}
