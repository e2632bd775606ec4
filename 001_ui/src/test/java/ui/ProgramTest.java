/*
 * Drives the program as Main.main starts it, sending synthetic mouse, key, menu, button and drop
 * events and then checking the scene through JaliceTeddy's static state: the model list, vertex
 * positions, the active tool and the undo stack. All tests share one running program, and the
 * static frame and view fields are set once by open; most tests first load a scene of their own
 * through MyMenuBar.load, and tests run in method-name order. Helpers turn world points into
 * screen points, find the depth of faces under a pixel, snapshot every position in a fixed order
 * and compare snapshots vertex by vertex. Exit is checked in a separate JVM because it ends the
 * process.
 */
package ui;

import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import mesh.FlipLayerMesh;
import mesh.RelaxationMesh;
import mesh.Visualizer;
import teddy.Face;
import teddy.Mesh;
import teddy.Rope;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;

/**
 * The program as ui.Main starts it, driven the way a user drives it: mouse events on its view,
 * its menu items and buttons, and its drop target. One test per job of JOBS.md.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ProgramTest {
  /**
   * One folder shared by all tests of the class; disc and mixed write fixed file names in it, so
   * each call overwrites the previous file.
   */
  @TempDir static Path tmp;
  /**
   * Set by open and read by every helper; the tests never replace it.
   */
  static JaliceFrame frame;
  static Component view;
  /**
   * SHIFT sets both the extended and the older shift bit, so a handler that reads either form of
   * the modifiers sees shift held.
   */
  static final int B1 = BUTTON1_DOWN_MASK, SHIFT = SHIFT_DOWN_MASK | SHIFT_MASK;

  /**
   * Like Runnable, but allowed to throw checked exceptions, so test bodies can do file I/O inside
   * run.
   */
  interface Act { void go() throws Exception; }

  /** Runs on the AWT event thread, as the program's own handlers do. */
  static void run(Act act) throws Exception {
    // invokeAndWait blocks until the act has finished, so the scene read after run reflects
    // everything the act did.
    try {
      EventQueue.invokeAndWait(() -> {
        // A lambda passed to invokeAndWait cannot throw checked exceptions, so they travel wrapped
        // in a RuntimeException.
        try { act.go(); } catch (Exception e) { throw new RuntimeException(e); }
      });
    } catch (InvocationTargetException e) {
      Throwable c = e.getCause();
      // Peels off that wrapper to get the act's own exception back.
      if (c instanceof RuntimeException && c.getCause() != null) c = c.getCause();
      // JUnit assertion failures are Errors; rethrowing them unchanged makes a failed assertion
      // inside run report as that failure, not as an InvocationTargetException.
      if (c instanceof Error) throw (Error) c;
      throw (Exception) c;
    }
  }

  @BeforeAll
  static void start() throws Exception {
    // No arguments: the normal mode, with its File, Config, Demo and Help menus.
    open();
  }

  /** Starts the program as ui.Main does and waits until its window has built the scene. */
  static void open(String... args) throws Exception {
    // main returns before the scene exists, so the loop polls for the ground: up to 400 waits of
    // 50 ms, about 20 seconds, before failing.
    Main.main(args);
    for (int i = 0; JaliceTeddy.ground == null; i++) {
      assertTrue(i < 400, "the window did not open");
      Thread.sleep(50);
    }
    // An empty act queued after startup runs only once the events already queued have run, so the
    // frame is complete when its fields are read.
    run(() -> {});
    frame = JaliceTeddy.jaliceFrame;
    view = frame.awtComponent;
  }

  @BeforeEach
  void animationOff() throws Exception {
    // Waits up to 100 × 20 ms for an animation left by an earlier test, so no frames land during
    // this one.
    for (int i = 0; Animation.active && i < 100; i++) Thread.sleep(20);
    // With animation off, a click applies its result at once and the test can check it
    // immediately.
    run(() -> Animation.ANIMATION_ENABLED = false);
  }

  // ---- driving helpers ----

  static void mouse(int id, Point p, int mods, int button) {
    // The event goes straight to the view's listeners on the calling thread, with click count 1
    // and no popup trigger; callers send it from inside run.
    view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), mods, p.x, p.y, 1, false, button));
  }

  static void click(Point p) {
    // The move comes first so hover state such as the target model and cursor is set before the
    // press, as it is for a real user.
    mouse(MOUSE_MOVED, p, 0, NOBUTTON);
    mouse(MOUSE_PRESSED, p, B1, BUTTON1);
    mouse(MOUSE_RELEASED, p, B1, BUTTON1);
  }

  /** Moves to from, presses, drags in steps of at most 4 pixels to to; releases unless hold. */
  static void drag(Point from, Point to, int mods, boolean hold) {
    mouse(MOUSE_MOVED, from, 0, NOBUTTON);
    mouse(MOUSE_PRESSED, from, B1 | mods, BUTTON1);
    // Example: from (0,0) to (10,0) has distance 10, so n = ceil(2.5) = 3 and the drags land at x
    // = 3, 6 and 10; integer division keeps the last step exactly on to. Equal points give n = 0
    // and no drag events.
    int n = (int) Math.ceil(from.distance(to) / 4);
    for (int i = 1; i <= n; i++) {
      Point p = new Point(from.x + (to.x - from.x) * i / n, from.y + (to.y - from.y) * i / n);
      mouse(MOUSE_DRAGGED, p, B1 | mods, NOBUTTON);
    }
    // With hold the button stays down, so a test can check the scene mid-drag and then send the
    // release itself.
    if (!hold) mouse(MOUSE_RELEASED, to, B1 | mods, BUTTON1);
  }

  /** A right-button drag from from to to: turns the view. */
  static void turn(Point from, Point to) {
    // No move before the press and a single drag step, so the turn is one jump of the whole
    // offset.
    mouse(MOUSE_PRESSED, from, BUTTON3_DOWN_MASK, BUTTON3);
    mouse(MOUSE_DRAGGED, to, BUTTON3_DOWN_MASK, NOBUTTON);
    mouse(MOUSE_RELEASED, to, BUTTON3_DOWN_MASK, BUTTON3);
  }

  static Point at(double x, double y, double z) {
    // Screen coordinates are rounded to the nearest pixel, so points agree with the scene to
    // within half a pixel.
    Vector2D v = MeshTool.world_coords_to_screen_coords(new Vector3D(x, y, z));
    return new Point((int) Math.round(v.x), (int) Math.round(v.y));
  }

  static Point at(Vertex v) {
    return at(v.position.x, v.position.y, v.position.z);
  }

  /** Where a user grabs vertex v of m: 3 pixels from it towards the sheet's middle. */
  static Point grab(MeshModel m, Vertex v) {
    // The centre is the mesh's mean projected with z set to 0, so the grab point depends only on
    // the sheet's layout on screen.
    Point p = at(v), c = at(mean(m).x, mean(m).y, 0);
    double d = p.distance(c);
    // Example: the vertex at (100,100) and the centre at (100,200) give d = 100 and the grab point
    // (100,103).
    return new Point((int) Math.round(p.x + 3 * (c.x - p.x) / d), (int) Math.round(p.y + 3 * (c.y - p.y) / d));
  }

  static void menu(String label) {
    MenuBar bar = frame.getMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++) {
      Menu m = bar.getMenu(i);
      for (int j = 0; j < m.getItemCount(); j++) {
        if (m.getItem(j).getLabel().equals(label)) {
          ((MyMenuBar) bar).actionPerformed(new ActionEvent(m.getItem(j), ActionEvent.ACTION_PERFORMED, label));
          return;
        }
      }
    }
    // Reached only when no item in any menu has this label; otherwise the first match across the
    // menus, in order, is used.
    fail("no menu item " + label);
  }

  static List<String> labels(Container c) {
    List<String> out = new ArrayList<>();
    // Every child of the container is cast to Button, so any other kind of child throws
    // ClassCastException.
    for (Component b : c.getComponents()) out.add(((Button) b).getLabel());
    return out;
  }

  static Buttons buttons() {
    for (Component c : frame.getComponents()) if (c instanceof Buttons) return (Buttons) c;
    // fail is generic in its return type, so it can stand as the method's result.
    return fail("no buttons");
  }

  static MeshModel mesh(int i) {
    // Index into the model list in load order; the cast throws if that model is not a mesh.
    return (MeshModel) JaliceTeddy.models.get(i);
  }

  static Rope rope(int i) {
    return ((RopeModel) JaliceTeddy.models.get(i)).rope;
  }

  /** Depth (z, smaller is nearer) of the nearest layer of a mesh under screen point p. */
  static double depth(MeshModel m, Point p) {
    // Stays positive infinity when no face lies under p, so a comparison with a mesh that is
    // elsewhere treats it as farthest.
    double best = Double.POSITIVE_INFINITY;
    for (Face f : m.mesh.faces) {
      if (f.pick(new Vector2D(p), m.get_camera())) {
        // A picked face's depth is its centroid z, the mean of its three vertex z values.
        best = Math.min(best, (f.v[0].position.z + f.v[1].position.z + f.v[2].position.z) / 3);
      }
    }
    return best;
  }

  /** Depth of the rope vertex nearest to screen point p. */
  static double depth(Rope r, Point p) {
    // Compares screen distances, not world distances; on a tie the earlier vertex is kept, and the
    // rope needs at least one vertex.
    Vertex best = r.vertices.get(0);
    for (Vertex v : r.vertices) if (at(v).distance(p) < at(best).distance(p)) best = v;
    return best.position.z;
  }

  static List<Vector3D> positions() {
    List<Vector3D> out = new ArrayList<>();
    // Copies each position so later moves leave the snapshot unchanged; meshes come before ropes,
    // so two snapshots line up only if the model list is unchanged between them.
    for (Mesh m : JaliceTeddy.get_meshes()) for (Vertex v : m.vertices) out.add(new Vector3D(v.position));
    for (Rope r : JaliceTeddy.get_ropes()) for (Vertex v : r.vertices) out.add(new Vector3D(v.position));
    return out;
  }

  static void assertSame3(List<Vector3D> a, List<Vector3D> b, double eps) {
    // An eps of 0 demands exactly equal coordinates.
    assertEquals(a.size(), b.size());
    for (int i = 0; i < a.size(); i++) assertEquals(0, Vector3D.distance(a.get(i), b.get(i)), eps, "vertex " + i);
  }

  static int vertexCount(String text) {
    int n = 0;
    String[] lines = text.split("\n");
    // The bound keeps i + 2 inside the array. For a <mesh> or <rope> line, the line two below is
    // counted: 3 numbers per mesh vertex, 4 per rope vertex, so a rope line of 8 numbers adds 2.
    for (int i = 0; i + 2 < lines.length; i++) {
      // trim then split on runs of spaces, so leading or repeated spaces add no empty tokens.
      if (lines[i].equals("<mesh>")) n += lines[i + 2].trim().split(" +").length / 3;
      if (lines[i].equals("<rope>")) n += lines[i + 2].trim().split(" +").length / 4;
    }
    return n;
  }

  /** A blue disc of radius 100 around (200, 200) on white, as a PNG. */
  static String disc() throws Exception {
    BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 400, 400);
    g.setColor(Color.BLUE);
    // The oval's box runs from 100 to 300 on both axes, giving radius 100 around (200,200) inside
    // a 400 × 400 white image.
    g.fillOval(100, 100, 200, 200);
    g.dispose();
    File f = tmp.resolve("disc.png").toFile();
    ImageIO.write(img, "png", f);
    return f.getPath();
  }

  /** fig1's two sheets and rope's two ropes in one scene file. */
  static String mixed() throws Exception {
    Path p = tmp.resolve("mixed.txt");
    // Paths are relative to the working folder; fig1 comes first, so models 0 and 1 are its sheets
    // and 2 and 3 the ropes.
    Files.writeString(p, Files.readString(Path.of("data/fig1.txt")) + Files.readString(Path.of("data/rope.txt")));
    return p.toString();
  }

  /** What the view shows, overlay included. */
  static BufferedImage shot() {
    BufferedImage img = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics g = img.createGraphics();
    // The view paints into an off-screen image of its own size, so pixels can be counted without
    // reading the screen.
    view.paint(g);
    g.dispose();
    return img;
  }

  static int count(BufferedImage img, java.util.function.IntPredicate rgb) {
    int n = 0;
    // The mask drops the alpha byte, so predicates compare plain 0xRRGGBB values such as 0xff0000.
    for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) if (rgb.test(img.getRGB(x, y) & 0xffffff)) n++;
    return n;
  }

  static String saved() throws Exception {
    StringWriter text = new StringWriter();
    BufferedWriter out = new BufferedWriter(text);
    // Each model appends its own text in list order, the same order a reload reproduces.
    for (Model m : JaliceTeddy.models) m.save(out);
    // BufferedWriter holds text until flushed; without this the string could come back incomplete.
    out.flush();
    return text.toString();
  }

  // ---- jobs ----

  @Test
  void job01_startOpensViewMenusButtonsGroundAndMeshTool() throws Exception {
    run(() -> {
      assertTrue(frame.isShowing() && view.isShowing());
      MenuBar bar = frame.getMenuBar();
      List<String> menus = new ArrayList<>();
      for (int i = 0; i < bar.getMenuCount(); i++) menus.add(bar.getMenu(i).getLabel());
      assertEquals(List.of("File", "Config", "Demo", "Help"), menus);
      assertEquals(List.of("init", "relax", "style", "undo", "center"), labels(buttons()));
      assertNotNull(JaliceTeddy.ground.groundVehicle.getParent());
      // The ground builds a fixed number of tile visuals; the count is checked as given.
      assertEquals(121, JaliceTeddy.ground.tileVisuals.size());
      // The mesh tool is the tool active at start.
      assertSame(JaliceTeddy.jaliceTeddy.meshTool, JaliceTeddy.jaliceTeddy.tool);
    });
  }

  @Test
  void job02_loadThroughMyMenuBarLoadInsteadOfTheDialog() throws Exception {
    // Reads the scene text first, to count its vertices independently of the program.
    String text = Files.readString(Path.of(mixed()));
    run(() -> {
      MyMenuBar.load(mixed());
      assertEquals(4, JaliceTeddy.models.size());
      // The expected vertex counts of fig1's two sheets.
      assertEquals(List.of(33, 22), List.of(mesh(0).mesh.vertices.size(), mesh(1).mesh.vertices.size()));
      assertEquals(vertexCount(text), positions().size());
      // The active tool follows the kind of model read last.
      assertSame(JaliceTeddy.jaliceTeddy.ropeTool, JaliceTeddy.jaliceTeddy.tool); // a rope was read last
      MyMenuBar.load("data/fig1.txt");
      assertSame(JaliceTeddy.jaliceTeddy.meshTool, JaliceTeddy.jaliceTeddy.tool);
      // Failing case: a missing file leaves the scene and its file name as they were.
      MyMenuBar.load("data/missing.txt");
      // Still the two models of fig1, loaded just before the failed load.
      assertEquals(2, JaliceTeddy.models.size());
      assertEquals("data/fig1.txt", Experiment.data_filename);
    });
  }

  @Test
  void job03_saveThroughModelSaveInsteadOfTheDialogAndReload() throws Exception {
    String image = disc();
    Path file = tmp.resolve("saved.txt");
    run(() -> {
      MyMenuBar.load(mixed());
      // Added by hand because the image dialog is not used; the constructor traces the image.
      JaliceTeddy.models.add(new TexturedMeshModel(image, JaliceFrame.scene));
      String first = saved();
      Files.writeString(file, first);
      List<Vector3D> before = positions();
      MyMenuBar.load(file.toString());
      assertEquals(5, JaliceTeddy.models.size());
      assertTrue(JaliceTeddy.models.get(4) instanceof TexturedMeshModel);
      // The reload reproduces every position exactly, with tolerance 0.
      assertSame3(before, positions(), 0);
      // Saving the reloaded scene gives the same text again, so the format round-trips.
      assertEquals(first, saved());
    });
  }

  @Test
  void job04_loadImageThroughTexturedMeshModelInsteadOfTheDialog() throws Exception {
    String image = disc();
    run(() -> {
      MyMenuBar.load("data/fig1.txt"); // a sheet scene: the mesh tool
      // init empties the scene, so the traced model is the only one the tool can target.
      buttons().buttonPressed("init");
      TexturedMeshModel model = new TexturedMeshModel(image, JaliceFrame.scene);
      JaliceTeddy.models.add(model);
      double far = 0;
      for (Vertex v : model.mesh.vertices) {
        double r = at(v).distance(200, 200);
        // The disc's radius of 100 pixels plus 3 pixels of slack.
        assertTrue(r < 103, "vertex outside the disc: " + r);
        far = Math.max(far, r);
      }
      assertTrue(far > 90, "the mesh does not reach the outline");
      assertTrue(model.mesh.faces.size() > 10);
      // The mesh tool takes it: an outline vertex gets the pinch cursor.
      mouse(MOUSE_MOVED, grab(model, model.mesh.vertices.get(0)), 0, NOBUTTON);
      assertSame(model, MeshTool.targetModel);
      assertSame(Cursors.pinchCursor, frame.getCursor());
      // Failing case: an image of background colour alone has no outline to trace.
      assertTrue(new telrorel.Tracer(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB)).getContour().isEmpty());
    });
  }

  @Test
  void job05_exitEndsTheProgramInItsOwnJvm() throws Exception {
    // Starts the same java executable with this JVM's class path and library path; inheritIO shows
    // the child's output in the test log.
    Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-cp", System.getProperty("java.class.path"), ExitProbe.class.getName())
        .inheritIO().start();
    // Waits at most 60 seconds for the child to end.
    assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS), "still running");
    // Exit value 0 tells a real exit apart from ExitProbe's fallback of 2.
    assertEquals(0, p.exitValue());
  }

  /** Starts the program and picks File > exit; exits with 2 if the program keeps running. */
  static class ExitProbe {
    public static void main(String[] args) throws Exception {
      open();
      run(() -> menu("exit"));
      // Reached only if the exit item returned without ending the JVM.
      System.exit(2);
    }
  }

  @Test
  void job06_groundShownAndHidden() throws Exception {
    java.util.function.IntPredicate notWhite = rgb -> rgb != 0xffffff;
    run(() -> {
      // With no models left, only the ground can put non-white pixels in the shot.
      JaliceTeddy.jaliceTeddy.clear();
      menu("hide ground");
      assertNull(JaliceTeddy.ground.groundVehicle.getParent());
      assertEquals(0, count(shot(), notWhite));
      menu("show ground");
      assertNotNull(JaliceTeddy.ground.groundVehicle.getParent());
      assertTrue(count(shot(), notWhite) > 10000, "no checkerboard");
    });
  }

  @Test
  void job07_hardAndSoftFoldSetTheModeAndRelax() throws Exception {
    run(() -> {
      MyMenuBar.load("data/fold.txt");
      // Soft first, then hard: switching to hard fold relaxes the same scene, and some vertex must
      // move by more than 1e-3.
      menu("soft fold");
      assertTrue(RelaxationMesh.soft_fold);
      List<Vector3D> soft = positions();
      menu("hard fold");
      assertFalse(RelaxationMesh.soft_fold);
      List<Vector3D> hard = positions();
      double moved = 0;
      for (int i = 0; i < soft.size(); i++) moved = Math.max(moved, Vector3D.distance(soft.get(i), hard.get(i)));
      assertTrue(moved > 1e-3, "hard fold relaxed nothing");
    });
  }

  @Test
  void job08_animationOnEndsOnTheTargetPoseAndOffJumps() throws Exception {
    // Computed before the click, so it names the same pixel after the layers change.
    Point p = at(0, 0, 0);
    List<Vector3D> target = new ArrayList<>();
    run(() -> {
      MyMenuBar.load("data/fig1.txt");
      menu("animation on");
      click(p);
      assertTrue(Animation.active);
      // Keeps references to the target models' position vectors as the pose the animation ends on.
      for (Model m : Animation.next_models) for (Vertex v : ((MeshModel) m).mesh.vertices) target.add(v.position);
    });
    boolean between = false;
    // Polls every 20 ms, up to 100 times, while the animation runs.
    for (int i = 0; Animation.active; i++) {
      assertTrue(i < 100, "the animation does not end");
      Thread.sleep(20);
      boolean[] off = { false };
      run(() -> {
        List<Vector3D> now = positions();
        // A difference counts only while the animation is still active, so the final frame cannot
        // satisfy the check.
        for (int j = 0; j < now.size(); j++) off[0] |= Animation.active && Vector3D.distance(now.get(j), target.get(j)) > 1e-6;
      });
      between |= off[0];
    }
    assertTrue(between, "no frame between the poses");
    run(() -> {
      assertSame3(target, positions(), 1e-9);
      assertTrue(depth(mesh(0), p) < depth(mesh(1), p));
      menu("animation off");
      // With animation off the second click flips the layers back at once.
      click(p);
      assertFalse(Animation.active);
      assertTrue(depth(mesh(1), p) < depth(mesh(0), p), "no jump back");
      // A frame's pose depends on t alone, also where the vertices move along x.
      MyMenuBar.load(mixed());
      List<Model> prev = new ArrayList<>(), next = new ArrayList<>();
      for (Model m : JaliceTeddy.models) {
        // Two independent copies of every model: prev as the start pose and next as the end pose.
        prev.add(m.get_duplicated());
        next.add(m.get_duplicated());
      }
      for (Model m : next) {
        // Moving every vertex of next along x makes the two poses differ.
        for (Vertex v : m instanceof MeshModel ? ((MeshModel) m).mesh.vertices : ((RopeModel) m).rope.vertices) v.position.x += 0.5;
      }
      List<List<Vector3D>> frames = new ArrayList<>();
      for (int k = 0; k < 2; k++) {
        // Interpolating twice at t = 0.5 from the same poses must give the same positions, so the
        // result cannot depend on the pose already in the scene.
        for (int i = 0; i < prev.size(); i++) JaliceTeddy.models.get(i).interpolate(prev.get(i), next.get(i), 0.5);
        frames.add(positions());
      }
      assertSame3(frames.get(0), frames.get(1), 1e-12);
    });
  }

  @Test
  void job09_beamAndExhaustiveSearchBothFlip() throws Exception {
    run(() -> {
      MyMenuBar.load("data/fig1.txt");
      Point p = at(0, 0, 0);
      // Beam search flips the overlap once; exhaustive search then flips it back.
      menu("beam search");
      assertTrue(FlipLayerMesh.beam_search);
      click(p);
      assertTrue(depth(mesh(0), p) < depth(mesh(1), p));
      menu("exhaustive search");
      assertFalse(FlipLayerMesh.beam_search);
      click(p);
      assertTrue(depth(mesh(1), p) < depth(mesh(0), p));
    });
  }

  @Test
  void job10_visualizerShowsTheFlipsLoops() throws Exception {
    run(() -> {
      MyMenuBar.load("data/fig1.txt");
      menu("visualizer");
      assertTrue(Visualizer.enabled);
      click(at(0, 0, 0));
      assertTrue(Visualizer.frame.isShowing());
      BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
      Graphics g = img.getGraphics();
      // Paints the visualizer window into an 800 × 600 image to count its red pixels.
      Visualizer.frame.paint(g);
      g.dispose();
      assertTrue(count(img, rgb -> rgb == 0xff0000) > 100, "no loops drawn");
      // The same item toggles the visualizer off again.
      menu("visualizer");
      assertFalse(Visualizer.enabled);
      // Hidden so the window does not stay open for later tests.
      Visualizer.frame.setVisible(false);
    });
  }

  @Test
  void job11_everyDemoLoadsItsDataFile() throws Exception {
    run(() -> {
      // Index 2 is the Demo menu in the order checked by job01.
      Menu demo = frame.getMenuBar().getMenu(2);
      int demos = 0;
      for (int j = 0; j < demo.getItemCount(); j++) {
        String name = demo.getItem(j).getLabel();
        // Items with empty labels are skipped and not counted as demos.
        if (name.isEmpty()) continue;
        demos++;
        menu(name);
        // Each demo label names a file data/<label>.txt whose vertices must all be in the scene.
        assertEquals(vertexCount(Files.readString(Path.of("data/" + name + ".txt"))), positions().size(), name);
      }
      assertEquals(14, demos);
    });
  }

  @Test
  void job12_manualWindowShowsText() throws Exception {
    run(() -> {
      menu("show manual");
      for (Frame f : Frame.getFrames()) {
        if (f.getTitle().equals("Manual") && f.isShowing()) {
          assertTrue(((TextArea) f.getComponent(0)).getText().contains("Right-button drag turns the camera"));
          // Disposed so the manual window does not stay open for later tests.
          f.dispose();
          return;
        }
      }
      fail("no manual window");
    });
  }

  @Test
  void job13_initClearsSceneAndUndo() throws Exception {
    run(() -> {
      MyMenuBar.load("data/fig1.txt");
      // The flip pushes an undo entry, so init has something to clear.
      click(at(0, 0, 0));
      assertFalse(JaliceTeddy.undoStack.isEmpty());
      buttons().buttonPressed("init");
      assertTrue(JaliceTeddy.models.isEmpty());
      assertTrue(JaliceTeddy.undoStack.isEmpty());
    });
  }

  @Test
  void job14_relaxPullsDisplacedVerticesBack() throws Exception {
    run(() -> {
      MyMenuBar.load(mixed());
      // Vertex 5 of the first sheet and vertex 9 of the second rope are displaced by 0.2 and must
      // end within 0.15 of where they were.
      Vertex m = mesh(0).mesh.vertices.get(5), r = rope(3).vertices.get(9);
      Vector3D mAt = new Vector3D(m.position), rAt = new Vector3D(r.position);
      m.position.x += 0.2;
      r.position.y += 0.2;
      buttons().buttonPressed("relax");
      assertTrue(Vector3D.distance(m.position, mAt) < 0.15, "mesh not relaxed");
      assertTrue(Vector3D.distance(r.position, rAt) < 0.15, "rope not relaxed");
      // Two ropes' vertices at exactly one point are pushed by the other forces, not by NaN.
      rope(2).vertices.get(9).position.warp(r.position);
      buttons().buttonPressed("relax");
      for (Vector3D v : positions()) assertTrue(Double.isFinite(v.x + v.y + v.z), "vertex at " + v);
    });
  }

  @Test
  void job15_styleTogglesTubeAndDebug() throws Exception {
    run(() -> {
      MyMenuBar.load(mixed());
      RopeModel rope = (RopeModel) JaliceTeddy.models.get(2);
      buttons().buttonPressed("style");
      assertTrue(JaliceTeddy.show_tube && MeshModel.DEBUG);
      // In tube style the rope's vehicle holds its tube visual and the ball vehicle is detached.
      assertSame(rope.modelVehicle, rope.modelVisual.getParent()); // tube
      assertNull(rope.ballVehicle.getParent());
      // null vertices means the sheet has no side walls in debug style.
      assertNull(mesh(0).sideITA.getVertices()); // debug: no side walls
      buttons().buttonPressed("style");
      assertFalse(JaliceTeddy.show_tube || MeshModel.DEBUG);
      assertNull(rope.modelVisual.getParent()); // balls
      assertSame(rope.modelVehicle, rope.ballVehicle.getParent());
      assertNotNull(mesh(0).sideITA.getVertices());
    });
  }

  @Test
  void job16_undoRestoresThePositionsBeforeTheDrag() throws Exception {
    run(() -> {
      MyMenuBar.load("data/fig1.txt");
      List<Vector3D> before = positions();
      drag(grab(mesh(0), mesh(0).mesh.vertices.get(0)), at(-0.4, -0.6, 0), 0, false);
      // Vertex 0 of the first sheet is the one grabbed, so its x must change.
      assertNotEquals(before.get(0).x, positions().get(0).x);
      buttons().buttonPressed("undo");
      assertSame3(before, positions(), 1e-12);
      buttons().buttonPressed("relax"); // the restored sheets collide along their boundaries
    });
  }

  @Test
  void job17_centerPutsTheMeanAtTheOrigin() throws Exception {
    run(() -> {
      MyMenuBar.load(mixed());
      // Every vertex moves by (0.3, -0.2), so centring must move the mean in x and y and leave z
      // alone.
      for (Mesh m : JaliceTeddy.get_meshes()) for (Vertex v : m.vertices) { v.position.x += 0.3; v.position.y -= 0.2; }
      for (Rope r : JaliceTeddy.get_ropes()) for (Vertex v : r.vertices) { v.position.x += 0.3; v.position.y -= 0.2; }
      List<Vector3D> before = positions();
      buttons().buttonPressed("center");
      Vector3D mean = new Vector3D();
      List<Vector3D> after = positions();
      for (int i = 0; i < after.size(); i++) {
        mean.add_self(after.get(i));
        assertEquals(before.get(i).z, after.get(i).z, 1e-12);
      }
      assertEquals(0, mean.x / after.size(), 1e-9);
      assertEquals(0, mean.y / after.size(), 1e-9);
    });
  }

  @Test
  void job18_boundaryDragPutsTheVertexAtThePointerInFront() throws Exception {
    run(() -> {
      MyMenuBar.load("data/fig1.txt");
      Vertex corner = mesh(0).mesh.vertices.get(0);
      // The target lies on the other sheet, so the dragged corner crosses it.
      Point from = grab(mesh(0), corner), to = at(-0.45, 0, 0);
      mouse(MOUSE_MOVED, from, 0, NOBUTTON);
      assertSame(Cursors.pinchCursor, frame.getCursor());
      drag(from, to, 0, true);
      // Checked while the button is still held: the corner must sit within 4.5 pixels of the
      // pointer.
      assertTrue(at(corner).distance(to) <= 4.5, "vertex at " + at(corner) + ", pointer at " + to);
      mouse(MOUSE_RELEASED, to, B1, BUTTON1);
      // Checked after the release: the corner's z is nearer than the crossed sheet under the
      // pointer.
      assertTrue(corner.position.z < depth(mesh(1), to), "not in front of the sheet it crossed");
    });
  }

  @Test
  void job19_meshDragMovesTheSheetAndShiftSlidesItsFrontUnder() throws Exception {
    run(() -> {
      MyMenuBar.load("data/fig1.txt");
      MeshModel strip = mesh(1); // lies across the upright sheet, in front
      Vertex inner = null;
      // Takes the last vertex that is inside the strip, not on its boundary, and has x > 0.35;
      // such a vertex gets the hand cursor, not the pinch.
      for (Vertex v : strip.mesh.vertices) if (!((MeshTool) JaliceTeddy.jaliceTeddy.meshTool).on_boundary(v) && v.position.x > 0.35) inner = v;
      Vector3D at0 = new Vector3D(inner.position);
      Point from = at(at0.x, at0.y, 0), up = at(at0.x, at0.y + 0.7, 0);
      mouse(MOUSE_MOVED, from, 0, NOBUTTON);
      assertSame(Cursors.handCursor, frame.getCursor());
      double y0 = mean(strip).y;
      drag(from, up, 0, false); // off the upright sheet
      // The strip's mean moves up by the 0.7 dragged, within 0.03.
      assertEquals(y0 + 0.7, mean(strip).y, 0.03);
      // A shifted drag 0.5 back down, so the strip's lower edge returns over the upright sheet
      // first.
      drag(up, at(at0.x, at0.y + 0.2, 0), SHIFT, false); // its lower edge leads back onto it
      int under = 0;
      for (Vertex v : strip.mesh.vertices) {
        // Lower-edge vertices near x = 0, where the two sheets overlap, must lie behind the
        // upright sheet.
        if (v.position.y < mean(strip).y - 0.1 && Math.abs(v.position.x) < 0.15) {
          assertTrue(v.position.z > depth(mesh(0), at(v)), "leading edge not under the other sheet");
          under++;
        }
      }
      assertTrue(under > 0);
    });
  }

  static Vector3D mean(MeshModel m) {
    Vector3D c = new Vector3D();
    for (Vertex v : m.mesh.vertices) c.add_self(v.position);
    // Divides the vertex sum by the vertex count to get the mean.
    c.multiple_self(1.0 / m.mesh.vertices.size());
    return c;
  }

  @Test
  void job20_meshClickFlipsTheOverlapAndEmptyPressMakesNothing() throws Exception {
    run(() -> {
      MyMenuBar.load("data/fig1.txt");
      Point p = at(0, 0, 0);
      assertTrue(depth(mesh(1), p) < depth(mesh(0), p));
      click(p);
      assertTrue(depth(mesh(0), p) < depth(mesh(1), p), "the click did not flip the layers");
      // Failing case: a press with no vertex under it makes no model and moves nothing.
      List<Vector3D> before = positions();
      // A point away from both sheets in fig1.
      click(at(0.8, 0.8, 0));
      assertEquals(2, JaliceTeddy.models.size());
      assertSame3(before, positions(), 0);
      // Failing case: a flip where no face lies changes nothing.
      FlipLayerMesh.flip_layer(new Vector2D(at(0.8, 0.8, 0)), JaliceTeddy.get_meshes(), mesh(0).get_camera());
      assertSame3(before, positions(), 0);
      // With the view turned round to the back, the click flips what is seen.
      MyMenuBar.load("data/fig1.txt");
      // Turns by 300 pixels to the right, which the test expects to show the sheets from behind.
      Point from = at(0.2, 0.5, 0);
      try {
        turn(from, new Point(from.x + 300, from.y));
        Point o = at(0, 0, 0);
        assertTrue(viewDepth(mesh(0), o) < viewDepth(mesh(1), o));
        click(o);
        assertTrue(viewDepth(mesh(1), o) < viewDepth(mesh(0), o), "the click did not flip the layers seen from behind");
      } finally {
        // Restores the default camera even when an assertion fails, so later tests map world
        // points to the same pixels.
        frame.reset_camera_position();
      }
    });
  }

  /** Depth along the view ray (up to a constant) of the nearest face of m under screen point p. */
  static double viewDepth(MeshModel m, Point p) {
    teddy.CameraInterface camera = m.get_camera();
    double best = Double.POSITIVE_INFINITY;
    for (Face f : m.mesh.faces) {
      if (f.pick(new Vector2D(p), camera)) {
        Vector3D sum = Vector3D.add(f.v[0].position, f.v[1].position, f.v[2].position);
        // The dot product of the view direction with the sum of the three vertices, divided by 3,
        // is the centroid's position along the view ray.
        best = Math.min(best, Vector3D.dot_product(camera.get_camera_lay(null), sum) / 3);
      }
    }
    return best;
  }

  @Test
  void job21_ropeToolDrawsARopeAlongThePointer() throws Exception {
    run(() -> {
      MyMenuBar.load("data/rope.txt");
      Point from = at(-0.6, 0.6, 0), to = at(0.4, 0.6, 0);
      drag(from, to, 0, false);
      assertEquals(3, JaliceTeddy.models.size());
      Rope drawn = rope(2);
      // The rope is drawn along 1.0 world units, so it gets about 1 / RADIUS vertices, within 2.
      assertEquals(1.0 / Rope.RADIUS, drawn.vertices.size(), 2);
      for (Vertex v : drawn.vertices) assertEquals(0.6, v.position.y, 0.03);
      // The rope's last vertex is within one radius of where the pointer stopped.
      assertEquals(0.4, drawn.vertices.get(drawn.vertices.size() - 1).position.x, Rope.RADIUS);
    });
  }

  @Test
  void job22_ropeDragNearAnEndMovesTheEnd() throws Exception {
    run(() -> {
      MyMenuBar.load("data/rope.txt");
      Rope r = rope(0);
      Vertex end = r.vertices.get(0);
      // The press lands on vertex 1, next to the end, and the pointer then moves 40 pixels left
      // and 30 down.
      Point endAt = at(end), from = at(r.vertices.get(1)), to = new Point(from.x - 40, from.y + 30);
      drag(from, to, 0, true);
      Point now = at(end);
      // The end vertex must follow the same offset, within 1.5 pixels.
      assertTrue(now.distance(endAt.x - 40, endAt.y + 30) <= 1.5, "end at " + now);
      mouse(MOUSE_RELEASED, to, B1, BUTTON1);
    });
  }

  @Test
  void job23_ropeClickFlipsTheCrossing() throws Exception {
    run(() -> {
      MyMenuBar.load("data/rope.txt");
      Point p = at(0, 0, 0);
      assertTrue(depth(rope(1), p) < depth(rope(0), p));
      click(p);
      assertTrue(depth(rope(0), p) < depth(rope(1), p), "the click did not flip the ropes");
    });
  }

  @Test
  void job24_rightDragAndKeyCMoveTheCamera() throws Exception {
    run(() -> {
      MyMenuBar.load("data/fig1.txt");
      Point p = at(0.2, 0.5, 0), q = new Point(p.x + 60, p.y);
      // A copy, because the camera moves during the turn.
      javax.vecmath.Point3d before = new javax.vecmath.Point3d(frame.getCameraPosition(JaliceFrame.scene));
      try {
        turn(p, q);
        assertNotEquals(p, at(0.2, 0.5, 0), "the view did not turn");
        assertTrue(before.distance(new javax.vecmath.Point3d(frame.getCameraPosition(JaliceFrame.scene))) > 0.1);
        // A right drag neither draws nor moves models.
        assertEquals(2, JaliceTeddy.models.size()); // nothing drawn or moved
        view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_C, 'c'));
        assertEquals(0, JaliceTeddy.ground.current_camera);
        // Key c puts camera 0 at (4, 1, -4).
        assertEquals(0, new javax.vecmath.Point3d(4, 1, -4).distance(new javax.vecmath.Point3d(frame.getCameraPosition(JaliceFrame.scene))), 1e-9);
      } finally {
        frame.reset_camera_position();
        // Puts the camera index back to -1, as the test found it.
        JaliceTeddy.ground.current_camera = -1;
      }
    });
  }

  @Test
  void job25_droppedSceneLoadsAndDroppedImageMeshes() throws Exception {
    String image = disc();
    // An absolute path, as a real drop delivers it, to check that the program makes it relative.
    List<File> files = List.of(new File("data/fig1.txt").getAbsoluteFile(), new File(image));
    run(() -> {
      DropTarget target = view.getDropTarget();
      // An anonymous event serves a fixed file list, so the drop needs no real drag session.
      target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(10, 10),
          DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
        public Transferable getTransferable() {
          return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
            public boolean isDataFlavorSupported(DataFlavor f) { return f.equals(DataFlavor.javaFileListFlavor); }
            public Object getTransferData(DataFlavor f) { return files; }
          };
        }
        public boolean isDataFlavorSupported(DataFlavor f) { return f.equals(DataFlavor.javaFileListFlavor); }
        public void acceptDrop(int action) {}
        // The program must report the drop as successful.
        public void dropComplete(boolean success) { assertTrue(success); }
      });
      assertEquals("data/fig1.txt", Experiment.data_filename); // made relative to the working folder
      assertEquals(3, JaliceTeddy.models.size());
      // The 33 and 22 vertices of fig1's two sheets.
      assertEquals(55, mesh(0).mesh.vertices.size() + mesh(1).mesh.vertices.size());
      assertTrue(JaliceTeddy.models.get(2) instanceof TexturedMeshModel);
    });
  }
}
