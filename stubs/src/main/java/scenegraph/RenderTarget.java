// Stand-in for the scenegraph library's render target, written from the ui package's calls. A
// plain painter, not a rebuilt renderer: a double-buffered Canvas that fills the background, draws
// every triangle and line under the camera's root through the camera, far to near, then calls the
// RendererListeners. Any change to a scene repaints every target. Textures, lights, opacity and
// shading styles are ignored. Not the original library.
package scenegraph;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class RenderTarget {
  /** Lines are drawn as if this much nearer, so a rim line wins over the faces it borders. */
  private static final double LINE_BIAS = 1e-3;
  /** Brightness of a face seen edge-on or from behind; a face turned to the camera gets 1. */
  private static final double AMBIENT = 0.35;

  private static final List<RenderTarget> TARGETS = new CopyOnWriteArrayList<>();

  private final List<Camera> cameras = new CopyOnWriteArrayList<>();
  private final List<RendererListener> listeners = new CopyOnWriteArrayList<>();
  private final View view = new View();

  RenderTarget() {
    TARGETS.add(this);
  }

  /**
   * Asks every target to paint again (AWT merges the requests), so that a change to the scene
   * shows without the program asking, as in a retained scene graph.
   */
  static void changed() {
    for (RenderTarget target : TARGETS) target.view.repaint();
  }

  public Canvas getAWTComponent() {
    return view;
  }

  /** The first camera added is the one drawn through. */
  public void addCamera(Camera camera) {
    cameras.add(camera);
  }

  public void addRendererListener(RendererListener listener) {
    listeners.add(listener);
  }

  /** Camera coordinates to pixel x, y (y down) and depth 0..1 between the camera's near and far. */
  public Vector3 transformFromCameraToViewport(Tuple3d point, Camera camera) {
    return camera.toViewport(point, width(), height());
  }

  public Vector3 transformFromViewportToCamera(Tuple3d point, Camera camera) {
    return camera.fromViewport(point, width(), height());
  }

  private int width() {
    return Math.max(1, view.getWidth());
  }

  private int height() {
    return Math.max(1, view.getHeight());
  }

  /** One thing to paint, with its farthest corner's distance from the camera (larger: farther). */
  private static final class Item {
    final double depth, order; // order breaks depth ties: the larger is painted later
    final java.awt.Shape shape;
    final java.awt.Color color;
    final boolean fill;

    Item(double depth, double order, java.awt.Shape shape, java.awt.Color color, boolean fill) {
      this.depth = depth;
      this.order = order;
      this.shape = shape;
      this.color = color;
      this.fill = fill;
    }
  }

  private void paintScene(Graphics2D g, int w, int h) {
    Camera camera = cameras.isEmpty() ? null : cameras.get(0);
    Node root = camera == null ? null : camera.root();
    Background background = root instanceof Scene ? ((Scene) root).background : null;
    g.setColor((background == null ? Color.WHITE : background.color).toAWT(1));
    g.fillRect(0, 0, w, h);
    if (camera == null) return;
    Matrix4d toCamera = camera.toRoot();
    toCamera.invert();
    List<Item> items = new ArrayList<>();
    collect(root, toCamera, camera, w, h, items);
    items.sort(Comparator.comparingDouble((Item i) -> -i.depth).thenComparingDouble(i -> i.order));
    for (Item item : items) {
      g.setColor(item.color);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, item.fill
          ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON);
      if (item.fill) g.fill(item.shape);
      else g.draw(item.shape);
    }
  }

  /** Adds what node and its descendants show; m maps node's parent coordinates to the camera's. */
  private void collect(Node node, Matrix4d m, Camera camera, int w, int h, List<Item> items) {
    if (node instanceof ReferenceFrame) {
      ReferenceFrame frame = (ReferenceFrame) node;
      m = new Matrix4d(m);
      m.mul(new Matrix4d(frame.rotation, frame.translation, 1));
    }
    if (node instanceof Visual) addVisual((Visual) node, m, camera, w, h, items);
    if (node instanceof Container) {
      for (Node child : ((Container) node).children) collect(child, m, camera, w, h, items);
    }
  }

  private void addVisual(Visual visual, Matrix4d m, Camera camera, int w, int h, List<Item> items) {
    Geometry geometry = visual.geometry;
    Vertex3d[] vs = geometry == null ? null : geometry.vertices;
    if (vs == null) return;
    Appearance appearance = visual.appearance;
    Color color = appearance == null || appearance.diffuseColor == null
        ? Color.WHITE : appearance.diffuseColor;
    boolean fill = appearance == null || appearance.fillingStyle != 0;

    // Each vertex in camera coordinates and on screen; null for a missing vertex.
    Point3d[] cam = new Point3d[vs.length];
    Vector3[] screen = new Vector3[vs.length];
    for (int i = 0; i < vs.length; i++) {
      if (vs[i] == null) continue;
      cam[i] = new Point3d(vs[i].position);
      m.transform(cam[i]);
      screen[i] = camera.toViewport(cam[i], w, h);
    }

    if (geometry instanceof LineArray) {
      java.awt.Color black = Color.BLACK.toAWT(1);
      for (int i = 0; i + 1 < vs.length; i += 2) {
        if (cam[i] == null || cam[i + 1] == null) continue;
        double depth = Math.max(cam[i].z, cam[i + 1].z);
        if (!visible(depth)) continue;
        items.add(new Item(depth - LINE_BIAS, 2, new Line2D.Double(screen[i].x, screen[i].y,
            screen[i + 1].x, screen[i + 1].y), black, false));
      }
      return;
    }
    int[] idx = geometry instanceof IndexedTriangleArray ? ((IndexedTriangleArray) geometry).indices : null;
    if (idx == null) return;
    for (int i = 0; i + 2 < idx.length; i += 3) {
      int a = idx[i], b = idx[i + 1], c = idx[i + 2];
      if (!present(a, cam) || !present(b, cam) || !present(c, cam)) continue;
      // Ordered by the farthest corner: a large face behind (the ground) goes before small ones.
      double depth = Math.max(cam[a].z, Math.max(cam[b].z, cam[c].z));
      if (!visible(depth)) continue;
      double facing = facing(vs[a], vs[b], vs[c], cam[a], cam[b], cam[c], m);
      Path2D.Double path = new Path2D.Double();
      path.moveTo(screen[a].x, screen[a].y);
      path.lineTo(screen[b].x, screen[b].y);
      path.lineTo(screen[c].x, screen[c].y);
      path.closePath();
      java.awt.Color shade = color.toAWT(fill ? AMBIENT + (1 - AMBIENT) * Math.max(0, facing) : 1);
      items.add(new Item(depth, facing, path, shade, fill));
    }
  }

  private static boolean present(int i, Point3d[] cam) {
    return i >= 0 && i < cam.length && cam[i] != null;
  }

  private static boolean visible(double depth) {
    return depth >= Camera.NEAR && depth <= Camera.FAR;
  }

  /**
   * The cosine between the triangle's normal and the direction to the camera (-z): the sum of its
   * vertex normals, or where they cancel its corners' right-handed normal (b - a) x (c - a).
   */
  private static double facing(Vertex3d va, Vertex3d vb, Vertex3d vc,
                               Point3d a, Point3d b, Point3d c, Matrix4d m) {
    Vector3d n = new Vector3d(va.normal);
    n.add(vb.normal);
    n.add(vc.normal);
    m.transform(n); // a direction: turned, not moved
    if (!(n.length() > 1e-12)) {
      Vector3d ab = new Vector3d(), ac = new Vector3d();
      ab.sub(b, a);
      ac.sub(c, a);
      n.cross(ab, ac);
    }
    double length = n.length();
    return length > 0 ? -n.z / length : 0;
  }

  /** The view: paints into an image, then shows the image, so that it does not flicker. */
  private final class View extends Canvas {
    private BufferedImage buffer;

    View() {
      // The program's key listener sits on this view, so a click gives it the keyboard.
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          requestFocusInWindow();
        }
      });
    }

    @Override
    public void update(Graphics g) {
      paint(g); // no clearing first
    }

    @Override
    public synchronized void paint(Graphics g) {
      int w = width(), h = height();
      if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
        buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      }
      Graphics2D bg = buffer.createGraphics();
      try {
        paintScene(bg, w, h);
      } finally {
        bg.dispose();
      }
      try {
        for (RendererListener listener : listeners) listener.rendered(buffer.createGraphics());
      } finally {
        g.drawImage(buffer, 0, 0, null);
      }
    }
  }
}
