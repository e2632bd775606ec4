/*
 * Keeps a triangle mesh as three cross-linked lists: vertices know their edges, edges know their
 * two end vertices and up to two faces, and faces know their three edges. construct_mesh turns a
 * 2D stroke into a flat mesh through Triangle.mesh_generation, sharing one edge between
 * neighbouring triangles, then snapshots positions with register_original_positions. Much of the
 * code needs each element's index to match its list position, so set_indices runs before sorting,
 * duplication and saving. save and load_main use those indices to write and rebuild the links in a
 * four-section text format. boundary_edges caches edges with a missing face and is rebuilt after
 * construction, copying and loading.
 */
package teddy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

import triangle.Triangle;

public class Mesh implements Serializable {
    static final int UNIT_LENGTH = 40;

    public ArrayList<Vertex> vertices;
    public ArrayList<Edge> edges;
    public ArrayList<Face> faces;
    /**
     * Target triangle size handed to Triangle.mesh_generation in construct_mesh.
     */
    public double unit_length;
    /**
     * Edges with fewer than two faces. It is rebuilt only by
     * update_boundary_edges_for_collision_detection, so it does not follow add or remove calls
     * until that runs.
     */
    public ArrayList<Edge> boundary_edges;
    /**
     * The stroke given to construct_mesh, kept as passed; its elements are read as Vector2D.
     */
    public ArrayList original_stroke;

    public Mesh() {
        vertices = new ArrayList<>();
        edges = new ArrayList<>();
        faces = new ArrayList<>();
    }

    /**
     * Makes the current geometry the rest state: each vertex gets a new Vector3D built from its
     * position, every edge's U is reset to identity, and the boundary list is rebuilt.
     */
    public void register_original_positions() {
        set_indices();
        for (Vertex v : vertices) {
            v.original_position = new Vector3D(v.position);
        }
        for (Edge edge : edges) {
            edge.U = Matrix33.GetIdentity();
        }
        update_boundary_edges_for_collision_detection();
    }

    /**
     * An edge counts as boundary when either face slot is null.
     */
    void update_boundary_edges_for_collision_detection() {
        boundary_edges = new ArrayList<>();
        for (Edge edge : edges) {
            if (edge.left_face != null && edge.right_face != null) continue;
            boundary_edges.add(edge);
        }
    }

    public void show_layers() {
        for (Face face : faces) {
            System.out.print(face + " : ");
            for (Face f : face.above_faces)
                System.out.print(" " + f);
            System.out.print(" : ");
            for (Face f : face.below_faces)
                System.out.print(" " + f);
            System.out.println();
        }
    }

    /**
     * Post-order depth-first walk over above_faces: a face is appended only after every face
     * reachable above it, then the list goes through Util.reverse. set_indices must run first
     * because visited is indexed by face.index, and visited also stops recursion on cycles.
     */
    public ArrayList<Face> sort_faces() {
        set_indices();
        boolean[] visited = new boolean[faces.size()];
        ArrayList<Face> sorted_faces = new ArrayList<>();
        for (Face face : faces)
            depth_first_search(face, sorted_faces, visited);
        sorted_faces = Util.reverse(sorted_faces);
        return sorted_faces;
    }

    private void depth_first_search(Face face, ArrayList<Face> sorted_faces, boolean[] visited) {
        if (visited[face.index]) return;
        visited[face.index] = true;

        // Faces above are visited first, so this face lands after them in sorted_faces.
        for (Face above_face : face.above_faces)
            depth_first_search(above_face, sorted_faces, visited);
        sorted_faces.add(face);
    }

