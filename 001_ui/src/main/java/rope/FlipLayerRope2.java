/*
 * Reorders the depth layers of ropes under a screen click and writes the new depths back to their
 * vertices. Every rope vertex is first projected to the screen, and each rope gets a closed
 * outline built from offsets at both sides of its centre line. The outlines go through
 * PlanarGraph.reorganize, and each resulting loop becomes a group of layers, where a layer is a
 * connected run of one rope's vertices. Layers and groups are linked as neighbours and each
 * group's layers are sorted by depth. The group under the click, if it has two or more layers, is
 * reordered via push_back2, and then the layer depths are solved and copied to the vertices.
 */
package rope;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import mesh.PlanarGraph;

import teddy.CameraInterface;
import teddy.Edge2D;
import teddy.Rope;
import teddy.Util;
import teddy.Vector2D;
import teddy.Vertex;

/**
Reorders the layers of the ribbon group under a click point and adjusts the depths of the affected layers.
*/
public class FlipLayerRope2 extends FlipLayerRope {

  /**
  @param click_p The click point on the screen.
  @param ropes All the ropes whose layers are grouped and reordered.
  */
  public static void flip_layer(Vector2D click_p, ArrayList<Rope> ropes, CameraInterface camera) {
    // project the vertices to the screen, then create one loop for each ribbon
    for (Rope rope : ropes) {
      for (Vertex v : rope.vertices) {
        // v.p is written here and read by all later steps of this method, so projection must come
        // before the side points are built.
        v.p = camera.local_coords_to_screen_coords(v.position);
      }
    }
    // Maps each vertex to the two ends of a short segment across the ribbon; intersects uses it to
    // test a vertex against a loop.
    HashMap<Vertex, Vector2D[]> sides = new HashMap<Vertex, Vector2D[]>();
    // Converts a local radius to screen units: if one screen unit is 0.01 local units the ratio is
    // 100, so radius 0.05 becomes 5 and, after the 0.9 factor, an offset of 4.5.
    double local_to_screen_ratio = 1.0 / camera.screen_coords_to_local_coords(1);
    ArrayList<ArrayList<Vector2D>> loops = new ArrayList<ArrayList<Vector2D>>();
    for (Rope rope : ropes) {
      int n = rope.vertices.size();
      Vector2D[] side0 = new Vector2D[n];
      Vector2D[] side1 = new Vector2D[n];
      for (int i = 0; i < rope.vertices.size(); i++) {
        // The tangent runs from the previous to the next vertex; at either end the vertex itself
        // takes the place of the missing neighbour, giving a one-sided direction.
        Vector2D p0 = (i == 0) ? rope.vertices(0).p : rope.vertices(i-1).p;
        Vector2D p1 = rope.vertices(i).p;
        Vector2D p2 = (i == n-1) ? rope.vertices(n-1).p : rope.vertices(i+1).p;
        double r = rope.vertices(i).radius * local_to_screen_ratio * 0.9;
        Vector2D vec = new Vector2D(p0, p2);
        // Rotating the tangent by 90 degrees and scaling it to r gives the offset to each side of
        // the centre line.
        vec = Vector2D.rotate90(vec);
        vec.normalize_self();
        vec.multiply_self(r);
        side0[i] = Vector2D.add(p1, vec);
        side1[i] = Vector2D.subtract(p1, vec);
        // The stored segment is 0.995 of the outline offset, so its ends lie just inside the
        // ribbon's own outline rather than on it.
        vec.multiply_self(0.995);
        Vector2D[] side = {Vector2D.add(p1, vec), Vector2D.subtract(p1, vec)};
        sides.put(rope.vertices.get(i), side);
      }
      // Walking side0 forward and then side1 backward yields one closed outline around the ribbon.
      ArrayList<Vector2D> loop = new ArrayList<Vector2D>();
      for (int i = 0; i < n; i++) {loop.add(side0[i]);}
      for (int i = 0; i < n; i++) {loop.add(side1[n-i-1]);}
      loops.add(loop);
    }
    // The loops returned here, not the per-ribbon outlines, become the groups.
    loops = PlanarGraph.reorganize(loops);
    ArrayList<Layer[]> neighbor_layer_pairs = new ArrayList<Layer[]>();
    // neighbor_layer_pairs is an output argument, filled with each pair of connected layers.
    ArrayList<Group> all_groups = get_layer_groups(loops, ropes, camera, sides, neighbor_layer_pairs);
    ArrayList<Layer> all_layers = new ArrayList<Layer>();
    for (Group group : all_groups) {
      all_layers.addAll(group.layers);
    }
    {
      // Prints each group with its layers and neighbours, then each layer's neighbours, to
      // standard output.
      for (Group group : all_groups) {
        System.out.println("group "+group+" "+group.layers);
        System.out.println("      "+group.neighbors);
      }
      for (Layer layer : all_layers) {
        System.out.println("layer "+layer+" "+layer.neighbors);
      }
    }
    
    // Null when no loop encloses the click, in which case nothing changes.
    Group picked_group = pick_group(click_p, all_groups, camera);
    
    if (picked_group != null) {
      ArrayList<Layer> layers = picked_group.layers;
      if (layers.size() >= 2) {
        // Layers were sorted by ascending mean depth in get_layer_groups, so these two have the
        // smallest depth values.
        Layer picked_layer = layers.get(0);
        Layer below_layer = layers.get(1);
        ArrayList<PermutatedGroups> best_permutatedgroups = push_back2(picked_layer, below_layer, picked_group, all_groups,
          new ArrayList<Layer[]>());
        // Each returned PermutatedGroups is applied in turn, rewriting the order of every group it
        // maps.
        for(PermutatedGroups permutatedgroups : best_permutatedgroups) {
          ArrayList<Group> affected_groups = new ArrayList<Group>();
          ArrayList<Layer> affected_layers = new ArrayList<Layer>();
          for (Group group : permutatedgroups.hashmap.keySet()) {
            affected_groups.add(group);
            // Overwriting group.layers makes the new order visible to the depth solve below and to
            // later passes of this loop.
            group.layers = permutatedgroups.hashmap.get(group).layers;
            for (Layer layer : group.layers) {
              // The contains check keeps each layer once even if several mapped orderings hold it.
              if (!affected_layers.contains(layer)) {
                affected_layers.add(layer);
              }
            }
          }
          ArrayList<Layer[]> affected_neighbor_layer_pairs = new ArrayList<Layer[]>();
          for (Layer[] pair : neighbor_layer_pairs) {
            // Only pairs with both layers affected go to the solver, so pairs involving untouched
            // layers are left out.
            if (affected_layers.contains(pair[0]) && affected_layers.contains(pair[1])) {
              affected_neighbor_layer_pairs.add(pair);
            }
          }
          FlipLayerRope.adjust_layer_depth_by_least_squares(affected_groups, affected_layers, affected_neighbor_layer_pairs, camera);
          for (Layer layer : affected_layers) {
            for (Vertex v : layer.vertices) {
              // Copies the solved layer depth to every vertex of the layer.
              set_depth(v, layer.depth, camera);
            }
          }
        }
      }
    }
    

  }
  
  
  
  
  
