/*
 * Builds an 11-by-11 checkerboard floor of square tiles under a ground transformable attached to
 * the given parent, and records a plane for the ground. All tiles share one two-sided triangle
 * geometry. It also moves the application's camera, reached through JaliceTeddy.jaliceFrame:
 * rotate turns it by mouse drags, switch_camera steps through fixed presets, and
 * project_onto_ground casts a ray from the camera through a screen point onto a horizontal plane.
 * rotate sets current_camera to -1, so the next switch_camera call starts again at preset 0.
 */
package ui;

import java.awt.Point;
import java.util.Vector;

import scenegraph.Appearance;
import scenegraph.Color;
import scenegraph.Container;
import scenegraph.IndexedTriangleArray;
import scenegraph.Transformable;
import scenegraph.Vector3;
import scenegraph.Visual;

import teddy.Vector2D;
import teddy.Vector3D;

public class Ground{

  final Color GROUND_COLOR0 = new Color(0.9, 0.90, 0.90),
              GROUND_COLOR1 = new Color(0.85, 0.85, 0.85);                
  final Vector3 GROUND_POSITION = new Vector3(0, 0,0.025);
  final double  size = 0.1;

  Transformable     groundVehicle;
  Visual            groundVisual;
  IndexedTriangleArray  groundITA;
  Appearance        groundAppearance;
    
  public Plane         groundPlane; // plane the ground lies on.

  public Vector tileVisuals;  // Visuals of the ground tiles.
  Transformable tileVehicle;

  /**
   * Six corners of two triangles covering -1..1 in x and y. createGeometry scales them by size, so
   * each tile is 0.2 wide, the same as the tile spacing 2*size.
   */
  int ground_data[][]={{-1,-1,0},{-1,1,0},{1,-1,0},{-1,1,0},{1,1,0},{1,-1,0}};
  Transformable dammyVehicle;
  public double d=5.74;
  /**
   * The array is filled once when the object is built, so changing d later does not move presets 1
   * to 3.
   */
  public Vector3 camera_positions[]={new Vector3(4,1,-4),new Vector3(0,0,-d),new Vector3(d,0,0),new Vector3(0,d,0)};
  public  int current_camera=-1;  




  Ground(Container parent){
    groundVehicle = new Transformable();
    groundVehicle.setParent(parent);
    IndexedTriangleArray tileITA = createGeometry();

    Appearance tileAppearance[] = new Appearance[2];

    tileAppearance[0] = new Appearance();
    tileAppearance[0].setDiffuseColor(GROUND_COLOR0);
    tileAppearance[0].setFillingStyle(1);
    tileAppearance[0].setShadingStyle(2);
    tileAppearance[1] = new Appearance();
    tileAppearance[1].setDiffuseColor(GROUND_COLOR1);
    tileAppearance[1].setFillingStyle(1);
    tileAppearance[1].setShadingStyle(2);

    tileVehicle = new Transformable();
    tileVehicle.setParent(groundVehicle);

    // checkerboard of 11x11 tiles with alternating colors
    tileVisuals = new Vector();
    for(int j=-5;j<=5;j++){
      for(int k=-5;k<=5;k++){
	// j and k run from -5 to 5, so tile centres sit at multiples of 0.2 from -1.0 to 1.0 in x and
	// y. Neighbouring tiles have j+k of opposite parity and so get the other appearance.
	setGroundTile(j, k, tileITA, tileAppearance[Util.mod(j+k,2)]);    
      }
    }

    groundVehicle.setPosition(GROUND_POSITION, null);
    
    groundPlane = new Plane(GROUND_POSITION, new Vector3(0, 1, 0));
  }

  public void show(){

  }

  public void hide(){

  }



  //======== place one ground tile ========  
  public void setGroundTile(int j, int k, IndexedTriangleArray tileITA,  Appearance tileAppearance ){
    Transformable tile = new Transformable();
    tile.setParent(tileVehicle);
    // Spacing is 2*size; for example (j,k)=(2,-3) gives (0.4, -0.6, 0.01) in tileVehicle's frame.
    tile.setPosition(new Vector3(j*size*2, k*size*2, 0.01), null);

    // the tile is drawn as two triangles (indexedTriangleArray)
    Visual tileVisual = new Visual();
    tileVisual.setParent(tile);
    tileVisual.setGeometry(tileITA);
    tileVisual.setFrontFacingAppearance(tileAppearance);
    tileVisuals.addElement(tileVisual);
  }