    /**
     * Deep copy in two phases. After set_indices, copies of all elements are created in list
     * order; later passes rewire each copy's links by looking up the originals' indices in the new
     * lists, so copy i matches original i. Faces call set_v only once their edges are rewired.
     * unit_length and original_stroke are not carried over.
     */
    public Mesh get_duplicated() {
        Mesh new_mesh = new Mesh();

        set_indices();
        for (int i = 0; i < vertices.size(); i++) {
            Vertex v = vertices(i);
            new_mesh.vertices.add(v.get_duplicated());
        }
        for (int i = 0; i < edges.size(); i++) {
            Edge edge = edges(i);
            new_mesh.edges.add(edge.get_duplicated());
        }
        for (int i = 0; i < faces.size(); i++) {
            Face face = faces(i);
            new_mesh.faces.add(face.get_duplicated());
        }
        for (int i = 0; i < vertices.size(); i++) {
            Vertex v = vertices(i);
            Vertex new_v = new_mesh.vertices(i);
            // The vertex copy gets a fresh edge list pointing at the copied edges.
            new_v.edges = new ArrayList<Edge>();
            for (int j = 0; j < v.edges.size(); j++) {
                Edge edge = v.edges.get(j);
                new_v.edges.add(new_mesh.edges.get(edge.index));
            }
        }
        for (int i = 0; i < edges.size(); i++) {
            Edge edge = edges(i);
            Edge new_edge = new_mesh.edges(i);
            new_edge.start = new_mesh.vertices(edge.start.index);
            new_edge.end = new_mesh.vertices(edge.end.index);
            if (edge.left_face != null) new_edge.left_face = new_mesh.faces(edge.left_face.index);
            if (edge.right_face != null) new_edge.right_face = new_mesh.faces(edge.right_face.index);
        }
        for (int i = 0; i < faces.size(); i++) {
            Face face = faces(i);
            Face new_face = new_mesh.faces(i);
            new_face.edges[0] = new_mesh.edges(face.edges[0].index);
            new_face.edges[1] = new_mesh.edges(face.edges[1].index);
            new_face.edges[2] = new_mesh.edges(face.edges[2].index);
            new_face.set_v();
        }
        new_mesh.set_parameters();
        new_mesh.update_boundary_edges_for_collision_detection();
        return new_mesh;
    }

    /**
     * Builds a flat mesh from a stroke of Vector2D points. The points go to
     * Triangle.mesh_generation as {x,y} arrays, which returns vertex coordinates in result[0] and
     * vertex-index triples in result[1]; every vertex starts at z = 0.
     */
    public void construct_mesh(ArrayList stroke, double unit_length) {

        this.unit_length = unit_length;
        original_stroke = stroke;

        // convert to 2D boundary vertices
        ArrayList boundary_vertices = new ArrayList();
        for (int i = 0; i < stroke.size(); i++) {
            Vector2D v = (Vector2D) stroke.get(i);
            double[] xy = {v.x, v.y};
            boundary_vertices.add(xy);
        }

        // generate mesh
        ArrayList[] result = Triangle.mesh_generation(boundary_vertices, unit_length);
        ArrayList _vertices = result[0];  // 2D double
        ArrayList _faces = result[1];  // 3 ints

        // convert to mesh vertices
        vertices = new ArrayList<Vertex>();
        for (int i = 0; i < _vertices.size(); i++) {
            double[] xy = (double[]) _vertices.get(i);
            vertices.add(new Vertex(xy[0], xy[1], 0.0));
        }

        // convert to mesh faces
        edges = new ArrayList<Edge>();
        // Each triangle's sides come from get_edge in vertex order v0→v1→v2→v0, so a side that
        // get_edge finds already present becomes one Edge shared by both faces.
        for (int i = 0; i < _faces.size(); i++) {
            int[] _face = (int[]) _faces.get(i);
            Vertex v0 = vertices.get(_face[0]);
            Vertex v1 = vertices.get(_face[1]);
            Vertex v2 = vertices.get(_face[2]);
            faces.add(new Face(get_edge(v0, v1), get_edge(v1, v2), get_edge(v2, v0)));
        }
        set_indices();

        // Snapshots the new positions as original ones, resets the edge U matrices and fills
        // boundary_edges.
        register_original_positions();
    }

    /**
     * Returns the edge get_common_edge finds between the two vertices; only when it finds none is
     * a new Edge created and appended to edges.
     */
    Edge get_edge(Vertex v0, Vertex v1) {
        Edge edge = v0.get_common_edge(v1);
        if (edge == null) {
            edge = new Edge(v0, v1);
            edges.add(edge);
        }
        return edge;
    }

    // accessor
    public Vertex vertices(int i) {
        return vertices.get(i);
    }

    public Edge edges(int i) {
        return edges.get(i);
    }

    public Face faces(int i) {
        return faces.get(i);
    }

    /**
     * index is set to the list size after adding, so an element placed at position n-1 gets index
     * n, while set_indices would give it n-1. save, sort_faces and get_duplicated reindex first.
     */
    public void add(Vertex vertex) {
        vertices.add(vertex);
        vertex.index = vertices.size();
    }

    public void add(Edge edge) {
        edges.add(edge);
        edge.index = edges.size();
    }

    public void add(Face face) {
        faces.add(face);
        face.index = faces.size();
    }

    /**
     * Only the list entry goes; the vertex's edges are left as they are.
     */
    public void remove(Vertex vertex) {
        vertices.remove(vertex);
    }

