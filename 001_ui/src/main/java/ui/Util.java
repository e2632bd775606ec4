/*
 * Static helpers of four kinds: list operations on legacy Vector (reverse, copy, concatenate,
 * subset and set tests, print), a modulo that lands in [0, m), angle measurement and rotation of
 * Vector3 values in degrees, and conversions between Vector3, Vertex3d and javax.vecmath types.
 */
package ui;

import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import scenegraph.Vector3;
import scenegraph.Vertex3d;

public class Util {

    /**
     * Builds a new Vector in reverse order and leaves the input unchanged.
     */
    public static Vector reverseVector(Vector vector){
	Vector new_vector = new Vector();
	int size = vector.size();
	for(int i = 0; i < size; i++)
	    new_vector.addElement(vector.elementAt(size - i - 1));
	return new_vector;
    }
    
    /**
     * Vector.clone is shallow, so the elements themselves are shared with the original.
     */
    public static Vector duplicateVector(Vector vector){
	return (Vector)vector.clone();
    }
    /**
     * Returns a new Vector holding v0's elements followed by v1's; neither input changes.
     */
    public static Vector connectVector(Vector v0, Vector v1){
	Vector new_vector = duplicateVector(v0);
	int size = v1.size();
	for(int i = 0; i < size; i++)
	    new_vector.addElement(v1.elementAt(i));
	return new_vector;	
    }

    /**
     * Unlike connectVector, this appends to v0 in place and returns the same v0.
     */
    public static Vector appendVector(Vector v0, Vector v1){
	int size = v1.size();
	for(int i = 0; i < size; i++)
	    v0.addElement(v1.elementAt(i));
	return v0;	
    }

    /**
     * Membership uses equals, and an empty a always gives true.
     */
    public static boolean isSubsetVector(Vector a, Vector b){
	for(int i = 0; i < a.size(); i++)
	    if(!b.contains(a.elementAt(i)))
		return false;
	return true;
    }

    /**
     * Steps by m until n lands in [0, m), so mod(-3, 5) = 2 and mod(12, 5) = 2. m must be
     * positive, and the loop count grows with |n|/m.
     */
    public static int mod(int n, int m){
	while(n < 0 || n >= m){
	    if(n >= m) n-=m;
	    if(n < 0) n+=m;
	}
	return n;
    }

    /**
     * Compares sizes, then checks containment in one direction only. So [a,a,b] and [a,b,b] count
     * as equivalent: sizes match and a, a, b are all found.
     */
    public static boolean equivalentVector(Vector v0, Vector v1){
	if(v0.size() != v1.size())
	    return false;
	for(int i = 0; i < v0.size(); i++){
	    Object a = v0.elementAt(i);
	    if(!v1.contains(a))
		return false;
	}
	return true;
    }

    /**
     * Writes a comma before every element, so [1,2] prints ",1,2".
     */
    public static void  printVector(Vector vector){
	int size = vector.size();
	for(int i = 0; i < size; i++){
	    System.out.print( "," +  vector.elementAt(i) );
	}
	System.out.println( "" );
    }
    
    //return signed rotation angle from v0 to v1
    // -180 <= degree <= 180
    public static double signedAngle180(Vector3 v0, Vector3 v1, Vector3 normal){
	double cos = Vector3.dotProduct(v0, v1) / (v0.getLength() * v1.getLength());
	double angle = 180 * Math.acos(cos) / Math.PI;
	Vector3 n = Vector3.crossProduct(v0,v1);
	if(Vector3.dotProduct(n,normal)>0)	
	    return angle;
	return - angle;
    }
    public static double angle180(Vector3 v0, Vector3 v1){
	double cos = Vector3.dotProduct(v0, v1) / (v0.getLength() * v1.getLength());
	double angle = 180 * Math.acos(cos) / Math.PI;
	return angle;
    }
	
    /**
     * Splits v into n0, its part perpendicular to the normal, and dz, its part along it; n1 =
     * normal × v is n0 turned 90°. The result is n0·cos + n1·sin + dz. For example, v = (1,0,0)
     * about (0,0,1) by 90 gives (0,1,0).
     */
    public static Vector3 rotate(Vector3 v, double angle, Vector3 normal){
	normal = Vector3.normalizeV(normal);
	Vector3 n1 = Vector3.crossProduct(normal, v);
	Vector3 n0 = Vector3.crossProduct(n1, normal);
	Vector3 dz = Vector3.subtract(v, n0);
	Vector3 n =
	    Vector3.add(
			Vector3.multiply(n0, Math.cos(Math.PI * angle / 180)),
			Vector3.multiply(n1, Math.sin(Math.PI * angle / 180))
			);
	return Vector3.add(n , dz);
    }

    public static Vertex3d getVertex3d(Vector3 p, Vector3 n){
	Vertex3d vertex = new Vertex3d(7);
	vertex.position.set(p.x, p.y, p.z);
	vertex.normal.set(n.x, n.y, n.z);
	return vertex;
    }
    public static Vector3 Point3dtoVector3(Point3d p){
	return new Vector3(p.x, p.y, p.z);
    }
    public static Vector3d Vector3toVector3d(Vector3 p){
	return new Vector3d(p.x, p.y, p.z);
    }
   

}
