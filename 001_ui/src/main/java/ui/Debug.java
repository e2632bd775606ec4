/*
 * Collects teddy vertices and screen points and paints each as a red dot for inspection. Vertices
 * are projected to the screen through the picked model's transform.
 */
package ui;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Vector;

import scenegraph.Vector3;

import teddy.Vector2D;
import teddy.Vertex;

public class Debug{
	public static Vector vertices = new Vector();
	public static ArrayList<Vector2D> points = new ArrayList<Vector2D>();

	static void clear(){
		vertices = new Vector();
	}
	static void paint(Graphics g){
		g.setColor(Color.red);
		for(int i=0; i<vertices.size(); i++){
			Vertex v = (Vertex)(vertices.get(i));
			Vector3 p = Model.teddyVertex_to_jaliceVector3(v);
			// This needs pickedModel set whenever the vertex list is not empty.
			Vector3 q = JaliceTeddy.jaliceFrame.local_coords_to_screen_coords(p, JaliceTeddy.pickedModel.modelVehicle);
			// Subtracting 5 centres the 10-pixel oval on the point.
			g.fillOval((int)q.x-5, (int)q.y-5, 10, 10);
		}
		for(Vector2D q:points)
			g.fillOval((int)q.x-5, (int)q.y-5, 10, 10);
	}
}
