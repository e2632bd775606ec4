/*
 * Holds a strand of vertices resampled from a polyline, each tagged with its index, owning rope
 * and radius, plus the rest positions taken at construction. get_duplicated makes an independent
 * copy, and set_indices renumbers the vertices after the list changes. save and load_main share a
 * text format: a header line, then one line with x y z radius for every vertex.
 */
package teddy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Rope{
    public ArrayList<Vertex> vertices=new ArrayList<>();
    /**
     * Wraps the index modulo the size, so with 10 vertices index 12 yields vertex 2; a negative
     * index keeps its sign under % and fails in get.
     */
    public Vertex vertices(int i){return vertices.get(i%vertices.size());}
    public Rope(){}

    public boolean is_rigid=false;
    /**
     * Static and shared by every rope; Vertex also reads it as the default radius of each new
     * vertex.
     */
    public static double RADIUS=0.08;
    public ArrayList<Vector3D> original_positions=new ArrayList<>();
    public Rope(ArrayList _points){
        if(is_rigid){
            RADIUS=0.16;
        }
        // Points are resampled at a spacing of RADIUS, so neighbouring vertices sit about one
        // radius apart.
        _points=GeometryUtility.resample_by_length(_points,RADIUS);
        original_positions=new ArrayList<>();
        vertices=new ArrayList<>();
        for(int i=0;i<_points.size();i++){
            Vector3D p=(Vector3D)_points.get(i);
            Vertex v=new Vertex(p);
            v.index=i;
            v.rope=this;
            v.radius=RADIUS;
            vertices.add(v);
            original_positions.add(new Vector3D(p));
        }
    }
    /**
     * Renumbers vertices by list position and reattaches them to this rope; save calls it so
     * indices match the written order.
     */
    public void set_indices(){
        for(int i=0;i<vertices.size();i++){
            Vertex v=vertices.get(i);
            v.index=i;v.rope=this;
        }
    }
    static boolean is_rigid_toggle=true;
    /**
     * Translates the given point in place by vec; no other vertex is touched.
     */
    public void move_point(Vertex point,Vector3D vec, ArrayList ropes){
        point.position.add_self(vec);
    }
    /**
     * Returns a new vertex at the mean position that is not part of the rope; for an empty rope
     * the factor 1.0/size is infinite.
     */
    public Vertex get_center(){
        Vertex v=new Vertex(0,0,0);
        for(int i=0;i<vertices.size();i++){
            v.position.add_self(vertices(i).position);
        }
        v.position.multiple_self(1.0/vertices.size());
        return v;
    }
    /**
     * Deep-copies positions, fixed flags, radii and rest positions so edits to the copy leave this
     * rope intact; edges and normals are not carried over.
     */
    public Rope get_duplicated(){
        Rope rope=new Rope();
        rope.is_rigid=is_rigid;
        for(Vertex v:vertices){
            Vertex u=new Vertex();
            u.position=new Vector3D(v.position);
            u.fixed=v.fixed;
            u.radius=v.radius;
            u.rope=rope;
            rope.vertices.add(u);
        }
        for(Vector3D v:original_positions){
            Vector3D u=new Vector3D(v);
            rope.original_positions.add(u);
        }
        rope.set_indices();
        return rope;
    }
    /*interface*/
    public void save(BufferedWriter out){
        try{
            /*vertices*/
            set_indices();
            out.write("<vertices>");out.newLine();
            for(int i=0;i<vertices.size();i++){
                Vertex v=vertices.get(i);
                out.write(v.position.x+" "+v.position.y+" "+v.position.z+" "+v.radius+" ");
            }
            out.newLine();
            out.flush();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Reads a rope written by save; rest positions stay empty because the format does not store
     * them.
     */
    public static Rope load(BufferedReader in){
        Rope rope=new Rope();
        rope.load_main(in);
        return rope;
    }
    public void load_main(BufferedReader in){
        try{
            String line;
            /*#vertices*/
            line=in.readLine();
            // The header line is skipped, and all vertex data is expected on the one line after
            // it.
            line=in.readLine();
            StringTokenizer st=new StringTokenizer(line);
            while(st.hasMoreTokens()){
                // Values are read in groups of four; a short group or a bad number throws, and
                // after the catch the rope keeps the vertices parsed before it.
                double x=new Double(st.nextToken()).doubleValue();
                double y=new Double(st.nextToken()).doubleValue();
                double z=new Double(st.nextToken()).doubleValue();
                Vertex v=new Vertex(x,y,z);
                double r=new Double(st.nextToken()).doubleValue();
                v.radius=r;
                v.rope=this;
                vertices.add(v);
            }
            set_indices();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