    /**
     * Marks the edge disposed, detaches it from both end vertices and removes any end vertex left
     * with no edges. The edge's faces are not touched; remove(Face) calls this only once an edge
     * has none.
     */
    public void remove(Edge edge) {
        edges.remove(edge);
        edge.disposed = true;
        edge.start.remove_edge(edge);
        if (edge.start.edges.size() == 0) remove(edge.start);
        edge.end.remove_edge(edge);
        if (edge.end.edges.size() == 0) remove(edge.end);
    }

    /**
     * Marks the face disposed and detaches it from each of its three edges. An edge left with no
     * face is removed, which can in turn remove its now-isolated vertices.
     */
    public void remove(Face face) {
        faces.remove(face);
        face.disposed = true;
        for (int i = 0; i < face.edges.length; i++) {
            Edge edge = face.edges[i];
            edge.remove_face(face);
            if (edge.left_face == null && edge.right_face == null) remove(edge);
        }
    }

    /**
     * Reindexes, then has every face recompute its data through set_v.
     */
    public void set_parameters() {
        set_indices();
        for (Face face : faces) face.set_v();
    }

    /**
     * Makes each element's index equal its position in its list.
     */
    public void set_indices() {
        for (int i = 0; i < vertices.size(); i++)
            vertices.get(i).index = i;
        for (int i = 0; i < edges.size(); i++)
            edges.get(i).index = i;
        for (int i = 0; i < faces.size(); i++) {
            faces.get(i).index = i;
        }
    }

    /**
     * Prints one line per edge missing a face, so on a mesh with a border every boundary edge
     * triggers it.
     */
    public void check_edges() {
        for (int i = 0; i < edges.size(); i++) {
            Edge edge = edges.get(i);
            if (edge.left_face == null || edge.right_face == null) {
                System.out.println("edge does not have two polygons");
            }
        }
    }

    public void set_normals() {
        for (Face face : faces)
            face.set_normal();
        for (Vertex v : vertices)
            v.set_normal();
    }