  public IndexedTriangleArray createGeometry(){
    
    IndexedTriangleArray groundITA = new IndexedTriangleArray();
    double x,y,z;

    // prepare vertices
    int corner_num=6;
    // The first six vertices carry normal (0,0,-1) and the last six repeat the same positions with
    // normal (0,0,1), so each face is shaded with its own normal.
    scenegraph.Vertex3d[] groundVertices = new scenegraph.Vertex3d[2*corner_num];
    for(int i=0;i<corner_num;i++){
      x= ground_data[i][0]*size;
      y= ground_data[i][1]*size;
      z= ground_data[i][2]*size;
      groundVertices[i] = Util.getVertex3d(new Vector3(x,y,z), new Vector3(0, 0, -1));
      groundVertices[i+corner_num] = Util.getVertex3d(new Vector3(x,y,z), new Vector3(0, 0, 1));
    }
    // prepare connectivity as index array; the back-facing copies use reversed winding
    int indices[] = new int[corner_num*2];
    // indices[0] keeps its default 0. Entries 0-5 follow the corner order, while 6-11 swap the
    // last two of each triangle, e.g. (9,11,10).
    indices[1]=1;
    indices[2]=2;
    indices[3]=3;
    indices[4]=4;
    indices[5]=5;
    indices[6]=6;
    indices[7]=8;
    indices[8]=7;
    indices[9]=9;
    indices[10]=11;
    indices[11]=10;
    
    groundITA.setVertices(groundVertices);
    groundITA.setIndices(indices);
    return groundITA;
  }


  public void rotate(Point prev_p, Point p){
    JaliceFrame jaliceFrame=JaliceTeddy.jaliceFrame;

    // A horizontal drag spins the camera about groundVehicle's Y axis by dx/100; for example, 50
    // pixels to the right gives 0.5.
    jaliceFrame.cameraVehicle.rotate(Vector3.Y_AXIS, (p.x - prev_p.x) / 100., groundVehicle);
    if(dammyVehicle==null){
      dammyVehicle = new Transformable();
    }
    // The helper frame is placed at the scene origin with the camera's orientation, so the
    // vertical drag of dy/100 is applied about an X axis that follows the camera's current
    // heading. The helper is detached again afterwards.
    dammyVehicle.setParent(jaliceFrame.scene);
    dammyVehicle.setPosition(new Vector3(0,0,0), jaliceFrame.scene);
    dammyVehicle.setOrientation(new Vector3(0,0,1), Vector3.Y_AXIS, jaliceFrame.cameraVehicle);
    jaliceFrame.cameraVehicle.rotate(Vector3.X_AXIS, (p.y - prev_p.y) / 100., dammyVehicle);
    dammyVehicle.setParent(null);

    // prev_p is updated in place, so the caller's next call measures from this position.
    prev_p.setLocation(p);
    current_camera=-1;
  }


  public void switch_camera(){
    JaliceFrame jaliceFrame=JaliceTeddy.jaliceFrame;
    Vector3 up=Vector3.Y_AXIS;
    // Presets cycle 0, 1, 2, 3, 0; -1 or any other value jumps to preset 0.
    if( current_camera==0 ){
      jaliceFrame.cameraVehicle.setPosition(camera_positions[1],null);
      current_camera=1;
    }else if( current_camera==1 ){
      jaliceFrame.cameraVehicle.setPosition(camera_positions[2],null);
      current_camera=2;
    }else if( current_camera==2 ){
      jaliceFrame.cameraVehicle.setPosition(camera_positions[3],null);
      // Preset 3 looks straight down the Y axis, where a Y up vector would be parallel to the view
      // direction, so -Z is used instead.
      up=Vector3.multiply(Vector3.Z_AXIS,-1);
      current_camera=3;
    }else{
      jaliceFrame.cameraVehicle.setPosition(camera_positions[0],null);
      current_camera=0;
    }
    jaliceFrame.cameraVehicle.pointAt(jaliceFrame.scene, new Vector3(), up,  jaliceFrame.scene);
  }


  Vector3D project_onto_ground(Vector2D p) {
    Transformable worldVehicle = (Transformable)groundVehicle.getParent();
    // The ray is intersected with a fixed plane y = -0.5 in teddy coordinates, not with
    // groundPlane.
    teddy.Plane plane = new teddy.Plane(new Vector3D(0,-0.5,0), new Vector3D(0,1,0));

    Vector3D camera_position = Model.jaliceVector3_to_teddyVector3(new Vector3(JaliceTeddy.jaliceFrame.cameraVehicle.getPosition(worldVehicle)));
    // A point at fixed depth under the cursor, minus the camera position, gives the ray direction
    // before it is normalised. Both points are taken in the frame of groundVehicle's parent.
    Vector3 vec = Vector3.subtract(JaliceTeddy.jaliceFrame.screen_coords_to_local_coords(p.x, p.y, worldVehicle), 
				   JaliceTeddy.jaliceFrame.cameraVehicle.getPosition(worldVehicle));

    vec.normalize();
    Vector3D camera_lay = Model.jaliceVector3_to_teddyVector3(vec);
    teddy.Line line = new teddy.Line(camera_position, camera_lay); // 始点、方向

    return plane.cross_point(line);
  }

  
}
