/*
 * Mouse tool that either sketches a new mesh model from a stroke or clicked polygon, or grabs a
 * vertex of an existing mesh and drags it. mouseMoved picks the vertex under the pointer across
 * all models and stores it in the static draggedVertex and targetModel, plus grab_boundary.
 * mousePressed then starts boundary dragging (one pinned vertex moved with auto-depth and
 * relaxation) or mesh dragging (boundary vertices facing the drag move in screen space, the rest
 * translate), and mouseReleased finishes it. A press and release with no movement does a layer
 * swap instead. The static operation_status carries the state between these events.
 */
package ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import mesh.AutoDepthMesh;
import mesh.FlipLayerMesh;
import mesh.RelaxationMesh;

import scenegraph.OrthographicCamera;
import scenegraph.Transformable;
import scenegraph.Vector3;

import teddy.CameraInterface;
import teddy.Edge;
import teddy.Face;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;

public class MeshTool extends Tool {
  /**
   * While true, a press on empty space starts no stroke, so no new model can be sketched.
   */
  static boolean nodraw = true;
    
  MeshTool(JaliceTeddy jaliceTeddy) {
    super(jaliceTeddy);
  }

  /**
   * Drawn in red by paint; mouseDragged sets it from the shift state and mouseReleased empties it.
   */
  static String message = "";
  static int operation_status;

  /**
   * Draws the stroke as connected segments, so a stroke of fewer than two points shows no line.
   */
  public void paint(Graphics g) {
    g.setColor(STROKE_COLOR);
    for (int i = 0; i < stroke.size() - 1; i++) {
      Point from = (Point)stroke.get(i);
      Point to = (Point)stroke.get(i + 1);
      g.drawLine(from.x, from.y, to.x, to.y);
    }
    g.setColor(Color.red);
    g.setFont(new Font("Helvetica", 40, 40));
    g.drawString(message + "", 40, 60);
    int size = stroke.size();
  }

  /**
   * Values for operation_status; POLYGON_DRAWING lasts across several presses until the polygon is
   * closed.
   */
  final int NONE = 0;
  final int DRAWING = 1;
  final int DRAGGING_BOUNDARY = 2;
  final int DRAGGING_MESH = 3;
  final int POLYGON_DRAWING = 4;
    
  /**
   * Read on every drag event and passed negated to adjust_depth.
   */
  boolean shift;

  public void mousePressed(MouseEvent mouseEvent) {
    Point p = mouseEvent.getPoint();
    if (Animation.active) {
      return;
    }
    // In polygon mode the vertices are added on release, so presses are ignored here.
    if (operation_status == POLYGON_DRAWING) {  
      return;
    }
    // The undo snapshot is taken before experiment mode returns, so it is pushed even when nothing
    // is changed.
    jaliceTeddy.pushUndo();
    // In experiment mode a press never draws or drags; it only swaps layers at the picked vertex,
    // and only while the experiment runs.
    if (Experiment.enabled) {
      if (!Experiment.running) return;
      if (draggedVertex != null) {
        layer_swap(new Vector2D(p));
      }
      return;
    }
    // draggedVertex is whatever the last mouseMoved picked.
    if (draggedVertex != null) {
      if (grab_boundary) {
        operation_status = DRAGGING_BOUNDARY;
        Cursors.setCursor(Cursors.pinchgripCursor);
        start_dragging(p);
      } else {
        operation_status = DRAGGING_MESH;
        Cursors.setCursor(Cursors.handgripCursor);
        start_dragging_mesh(p);
      }
    } else {
      if (nodraw) return;
      operation_status = DRAWING;
      clear_stroke();
      start_stroke(p);
    }
  }
    
  public void mouseDragged(MouseEvent mouseEvent) {
    Point p = mouseEvent.getPoint();
    shift = ((mouseEvent.getModifiers() & MouseEvent.SHIFT_MASK) != 0);
    if (shift) message = "SHIFT-DOWN";
    else message = "SHIFT-UP";
    // There is no NONE or POLYGON_DRAWING case, so in those states a drag only repaints the frame.
    switch (operation_status) {
    case DRAWING:
      add_point(p);
      jaliceFrame.repaintOverlay();
      break;
    case DRAGGING_BOUNDARY:
      dragging(p);
      break;
    case DRAGGING_MESH:
      dragging_mesh(p);
    }
    jaliceTeddy.jaliceFrame.repaint();
  }

