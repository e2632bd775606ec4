package rope;

import java.util.ArrayList;
import java.util.HashSet;

import teddy.Vector2D;
import teddy.Vertex;

/**
A layer is a connected run of rope vertices inside one group.
*/
class Layer {
  ArrayList<Vertex> vertices = new ArrayList<Vertex>();
  Vertex v; // a representative vertex in the layer
  /**
   * Symmetric; holds layers of other groups that share or adjoin a vertex.
   */
  HashSet<Layer> neighbors = new HashSet<Layer>();
  ArrayList<Layer> overlaps = new ArrayList<Layer>();
  Vector2D center;
  int index;
  double depth; // will be set after calling the adjust_layer_depth_by_least_squares function.

  Layer(Vertex v){
    this.v = v;
  }
  Layer() {}
  /**
   * The vertex list, as shown by the debug output.
   */
  public String toString() {
    return ""+vertices;
  }
}
