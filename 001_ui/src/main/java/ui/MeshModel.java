/*
 * Turns a drawn closed stroke or polygon into a Teddy mesh whose vertices are moved from the scene
 * frame into the world vehicle's frame, then renders that mesh as a thin two-sided shell.
 * updateMeshGeometry builds a front sheet offset against the vertex normals and a back sheet
 * offset along them, then joins the two with side strips and outline lines along every boundary
 * edge. The constructor assigns a per-model id from a shared counter and creates the back, side
 * and line visuals, so mesh must be set before update() is called. Models can be saved, loaded,
 * duplicated and blended vertex by vertex.
 */
package ui;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import scenegraph.Appearance;
import scenegraph.Color;
import scenegraph.Container;
import scenegraph.IndexedTriangleArray;
import scenegraph.LineArray;
import scenegraph.Vector3;
import scenegraph.Vertex3d;
import scenegraph.Visual;

import teddy.Edge;
import teddy.Face;
import teddy.GeometryUtility;
import teddy.Mesh;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;

public class MeshModel extends Model {
  final static boolean USE_DEFAULT_COLOR = false;
  static boolean DEBUG = false;
  
  /**
   * Shared across all models: each constructor call that takes a scene, including
   * get_duplicated's, consumes the next id. The no-argument constructor leaves id at 0.
   */
  public static int color_counter = 0;
  /**
   * Colors are used in pairs: front and side take index 2*id mod 8 and back takes 2*id+1. For
   * example, id 5 gives front 10%8=2 and back 11%8=3, so the pairs repeat every four models.
   */
  static Color[] colors = {
    new Color(0.0, 0.95, 0.1),
    new Color(0.0, 1.0, 1.0),
    new Color(245/255f, 133/255f, 239/255f),
    new Color(254/255f, 186/255f, 245/255f),
    new Color(96/255f, 112/255f, 251/255f),
    new Color(172/255f, 181/255f, 253/255f),
    new Color(254/255f, 247/255f, 99/255f),
    new Color(254/255f, 250/255f, 165/255f),
  };
  
  int id;
  Mesh mesh;
  Visual backVisual;
  Appearance backAppearance;
  IndexedTriangleArray backITA;
  Visual sideVisual;
  Appearance sideAppearance;
  IndexedTriangleArray sideITA;
  Visual lineVisual;
  Appearance lineAppearance;
  LineArray lineITA;
  
  MeshModel() {
  }

  /**
   * id is assigned before set_backside because set_backside reads it to pick the back and side
   * colors.
   */
  MeshModel(Container scene) {
    super(scene);
    this.id = color_counter;
    color_counter++;
    this.set_backside();
  }

  /**
   * The loop is resampled at length 30 before conversion, so the spacing of the first two
   * converted points sets the triangulation scale. After construct_mesh, each planar vertex is
   * placed at z=0 and mapped from the scene frame into the world vehicle's frame.
   */
  static MeshModel create_MeshModel_from_stroke(ArrayList stroke, Container scene) {
    MeshModel model = new MeshModel(scene);
    
    stroke = GeometryUtility.convert_Points_to_Vertex2Ds(stroke);
    stroke = GeometryUtility.resample_by_length_loop_2D(stroke, 30);
    ArrayList<Vector2D> points2D = screen_coords_to_model_coords(stroke);
    
    // Needs at least two points. If the first two are 0.2 apart, unit_length is 0.22.
    double unit_length = Vector2D.distance(points2D.get(0), points2D.get(1)) * 1.1;
    model.mesh = new Mesh();
    model.mesh.construct_mesh(points2D, unit_length);
    for (Vertex v : model.mesh.vertices) {
      Vector3 p = new Vector3(v.position.x, v.position.y, 0);
      v.position = jaliceVector3_to_teddyVector3(JaliceTeddy.jaliceFrame.change_coords(p, JaliceFrame.scene, JaliceTeddy.worldVehicle));
    }
    
    model.update();
    return model;
  }
  