  public void mouseReleased(MouseEvent mouseEvent) {
    Point p = mouseEvent.getPoint();
    message = "";
    switch (operation_status) {
    // Status is reset before finishStroke so that start_polygon_drawing can switch it to
    // POLYGON_DRAWING without being overwritten.
    case DRAWING:
      operation_status = NONE;
      finishStroke(p);
      break;
    case DRAGGING_BOUNDARY:
      operation_status = NONE;
      Cursors.setCursor(Cursors.pinchCursor);
      finish_dragging();
      break;
    case DRAGGING_MESH:
      operation_status = NONE;
      Cursors.setCursor(Cursors.handCursor);
      finish_dragging_mesh();
      break;
    // Status is left unchanged here; polygon_drawing sets it to NONE only when the polygon closes.
    case POLYGON_DRAWING:
      polygon_drawing(p);
      break;
    }
  }
    
  /**
   * Looks at every face of every model (each must be a MeshModel) that contains the pointer and
   * takes that face's nearest vertex. Among these, the vertex with the smallest depth below 20.0
   * wins, meaning the one closest to the camera. For example, with candidates at depths 5 and 8,
   * the one at 5 is kept.
   */
  public void mouseMoved(MouseEvent mouseEvent) {
    draggedVertex = null;
    double min = 10.0;
    Edge grabbed_edge = null;
    Vector2D p = new Vector2D(mouseEvent.getPoint());
    min = 20.0;
    double depth = Double.MAX_VALUE;
    for (Model model: JaliceTeddy.models) {
      for (Face face: ((MeshModel)model).mesh.faces) {
        if (! face.pick(p, model.get_camera())) continue;
        Vertex closest = face.get_nearest_vertex(p,
                                                 model.get_camera());
        double d = get_depth(closest.position,
                             model.get_camera());
        if (d < min) {
          targetModel = model;
          draggedVertex = closest;
          min = d;
        }
      }
    }
    // The cursor shows which drag a press will start: pinch for a boundary vertex, hand for an
    // interior one, brush when nothing is picked.
    if (draggedVertex != null) {
      if (on_boundary(draggedVertex)) {
        Cursors.setCursor(Cursors.pinchCursor);
        grab_boundary = true;
      } else {
        Cursors.setCursor(Cursors.handCursor);
        grab_boundary = false;
      }
    } else {
      Cursors.setCursor(Cursors.brushCursor);
    }
  }


  boolean grab_boundary = false;

  /**
   * A vertex is on the boundary when any incident edge has no face on one side.
   */
  boolean on_boundary(Vertex v) {
    for (Edge edge: v.edges) {
      if ((edge.left_face == null) || (edge.right_face == null)) return(true);
    }
    return(false);
  }

  public void view_changed() {
  }

  /**
   * Projects a teddy point through the world transform to screen x and y, dropping the screen z.
   */
  static Vector2D world_coords_to_screen_coords(Vector3D v) {
    Vector3 localPt = Model.teddyVector3_to_jaliceVector3(v);
    Transformable targetVehicle = JaliceTeddy.worldVehicle;
    Vector3 p = 
      JaliceTeddy.jaliceFrame.local_coords_to_screen_coords(localPt,
                                                            targetVehicle);
    return(new Vector2D(p.x, p.y));
  }

  public Color STROKE_COLOR = new Color(245, 35, 35);
  Model pickedModel;
  /**
   * Holds java.awt.Point entries in input order.
   */
  public ArrayList stroke = new ArrayList();
  Point start_p;

  public void start_stroke(Point p) {
    clear_stroke();
    add_point(p);
  }

  public void add_point(Point p) {
    stroke.add(p);
  }

  /**
   * Replaces the list instead of clearing it, so a list already passed to a model builder is not
   * emptied by this call.
   */
  public void clear_stroke() {
    stroke = new ArrayList();
  }

  public void cancel_ongoing_operation() {
    clear_stroke();
    targetModel = null;
  }

  /**
   * Three or more points become a new model. A shorter stroke, such as a plain click, begins
   * polygon mode with the release point as its first vertex.
   */
  public void finishStroke(Point p) {
    if (stroke.size() >= 3) {
      JaliceTeddy.models.add(MeshModel.
                             create_MeshModel_from_stroke(stroke,
                                                          JaliceTeddy.worldVehicle));
      clear_stroke();
      return;
    }
    start_polygon_drawing(p);
  }

