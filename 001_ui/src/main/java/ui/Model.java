/*
 * Base for scene objects. The constructor links a Transformable, a Visual, an IndexedTriangleArray
 * and an Appearance under a parent container. The class also converts between teddy vectors and
 * vertices and scenegraph Vector3 and Vertex3d values, and maps screen points into model space by
 * projecting them onto the z=0 plane. TmpCamera gives teddy code a CameraInterface in this model's
 * local frame. Several methods here have empty bodies or return null.
 */
package ui;

import java.awt.Point;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;

import scenegraph.Appearance;
import scenegraph.Color;
import scenegraph.Container;
import scenegraph.IndexedTriangleArray;
import scenegraph.OrthographicCamera;
import scenegraph.Transformable;
import scenegraph.Vector3;
import scenegraph.Vertex3d;
import scenegraph.Visual;

import teddy.CameraInterface;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;

public class Model {
  /**
   * An instance field read by the constructor and by setStyle, so a change shows after the next
   * setStyle call.
   */
  public Color BODY_COLOR = Ball.COLOR_DEFAULT;
  public final static Color WIREFRAME_COLOR = JaliceFrame.WIREFRAME_COLOR;
  public final static Color ACTIVE_COLOR = JaliceFrame.ACTIVE_COLOR;
  public final static Color WHITE = Color.WHITE;

  Transformable modelVehicle;
  Visual modelVisual;
  Appearance modelAppearance;
  IndexedTriangleArray modelITA;

  /**
   * Leaves every scene-graph field null; delete checks modelVehicle for null.
   */
  Model() { }
  
  /**
   * Order matters: the Visual must be parented to modelVehicle and given its geometry and
   * appearance before the model is drawn under parent.
   */
  Model(Container parent) {
    modelVehicle = new Transformable();
    modelVehicle.setParent(parent);
    modelVisual = new Visual();
    modelVisual.setParent(modelVehicle);
    modelITA = new IndexedTriangleArray();
    modelVisual.setGeometry(modelITA);
    modelAppearance = new Appearance();
    modelVisual.setFrontFacingAppearance(modelAppearance);
    modelAppearance.setDiffuseColor(BODY_COLOR);
    modelAppearance.setFillingStyle(0);
    modelAppearance.setShadingStyle(0);
  }

  Model get_duplicated() {
    return(null);
  }

  void add_to_scenegraph() {
    modelVehicle.setParent(JaliceFrame.scene);
  }

  boolean deleted = false;
  Vector3 center;
  Transformable ballVehicle;

  /**
   * The deleted flag makes repeat calls do nothing. The first call detaches the branch, removes
   * the model from the global list and releases the geometry.
   */
  public void delete() {
    if (deleted) return;
    deleted = true;
    if (modelVehicle != null) modelVehicle.setParent(null);
    JaliceTeddy.models.remove(this);
    modelITA.release();
  }

  /**
   * Copies only the position; the normal keeps whatever the new Vertex3d starts with.
   */
  public Vertex3d teddyVertex_to_jaliceVertex(Vertex v) {
    Vertex3d vertex = new Vertex3d(7);
    vertex.position.set(v.position.x,
                        v.position.y,
                        v.position.z);
    return(vertex);
  }

  public Vertex3d teddyVertex_to_jaliceVertex(Vertex v,
                                              Vector3D normal) {
    Vertex3d vertex = new Vertex3d(7);
    vertex.position.set(v.position.x,
                        v.position.y,
                        v.position.z);
    vertex.normal.set(normal.x,
                      normal.y,
                      normal.z);
    return(vertex);
  }

  /**
   * Overwrites an existing Vertex3d in place and returns the same object, so it can be reused
   * without allocating.
   */
  public Vertex3d set_teddyVertex_to_jaliceVertex(Vertex3d vertex,
                                                  Vertex v,
                                                  Vector3D normal) {
    vertex.position.set(v.position.x,
                        v.position.y,
                        v.position.z);
    vertex.normal.set(normal.x,
                      normal.y,
                      normal.z);
    return(vertex);
  }

  public static Vector3 teddyVertex_to_jaliceVector3(Vertex v) {
    return(new Vector3(v.position.x, v.position.y, v.position.z));
  }

  public static Vector3 teddyVector3_to_jaliceVector3(Vector3D v) {
    return(new Vector3(v.x, v.y, v.z));
  }

  public static Vertex jaliceVector3_to_teddyVertex(Vector3 v) {
    return(new Vertex(v.x, v.y, v.z));
  }

  public static Vector3D jaliceVector3_to_teddyVector3(Vector3 v) {
    return(new Vector3D(v.x, v.y, v.z));
  }

  public static Vertex jaliceVertex_to_teddyVertex(Vertex3d v) {
    return(new Vertex(v.position.x, v.position.y, v.position.z));
  }

