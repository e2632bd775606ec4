/*
 * Represents a point shared between rope simulation and mesh topology. It carries position, normal
 * and radius, plus slots for velocity, force, goal and rest positions. Mesh neighbourhood is
 * reached only through its edges list: faces come from each edge's left and right faces, and the
 * vertex normal is the normalized sum of those face normals.
 */
package teddy;

import java.util.ArrayList;

public class Vertex{
    public Vector3D normal=new Vector3D(1,0,0);
    public Vector3D position=new Vector3D();
    /**
     * Taken from Rope.RADIUS when the vertex is created, so later changes to that static do not
     * reach existing vertices.
     */
    public double radius=Rope.RADIUS;
    public Vector3D original_position;
    public Vector3D goal_position=new Vector3D();
    public int count;

    public Vector3D force=new Vector3D();
    public Vector3D velocity=new Vector3D();
    public Vertex(double x,double y, double z){position=new Vector3D(x,y,z);}
    /**
     * Keeps the given object rather than a copy, so later changes to it move this vertex too.
     */
    public Vertex(Vector3D position){this.position=position;}
    public Vertex(Vertex v){position=new Vector3D(v.position);}

    /**
     * Returns a new vertex holding only the shifted position; edges, radius and other fields keep
     * their defaults.
     */
    static public Vertex translate(Vertex v,Vector3D vec){ return new Vertex(v.position.x+vec.x,v.position.y+vec.y,v.position.z+vec.z);}

    /**
     * Prints only the index, so vertices from different ropes can print alike.
     */
    public String toString(){return ""+index;}
	public ArrayList<Edge> edges=new ArrayList<>();
    public float[] textureCoords=new float[2];
    public Vector2D p;
    public Object layer;
    public Rope rope;
    public int index;
	public boolean fixed;
    boolean freezed=false;
    public Vertex(){}
	/**
	 * Position and rest position are copied, but textureCoords is the same array and the new edge
	 * list holds the same Edge objects; radius, rope and normal are not carried over.
	 */
	public Vertex get_duplicated(){
		Vertex new_vertex=new Vertex();
        new_vertex.position=new Vector3D(position);
        new_vertex.index=index;
        new_vertex.fixed=fixed;
        new_vertex.textureCoords=textureCoords;
        new_vertex.edges.addAll(edges);

        new_vertex.original_position=new Vector3D(original_position);
        return new_vertex;
	}
    /**
     * Yields one edge per adjacent face, the edge of that face returned by get_opposite_edge for
     * this vertex.
     */
    public ArrayList get_surrounding_edges(){
    	ArrayList surrounding_edges=new ArrayList();
    	ArrayList<Face> faces=get_faces();
    	for(int i=0;i<faces.size();i++){
    		Face face=faces.get(i);
    		surrounding_edges.add(face.get_opposite_edge(this));
    	} return surrounding_edges;
    }

    /**
     * One neighbour per edge in edge-list order, so two edges to the same vertex list it twice.
     */
    public ArrayList get_surrounding_vertices(){
        ArrayList vertices=new ArrayList();
        for(int i=0;i<edges.size();i++){
            Edge edge=edges.get(i);
            vertices.add(edge.get_opposite_vertex(this));
        }return vertices;
    }
    public void remove_edge(Edge edge){
        edges.remove(edge);
    }

    /*returns the edge shared with the given vertex, or null if there is none*/
    public Edge get_common_edge(Vertex v){
    	for(int i=0;i<edges.size();i++){
            Edge edge=edges.get(i);
            if(edge.contains(v)){return edge;}
        }
        return null;
    }
	/**
	 * Checks both sides of each edge and skips duplicates, so a face shared by two of this
	 * vertex's edges appears once.
	 */
	public ArrayList<Face> get_faces(){
		ArrayList<Face> faces=new ArrayList<>();
		for(int i=0;i<edges.size();i++){
			Edge edge=edges.get(i);
			if(edge.left_face!=null && !faces.contains(edge.left_face)){faces.add(edge.left_face);}
			if(edge.right_face!=null && !faces.contains(edge.right_face)){faces.add(edge.right_face);}
		}return faces;
	}
    /**
     * Face normals are summed unweighted before normalizing, so each adjacent face counts equally
     * whatever its size.
     */
    void set_normal(){
    	normal=new Vector3D();
    	ArrayList<Face> faces=get_faces();
    	for(Face face:faces){
			normal.add_self(face.normal);
		}
		normal.normalize_self();
    }
}
