/*
 * Holds a mesh edge between two vertices with up to two neighbouring faces, and answers adjacency
 * queries by comparing references. The public constructor adds the edge to the edge lists of both
 * endpoints, and an edge with a null face counts as a boundary edge.
 */
package teddy;

import java.io.Serializable;

public class Edge implements Serializable
{
  public int index;
  public Vertex start, end;
  public Face left_face, right_face; // face on the left and right
  boolean disposed;
  double warped_length;
  public Matrix33 U = Matrix33.GetIdentity();
  public boolean connected;
  Edge(){}
  public Edge(Vertex start, Vertex end){
    this.start = start; this.end = end;
    start.edges.add(this); end.edges.add(this);
  }
  /**
   * The copy shares its vertices and faces with this edge and is not added to the vertices' edge
   * lists; its U and connected are not copied and keep their initial values.
   */
  public Edge get_duplicated(){
    Edge new_edge = new Edge();
    new_edge.start = start;
    new_edge.end = end;
    new_edge.index = index;
    new_edge.left_face = left_face;
    new_edge.right_face = right_face;
    new_edge.disposed = disposed;
    new_edge.warped_length = warped_length;
    return new_edge;
  }
  public double length(){
    return Vector3D.distance(start.position, end.position);
  }
  public Vertex mid_vertex(){
    // The midpoint vertex is new and is not linked to this edge or to any face.
    return new Vertex(Vector3D.average(start.position, end.position));
  }
  public boolean contains(Vertex v){
    if(v==start || v==end) return true;
    return false;
  }
  public Face get_opposite_face(Face face){
    if(face == left_face){
      return right_face;
    }
    else if(face == right_face){
      return left_face;
    }
    else{
      return null;
    }
  }
  /**
   * Only defined when exactly one face is set; with both faces or neither, it prints an error and
   * returns null.
   */
  public Face get_remaining_face(){
    if(left_face == null && right_face != null){
      return right_face;
    }
    if(left_face != null && right_face == null){
      return left_face;
    }
    System.out.println("Error in Edge.get_remaining_face()");
    return null;
  }
  /**
   * If both endpoints are shared, as when comparing with an identical edge, start is returned.
   */
  public Vertex get_common_vertex(Edge edge){
    if(start == edge.start || start == edge.end){
      return start;
    }
    if(end == edge.start || end == edge.end){
      return end;
    }
    return null;
  }
  public Vertex get_opposite_vertex(Vertex v){
    if(start == v) return end;
    if(end == v) return start;
    return null;
  }
  public void remove_face(Face face){
    if(left_face == face) left_face = null;
    else if(right_face == face) right_face = null;
  }
  public Face get_common_face(Edge edge){
    if(
      left_face != null &&
      (left_face == edge.left_face || left_face == edge.right_face)
    ){
      return left_face;
    }
    if(
      right_face != null &&
      (right_face == edge.left_face || right_face == edge.right_face)
    ){
      return right_face;
    }
    return null;
  }
  public boolean on_boundary(){
    if(left_face == null || right_face == null){
      return true;
    }
    else{
      return false;
    }
  }
  /**
   * Also returns true when the edge is compared with itself.
   */
  public boolean is_connected_to(Edge edge){
    if(start == edge.start || start == edge.end || end == edge.start || end == edge.end){
      return true;
    }
    return false;
  }
}