    /**
     * Writes four sections, each a tag line followed by one line of space-separated values: vertex
     * x y z (plus two texture values when with_texture), original positions x y z, start and end
     * vertex indices per edge, and three edge indices per face. Indices are list positions, hence
     * set_indices first. Exceptions are printed and not rethrown, so a failed write can leave
     * partial output.
     */
    public void save(BufferedWriter out, boolean with_texture) {
        try {
            set_indices();
            out.write("<vertices>");
            out.newLine();
            for (int i = 0; i < vertices.size(); i++) {
                Vertex v = vertices.get(i);
                out.write(v.position.x + " " + v.position.y + " " + v.position.z + " ");
                if (with_texture) out.write(v.textureCoords[0] + " " + v.textureCoords[1] + " ");
            }
            out.newLine();
            out.write("<original_positions>");
            out.newLine();
            for (int i = 0; i < vertices.size(); i++) {
                Vertex v = vertices.get(i);
                out.write(v.original_position.x + " " + v.original_position.y + " " + v.original_position.z + " ");
            }
            out.newLine();
            out.write("<edges>");
            out.newLine();
            for (int i = 0; i < edges.size(); i++) {
                Edge edge = edges.get(i);
                out.write(edge.start.index + " " + edge.end.index + " ");
            }
            out.newLine();
            out.write("<faces>");
            out.newLine();
            for (int i = 0; i < faces.size(); i++) {
                Face face = faces.get(i);
                out.write(face.edges[0].index + " " + face.edges[1].index + " " + face.edges[2].index + " ");
            }
            out.newLine();
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a read or parse error the exception is printed and the partly filled mesh is still
     * returned.
     */
    public static Mesh load(BufferedReader in, boolean with_texture) {
        Mesh mesh = new Mesh();
        mesh.load_main(in, with_texture);
        return mesh;
    }

    /**
     * Reads the layout save writes, one data line per section, skipping each tag line without
     * checking it. with_texture must match the flag used when saving, or the groups of 3 or 5
     * tokens misalign. Vertices are read before edges and edges before faces, because each later
     * section refers to the earlier one by index.
     */
    public void load_main(BufferedReader in, boolean with_texture) {
        try {
            String line;
            StringTokenizer st;
            double x, y, z;
            float tx, ty;
            Vertex v;
            Vector3D p;
            Edge edge;
            Face face;
            int i, j, k;

            line = in.readLine();  // <vertices>
            line = in.readLine();  // vertex data
            st = new StringTokenizer(line);
            while (st.hasMoreTokens()) {
                x = new Double(st.nextToken()).doubleValue();
                y = new Double(st.nextToken()).doubleValue();
                z = new Double(st.nextToken()).doubleValue();
                v = new Vertex(x, y, z);
                if (with_texture) {
                    tx = new Float(st.nextToken()).floatValue();
                    ty = new Float(st.nextToken()).floatValue();
                    v.textureCoords = new float[]{tx, ty};
                }
                vertices.add(v);
            }

            line = in.readLine(); // <original_positions>
            line = in.readLine(); // original_position data
            st = new StringTokenizer(line);
            // Original positions are matched to vertices by order, with count walking the list
            // just filled.
            int count = 0;
            while (st.hasMoreTokens()) {
                x = new Double(st.nextToken()).doubleValue();
                y = new Double(st.nextToken()).doubleValue();
                z = new Double(st.nextToken()).doubleValue();
                p = new Vector3D(x, y, z);
                vertices.get(count++).original_position = p;
            }

            line = in.readLine(); // <edges>
            line = in.readLine();  // edge data
            st = new StringTokenizer(line);
            while (st.hasMoreTokens()) {
                i = new Integer(st.nextToken()).intValue();
                j = new Integer(st.nextToken()).intValue();
                edge = new Edge(vertices(i), vertices(j));
                edges.add(edge);
            }

            line = in.readLine();  // <faces>
            line = in.readLine();  // face data
            st = new StringTokenizer(line);
            while (st.hasMoreTokens()) {
                i = new Integer(st.nextToken()).intValue();
                j = new Integer(st.nextToken()).intValue();
                k = new Integer(st.nextToken()).intValue();
                face = new Face(edges(i), edges(j), edges(k));
                faces.add(face);
            }

            // Reindexes and runs set_v on every face, then rebuilds boundary_edges.
            set_parameters();
            update_boundary_edges_for_collision_detection();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // This is only for test
    void print() {
        for (Face face : faces)
            System.out.println("face " + face + " : " + face.edges[0] + " " + face.edges[1] + " " + face.edges[2]);

        for (Edge edge : edges)
            System.out.println("edge " + edge + " : " + edge.start + " " + edge.end + " " + edge.left_face + " " + edge.right_face);
        for (Vertex v : vertices) {
            System.out.print("vertex " + v + " : ");
            for (Edge edge : v.edges) System.out.print(" " + edge);
            System.out.println();
        }
    }

    /**
     * Cross-checks every link in both directions and prints a message for each mismatch instead of
     * throwing. It covers face→edge membership and back-reference, edge→face and edge→vertex
     * membership with the vertex listing the edge, and vertex→edge membership with the edge
     * touching the vertex. It also calls set_v on each face once per edge slot, so face data
     * changes. Each contains is a linear scan, so cost grows quadratically with mesh size.
     */
    public void check_consistency() {
        for (Face face : faces) {
            for (int i = 0; i < 3; i++) {
                Edge edge = face.edges[i];
                if (!edges.contains(edge))
                    System.out.println("missing edge " + face + " " + edge);
                if (edge.left_face != face && edge.right_face != face)
                    System.out.println("broken face-edge " + face + " " + edge + " " + edge.left_face + " " + edge.right_face);
                face.set_v();
            }
        }
        for (Edge edge : edges) {
            if (edge.left_face != null && !faces.contains(edge.left_face))
                System.out.println("missing face " + edge + " " + edge.left_face);
            if (edge.right_face != null && !faces.contains(edge.right_face))
                System.out.println("missing face " + edge + " " + edge.right_face);
            if (!vertices.contains(edge.start))
                System.out.println("missing vertex " + edge + " " + edge.start);
            if (!vertices.contains(edge.end))
                System.out.println("missing vertex " + edge + " " + edge.end);

            if (!edge.start.edges.contains(edge))
                System.out.println("brokedn edge-vertex " + edge + " " + edge.start + " " + edge.start.edges);
            if (!edge.end.edges.contains(edge))
                System.out.println("brokedn edge-vertex " + edge + " " + edge.end + " " + edge.end.edges);
        }
        for (Vertex v : vertices) {
            for (Edge edge : v.edges) {

                if (!edges.contains(edge))
                    System.out.println("missing edge " + v + " " + edge);

                if (edge.start != v && edge.end != v)
                    System.out.println("brokedn vertex-edge " + v + " " + edge.start + " " + edge.end);
            }
        }
    }
}
