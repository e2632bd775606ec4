/*
 * Represents an infinite 3D line as a base point and a unit direction. It offers point distance,
 * closest point, intersection and an equality test within ERROR = 0.001.
 */
package ui;

import scenegraph.Vector3;

public class InfiniteLine{

  public static final double ERROR = 0.001;

  Vector3 base;
  Vector3 direction;

  InfiniteLine(Vector3 basePoint, Vector3 dir){
    base = basePoint;
    // dir must be nonzero, because it is divided by its own length.
    direction = Vector3.multiply(dir, 1.0/dir.getLength());
  }

  public boolean equivalent(InfiniteLine line){
    if(Vector3.crossProduct(direction, line.direction).getLength() > ERROR) return false;
    if(getDistance(line.base) > ERROR) return false;
    return true;
  }

  public double getDistance(Vector3 p){
    Vector3 baseToP = Vector3.subtract(p,base);
    Vector3 vec = direction;
    double bunbo = vec.getLength();
    double bunshi = Vector3.crossProduct(vec,baseToP).getLength();
    if(bunbo == 0){
      System.out.println("Error in Line.getDistance()");
      return 0;
    }
    return Math.abs(bunshi / bunbo);
  }

  public Vector3 getClosestPoint(Vector3 p){
    Vector3 vec = direction;
    double t = Vector3.dotProduct( Vector3.subtract(p,base), vec ) / Vector3.dotProduct(vec, vec);
    return Vector3.add(base,Vector3.multiply(vec,t));
  }

  public Vector3 crossPoint(InfiniteLine line){
    return crossPoint(line.base, line.direction);
  }

  public Vector3 crossPoint(Vector3 p, Vector3 vec){

    Vector3 n = Vector3.crossProduct(direction, vec);
    Vector3 normal = Vector3.crossProduct(direction, n);
    Vector3 p_to_base = Vector3.subtract(base, p);
    // Solves normal·(p + t·vec − base) = 0 for the plane that holds this line and the common
    // perpendicular n. For example, this line on the x axis with p=(2,-1,0) and vec=(0,1,0) gives
    // t=1 and the point (2,0,0).
    double t = Vector3.dotProduct( normal, p_to_base) / Vector3.dotProduct(normal, vec);
    return Vector3.add(p, Vector3.multiply(vec, t));
  }

}
