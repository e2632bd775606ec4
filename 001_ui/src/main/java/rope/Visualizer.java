/*
 * Shows debug drawings in one AWT window: ropes appear as two outline strokes offset by each
 * vertex's radius, and 2D loops appear as closed red polygons. Each drawing call paints into a
 * shared off-screen image and then repaints the frame, and paint copies that image onto the
 * window. The frame is created and shown when the class is first initialised, and closing it exits
 * the JVM.
 */
package rope;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import teddy.CameraInterface;
import teddy.Rope;
import teddy.Vector2D;

public class Visualizer extends Frame
{
  static ArrayList<Vector2D> debug = new ArrayList<Vector2D>();
  /**
   * Created on first use by either show_loops method and shared by both; paint draws nothing until
   * it exists.
   */
  static Image image;
  
  public void paint(Graphics g){
    if( image != null ){
      g.drawImage(image, 0, 0, null);
    }
  }
  
  static void show_loops(ArrayList<Rope> ropes, CameraInterface camera){
    if( image == null ){
      image = frame.createImage( 800, 600 );
    }
    Graphics g = image.getGraphics();
    g.clearRect(0, 0, image.getWidth(null), image.getHeight(null));
    // Converts local radii to pixels: if one screen unit spans 0.01 local units, the ratio is 100,
    // so a radius of 0.05 becomes 5 pixels.
    double local_to_screen_ratio = 1.0 / camera.screen_coords_to_local_coords(1.0);
    g.setColor(Color.black);
    for(Rope rope:ropes){
      int n = rope.vertices.size();
      Vector2D[] side0 = new Vector2D[n];
      Vector2D[] side1 = new Vector2D[n];
      // For each interior vertex i+1, the offset is perpendicular to the chord from the previous
      // vertex to the next one and gives one point on each side; the end vertices get no side
      // points.
      for(int i=0;i<rope.vertices.size()-2;i++){
        Vector2D p0 = rope.vertices(i).p;
        Vector2D p1 = rope.vertices(i+1).p;
        Vector2D p2 = rope.vertices(i+2).p;
        double r = rope.vertices(i+1).radius * local_to_screen_ratio;
        Vector2D vec = new Vector2D(p0, p2);
        vec = Vector2D.rotate90(vec);
        vec.normalize_self();
        vec.multiply_self(r);
        side0[i] = Vector2D.add(p1, vec);
        side1[i] = Vector2D.subtract(p1, vec);
      }
      // Joins the n-2 side points of each outline, so a rope with fewer than 4 vertices draws
      // nothing.
      for(int i=0;i<n-3;i++){
        Vector2D p0 = side0[i];
        Vector2D p1 = side0[i+1];
        g.drawLine((int)(p0.x), (int)(p0.y), (int)(p1.x), (int)(p1.y));
        Vector2D q0 = side1[i];
        Vector2D q1 = side1[i+1];
        g.drawLine((int)(q0.x), (int)(q0.y), (int)(q1.x), (int)(q1.y));
      }
    }
    g.dispose();
    show_frame();
  }

  static void show_frame(){
    frame.repaint();
  }

  /**
   * Static fields are initialised in source order, so frame exists before the static block below
   * sizes and shows it.
   */
  static Visualizer frame = new Visualizer();
  static {
    frame.setSize( 600, 600 );
    frame.setLocation( 600, 0 );
    frame.setVisible( true );
    frame.addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent windowEvent) {
        System.exit(0);
      }
    });
  }


  /**
   * Draws a filled circle of radius 12 pixels in the given colour, with a black outline and the
   * label roughly centred.
   */
  static void draw(Graphics g, Vector2D p, String label, Color color){
    int r = 12;
    g.setColor(color);
    g.fillOval((int)p.x-r   , (int)p.y-r   , 2*r, 2*r);
    g.setColor(Color.black);
    g.drawOval((int)p.x-r   , (int)p.y-r   , 2*r, 2*r);
    g.drawString(label, (int)p.x-5, (int)p.y+5);
  }
  
  static void show_loops(ArrayList<ArrayList<Vector2D>> loops){
    if( image == null ){
      image = frame.createImage( 800, 600 );
    }
    Graphics g = image.getGraphics();
    g.clearRect(0, 0, image.getWidth(null), image.getHeight(null));
    g.setColor(Color.red);
    for(ArrayList<Vector2D> loop:loops){
      Vector2D center = new Vector2D();
      for(Vector2D p:loop){
        center.add_self(p);
      }
      center.multiply_self(1.0 / loop.size());
      for(int i=0;i<loop.size();i++){
        Vector2D p0 = loop.get(i);
        // The index wraps with modulo, so the last point is joined to the first and the loop is
        // closed.
        Vector2D p1 = loop.get((i+1)%loop.size());
        g.drawLine((int)p0.x, (int)p0.y, (int)p1.x, (int)p1.y);
      }
    }
    g.dispose();
    show_frame();
  }


  /**
   * Returns a point 3 units from loop[i+1] in the direction of the averaged unit directions of its
   * two adjacent segments, rotated by 90 degrees; indices wrap, so any non-negative i works.
   */
  static Vector2D get_shifted(ArrayList<Vector2D> loop, int i){
    Vector2D p0 = loop.get(i%loop.size());
    Vector2D p1 = loop.get((i+1)%loop.size());
    Vector2D p2 = loop.get((i+2)%loop.size());
    Vector2D vec0 = new Vector2D(p0, p1);
    Vector2D vec1 = new Vector2D(p1, p2);
    vec0.normalize_self();
    vec1.normalize_self();
    Vector2D vec = Vector2D.add(
                     vec0,
                     vec1
                   );
    vec.normalize_self();
    vec.multiply_self(3.0);
    vec = Vector2D.rotate90(vec);
    return Vector2D.add(p1, vec);
  }
}
