/*
 * Turns mouse gestures into rope drawing, vertex dragging and layer swapping. Each press first
 * tries to pick a rope vertex near the cursor; a hit starts a drag, and a miss starts a new rope,
 * with the static operation_status choosing what drag and release do. Drawing samples world points
 * on the z=0 plane spaced Rope.RADIUS apart and appends depth-adjusted vertices to targetModel,
 * relaxing after each one. Dragging moves the picked vertex by the cursor delta. A release with no
 * movement instead flips layers at the click point and runs depth-only relaxation.
 */
package ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import rope.AutoDepthRope;
import rope.FlipLayerRope2;
import rope.RelaxationRope;

import scenegraph.Vector3;

import teddy.CameraInterface;
import teddy.Rope;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;

public class RopeTool extends Tool{
RopeTool(JaliceTeddy target){
	super(target);
}
/**
 * Drawn in red by paint; during a drag it shows the shift state, and it is cleared on release.
 */
static String message = "";
/////////////////////////
//rendering
public void paint(Graphics g){
	g.setColor(STROKE_COLOR);
	for(int i=0;i<stroke.size()-1;i++){
		Point p0 = (Point)stroke.get(i);
		Point p1 = (Point)stroke.get(i+1);
		g.drawLine(p0.x,p0.y,p1.x,p1.y);
	}
	g.setColor(Color.red);
	g.setFont(new Font("Helvetica",40,40));
	g.drawString(""+message,40,60);
}
////////////////////////////
//mouse events
final int NONE = 0;
final int DRAWING = 1;
final int DRAGGING = 2;
/**
 * Static, so the current gesture state is shared by every RopeTool instance.
 */
static int operation_status;
boolean shift;
public void mousePressed(MouseEvent mouseEvent){
	Point p = mouseEvent.getPoint();
	// Undo state is pushed on each press before anything changes, so each gesture can be undone
	// separately.
	jaliceTeddy.pushUndo();
	if(start_dragging(p)) operation_status = DRAGGING;
	else {
		operation_status = DRAWING;
		start_rope(p);
	}
}
public void mouseDragged(MouseEvent mouseEvent){
	Point p = mouseEvent.getPoint();
	// The shift state is read on every drag event and passed negated to adjust_depth.
	shift = (mouseEvent.getModifiers() & MouseEvent.SHIFT_MASK) != 0;
	switch(operation_status){
		case DRAWING:
			extend_rope(p);
			break;
		case DRAGGING:
			if(shift) message = "SHIFT-DOWN";
			else message = "SHIFT-UP";
			dragging(p);			
			break;
	}
}
public void mouseReleased(MouseEvent mouseEvent){
	message = "";
	switch(operation_status){
		case DRAWING:
			finish_rope();
			break;
		case DRAGGING:
			finish_dragging();
			break;
	}
	operation_status = NONE; 
}
public void mouseMoved(MouseEvent mouseEvent){
}
public void view_changed(){
}
/////////////////////////
////
////rope utilities
////
/////////////////////////
public Color STROKE_COLOR = new Color(245,35,35);
RopeModel pickedModel;
public ArrayList stroke = new ArrayList();
public void start_stroke(Point p){
	clear_stroke();
	add_point(p);
}
public void add_point(Point p){
	stroke.add(p);
}
public void clear_stroke(){
	stroke = new ArrayList();
}
public void cancel_ongoing_operation(){
	clear_stroke();
	targetModel = null;
}
/**
 * A stroke becomes a RopeModel only if it has at least two points; the stroke is cleared either
 * way.
 */
public void finishStroke(){
	if(stroke.size()>=2){
		JaliceTeddy.models.add(new RopeModel(stroke, JaliceTeddy.worldVehicle));
	}
	clear_stroke();
}
 ArrayList<Vector3D> points = new ArrayList();
public void start_rope(Point p){
	points = new ArrayList();
	points.add(screen_coords_to_world_coords(p));
}
public void extend_rope(Point p){
	Vector3D v = screen_coords_to_world_coords(p);
	Vector3D prev_v = points.get(points.size()-1);
	// Samples closer than RADIUS to the last point are ignored, and farther ones are pulled in to
	// exactly RADIUS along the same direction. For example, with RADIUS=1, a last point at (0,0,0)
	// and the cursor at (3,4,0), the new point is (0.6,0.8,0).
	if(Vector3D.distance(v,prev_v) < Rope.RADIUS) return;
	Vector3D vec = new Vector3D(prev_v,v);
	vec.normalize_self();
	vec.multiply(Rope.RADIUS);
	v = Vector3D.add(prev_v,vec);
	points.add(v);
	// The model is created only at the second sample and seeded with the first point, so a click
	// with no movement adds no rope.
	if(points.size() == 2){
		targetModel = new RopeModel(JaliceTeddy.worldVehicle);
		JaliceTeddy.models.add(targetModel);
		targetModel.rope = new Rope();
		targetModel.rope.vertices.add(new Vertex(points.get(0)));
	}	
    // The new point is projected back to the screen, and adjust_depth chooses its 3D position from
    // the previous vertex and the existing ropes.
    Vector3 screen_p = targetModel.model_coords_to_screen_coords(Model.teddyVector3_to_jaliceVector3(v));
    Vector2D target_p = new Vector2D(screen_p.x,screen_p.y);
	Vertex prev_vertex = targetModel.rope.vertices.get(targetModel.rope.vertices.size()-1);
	Vector3D target_v = AutoDepthRope.adjust_depth(target_p,prev_vertex,JaliceTeddy.get_ropes(),targetModel.get_camera(),!shift);
	targetModel.rope.vertices.add(new Vertex(target_v));
	targetModel.rope.set_indices();
	// The newest vertex is pinned for one relaxation step and then released, so that step moves
	// the rest of the rope rather than the point just drawn.
	targetModel.rope.vertices.get(targetModel.rope.vertices.size()-1).fixed = true;	
	JaliceTeddy.relax(1);
	targetModel.rope.vertices.get(targetModel.rope.vertices.size()-1).fixed = false;	
}
public void finish_rope(){
}
/////////////////
static Vector3D screen_coords_to_world_coords(Point p){
	// Screen points are mapped onto the z=0 plane through the origin in scene coordinates.
	Plane plane = new Plane(new Vector3(0,0,0),new Vector3(0,0,1));
    Vector3 scene_coords = plane.project(p);
    Vector3 v = JaliceTeddy.jaliceFrame.change_coords(scene_coords, JaliceFrame.scene, JaliceTeddy.worldVehicle);
    return Model.jaliceVector3_to_teddyVector3(v);
}
////////////////////
//// rope vertex
////
//////////////////
double drag_distance = 0.0;
static Vertex draggedVertex = null;
boolean draggedVertex_was_fixed;
Vector3 prev_v;
Point prev_p;
public static RopeModel targetModel;
boolean start_dragging(Point p){
	draggedVertex = null;
    // Only vertices with depth below 20 can be picked; among the hits, the one with the smallest
    // depth wins.
    double min = 20.0;
    double depth = Double.MAX_VALUE;
    for(Iterator j=JaliceTeddy.models.iterator();j.hasNext();){
        // Assumes every model in JaliceTeddy.models is a RopeModel, because each one is cast
        // without a check.
        RopeModel model = (RopeModel)j.next();
    	for(Iterator k=model.rope.vertices.iterator();k.hasNext();){           
    			Vertex vertex = (Vertex)k.next();
    			Vector3 v = Model.teddyVertex_to_jaliceVector3(vertex);
    			v = model.model_coords_to_screen_coords(v);
    			// The hit radius in pixels is the vertex radius scaled by the camera's
    			// local-to-screen ratio.
    			double local_to_screen_ratio = 1.0/model.get_camera().screen_coords_to_local_coords(1.0);
    			double d = Math.sqrt((v.x-p.x)*(v.x-p.x) + (v.y-p.y)*(v.y-p.y));
    			if(d < vertex.radius*local_to_screen_ratio){
    				double z = get_depth(vertex.position,model.get_camera());
    				if(z < min){
    					min = z;
    					draggedVertex = vertex;
    					targetModel = model;
    				}
    			}
    	}
    }
	if(draggedVertex == null) return false;
	// A pick within three vertices of either end drags that end vertex instead. For example, on a
	// 10-vertex rope, index 8 becomes index 9.
	if(draggedVertex.index <= 2) draggedVertex = draggedVertex.rope.vertices(0);
	if(draggedVertex.index >= draggedVertex.rope.vertices.size()-3) draggedVertex = draggedVertex.rope.vertices(draggedVertex.rope.vertices.size()-1);
	prev_v = targetModel.screen_coords_to_model_coords(p);
	drag_distance = 0.0;
	// The vertex is pinned while it is dragged, and its earlier fixed state is restored in
	// finish_dragging.
	draggedVertex_was_fixed = draggedVertex.fixed;
	draggedVertex.fixed = true;
	prev_p = p;
	return true;
}
static double get_depth(Vector3D v,CameraInterface camera){
	// Depth is the dot product of the camera's ray direction with the vector from the camera to
	// the vertex.
	Vector3D normal = camera.get_camera_lay(null);
	Vector3D vec = new Vector3D(camera.get_camera_position(),v);
	return Vector3D.dot_product(normal,vec);
}
void dragging(Point p){
	// The target is the vertex's current screen position plus the cursor delta since the last
	// event, so the vertex keeps its offset from the cursor.
	Vector2D current_p = targetModel.get_camera().local_coords_to_screen_coords(draggedVertex.position);
	Vector2D vec_p = new Vector2D(prev_p,p);
	Vector2D target_p = Vector2D.add(current_p,vec_p);
	Vector3D target_v = AutoDepthRope.adjust_depth(target_p,draggedVertex,JaliceTeddy.get_ropes(),targetModel.get_camera(),!shift);
	draggedVertex.position.warp(target_v);
	JaliceTeddy.relax(10);
	drag_distance += Vector2D.distance(p,prev_p);
	prev_p = p;
}
void finish_dragging(){
	draggedVertex.fixed = draggedVertex_was_fixed;
	// Zero distance means a click with no drag, so the layers are swapped at the press point
	// instead of relaxing.
	if(drag_distance == 0.0){
		layer_swap(new Vector2D(prev_p));
		return;
	}
	JaliceTeddy.relax(100);
}
void layer_swap(Vector2D p){
	FlipLayerRope2.flip_layer(p,JaliceTeddy.get_ropes(),targetModel.get_camera());
	// depth_only is set only for this relaxation and reset right after, so other relax calls run
	// normally.
	RelaxationRope.depth_only = true;
	JaliceTeddy.relax_without_update(100);
	RelaxationRope.depth_only = false;	
	// Either the result is animated, or the models are updated directly.
	if(Animation.ANIMATION_ENABLED) Animation.start();
	else JaliceTeddy.update();
}
}