  public void start_polygon_drawing(Point p) {
    start_p = p;
    clear_stroke();
    add_point(p);
    operation_status = POLYGON_DRAWING;
  }

  /**
   * A release more than 10 pixels from start_p adds a vertex. A release within 10 pixels closes
   * the polygon. For example, a start at (100,100) and a release at (105,104) is about 6.4 away,
   * so it closes. Polygons with fewer than two points are discarded.
   */
  public void polygon_drawing(Point p) {
    if (Vector2D.distance(start_p, p) > 10.0) {
      add_point(p);
      return;
    }
    if (stroke.size() >= 2) {
      JaliceTeddy.models.
        add(MeshModel.
            create_MeshModel_from_polygon(stroke,
                                          JaliceTeddy.worldVehicle));
    }
    clear_stroke();
    operation_status = NONE;
  }

  /**
   * Total screen distance moved during a drag; still zero at release means a click, which swaps
   * layers.
   */
  double drag_distance = 0.0;
  static Vertex draggedVertex = null;
  boolean draggedVertex_was_fixed;
  Vector3 prev_v;
  Point prev_p;  // 直前のマウスポインタの位置

  public static Model targetModel;

  /**
   * Pins the vertex so relaxation won't move it, keeping the old flag for finish_dragging, and
   * shifts it 0.05 toward negative z.
   */
  void start_dragging(Point p) {
    prev_v = targetModel.screen_coords_to_model_coords(p);
    drag_distance = 0.0;
    draggedVertex_was_fixed = draggedVertex.fixed;
    draggedVertex.fixed = true;
    draggedVertex.position.z -= 0.05;
    prev_p = p;
  }

  /**
   * Depth is the camera-to-point vector projected on the camera direction. With the camera at the
   * origin looking along (0,0,-1), the point (0,0,-5) gives 5.
   */
  static double get_depth(Vector3D v, CameraInterface camera) {
    Vector3D normal = camera.get_camera_lay(null);
    Vector3D vec = new Vector3D(camera.get_camera_position(), v);
    return(Vector3D.dot_product(normal, vec));
  }

  /**
   * The vertex's current screen position is shifted by the mouse delta, and adjust_depth lifts
   * that to 3D. Relaxation then runs with draggedMesh set, and draggedMesh is cleared afterwards
   * so other relax calls are not affected.
   */
  void dragging(Point p) {
    Vector2D current_p =
      targetModel.get_camera().
      local_coords_to_screen_coords(draggedVertex.position);

    // ドラッグされたマウスのベクトル
    Vector2D vec_p = new Vector2D(prev_p, p);

    // 画面座標系での移動先
    Vector2D target_p = Vector2D.add(current_p, vec_p);

    Vector3D target_v = AutoDepthMesh.
      adjust_depth(target_p,
                   draggedVertex,
                   JaliceTeddy.get_meshes(),
                   targetModel.get_camera(),
                   ! shift);
    draggedVertex.position.warp(target_v);
    RelaxationMesh.draggedMesh = ((MeshModel)targetModel).mesh;
    JaliceTeddy.relax(10);
    RelaxationMesh.draggedMesh = null;
    drag_distance += Vector2D.distance(p, prev_p);
    prev_p = p;
  }

  void finish_dragging() {
    // The fixed flag is restored before either branch, so a click does not leave the vertex
    // pinned.
    draggedVertex.fixed = draggedVertex_was_fixed;
    if (drag_distance == 0.0) {
      layer_swap(new Vector2D(prev_p));
      return;
    }
    JaliceTeddy.relax(10);
  }
    

  void start_dragging_mesh(Point p) {
    prev_p = p;
    prev_v = targetModel.screen_coords_to_model_coords(p);
    drag_distance = 0.0;
  }