  /**
   * Accepts Vector2D or Point entries. A Vector2D entry is overwritten in place with its projected
   * x and y and reused, while a Point becomes a new Vector2D. Entries whose projection is null are
   * dropped, so the result can be shorter than the input.
   */
  public static ArrayList screen_coords_to_model_coords(ArrayList stroke) {
    ArrayList list = new ArrayList();
    Vector3 center = new Vector3();
    Plane plane = new Plane
      (new Vector3(0.0, 0.0, 0.0),
       new Vector3(0.0, 0.0, 1.0));
    for (int i = 0; i < stroke.size(); i++) {
      Object strokepoint = stroke.get(i);
      Vector2D p = null;
      if (strokepoint instanceof Vector2D) {
        p = (Vector2D)strokepoint;
      } else if (strokepoint instanceof Vector2D) {
        p = new Vector2D((Vector2D)strokepoint);
      } else if (strokepoint instanceof Point) {
        p = new Vector2D((Point)strokepoint);
      }
      Vector3 pos = plane.project(p.point());
      if (pos != null) {
        center.add(pos);
        p.x = pos.x;
        p.y = pos.y;
        list.add(p);
      }
    }
    return(list);
  }

  /**
   * Returns the point on the z=0 plane without converting into modelVehicle's frame, unlike the
   * Point overload.
   */
  public Vector3 screen_coords_to_model_coords(Vector2D p) {
    Plane plane = new Plane
      (new Vector3(0.0, 0.0, 0.0),
       new Vector3(0.0, 0.0, 1.0));
    Vector3 pos = plane.project(p.point());
    return(pos);
  }

  Vector3 model_coords_to_screen_coords(Vector3 v) {
    return(JaliceTeddy.jaliceFrame.local_coords_to_screen_coords(v, modelVehicle));
  }

  /**
   * After projecting, change_coords moves the point from the scene frame into modelVehicle's local
   * frame.
   */
  Vector3 screen_coords_to_model_coords(Point p) {
    Plane plane = new Plane
      (new Vector3(0.0, 0.0, 0.0),
       new Vector3(0.0, 0.0, 1.0));
    Vector3 scene_coords = plane.project(p);
    return(JaliceTeddy.jaliceFrame.change_coords(scene_coords,
                                                 JaliceFrame.scene,
                                                 modelVehicle));
  }

  public void update() {}

  /**
   * Switches shading and filling from the constructor's 0 to 2 and 1.
   */
  public void setStyle() {
    modelAppearance.setShadingStyle(2);
    modelAppearance.setFillingStyle(1);
    modelAppearance.setDiffuseColor(BODY_COLOR);
  }

  public TmpCamera get_camera() {
    return(new TmpCamera());
  }

  /**
   * Same projections as MeshTool.TmpCamera, but relative to modelVehicle, so results are in this
   * model's local frame.
   */
  class TmpCamera implements CameraInterface {
    public Vector2D local_coords_to_screen_coords(Vector3D v) {
      Vector3 p =
        JaliceTeddy.jaliceFrame.
        local_coords_to_screen_coords(teddyVector3_to_jaliceVector3(v),
                                      modelVehicle);
      return(new Vector2D(p.x, p.y));
    }

    public Vector3D screen_coords_to_local_coords(Vector2D v) {
      return(jaliceVector3_to_teddyVector3(JaliceTeddy.jaliceFrame.
                                           screen_coords_to_local_coords(v.x,
                                                                         v.y,
                                                                         modelVehicle)));
    }

    public Vector3D get_camera_position() {
      return(jaliceVector3_to_teddyVector3(new Vector3(JaliceTeddy.jaliceFrame.cameraVehicle.getPosition(modelVehicle))));
    }

    public Vector3D get_camera_lay(Vector2D v) {
      if (JaliceTeddy.jaliceFrame.camera instanceof OrthographicCamera) {
        return(jaliceVector3_to_teddyVector3(JaliceTeddy.jaliceFrame.getCameraDirection(modelVehicle)));
      }
      Vector3 vec = 
        Vector3.subtract(JaliceTeddy.jaliceFrame.screen_coords_to_local_coords(v.x, v.y, modelVehicle),
                         JaliceTeddy.jaliceFrame.cameraVehicle.getPosition(modelVehicle));
      vec.normalize();
      return(jaliceVector3_to_teddyVector3(vec));
    }

    public boolean front_facing(Vertex baseVertex, Vector3D normalVector) {
      Vector3 base = teddyVertex_to_jaliceVector3(baseVertex);
      Vector3 normal = teddyVector3_to_jaliceVector3(normalVector);
      if (JaliceTeddy.jaliceFrame.camera instanceof OrthographicCamera) {
        if (Vector3.dotProduct(normal,
                               JaliceTeddy.jaliceFrame.
                               getCameraDirection(modelVehicle)) < 0.0) {
          return(true);
        } else {
          return(false);
        }
      }
      Vector3 camera_to_base = Vector3.subtract(base, JaliceTeddy.jaliceFrame.cameraVehicle.getPosition(modelVehicle));
      if (Vector3.dotProduct(normal, camera_to_base) < 0.0) {
        return(true);
      } else {
        return(false);
      }
    }

    /**
     * Unprojects (0,0) and (d,0) and returns the distance between them as the local length of d
     * pixels.
     */
    public double screen_coords_to_local_coords(double screenDistance) {
      Vector2D origin2d = new Vector2D(0.0, 0.0);
      Vector3D origin3d = screen_coords_to_local_coords(origin2d);
      Vector2D unit2d = new Vector2D(screenDistance, 0.0);
      Vector3D unit3d = screen_coords_to_local_coords(unit2d);
      return(Vector3D.distance(origin3d, unit3d));
    }
  }

  /**
   * Null until assigned.
   */
  ArrayList<Ball> balls = null;

  void save(BufferedWriter out) throws IOException {
  }

  void interpolate(Model prev_model, Model next_model, double t) {}
}
