/*
 * Describes a plane by a base point and a normal, optionally in a reference frame, and maps screen
 * points onto it. project casts a ray from the camera through the screen point, or along the
 * camera direction for an orthographic camera, and intersects that ray with the plane.
 * project_coords turns the hit into 2D coordinates along in-plane axes, and get_cross_point
 * intersects any given line.
 */
package ui;

import java.awt.Point;

import scenegraph.OrthographicCamera;
import scenegraph.ReferenceFrame;
import scenegraph.Vector3;

public class Plane{
Vector3 base,normal;
ReferenceFrame reference;//reference frame in which plane is expressed
Vector3 x_axis,y_axis;
Plane(Vector3 base,Vector3 normal){
	this.base = base; 
	this.normal = normal;
	reference = null;
}
Plane(Vector3 base,Vector3 normal,ReferenceFrame reference){
	this.base = base; 
	this.normal = normal;
	this.reference = reference;
}
public Vector3 project(Point p){
	if(JaliceTeddy.jaliceFrame.camera instanceof OrthographicCamera){
		return project_parallel(p);
	}
	Vector3 cameraPt = new Vector3(JaliceTeddy.jaliceFrame.cameraVehicle.getPosition(reference));
	Vector3 screenPt = JaliceTeddy.jaliceFrame.screen_coords_to_local_coords(p,reference);
	Vector3 cameraToBase =  Vector3.subtract(base,cameraPt);
	Vector3 cameraToScreen = Vector3.subtract(screenPt,cameraPt);
	// t solves (cameraPt + t*cameraToScreen - base)·normal = 0. For example, with the camera at
	// z=10, the screen point at z=9, and the plane z=0 with normal (0,0,1), t = -10/-1 = 10.
	double t = Vector3.dotProduct(cameraToBase,normal)/Vector3.dotProduct(cameraToScreen,normal);
	Vector3 result = Vector3.add(cameraPt,Vector3.multiply(cameraToScreen,t));
	return result;
}
public Vector3 project_parallel(Point p){
	Vector3 cameraDirection = JaliceTeddy.jaliceFrame.getCameraDirection(reference);
	Vector3 screenPt = JaliceTeddy.jaliceFrame.screen_coords_to_local_coords(p,reference);
	Vector3 screenToBase =  Vector3.subtract(base,screenPt);
	// Same intersection as project, but the ray starts at the screen point and runs along the
	// camera direction instead of from the camera position.
	double t = Vector3.dotProduct(screenToBase,normal)/Vector3.dotProduct(cameraDirection,normal);
	Vector3 result = Vector3.add(screenPt,Vector3.multiply(cameraDirection,t));
	return result;
}
Plane(Vector3 base,Vector3 normal,Vector3 up_vec,ReferenceFrame reference){
	this.base = base; 
	this.normal = normal;
	this.reference = reference;
	// x_axis is up × normal, so together with up it spans the plane when up is perpendicular to
	// normal. Neither axis is normalised here.
	this.x_axis = Vector3.crossProduct(up_vec, normal);
	this.y_axis = up_vec;
}
/**
 * Only the four-argument constructor sets x_axis and y_axis, so this needs a plane built that way.
 */
public Vector3 project_coords(Point p){
	Vector3 pos = project(p);
	pos = Vector3.subtract(pos, base);
	double x = Vector3.dotProduct(x_axis,pos);
	double y = Vector3.dotProduct(y_axis,pos);
	return new Vector3(x,y,0.0);
}
public Vector3 get_cross_point(InfiniteLine line){//get cross point between line and plane
	Vector3 vec = line.direction;
	Vector3 base_to_start = Vector3.subtract(line.base, base);
	double d = Vector3.dotProduct(vec,normal);
	// Returns null when the line is nearly parallel to the plane, that is, when |direction·normal|
	// < 0.001.
	if(Math.abs(d) < 0.001) return null;
	double s = Vector3.dotProduct(base_to_start,normal);
	double t = -s/d;
	return Vector3.add(line.base,Vector3.multiply(vec,t));
}
}
