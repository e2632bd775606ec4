/*
 * Provides a static debug window that draws either closed 2D loops or stacks of layer boxes into a
 * shared 800×600 off-screen image, then repaints the frame. paint simply copies that image. Both
 * drawing methods return at once when Experiment.enabled is set or enabled is false. Only
 * show_loops creates the frame, so show_groups needs an earlier show_loops (or init) call.
 */
package mesh;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import teddy.Mesh;
import teddy.Vector2D;
import teddy.Vertex;

import ui.Experiment;

public class Visualizer extends Frame {
	
	static ArrayList<Vector2D> debug = new ArrayList<Vector2D>();

	public static boolean enabled=false;
	
	/**
	 * One buffer is shared by both drawing methods. show_loops clears it before drawing, while
	 * show_groups draws over what is already there.
	 */
	static Image image=null;
	
	public static Visualizer frame;
	@Override
	public void paint(Graphics g) {
		if (image!=null)
			g.drawImage(image, 0, 0, null);
	}
	public static void show_loops(ArrayList<ArrayList<Vector2D>> loops) {
		if (Experiment.enabled) {
			return;
		}
		
		if (!enabled)
			return;
		if (frame==null)
			init();
		if (image==null)
			image=frame.createImage(800, 600);
		Graphics g = image.getGraphics();
		
		g.clearRect(0, 0, image.getWidth(null), image.getHeight(null));
		
		g.setColor(Color.red);
		for (ArrayList<Vector2D> loop : loops) {
			Vector2D center = new Vector2D();
			for (Vector2D p : loop) {
				center.add_self(p);
			}
			center.multiply_self(1.0/loop.size());
			// The modulo wraps the last point back to the first, so each loop is drawn closed.
			for(int i=0;i<loop.size();i++) {
				Vector2D p0 = loop.get(i);
				Vector2D p1 = loop.get((i+1)%loop.size());
				
				g.drawLine((int)p0.x, (int)p0.y, (int)p1.x, (int)p1.y);
			}
		}
		
		g.dispose();
		show_frame();
	}
	/**
	 * Returns p1 moved 3 units perpendicular to the averaged direction of its two adjacent edges.
	 * Indices wrap, so any i works on a loop of at least one point.
	 */
	public static Vector2D get_shifted(ArrayList<Vector2D> loop, int i) {
		Vector2D p0 = loop.get((i+0)%loop.size());
		Vector2D p1 = loop.get((i+1)%loop.size());
		Vector2D p2 = loop.get((i+2)%loop.size());
		Vector2D vec0 = new Vector2D(p0,p1);
		Vector2D vec1 = new Vector2D(p1,p2);
		vec0.normalize_self();
		vec1.normalize_self();
		Vector2D vec = Vector2D.add(vec0,vec1);
		vec.normalize_self();
		vec.multiply_self(3);
		vec = Vector2D.rotate90(vec);
		return Vector2D.add(p1, vec);
	}
	
	public static void show_vertices(List<Mesh> meshes) {
		
	}
	
	public static void show_groups(ArrayList<Group> all_groups, ArrayList<Layer[]> neighbor_layer_pairs) {
		if (Experiment.enabled) {
			return;
		}
		if (!enabled)
			return;
		if (image==null)
			image=frame.createImage(800, 600);
		Graphics g = image.getGraphics();
		
		// Builds connected components by starting each layer in its own list and merging the two
		// lists named by each neighbor pair.
		ArrayList<ArrayList<Layer>> connected_layers=new ArrayList<ArrayList<Layer>>();
		for (Group group : all_groups) {
			for (Layer layer : group.layers) {
				ArrayList<Layer> layers=new ArrayList<Layer>();
				layers.add(layer);
				connected_layers.add(layers);
			}
		}
		for (Layer[] pair : neighbor_layer_pairs) {
			ArrayList<Layer> layers0=find(connected_layers,pair[0]);
			ArrayList<Layer> layers1=find(connected_layers,pair[1]);
			if (layers0!=layers1) {
				layers0.addAll(layers1);
				connected_layers.remove(layers1);
			}
		}
		HashMap<Layer, Color> colors=new HashMap<Layer, Color>();
		// The low three bits of the component index pick which RGB channels drop by 120. For
		// example, i=0 is white and i=1 is (135,255,255). Colors repeat after eight components.
		for (int i=0;i<connected_layers.size();i++) {
			int a=i/4;
			int b=i/2;
			int c=i;
			a=(a%2);
			b=(b%2);
			c=(c%2);
			ArrayList<Layer> layers=connected_layers.get(i);
			for (Layer layer : layers) {
				colors.put(layer, new Color(255-c*120,255-b*120,255-a*120));
			}
		}
		
		for (Group group : all_groups) {
			int h=12;
			int w=16;
			Vector2D center=new Vector2D();
			int count=0;
			for (int i=0;i<group.layers.size();i++) {
				Layer layer = group.layers.get(i);
				for (Vertex v : layer.vertices) {
					center.add_self(v.p);
					count++;
				}
			}
			// The center is the mean of all vertex positions in the group. It is then raised by
			// half the stack height so the boxes center on it.
			center.multiply_self(1.0/count);
			
			center.y-=(h*group.layers.size()/2);
			
			for (int i=0;i<group.layers.size();i++) {
				Layer layer = group.layers.get(i);
				
				g.setColor(colors.get(layer));
				g.fillRect((int)center.x, (int)center.y+i*h, w, h);
				g.setColor(Color.black);
				g.drawRect((int)center.x, (int)center.y+i*h, w, h);
				
				// Each 16×12 box is labeled with its layer's vertex count.
				g.drawString(layer.vertices.size()+"", (int)center.x+1, (int)center.y+i*h+h-1);
			}
		}
		
		

		g.dispose();
		show_frame();
	}
	/**
	 * Returns the first list containing the layer, or null if none does.
	 */
	public static ArrayList<Layer> find(ArrayList<ArrayList<Layer>> connected_layers, Layer layer) {
		for (ArrayList<Layer> layers : connected_layers) {
			if (layers.contains(layer))
				return layers;
		}
		return null;
	}
	public static void show_frame() {
		frame.repaint();
	}
	/**
	 * Opens a 600×600 window at x=600. Closing it exits the JVM. The window is not made visible
	 * when Experiment.enabled is set.
	 */
	static void init() {
		frame=new Visualizer();
		frame.setSize(600, 600);
		frame.setLocation(600, 0);
		if(!Experiment.enabled)
			frame.setVisible(true);
        frame.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
            System.exit(0);
          }
        });
	}
	
	/**
	 * Draws a filled, black-outlined circle of radius 12 at p, with the name written roughly
	 * centered inside it.
	 */
	public static void draw(Graphics g, Vector2D p, String name, Color color) {
		int h=12;
		g.setColor(color);
		g.fillOval((int)(p.x)-h, (int)(p.y)-h, 2*h, 2*h);
        g.setColor(Color.black);
        g.drawOval((int)(p.x)-h, (int)(p.y)-h, 2*h, 2*h);
        g.drawString(name, (int)(p.x)-5, (int)(p.y)+5);
	}

}