  /**
   * Groups are tested in list order, so where loops overlap the earlier group wins.
   */
  static Group pick_group(Vector2D click_p, ArrayList<Group> all_groups, CameraInterface camera) {
    for (Group group : all_groups) {
      if (enclosed(click_p, group.loop)) 
      {
        return group;
      }
    }
    return null;
  }
  
  
  
  
  
  /**
  Group up the layers of all ropes based on overlapping loops
  */
  static ArrayList<Group> get_layer_groups(ArrayList<ArrayList<Vector2D>> loops, 
    List<Rope> ropes, CameraInterface camera, HashMap<Vertex, Vector2D[]> sides, ArrayList<Layer[]> neighbor_layer_pairs) {
    // One group per loop, in loop order.
    ArrayList<Group> groups = new ArrayList<Group>();
    for (ArrayList<Vector2D> loop : loops) {
      Group group = new Group();
      group.loop = loop;
      groups.add(group);
      ArrayList<Vertex> vertices = new ArrayList<Vertex>();
      for (Rope rope : ropes) {
        for (Vertex v : rope.vertices) {
          // A vertex can pass this test for several loops, so the same vertex may belong to layers
          // of different groups.
          if (intersects(v, loop, sides)) {
            vertices.add(v);
          }
        }
      }
      // Each vertex starts as its own layer and the pair loop below merges layers holding
      // connected vertices; if vertices 3, 4, 5 and 9 of one rope overlap the loop, the result is
      // layers {3,4,5} and {9}.
      ArrayList<ArrayList<Vertex>> layers = new ArrayList<ArrayList<Vertex>>();
      for (Vertex v : vertices) {
        ArrayList<Vertex> layer = new ArrayList<Vertex>();
        layer.add(v);
        layers.add(layer);
      }
      for (int i = 0; i < vertices.size()-1; i++) {
        Vertex v0 = vertices.get(i);
        for(int j = i+1; j < vertices.size(); j++) {
          Vertex v1 = vertices.get(j);
          if (is_connected(v0, v1)) {
            // find never returns null here because every vertex was seeded into a layer above.
            ArrayList<Vertex> layer0 = find(layers, v0);
            ArrayList<Vertex> layer1 = find(layers, v1);
            if (layer0 != layer1) {
              layer0.addAll(layer1);
              layers.remove(layer1);
            }
          }
        }
      }
      for (ArrayList<Vertex> layer_vertices : layers) {
        Layer layer = new Layer();
        layer.vertices = layer_vertices;
        group.layers.add(layer);
      }
    }
    // connect neighbors
    ArrayList<Layer> all_layers = new ArrayList<Layer>();
    for (Group group : groups) {
      all_layers.addAll(group.layers);
    }
    // Two layers are neighbours when any vertex of one is connected to any vertex of the other,
    // which includes sharing a vertex across groups; the labelled break records each pair once.
    for (int i = 0; i < all_layers.size()-1; i++) {
      Layer layer0 = all_layers.get(i);
      for(int j = i+1; j < all_layers.size(); j++) {
        Layer layer1 = all_layers.get(j);
        v0_loop:for (Vertex v0 : layer0.vertices) {
          for (Vertex v1 : layer1.vertices) {
            if (is_connected(v0, v1)) {
              layer0.neighbors.add(layer1);
              layer1.neighbors.add(layer0);
              Layer[] pair = {layer0, layer1};
              neighbor_layer_pairs.add(pair);
              break v0_loop;
            }
          }
        }
      }
    }
    // Groups become neighbours as soon as one layer of one neighbours a layer of the other.
    for (int i = 0; i < groups.size()-1; i++) {
      Group group0 = groups.get(i);
      for(int j = i+1; j < groups.size(); j++) {
        Group group1 = groups.get(j);
        layer0_loop: for (Layer layer0 : group0.layers) {
          for (Layer layer1 : group1.layers) {
            if (layer0.neighbors.contains(layer1)) {
              group0.neighbors.add(group1);
              group1.neighbors.add(group0);
              break layer0_loop;
            }
          }
        }
      }
    }


    // sort the layers along the view ray
    for (Group group : groups) {
      group.layers = Util.sort(group.layers, new Comparator() {
        public int compare(Object obj_0, Object obj_1) {
          Layer layer0 = (Layer) obj_0;
          Layer layer1 = (Layer) obj_1;
          // Orders layers by ascending mean vertex depth; equal depths compare as 0.
          double d0 = get_depth(layer0, camera);
          double d1 = get_depth(layer1, camera);
          if (d0 < d1) {
            return -1;
          }
          if (d0 > d1) {
            return 1;
          }
          return 0;
        }
      });
    }

    return groups;
  }
  
  
  
  
  
