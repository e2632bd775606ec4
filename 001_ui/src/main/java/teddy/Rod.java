/*
 * Models a strand as a chain of vertices resampled at a fixed spacing, and keeps a copy of the
 * starting positions as its rest shape. relax runs shape matching over each window of three
 * consecutive points. It averages the goals each point gets from the windows that cover it, then
 * moves each point partway toward that average.
 */
package teddy;

import java.util.ArrayList;

public class Rod{
    public static double RADIUS=0.08;
    /**
     * Copied from RADIUS once when the class initializes, so later changes to RADIUS do not change
     * the spacing.
     */
    public static double edge_restlength=RADIUS;
    public ArrayList<Vertex> points;
    public ArrayList<Vector3D> original_positions;
    public Vertex points(int i){
        return points.get(i);
    }
    public Rod(ArrayList _points){
        // Resampling happens first, so vertex count and indices come from the resampled points,
        // not the caller's list.
        _points=GeometryUtility.resample_by_length(_points,edge_restlength);

        points=new ArrayList<>();
        original_positions=new ArrayList<>();
        for(int i=0;i<_points.size();i++){
            Vector3D p=(Vector3D)_points.get(i);
            Vertex v=new Vertex(p);
            v.index=i;
            points.add(v);
            // Rest positions are separate copies, so moving a vertex never alters the rest shape
            // that relax matches against.
            original_positions.add(new Vector3D(p));
        }
    }
    public void relax(){
        Vector3D[] goal_positions=new Vector3D[points.size()];
        int[] count=new int[points.size()];
        int w=3;
        for(int i=0;i<points.size();i++){
            goal_positions[i]=new Vector3D();
        }
        // All goals are gathered before any point moves, so every window sees the positions from
        // before this pass; with fewer than three points no window runs and count stays 0.
        for(int i=0;i<points.size()-(w-1);i++){
            Vector3D[] x=new Vector3D[w];
            Vector3D[] x0=new Vector3D[w];
            for(int j=0;j<w;j++){
                x[j]=points(i+j).position;
                x0[j]=original_positions.get(i+j);
            }
            Vector3D[] g=ShapeMatch.shape_match(x,x0);
            for(int j=0;j<w;j++){
                goal_positions[i+j].add_self(g[j]);
                count[i+j]++;
            }
        }
        // Points are covered by different numbers of windows; with five points the counts are 1,
        // 2, 3, 2, 1, and dividing by them turns the sums into averages.
        for(int i=0;i<points.size();i++){
            goal_positions[i].multiply(1.0/count[i]);
            // The goal is blended with the current position at factor 0.5, and the result is
            // written into the existing position object through warp.
            points(i).position.warp(Vector3D.interpolate(points(i).position,goal_positions[i],0.5));
        }
    }
}
