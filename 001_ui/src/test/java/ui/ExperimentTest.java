package ui;

import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;
import static ui.ProgramTest.*;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import teddy.Vector3D;

/** Experiment mode, in a JVM of its own (surefire reuseForks=false): ui.Main experiment. */
class ExperimentTest {
  @BeforeAll
  static void start() throws Exception {
    open("experiment");
  }

  /** Red message pixels right of x = 300: only the long "press start" line reaches there. */
  static int longMessage() {
    return count(shot(), rgb -> rgb == 0xff0000) - count(shot().getSubimage(0, 0, 300, 100), rgb -> rgb == 0xff0000);
  }

  @Test
  void job26_tasksStartClickUndoThenEndWritesTheLog(@TempDir Path tmp) throws Exception {
    run(() -> {
      MenuBar bar = frame.getMenuBar();
      assertEquals(1, bar.getMenuCount());
      Menu file = bar.getMenu(0);
      assertEquals("File", file.getLabel());
      assertEquals(4, file.getItemCount());
      for (int i = 0; i < 4; i++) assertEquals(List.of("tutorial", "task1", "task2", "task3").get(i), file.getItem(i).getLabel());
      assertEquals(List.of("undo", "start", "end"), labels(buttons()));

      menu("tutorial");
      assertEquals("tutorial.txt", Experiment.data_filename);
      assertEquals(2, JaliceTeddy.models.size());
      Point p = at(0, 0.05, 0);
      assertTrue(depth(mesh(1), p) < depth(mesh(0), p));
      // Before start the view asks for it, and a click flips nothing.
      assertTrue(longMessage() > 50, "no 'press start' message");
      List<Vector3D> before = positions();
      click(p);
      assertSame3(before, positions(), 0);

      buttons().buttonPressed("start");
      assertTrue(Experiment.running);
      assertEquals(0, longMessage());
      click(p);
      assertTrue(depth(mesh(0), p) < depth(mesh(1), p), "the click did not flip");
      buttons().buttonPressed("undo");
      assertSame3(before, positions(), 1e-12);
    });
    // end asks for the results file in its dialog; the name is given there as a user would.
    EventQueue.invokeLater(Experiment::end);
    FileDialog dialog = null;
    for (int i = 0; dialog == null; i++) {
      assertTrue(i < 200, "end opened no dialog");
      Thread.sleep(50);
      for (Window w : Window.getWindows()) if (w instanceof FileDialog && w.isShowing()) dialog = (FileDialog) w;
    }
    FileDialog d = dialog;
    run(() -> {
      d.setDirectory(tmp + File.separator);
      d.setFile("results.txt");
      d.setVisible(false);
    });
    run(() -> assertFalse(Experiment.running));
    List<String> log = Files.readAllLines(tmp.resolve("results.txt"));
    assertEquals(List.of("tutorial.txt", "swaps 1", "undos 1"), log.subList(0, 3));
    assertTrue(log.get(3).matches("time \\d+"), log.get(3));
  }
}