  static boolean intersects(Vertex v, ArrayList<Vector2D> loop, HashMap<Vertex, Vector2D[]> sides) {
    Vector2D[] side = sides.get(v);
    // A vertex overlaps the loop if either end of its cross segment is inside it or the segment
    // crosses a loop edge, the last edge wrapping back to the first point.
    if (enclosed(side[0], loop)) {return true;}
    if (enclosed(side[1], loop)) {return true;}
    for (int i = 0; i < loop.size(); i++) {
      Vector2D v0 = loop.get(i);
      Vector2D v1 = loop.get((i+1)%loop.size());
      if (Edge2D.cross(side[0], side[1], v0, v1)) {return true;}
    }
    return false;
  }
  
  
  
  
  
  static boolean is_connected(Vertex v0, Vertex v1) {
    // Same rope with indices at most one apart, so a vertex is also connected to itself.
    if (v0.rope != v1.rope) {return false;}
    if (Math.abs(v0.index - v1.index) <= 1) {return true;}
    return false;
  }
  
  
  
  
  
  /**
   * Returns null when no layer holds v.
   */
  static ArrayList<Vertex> find(ArrayList<ArrayList<Vertex>> layers, Vertex v) {
    for (ArrayList<Vertex> layer : layers) {
      if (layer.contains(v)) {
        return layer;
      }
    }
    return null;
  }
  
  
  
  
  
