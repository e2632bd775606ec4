package ui;

import java.util.Vector;

import javax.vecmath.Vector3d;

import scenegraph.Appearance;
import scenegraph.Color;
import scenegraph.IndexedTriangleArray;
import scenegraph.Transformable;
import scenegraph.Vector3;
import scenegraph.Vertex3d;
import scenegraph.Visual;

// a small sphere placed at a position in the scene graph
public class Ball {
	Vector3 position;
	double RADIUS = 0.08;
	static final Color
		COLOR_DEFAULT = new Color(1.0, 201.0/255.0, 100.0/255.0, 1.0),
		COLOR_FIXED = new Color(1.0, 46.0/255, 36.0/255, 1.0);

	Ball(Vector3 pos, double radius) {
		RADIUS = radius;
		position = pos;
	}
	
	public static Vector balls = new Vector();
	
	Transformable ballVehicle;
	Visual ballVisual;
	Appearance ballAppearance;
	Transformable scene;
	public IndexedTriangleArray ballITA;
	
	
	// delete all balls
	public static void delete_balls(){
		// Each ball is detached from the scene graph before the list is replaced.
		for(int i=0; i<balls.size(); i++){
			Ball ball = (Ball)(balls.elementAt(i));
			ball.delete();
		}
		balls = new Vector();
	}

	// delete this ball
	public void delete(){
		// Requires addToScenegraph to have run first. removeFromScenegraph also accepts a ball
		// that was never added.
		ballVehicle.setParent(null);
	}

	public void removeFromScenegraph() {
		if(ballVehicle != null) ballVehicle.setParent(null);
	}

	public void addToScenegraph(Transformable parent) {
		scene = parent;
		// The visual and vehicle are built on the first add only. Later adds reparent the same
		// vehicle.
		if(ballVehicle == null) {
			createBallVisual(position);
			ballVehicle = new Transformable();
			ballVisual.setParent(ballVehicle);
		}
		ballVehicle.setParent(parent); // probably fine to do this again even on first call since done above
		ballVehicle.setPosition(position, parent);
	}
	
	public Transformable getVehicle() {
		return ballVehicle;
	}
	
	public void createBallVisual(Vector3 pos) {
		ballVisual = new scenegraph.Visual();
		ballAppearance = new scenegraph.Appearance();
		ballVisual.setFrontFacingAppearance(ballAppearance);
		ballAppearance.setFillingStyle(1);
		ballAppearance.setShadingStyle(2);
		
		setGeometry(RADIUS);
	}

	public void setGeometry(double radius) {
		// The geometry is built once and reused, so the radius passed on later calls has no
		// effect.
		if(ballITA == null) ballITA = createITA(radius);
		ballVisual.setGeometry(ballITA);
		ballAppearance.setDiffuseColor(COLOR_DEFAULT);
	}

	// builds a low-poly sphere: a top pole, rings of xres vertices and a bottom pole
	public IndexedTriangleArray createITA(double radius) {
		ballITA = new IndexedTriangleArray();

		int yres = 4, xres = 8;
		Vector3d center = new Vector3d(0.0, 0.0, 0.0);
		Vector3d nv = new Vector3d(0.0, 0.0, 0.0); // normal vector

		Vertex3d ballVertices[] = new Vertex3d[2+xres*(yres-1)];
		int n = 0; // number of allocated vertices
		for(int y=0; y<yres+1; y++){
			// The angle is divided by xres, so y == yres reaches PI (the bottom pole) only while
			// xres is twice yres. Here 2*PI*4/8 = PI.
			double yangle = 2*Math.PI*y/xres;
			double yradius = radius * Math.cos(yangle);
			double xradius = radius * Math.sin(yangle);
			if(y==0||y==yres){	// special treatment for top and bottom
				int i = n++;
				ballVertices[i] = new Vertex3d(7);
				Vector3d v = new Vector3d(0, yradius, 0);
				ballVertices[i].position.set(v);
				// The center is the origin, so the normal is the outward direction of the vertex.
				nv.sub(v,center); nv.normalize();
				ballVertices[i].normal.set(nv);
			} else {
				for(int x=0; x<xres; x++){
					double xangle = 2*Math.PI*x/xres;
					int i = n++;
					ballVertices[i] = new Vertex3d(7);
					Vector3d v = new Vector3d(xradius * Math.cos(xangle), yradius, xradius * Math.sin(xangle));
					ballVertices[i].position.set(v);
					nv.sub(v,center); nv.normalize();
					ballVertices[i].normal.set(nv);
				}
			}
		}
		// generate triangles
		int[] ballIndices = new int[6*xres*(yres-1)];
		n = 0;
		// triangles made using vertices quad walking (two, one up/over, two)
		for(int x=0; x<xres; x++){
			// The last ring starts at 1+xres*(yres-2) = 17. Util.mod wraps x+1 back to 0 at the
			// seam.
			ballIndices[n++] = 1+xres*(yres-2)+x;	// cap at the bottom
			ballIndices[n++] = 1+xres*(yres-2)+Util.mod(x+1,xres);
			ballIndices[n++] = 1+xres*(yres-1);
			ballIndices[n++] = 1+x;		// cap at the top
			ballIndices[n++] = 0;		
			ballIndices[n++] = 1+Util.mod(x+1,xres);
		}
		for(int y=0; y<yres-2; y++){
			for(int x=0; x<xres; x++){
				ballIndices[n++] = 1+y*xres+x;
				ballIndices[n++] = 1+y*xres+Util.mod(x+1,xres);
				ballIndices[n++] = 1+y*xres+x+xres;
				ballIndices[n++] = 1+y*xres+x+xres;
				ballIndices[n++] = 1+y*xres+Util.mod(x+1,xres);
				ballIndices[n++] = 1+y*xres+Util.mod(x+1,xres)+xres;
			}
		}
	
		ballITA.setVertices(ballVertices);
		ballITA.setIndices(ballIndices);
		return ballITA;
	}
	
}
