/*
 * Moves rope vertices for a fixed number of iterations by accumulating forces and integrating
 * them. Each iteration clears the forces, adds collision pushes between vertices of all ropes,
 * adds either a shape-matching pull (rigid ropes) or edge springs (other ropes), adds a constant
 * +z force and a pull toward z=0, then updates velocity and position of non-fixed vertices.
 * Velocity persists across iterations and calls, while force is rebuilt every iteration.
 */
package rope;

import java.util.ArrayList;

import teddy.Rope;
import teddy.ShapeMatch;
import teddy.Vector3D;
import teddy.Vertex;

/**
Iterative relaxation of rope vertices by collision, spring, shape matching and depth forces.
*/
public class RelaxationRope {
  /**
   * When true, only z moves; x and y positions stay put, though their velocities still change.
   */
  public static boolean depth_only = false;
  public static void relax(ArrayList<Rope> ropes, int iterations) {
    ArrayList<Vertex> points= new ArrayList<Vertex>();
    for(int i=0; i<ropes.size(); i++) {
      Rope rope = ropes.get(i);
      points.addAll(rope.vertices);
    }

    for (int k=0; k<iterations; k++) {
      // init
      for (Vertex v : points){
        v.force.x = 0.0;
        v.force.y = 0.0;
        v.force.z = 0.0;

        v.goal_position.x = 0.0;
        v.goal_position.y = 0.0;
        v.goal_position.z = 0.0;
        v.count = 0;
      }

      // handle collisions
      Vector3D p01 = new Vector3D();
      for (int i=0; i<points.size()-1; i++){
        Vertex p0=points.get(i);
        for (int j=i+1; j<points.size(); j++) {
          Vertex p1=points.get(j);
          // Neighbours within one index on the same rope are skipped, so edges are not treated as
          // collisions.
          if (p0.rope == p1.rope && Math.abs(p0.index-p1.index) < 2) {continue;} //Same bend element, do nothing.
          double d = (p0.position.x - p1.position.x) * (p0.position.x - p1.position.x) +
                     (p0.position.y - p1.position.y) * (p0.position.y - p1.position.y) + 
                     (p0.position.z - p1.position.z) * (p0.position.z - p1.position.z);
          // Squared distances are compared first so the square root is only taken for actual
          // overlaps.
          if (d>(p0.radius+p1.radius)*(p0.radius+p1.radius)){continue;} //No collision detected

          d=Math.sqrt(d);//Collision, find distance
          if (d == 0) {continue;} //Coincident, no direction to push along.

          p01.x=p1.position.x - p0.position.x;
          p01.y=p1.position.y - p0.position.y;
          p01.z=p1.position.z - p0.position.z;

          if (!p0.fixed && !p1.fixed) {//both non-fixed, displace equally
            // Each vertex is pushed half the overlap along the line between them: radii 0.1 and
            // 0.1 at distance 0.15 overlap by 0.05, so each moves 0.025 apart. When both are
            // fixed, nothing is added.
            p0.force.add_self( Vector3D.multiply(p01,-0.5*(p0.radius + p1.radius - d) / d) );
            p1.force.add_self( Vector3D.multiply(p01, 0.5*(p0.radius + p1.radius - d) / d) );
          }else if (!p0.fixed && p1.fixed) {//p1 fixed, displace only p0.
            p0.force.add_self( Vector3D.multiply(p01,-1.00*(p0.radius + p1.radius - d) / d) );
          }else if (p0.fixed && !p1.fixed) {//p0 fixed, displace only p1.
            p1.force.add_self( Vector3D.multiply(p01, 1.00*(p0.radius + p1.radius - d) / d) );
          }
        }
      }


      // shape matching constraint
      for (Rope rope : ropes) {
        if (rope.is_rigid) {
          Vector3D[] goal_positions = new Vector3D[rope.vertices.size()];
          int[] count = new int[rope.vertices.size()];
          for (int i=0; i<rope.vertices.size(); i++) {
            goal_positions[i] = new Vector3D();
          }
          int w = rope.vertices.size();
          // w equals the vertex count, so this runs once for a non-empty rope and shape-matches
          // the whole rope against its original positions.
          for (int i=0; i<rope.vertices.size()-(w-1); i++) {
            Vector3D[] x = new Vector3D[w];
            Vector3D[] x0 = new Vector3D[w];
            for (int j=0; j<w; j++) {
              x[j] = rope.vertices(i+j).position;
              x0[j] = rope.original_positions.get(i+j);
            }
            Vector3D[] g = ShapeMatch.shape_match(x, x0);
            for (int j=0; j<w; j++) {
              goal_positions[i+j].add_self(g[j]);
              count[i+j]++;
            }
          }
          for (int i=0; i<rope.vertices.size(); i++) {
            goal_positions[i].multiply(1.0/count[i]);
            if (!rope.vertices(i).fixed) {
              // Force points from the current position toward the goal position.
              rope.vertices(i).force.add_self( new Vector3D(rope.vertices(i).position, goal_positions[i]));
            }
          }
        }else{
          for (int j=0; j<rope.vertices.size()-1; j++){
            Vertex p0=rope.vertices(j);
            Vertex p1=rope.vertices(j+1);
            double d=Vector3D.distance(p0.position, p1.position);

            p01.x=p1.position.x - p0.position.x;
            p01.y=p1.position.y - p0.position.y;
            p01.z=p1.position.z - p0.position.z;

            // The rest length is the larger radius: radii 0.02 and 0.03 at distance 0.04 give rest
            // length 0.03, so each vertex moves 0.005 toward the other.
            double edge_restlength =  Math.max(p0.radius, p1.radius);

            if (!p0.fixed && !p1.fixed) {//both non-fixed, displace equally
              p0.force.add_self( Vector3D.multiply(p01,-0.5*(edge_restlength - d) / d) );
              p1.force.add_self( Vector3D.multiply(p01, 0.5*(edge_restlength - d) / d) );
            }else if (!p0.fixed && p1.fixed) {//p1 fixed, displace only p0.
              p0.force.add_self( Vector3D.multiply(p01,-1.00*(edge_restlength - d) / d) );
            }else if (p0.fixed && !p1.fixed) {//p0 fixed, displace only p1.
              p1.force.add_self( Vector3D.multiply(p01, 1.00*(edge_restlength - d) / d) );
            }
          }
          
          
        }
        
      }
      
      // gravitational force
      {
        // A constant +z force of 0.0001 on every vertex, fixed ones included, though those never
        // move.
        Vector3D gravity = new Vector3D(0, 0, 0.0001);
        for (Rope rope : ropes) {
          for (Vertex v : rope.vertices) {
            v.force.add_self(gravity);
          }
        }
      }
      // push the ropes back all the way back to the z=0 plane.
      {
        for (Rope rope : ropes) {
          for (Vertex v : rope.vertices) {
            if (v.position.z > 0) {
              // Vertices above z=0 are pulled back by half their height, capped at 0.0025: z=0.002
              // gives -0.001, z=0.01 gives -0.0025.
              v.force.add_self( new Vector3D(0, 0, -Math.min(0.0025, v.position.z/2)) );
            }
          }
        }
      }

      // Force is added to velocity, position advances by half the velocity and velocity is then
      // damped by 0.85; fixed vertices keep their velocity and position.
      for (Rope rope : ropes) {
        for (Vertex v:rope.vertices) {
          if (!v.fixed) {
            v.velocity.x+=v.force.x;
            v.velocity.y+=v.force.y;
            v.velocity.z+=v.force.z;
            if (!depth_only) {
              v.position.x+=0.5*v.velocity.x;
              v.position.y+=0.5*v.velocity.y;
            }
            v.position.z+=0.5*v.velocity.z;
            v.velocity.x*=0.85;
            v.velocity.y*=0.85;
            v.velocity.z*=0.85;
          }
        }
      }
    }
  }
}