  static MeshModel create_MeshModel_from_polygon(ArrayList stroke, Container scene) {
    MeshModel model = new MeshModel(scene);
    
    stroke = GeometryUtility.convert_Points_to_Vertex2Ds(stroke);

    {
      // Each side is resampled on its own so every original corner survives as a point. The side
      // from point i wraps to point 0 for the last i, and its end point is dropped because it
      // starts the next side.
      ArrayList resampled = new ArrayList();
      for (int i = 0; i < stroke.size(); i++) {
        ArrayList segment = new ArrayList();
        segment.add((Vector2D) stroke.get(i));
        segment.add((Vector2D) stroke.get((i+1) % stroke.size()));
        segment = GeometryUtility.resample_by_length_2D(segment, 30);
        segment.remove(segment.size() - 1);        
        resampled.addAll(segment);
      }
      stroke = resampled;
    }

    ArrayList<Vector2D> points2D = screen_coords_to_model_coords(stroke);
    
    // Uses a 1.2 factor instead of the 1.1 used for free strokes. For a spacing of 0.2,
    // unit_length is 0.24.
    double unit_length = Vector2D.distance(points2D.get(0), points2D.get(1)) * 1.2;
    model.mesh = new Mesh();
    model.mesh.construct_mesh(points2D, unit_length);
    for (Vertex v : model.mesh.vertices) {
      Vector3 p = new Vector3(v.position.x, v.position.y, 0);
      v.position = jaliceVector3_to_teddyVector3(JaliceTeddy.jaliceFrame.change_coords(p, JaliceFrame.scene, JaliceTeddy.worldVehicle));
    }
    
    model.update();
    return model;
  }

  /**
   * The copy gets a new id but no geometry until update() runs on it, and it is built with a null
   * scene.
   */
  Model get_duplicated() {
    MeshModel new_model = new MeshModel(null);
    new_model.mesh = this.mesh.get_duplicated();
    return new_model;
  }
  
  /**
   * Geometry is rebuilt before the style is set.
   */
  public void update() {
    this.updateMeshGeometry();
    this.setStyle();
  }  
  
  /**
   *  Set modelAppearance.
   */
  public void setStyle() {
    modelAppearance.setShadingStyle(2);
    modelAppearance.setFillingStyle(1);

    // Same palette slot as the side strips, so front and sides share one color.
    modelAppearance.setDiffuseColor(colors[(id * 2) % colors.length]);
    
    // In DEBUG mode, the chosen color and filling style are replaced with black and filling style
    // 0.
    if (DEBUG) {
      modelAppearance.setShadingStyle(2);
      modelAppearance.setFillingStyle(0);
      modelAppearance.setDiffuseColor(Color.BLACK);
    }
  }                      

  /**
   * Every visual is parented to modelVehicle and styled through its front-facing appearance only.
   * The line visual is always black.
   */
  void set_backside() {
    // back
    backVisual = new Visual();
    backVisual.setParent(modelVehicle);
    backITA = new IndexedTriangleArray();
    backVisual.setGeometry(backITA);
    backAppearance = new Appearance();
    backVisual.setFrontFacingAppearance(backAppearance);
    backAppearance.setDiffuseColor(colors[(id * 2 + 1) % colors.length]);
    backAppearance.setFillingStyle(1);
    backAppearance.setShadingStyle(2);
    
    // side
    sideVisual = new Visual();
    sideVisual.setParent(modelVehicle);
    sideITA = new IndexedTriangleArray();
    sideVisual.setGeometry(sideITA);
    sideAppearance = new Appearance();
    sideVisual.setFrontFacingAppearance(sideAppearance);
    sideAppearance.setDiffuseColor(colors[(id * 2) % colors.length]);
    sideAppearance.setFillingStyle(1);
    sideAppearance.setShadingStyle(2);

    // line
    lineVisual = new Visual();
    lineVisual.setParent(modelVehicle);
    lineITA = new LineArray();
    lineVisual.setGeometry(lineITA);
    lineAppearance = new Appearance();
    lineVisual.setFrontFacingAppearance(lineAppearance);
    lineAppearance.setDiffuseColor(Color.BLACK);
    lineAppearance.setFillingStyle(1);
    lineAppearance.setShadingStyle(2);
  }
  
  /**
   * Shared by every model: each updateMeshGeometry call draws a ball of radius 0.01 at each listed
   * point.
   */
  public static ArrayList<Vector3D> debug = new ArrayList<Vector3D>();
  
