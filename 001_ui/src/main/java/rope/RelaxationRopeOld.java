/*
 * Moves ropes made of vertices with radii toward a relaxed state, one pass at a time. Each pass
 * zeroes every vertex force and adds pushes between overlapping vertices that are not rope
 * neighbours. It then adds goal-position pulls for rigid ropes and spring forces along each edge,
 * and finally moves each non-fixed vertex by half its summed force. Forces are kept on the
 * vertices and applied only after every contribution has been summed.
 */
package rope;

import java.util.ArrayList;

import teddy.Rope;
import teddy.ShapeMatch;
import teddy.Vector3D;
import teddy.Vertex;

public class RelaxationRopeOld
{
  /**
   * A count of zero or less leaves the ropes unchanged.
   */
  public static void relax(ArrayList<Rope> ropes, int count){
    for(int i=0;i<count;i++){
      relax(ropes);
    }
  }
  
  public static void relax(ArrayList<Rope> ropes){
    ArrayList<Vertex> points = new ArrayList<Vertex>();
    // reset force
    for(int i=0;i<ropes.size();i++){
      Rope rope = ropes.get(i);
      for(int j=0;j<rope.vertices.size();j++){
        points.add(rope.vertices(j));
        rope.vertices(j).force.x = 0;
        rope.vertices(j).force.y = 0;
        rope.vertices(j).force.z = 0;
      }
    }
    {
      Vector3D p01 = new Vector3D();
      // get forces from collisions
      for(int i=0;i<points.size()-1;i++){
        Vertex p0 = points.get(i);
        for(int j=i+1;j<points.size();j++){
          Vertex p1 = points.get(j);
          // check if the two points is on the same rope
          if(p0.rope != p1.rope || Math.abs(p0.index - p1.index) >= 2){
            // if they are not on the same rope
            // or if they are not neighboring each other
            double d = (p0.position.x-p1.position.x)*(p0.position.x-p1.position.x)
                      +(p0.position.y-p1.position.y)*(p0.position.y-p1.position.y)
                      +(p0.position.z-p1.position.z)*(p0.position.z-p1.position.z);
            // Comparing squared distances skips pairs that do not overlap without taking a square
            // root.
            if(d>(p0.radius+p1.radius)*(p0.radius+p1.radius)){
              continue;
            }
            d = Math.sqrt(d);
            p01.x = p1.position.x - p0.position.x;
            p01.y = p1.position.y - p0.position.y;
            p01.z = p1.position.z - p0.position.z;
            // The overlap r0+r1-d goes wholly to a free vertex that faces a fixed one, half to
            // each of two free vertices, and to neither when both are fixed. Radii of 1 and 1 at
            // distance 1.5 push each free vertex 0.25 away from the other.
            if(p0.fixed || p1.fixed){
              if(!p0.fixed && p1.fixed){
                p0.force.add_self(
                  Vector3D.multiply(
                    p01,
                    -1.0 * (p0.radius + p1.radius - d)/d
                  )
                );
              }
              else if(p0.fixed && !p1.fixed){
                p1.force.add_self(
                  Vector3D.multiply(
                    p01,
                    1.0 * (p0.radius + p1.radius - d)/d
                  )
                );
              }
            }
            else{
              // !p0.fixed && !p1.fixed
              p0.force.add_self(
                Vector3D.multiply(
                  p01,
                  -0.5 * (p0.radius + p1.radius - d)/d
                )
              );
              p1.force.add_self(
                Vector3D.multiply(
                  p01,
                  0.5 * (p0.radius + p1.radius - d)/d
                )
              );
            }
          }
        }
      }
    }
    // get forces from edges
    for(Rope rope:ropes){
      // rigid force (shape matching)
      if(rope.is_rigid){
        Vector3D[] goal_positions = new Vector3D[rope.vertices.size()];
        int[] count = new int[rope.vertices.size()];
        for(int i=0;i<rope.vertices.size();i++){
          goal_positions[i] = new Vector3D();
        }
        // Since w equals the vertex count, the window spans the whole rope, so the loop below runs
        // once for a non-empty rope and every count ends at 1.
        int w = rope.vertices.size();
        // calculate the goal positions
        for(int i=0;i<rope.vertices.size()-(w-1);i++){
          Vector3D[] x = new Vector3D[w];
          Vector3D[] x0 = new Vector3D[w];
          for(int j=0;j<w;j++){
            x[j] = rope.vertices(i+j).position;
            x0[j] = rope.original_positions.get(i+j);
          }
          // shape_match receives the current positions x and the rest positions x0, and returns
          // one goal position per vertex.
          Vector3D[] g = ShapeMatch.shape_match(x, x0);
          for(int j=0;j<w;j++){
            goal_positions[i+j].add_self(g[j]);
            count[i+j]++;
          }
        }
        // average out goal positions and add force
        for(int i=0;i<rope.vertices.size();i++){
          goal_positions[i].multiply(1.0/count[i]);
          if(!rope.vertices(i).fixed){
            // A free vertex gets the full vector from its position to its goal, and a fixed vertex
            // gets no rigid force.
            rope.vertices(i).force.add_self(new Vector3D(rope.vertices(i).position, goal_positions[i]));
          }
        }
      }
      
      for(int j=0;j<rope.vertices.size()-1;j++){
        Vertex p0 = rope.vertices(j);
        Vertex p1 = rope.vertices(j+1);
        double d = Vector3D.distance(p0.position, p1.position);
        Vector3D p01 = new Vector3D();
        p01.x = p1.position.x - p0.position.x;
        p01.y = p1.position.y - p0.position.y;
        p01.z = p1.position.z - p0.position.z;
        // The rest length is the larger of the two radii. Two free vertices 3 apart with rest
        // length 1 get the factor -0.5*(1-3)/3 = 1/3, a pull of length 1 each toward the other,
        // while an edge that is too short pushes its ends apart.
        double edge_restlength = Math.max(p0.radius, p1.radius);
        if(p0.fixed || p1.fixed){
          if(!p0.fixed && p1.fixed){
            p0.force.add_self(
              Vector3D.multiply(
                p01,
                -1.0 * (edge_restlength - d) / d
              )
            );
          }
          else if(p0.fixed && !p1.fixed){
            p1.force.add_self(
              Vector3D.multiply(
                p01,
                1.0 * (edge_restlength - d) / d
              )
            );
          }
        }
        else{
          // !p0.fixed && !p1.fixed
          p0.force.add_self(
            Vector3D.multiply(
              p01,
              -0.5 * (edge_restlength - d) / d
            )
          );
          p1.force.add_self(
            Vector3D.multiply(
              p01,
              0.5 * (edge_restlength - d) / d
            )
          );
        }
      }
    }
    // apply all !fixed forces
    double relax_param = 0.5;
    // Every force is built from positions taken before any vertex moves, so the result does not
    // depend on rope order. In the edge example above, each end moves 0.5 and the gap shrinks by 1
    // per pass.
    for(int i=0;i<points.size();i++){
      Vertex p = points.get(i);
      if(!p.fixed){
        p.position.add_self(Vector3D.multiply(p.force, relax_param));
      }
    }
  }
}