  /**
   * Walks from prev_p to the mouse in steps of at most 10 pixels, each step truncated to whole
   * pixels. For example, a delta of (30,40) has length 50 and is scaled to (6,8), giving five
   * steps. The loop stops when prev_p reaches mouse_p, and the model is updated once after it.
   */
  void dragging_mesh(Point mouse_p) {
    while (Vector2D.distance(prev_p, mouse_p) > 0.0) {
      /*
       * 1. マウスのベクトルを求める
       * 2. Advancing Frontsを計算
       * 3. Advancing Frontsを移動
       *   3.1 それぞれの頂点を、vec_pのベクトルを使って動かす
       *   3.2 AutoDepth
       * 4. Advancing Frontsに関係しない頂点を動かし、Relaxationを1回だけ行う
       */

      // 1. ドラッグされてきたマウスのベクトル(画面空間)
      // ステップイベントを間に補間
      Vector2D vec_p = new Vector2D(prev_p, mouse_p);
      if (vec_p.length() > 10.0) {
        vec_p.multiply_self(10.0 / vec_p.length());
      }
      Point p = new Point(prev_p.x + (int)vec_p.x, 
                          prev_p.y + (int)vec_p.y);
      // Both points are projected onto the z=0 plane in model space; their difference is the 3D
      // translation for this step.
      Vector3D v = Model.jaliceVector3_to_teddyVector3(targetModel.screen_coords_to_model_coords(p));
      Vector3D prev_v = Model.jaliceVector3_to_teddyVector3(targetModel.screen_coords_to_model_coords(prev_p));
      Vector3D vec = new Vector3D(prev_v, v);

      // 2. Advancing Fronts を計算
      ArrayList<Vertex> advancing_fronts = new ArrayList<Vertex>();  // 移動される頂点
      ArrayList<Vertex> not_advancing_fronts = new ArrayList<Vertex>();   // 移動されない頂点
      for (Vertex u: ((MeshModel)targetModel).mesh.vertices) {
        if (on_advancing_front(u, vec)) {
          advancing_fronts.add(u);
        } else {
          not_advancing_fronts.add(u);
        }
      }

      // 3. それぞれの頂点を移動
      for (Vertex u: advancing_fronts) {
        // 3.1 それぞれの頂点を、vec_pのベクトルを使って動かす(画面座標系での移動)
        Vector2D current_p =
          targetModel.get_camera().
          local_coords_to_screen_coords(u.position);
        Vector2D target_p = Vector2D.add(current_p, vec_p);

        // 3.2 adjust depth
        Vector3D target_v = AutoDepthMesh.
          adjust_depth(target_p,
                       u,
                       JaliceTeddy.get_meshes(),
                       targetModel.get_camera(),
                       ! shift);

        u.position.warp(target_v);
      }

      // 4. Advancing Frontsから遠い点を動かす
      for (Vertex u: not_advancing_fronts) {
        u.position.add_self(vec);
      }
      JaliceTeddy.relax_without_update(1);
      drag_distance += Vector2D.distance(p, prev_p);
      prev_p = p;
    }
    // テディ再描画
    JaliceTeddy.update();
  }
    
  /**
   * True when any boundary edge of the vertex faces outward along vec; a vertex with only interior
   * edges never qualifies.
   */
  boolean on_advancing_front(Vertex v, Vector3D vec) {
    for (Edge edge: v.edges) {
      if (edge.left_face == null) {
        if (on_advancing_front(edge, edge.right_face.get_opposite_vertex(edge).position, vec)) return(true);
      } else if (edge.right_face == null) {
        if (on_advancing_front(edge, edge.left_face.get_opposite_vertex(edge).position, vec))
          return(true);
      }
    }
    return(false);
  }

  // 境界辺の外向き方向がドラッグ方向と同じ向きならtrue
  boolean on_advancing_front(Edge edge, Vector3D v2, Vector3D vec) {
    // normal is the face normal. Crossing the edge with it gives a vector in the face plane,
    // perpendicular to the edge and pointing away from the opposite vertex v2. A zero dot product
    // counts as not facing.
    Vector3D v0 = edge.start.position;
    Vector3D v1 = edge.end.position;
    Vector3D normal = Vector3D.cross_product(new Vector3D(v0, v1),
                                             new Vector3D(v0, v2));
    Vector3D outside = Vector3D.cross_product(new Vector3D(v0, v1),
                                              normal);
    if (Vector3D.dot_product(outside, vec) > 0.0) return(true);
    return(false);
  }

  void finish_dragging_mesh() {
    if (drag_distance == 0.0) {
      layer_swap(new Vector2D(prev_p));
      return;
    }
    JaliceTeddy.relax(10);
  }

