/*
 * Keeps the shared program state in static fields, so tools and other classes reach the models,
 * undo snapshots, ground and frame without holding a reference. A right-button press starts a
 * camera drag that also takes the drag and release events that follow. Other mouse events go to
 * whichever tool switch_tool last chose. init must run after JaliceFrame.scene exists and after
 * jaliceFrame is set, since the tools copy that field in their constructors. Undo works on whole
 * snapshots: pushUndo stores a duplicate of every model, and popUndo swaps the live models for the
 * newest snapshot.
 */
package ui;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import mesh.RelaxationMesh;
import rope.RelaxationRope;

import scenegraph.Transformable;

import teddy.Mesh;
import teddy.Rope;

/**
 * The controller: holds the models and the undo history, and hands the view's events to the
 * active tool. The right mouse button and key c move the camera instead.
 */
public class JaliceTeddy implements MouseListener, MouseMotionListener, KeyListener {
  public static JaliceTeddy jaliceTeddy;
  public static JaliceFrame jaliceFrame;
  public static Transformable worldVehicle;
  public static Ground ground;
  public static ArrayList<Model> models = new ArrayList<Model>();
  /**
   * Oldest snapshot first; popUndo takes from the end.
   */
  public static ArrayList<ArrayList<Model>> undoStack = new ArrayList<ArrayList<Model>>();
  public static Model pickedModel;
  public static boolean show_tube = false;

  Tool ropeTool;
  Tool meshTool;
  Tool tool;
  // The last point of a right-button drag; null while the camera is not being turned.
  Point rotating_p;

  public JaliceTeddy() {
    jaliceTeddy = this;
  }

  public void init() {
    worldVehicle = new Transformable();
    worldVehicle.setParent(JaliceFrame.scene);
    ground = new Ground(worldVehicle);
    ropeTool = new RopeTool(this);
    meshTool = new MeshTool(this);
    // tool is null until here, and the event handlers call it without a check, so events must not
    // arrive before init.
    switch_tool(1);
  }

  /**
   * 0 selects the rope tool, 1 the mesh tool.
   */
  public void switch_tool(int index) {
    // On the first call, from init, there is no tool to cancel. Any index other than 0 picks the
    // mesh tool.
    if (tool != null) tool.cancel_ongoing_operation();
    tool = (index == 0) ? ropeTool : meshTool;
  }

  public void paintOverlay(Graphics g) {
    if (tool != null) tool.paint(g);
    Debug.paint(g);
    Experiment.paint(g);
  }

  public void tick() {
    Animation.tick();
  }

  public void clear() {
    // Loops over a copy, so the loop is unaffected if delete changes models.
    for (Model model : new ArrayList<Model>(models)) model.delete();
    Animation.active = false;
    undoStack.clear();
    if (tool != null) tool.cancel_ongoing_operation();
    jaliceFrame.repaint();
  }

  public void pushUndo() {
    ArrayList<Model> state = new ArrayList<Model>();
    for (Model model : models) state.add(model.get_duplicated());
    undoStack.add(state);
  }

  public void popUndo() {
    if (undoStack.isEmpty()) return;
    Experiment.undo_count++;
    // The current models leave the scene graph before the list is replaced; then the snapshot's
    // models are attached and updated.
    for (Model model : models) model.modelVehicle.setParent(null);
    models.clear();
    models.addAll(undoStack.remove(undoStack.size() - 1));
    for (Model model : models) {
      model.add_to_scenegraph();
      model.update();
    }
    jaliceFrame.repaint();
  }

  public static void relax(int n) {
    relax_without_update(n);
    update();
  }

  public static void relax_without_update(int n) {
    RelaxationMesh.relax(get_meshes(), n);
    RelaxationRope.relax(get_ropes(), n);
  }

  public static void update() {
    for (Model model : models) model.update();
    jaliceFrame.repaint();
  }

  public static ArrayList<Mesh> get_meshes() {
    ArrayList<Mesh> meshes = new ArrayList<Mesh>();
    for (Model model : models) {
      if (model instanceof MeshModel) meshes.add(((MeshModel)model).mesh);
    }
    return meshes;
  }

  public static ArrayList<Rope> get_ropes() {
    ArrayList<Rope> ropes = new ArrayList<Rope>();
    for (Model model : models) {
      if (model instanceof RopeModel) ropes.add(((RopeModel)model).rope);
    }
    return ropes;
  }

  void view_changed() {
    tool.view_changed();
    jaliceFrame.repaint();
  }

  public void mousePressed(MouseEvent e) {
    if (SwingUtilities.isRightMouseButton(e)) {
      rotating_p = e.getPoint();
      return;
    }
    tool.mousePressed(e);
  }

  public void mouseDragged(MouseEvent e) {
    if (rotating_p != null) {
      // rotating_p is not moved here, so each step passes the press point and the current point.
      ground.rotate(rotating_p, e.getPoint());
      view_changed();
      return;
    }
    tool.mouseDragged(e);
  }

  public void mouseReleased(MouseEvent e) {
    // A release of any button ends a camera drag.
    if (rotating_p != null) {
      rotating_p = null;
      return;
    }
    tool.mouseReleased(e);
  }

  public void mouseMoved(MouseEvent e) {
    tool.mouseMoved(e);
  }

  public void keyPressed(KeyEvent e) {
    if (e.getKeyChar() == 'c') {
      ground.switch_camera();
      view_changed();
    }
  }

  public void mouseClicked(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}
  public void keyReleased(KeyEvent e) {}
  public void keyTyped(KeyEvent e) {}
}