  public void updateMeshGeometry() {
    
    // clear old
    if (balls != null) {
      for (Ball ball : balls) {
        ball.delete();
      }
    }
    
    // debug
    balls = new ArrayList<Ball>();
    if (debug != null) {
      for (Vector3D v : debug) {
        Vector3 p = teddyVector3_to_jaliceVector3(v);
        Ball ball = new Ball(p, 0.01);
        ball.addToScenegraph(modelVehicle);
        balls.add(ball);
      }
    }
    
    // set normal
    this.mesh.set_normals();
    
    // Half the shell thickness: the front and back sheets end up 2r = 0.05 apart.
    final double r = 0.025;
    Vertex3d[] vertices;
    int[] indices;
    
    // front
    vertices = new Vertex3d[mesh.vertices.size()];
    // Vertex slot i is filled from mesh.vertices(i), while faces refer to vertices by their index
    // field, so each Vertex's index must equal its list position.
    indices = new int[mesh.faces.size() * 3];    
    for (int i = 0; i < mesh.vertices.size(); i++) {
      Vertex v = mesh.vertices(i);
      
      vertices[i] = new Vertex3d(7);
      // Outside DEBUG the front sheet sits r behind the surface along the normal. In DEBUG it lies
      // on the surface itself.
      vertices[i].position.set(teddyVector3_to_jaliceVector3(!DEBUG ? Vector3D.add(v.position, Vector3D.multiply(v.normal, -r)) : Vector3D.add(v.position, Vector3D.multiply(v.normal, 0))));
      vertices[i].normal.set(teddyVector3_to_jaliceVector3(Vector3D.multiply(v.normal, -1)));
      // Only the front sheet carries texture coordinates.
      vertices[i].textureCoordinate0.set(v.textureCoords);
    }
    for (int i = 0; i < mesh.faces.size(); i++) {
      Face face = mesh.faces(i);
      
      // v[0] and v[1] are swapped so the winding is reversed relative to the back sheet, which
      // matches the negated normal.
      indices[i*3+0] = face.v[1].index;
      indices[i*3+1] = face.v[0].index;
      indices[i*3+2] = face.v[2].index;
    }
    modelITA.setVertices(vertices);
    modelITA.setIndices(indices);

    // back
    vertices = new Vertex3d[mesh.vertices.size()];
    indices = new int[mesh.faces.size() * 3];    
    for (int i = 0; i < mesh.vertices.size(); i++) {
      Vertex v = mesh.vertices(i);
     
      vertices[i] = new Vertex3d(7);
      vertices[i].position.set(teddyVector3_to_jaliceVector3(Vector3D.add(v.position, Vector3D.multiply(v.normal, r))));
      vertices[i].normal.set(teddyVector3_to_jaliceVector3(Vector3D.multiply(v.normal, 1)));
    }
    for (int i = 0; i < mesh.faces.size(); i++) {
      Face face = mesh.faces(i);
      
      indices[i*3+0] = face.v[0].index;
      indices[i*3+1] = face.v[1].index;
      indices[i*3+2] = face.v[2].index;
    }
    backITA.setVertices(vertices);
    backITA.setIndices(indices);
    
    {
      // side
      ArrayList<Edge> boundary = new ArrayList<Edge>();
      // An edge missing a face on either side lies on the open rim, where the two sheets must be
      // joined.
      for (Edge edge : mesh.edges) {
        if (edge.left_face == null || edge.right_face == null) {
          boundary.add(edge);
        }
      }
      // Each boundary edge gives four vertices: start and end, each offset toward the front sheet
      // (v0, v2) and toward the back sheet (v1, v3). Together they form two triangles.
      vertices = new Vertex3d[boundary.size() * 4];
      indices = new int[boundary.size() * 2 * 3];
      Vertex3d[] line_vertices = new Vertex3d[boundary.size() * 4];
      for (int i = 0; i < boundary.size(); i++) {
        Edge edge = boundary.get(i);

        Vector3D start_offset = Vector3D.multiply(edge.start.normal, r);
        Vector3D end_offset = Vector3D.multiply(edge.end.normal, r);
        
        Vector3D v0 = Vector3D.subtract(edge.start.position, start_offset);
        Vector3D v1 = Vector3D.add(edge.start.position, start_offset);
        Vector3D v2 = Vector3D.subtract(edge.end.position, end_offset);
        Vector3D v3 = Vector3D.add(edge.end.position, end_offset);

        Vector3D start_normal;
        {
          Vector3D tangent = get_tangent(edge.start);          
          // The strip normal is the negated, normalized cross product of the vertex-normal offset
          // and the rim tangent, so it lies perpendicular to both.
          Vector3D outvec = Vector3D.cross_product(start_offset, get_tangent(edge.start));
          outvec.normalize_self();
          outvec.multiple_self(-1);
          start_normal = outvec;
        }
        Vector3D end_normal;
        {
          Vector3D outvec = Vector3D.cross_product(end_offset, get_tangent(edge.end));
          outvec.normalize_self();
          outvec.multiple_self(-1);
          end_normal = outvec;
        }
        
        vertices[i*4] = new Vertex3d(7);
        vertices[i*4].position.set(teddyVector3_to_jaliceVector3(v0));
        vertices[i*4].normal.set(teddyVector3_to_jaliceVector3(start_normal));

        vertices[i*4+1] = new Vertex3d(7);
        vertices[i*4+1].position.set(teddyVector3_to_jaliceVector3(v1));
        vertices[i*4+1].normal.set(teddyVector3_to_jaliceVector3(start_normal));

        vertices[i*4+2] = new Vertex3d(7);
        vertices[i*4+2].position.set(teddyVector3_to_jaliceVector3(v2));
        vertices[i*4+2].normal.set(teddyVector3_to_jaliceVector3(end_normal));

        vertices[i*4+3] = new Vertex3d(7);
        vertices[i*4+3].position.set(teddyVector3_to_jaliceVector3(v3));
        vertices[i*4+3].normal.set(teddyVector3_to_jaliceVector3(end_normal));

        // The quad is split into triangles (0,2,1) and (1,2,3).
        indices[i*6+0] = i*4+0;
        indices[i*6+1] = i*4+2;
        indices[i*6+2] = i*4+1;        
        indices[i*6+3] = i*4+1;
        indices[i*6+4] = i*4+2;
        indices[i*6+5] = i*4+3;

        // Reordered so that consecutive pairs are the front-sheet rim segment v0–v2 and then the
        // back-sheet rim segment v1–v3.
        line_vertices[i*4+0] = vertices[i*4+0];
        line_vertices[i*4+1] = vertices[i*4+2];
        line_vertices[i*4+2] = vertices[i*4+1];
        line_vertices[i*4+3] = vertices[i*4+3];
      }
      // In DEBUG mode the side strips and outline are cleared, leaving only the front sheet and
      // the balls.
      if (!DEBUG) {
        sideITA.setVertices(vertices);
        sideITA.setIndices(indices);
      } else {
        sideITA.setVertices(null);
        sideITA.setIndices(null);
      }
      if (!DEBUG) {
        lineITA.setVertices(line_vertices);
      } else {
        lineITA.setVertices(null);
      }
    }
    
    // The front visual is attached last, after its geometry has been filled.
    modelVisual.setParent(modelVehicle);
  }
  