  static double get_depth(Layer layer, CameraInterface camera) {
    double total = 0;
    for (Vertex v : layer.vertices) {
      // Mean of the vertex depths; layers built in get_layer_groups hold at least one vertex, so
      // the count is never zero there.
      total += get_depth(v.position, camera);
    }
    return total /= layer.vertices.size();
  }
  
  
  
  
  
  static boolean enclosed(ArrayList<Vector2D> inner_loop, ArrayList<Vector2D> outer_loop) {
    // Points that are vertices of the outer loop count as enclosed without the point test; an
    // empty inner loop returns true.
    for (Vector2D p : inner_loop) {
      if (!outer_loop.contains(p)) {
        if (!enclosed(p, outer_loop)) {
          return false;
        }
      }
    }
    return true;
  }
  
  
  /**
   * Inside means within the boundary loop and outside every hole.
   */
  static boolean enclosed(Vector2D p, Area area) {
    if (!enclosed(p, area.boundary_loop)) {
      return false;
    }
    for (ArrayList<Vector2D> hole : area.holes) {
      if (enclosed(p, hole)) {
        return false;
      }
    }
    return true;
  }
  
  
  
  
  static boolean enclosed(Vector2D p, ArrayList<Vector2D> loop) {
    // Signed count of edges crossed at or left of p (a crossing exactly at p.x counts): upward
    // edges add one, downward edges subtract one.
    int count = 0;
    for (int i = 0; i < loop.size(); i++) {
      Vector2D v0 = loop.get(i);
      Vector2D v1 = loop.get((i+1)%loop.size());
      // Half-open: an endpoint on p.y counts for one of its two edges only, and horizontal edges
      // are skipped, so the division below never divides by zero.
      if ((v0.y > p.y) != (v1.y > p.y)) {
        double t = (p.y - v0.y)/(v1.y - v0.y);
        double x = v0.x * (1-t) + v1.x * t;
        if (!(x > p.x)) {
          if (v1.y > v0.y) {
            count++;
          }else{
            count--;
          }
        }
      }
    }
    // Only a net count of -1 means inside. For the square (0,0),(1,0),(1,1),(0,1) and p=(0.5,0.5),
    // the single edge left of p runs from (0,1) down to (0,0), so count is -1 and p is inside; the
    // same square listed in reverse gives +1 and returns false.
    if (count == -1) {
      return true;
    }
    return false;
  }
  
}
