/*
 * Shows a fixed help text in a read-only AWT window; each call of create_and_show opens a new one.
 */
package ui;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Help > show manual: the manual as plain text in a window of its own.
 */
public class ManualWindow {
  /**
   * Plain text with its own line breaks; it is not read from a file, so it must be changed here
   * along with the menus, buttons and keys it describes.
   */
  static final String MANUAL =
    "MENUS\n" +
    "File: load / save a scene, load image (an object on a plain background is traced and\n" +
    "  meshed), exit.\n" +
    "Config: show / hide ground, hard / soft fold, animation on / off (of a layer flip),\n" +
    "  beam / exhaustive search (for a layer flip), visualizer (debug window of a flip).\n" +
    "Demo: loads a sample scene.\n" +
    "\n" +
    "BUTTONS\n" +
    "init: clears the scene.  relax: relaxes all sheets and ropes.\n" +
    "style: ropes as balls or tube, sheets solid or debug.  undo: back to before the last\n" +
    "  mouse press.  center: moves everything to the middle of the view.\n" +
    "\n" +
    "MESH TOOL (sheets)\n" +
    "Drag a boundary vertex (pinch cursor) to fold the sheet, drag an inner vertex (hand\n" +
    "cursor) to move the whole sheet. Click where sheets overlap to flip which is on top.\n" +
    "\n" +
    "ROPE TOOL (ropes)\n" +
    "Drag on empty space to draw a rope, drag a rope to move it (near an end: the end).\n" +
    "Click where ropes cross to flip which is on top.\n" +
    "\n" +
    "Hold Shift while dragging to put what you drag behind instead of in front.\n" +
    "\n" +
    "VIEW\n" +
    "Right-button drag turns the camera; key c steps through the preset views.\n" +
    "Drop a scene file (.txt) onto the view to load it, or an image to mesh it.\n" +
    "\n" +
    "EXPERIMENT MODE (start with the argument experiment)\n" +
    "File offers the tutorial and the tasks. Press start, flip layers by clicking, and press\n" +
    "end to save the results (file, swaps, undos, time).\n";

  static void create_and_show() {
    // frame is final so the listener below can refer to it.
    final Frame frame = new Frame("Manual");
    // Sized at 30 rows by 90 columns; pack below takes the window's size from this.
    TextArea text = new TextArea(MANUAL, 30, 90, TextArea.SCROLLBARS_VERTICAL_ONLY);
    text.setEditable(false);
    frame.add(text);
    // An AWT Frame does not close by itself when its close button is pressed; this listener
    // disposes it, which releases only this window.
    frame.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          frame.dispose();
        }
      });
    frame.pack();
    frame.setVisible(true);
  }
}