  /**
   * Only interior edges count. A vertex is on a fold when the two faces of some edge have z
   * normals of opposite sign, for example 0.3 and -0.2. A z of exactly 0 never counts.
   */
  static boolean on_fold(Vertex v) {
    for (Edge edge : v.edges) {
      if (edge.left_face == null || edge.right_face == null) continue;
      
      if (edge.left_face.normal.z * edge.right_face.normal.z < 0) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Sums the start-to-end vectors of the boundary edges touching v, then normalizes the sum. For a
   * rim vertex this averages the directions of its two rim edges.
   */
  static Vector3D get_tangent(Vertex v) {
    Vector3D vec = new Vector3D();
    for (Edge edge : v.edges) {
      if (edge.left_face != null && edge.right_face != null) continue;
      
      vec.add_self(new Vector3D(edge.start, edge.end));
    }
    vec.normalize_self();
    return vec;
  }
  
  /**
   * Writes a marker line, then the mesh body with the same false flag that load passes to
   * Mesh.load.
   */
  void save(BufferedWriter out) throws IOException {
    out.write("<mesh>");
    out.newLine();
    this.mesh.save(out, false);
  }  
  
  /**
   * The loaded model is attached to the world vehicle and gets its geometry built immediately.
   */
  static MeshModel load(BufferedReader in) {
    MeshModel model = new MeshModel(JaliceTeddy.worldVehicle);
    model.mesh = Mesh.load(in, false);
    model.update();
    return model;
  }
  
  /**
   * Vertices are paired by position in the vertex lists, so all three meshes must have the same
   * vertex count and order. The easing exponent is 1 + x of this vertex's position in prev_model,
   * clamped to [0.1, 1.9]. For example, x = 0 gives linear t, and x = 0.5 with t = 0.5 gives t2 =
   * 0.5^1.5 ≈ 0.354.
   */
  void interpolate(Model prev_model, Model next_model, double t) {
    // Both models must be MeshModels, or the cast throws.
    Mesh prev_mesh = ((MeshModel)prev_model).mesh;
    Mesh next_mesh = ((MeshModel)next_model).mesh;
    for (int i = 0; i < this.mesh.vertices.size(); i++) {
      Vertex v = this.mesh.vertices(i);
      Vertex prev_v = prev_mesh.vertices(i);
      Vertex next_v = next_mesh.vertices(i);
      double t2 = Math.pow(t, Math.max(0.1, Math.min(1.9, 1 + prev_v.position.x)));
      // Only positions change here. The rendered sheets keep their old shape until
      // updateMeshGeometry runs again.
      v.position = Vector3D.interpolate(prev_v.position, next_v.position, t2);
    }
  }
}
