package rope;

import java.util.ArrayList;
import java.util.HashSet;

import teddy.Vector2D;

/**
A group is the set of layers that overlap one loop on the screen.
Groups are neighbors when some of their layers are connected.
*/
class Group {
  /**
   * Symmetric; filled in get_layer_groups.
   */
  HashSet<Group> neighbors = new HashSet<Group>();
  ArrayList<Layer> layers = new ArrayList<Layer>();
  ArrayList<PermutatedLayers> permutations;
  double area_size;
  /**
   * Screen outline the group was built from; pick_group tests clicks against it.
   */
  ArrayList<Vector2D> loop = new ArrayList<Vector2D>();
  Group() {}
  /**
   * Keeps the given list itself, not a copy.
   */
  Group(ArrayList<Layer> layers) {
    this.layers = layers;
  }
}