  /**
   * Counts the swap, flips the layer under p, and runs 50 depth-only relaxation passes. depth_only
   * is then cleared so later relaxation also moves x and y. Finally it animates or redraws.
   */
  void layer_swap(Vector2D p) {
    Experiment.swap_count++;
    FlipLayerMesh.flip_layer(p,
                             JaliceTeddy.get_meshes(),
                             targetModel.get_camera());
    RelaxationMesh.depth_only = true;
    JaliceTeddy.relax_without_update(50);
    RelaxationMesh.depth_only = false;
    if (Animation.ANIMATION_ENABLED) {
      Animation.start();
    } else {
      JaliceTeddy.update();
    }
  }

  /**
   * Returns a camera in world coordinates, unlike Model.get_camera, which works in the model's
   * frame.
   */
  public TmpCamera get_camera() {
    return(new TmpCamera());
  }

  /**
   * Adapter that gives teddy code the frame's projections relative to worldVehicle.
   */
  class TmpCamera implements CameraInterface {
    public Vector2D local_coords_to_screen_coords(Vector3D v) {
      Vector3 p =
        jaliceTeddy.jaliceFrame.
        local_coords_to_screen_coords(Model.teddyVector3_to_jaliceVector3(v),
                                      jaliceTeddy.worldVehicle);
      return(new Vector2D(p.x, p.y));
    }

    public Vector3D screen_coords_to_local_coords(Vector2D v) {
      return(Model.jaliceVector3_to_teddyVector3(jaliceTeddy.jaliceFrame.
                                                 screen_coords_to_local_coords(v.x,
                                                                               v.y,
                                                                               jaliceTeddy.worldVehicle)));
    }

    public Vector3D get_camera_position() {
      return(Model.jaliceVector3_to_teddyVector3(new Vector3(jaliceTeddy.jaliceFrame.cameraVehicle.
                                                             getPosition(jaliceTeddy.worldVehicle))));
    }

    /**
     * Orthographic cameras use one fixed direction and ignore v. Otherwise the result is the unit
     * vector from the camera position to the point under screen position v.
     */
    public Vector3D get_camera_lay(Vector2D v) {
      if (jaliceTeddy.jaliceFrame.camera instanceof OrthographicCamera) {
        return(Model.jaliceVector3_to_teddyVector3(jaliceTeddy.jaliceFrame.
                                                   getCameraDirection(jaliceTeddy.worldVehicle)));
      }
      Vector3 vec = 
        Vector3.subtract(jaliceTeddy.jaliceFrame.screen_coords_to_local_coords(v.x, v.y, jaliceTeddy.worldVehicle),
                         jaliceTeddy.jaliceFrame.cameraVehicle.getPosition(jaliceTeddy.worldVehicle));
      vec.normalize();
      return(Model.jaliceVector3_to_teddyVector3(vec));
    }

    /**
     * A normal pointing against the viewing direction counts as front facing; a zero dot product
     * does not.
     */
    public boolean front_facing(Vertex baseVertex, Vector3D normalVector) {
      Vector3 base = Model.teddyVertex_to_jaliceVector3(baseVertex);
      Vector3 normal = Model.teddyVector3_to_jaliceVector3(normalVector);
      if (jaliceTeddy.jaliceFrame.camera instanceof OrthographicCamera) {
        if (Vector3.dotProduct(normal,
                               jaliceTeddy.jaliceFrame.
                               getCameraDirection(jaliceTeddy.worldVehicle)) < 0.0) {
          return(true);
        } else {
          return(false);
        }
      }
      Vector3 camera_to_base = Vector3.subtract(base, jaliceTeddy.jaliceFrame.cameraVehicle.getPosition(jaliceTeddy.worldVehicle));
      if (Vector3.dotProduct(normal, camera_to_base) < 0.0) {
        return(true);
      } else {
        return(false);
      }
    }

    /**
     * Converts a screen length to a world length by unprojecting (0,0) and (d,0) and measuring
     * between them. If 100 pixels spans 2 units, the result is 2.
     */
    public double screen_coords_to_local_coords(double screenDistance) {
      Vector2D origin2d = new Vector2D(0.0, 0.0);
      Vector3D origin3d = screen_coords_to_local_coords(origin2d);
      Vector2D unit2d = new Vector2D(screenDistance, 0.0);
      Vector3D unit3d = screen_coords_to_local_coords(unit2d);
      return(Vector3D.distance(origin3d, unit3d));
    }
  }
}
