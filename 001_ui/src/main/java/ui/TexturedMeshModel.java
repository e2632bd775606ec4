/*
 * Builds a flat, textured mesh from an image file. The filename constructor loads the picture as a
 * texture and traces its outline into a 2D contour, then triangulates that contour, moves each
 * vertex into the world frame and gives it texture coordinates. updateMeshGeometry fills two
 * triangle arrays from the mesh: a front array with reversed winding and negated normals, and a
 * back array with the original winding. Both arrays share modelTextureMap. Once the front array
 * exists, later calls only rewrite positions and normals. save writes a tag line, the texture
 * filename and the mesh, and load_2 reads the filename and the mesh back in that order.
 */
package ui;

import telrorel.Tracer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import scenegraph.Appearance;
import scenegraph.Color;
import scenegraph.Container;
import scenegraph.IndexedTriangleArray;
import scenegraph.TextureMap;
import scenegraph.Vector3;
import scenegraph.Vertex3d;
import scenegraph.Visual;

import teddy.Face;
import teddy.Mesh;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;

public class TexturedMeshModel extends MeshModel {
	/**
	 * One map object is handed to both the front and the back appearance, so giving it an image
	 * once textures both sides.
	 */
	TextureMap modelTextureMap = new TextureMap();

	/**
	 * texture_image must be set before this runs. It is called from the filename constructor, from
	 * load_2, and from setStyle when the map still has no image.
	 */
	public void initialize_texture() {
		modelTextureMap.setImage(texture_image);
		modelTextureMap.setFormat(0);

		modelAppearance.setDiffuseColorMap(modelTextureMap);
		modelAppearance.setOpacity(1.0);
		modelAppearance.setDiffuseColor(WHITE);
	}

	/**
	 * Used by get_duplicated and load_2, which fill mesh and texture_image themselves afterwards.
	 */
	TexturedMeshModel(Container scene) {
		super(scene);
	}

	Image texture_image;

	String texture_filename = "";

	TexturedMeshModel(String filename, Container scene) {
		super(scene);

		//load_texture
		this.texture_filename = filename;
		// Toolkit.getImage may load the picture lazily, so the tracer gets a separate, fully
		// decoded BufferedImage from loadImage just below.
		texture_image = JaliceTeddy.jaliceFrame.getToolkit().getImage(filename);
		initialize_texture();
		
		// loadImage returns null when the file is missing or cannot be decoded.
		Image traced_image =  loadImage(filename);
		Tracer tr = new Tracer(traced_image);
		ArrayList<Vector2D> contour = tr.getContour();


		ArrayList<Vector2D> points2D = screen_coords_to_model_coords(contour);
		// The target edge length follows the contour's sampling. For example, first two points 0.2
		// apart give 0.22. The contour needs at least two points.
		double unit_length =
			Vector2D.distance(points2D.get(0), points2D.get(1))*1.1;
		mesh = new Mesh();
		mesh.construct_mesh(points2D, unit_length);

		for(Vertex v : mesh.vertices){
		    // Each vertex gets z = -0.05 and is then converted from the scene frame into the
		    // worldVehicle frame.
		    Vector3 p = new Vector3(v.position.x, v.position.y, -0.05);
		    v.position = jaliceVector3_to_teddyVector3(JaliceTeddy.jaliceFrame.change_coords(p, JaliceFrame.scene, JaliceTeddy.worldVehicle));
		}
		
		// These are the model-space images of screen corners (0,0) and (512,512); the texture is
		// stretched over the square between them.
		Vector3 v0 = screen_coords_to_model_coords(new Vector2D(0,0));
		Vector3 v1 = screen_coords_to_model_coords(new Vector2D(512, 512));
		
		for(Vertex v : mesh.vertices){
		    System.out.println("v " + v.position.x + " " + v.position.y);
		    // u runs linearly from 0 at v0.x to 1 at v1.x, and v is flipped. For example, x
		    // halfway between v0.x and v1.x gives u = 0.5, and y equal to v0.y gives v = 1.
		    v.textureCoords =
			new float[]{(float)((v.position.x - v0.x) / (v1.x - v0.x)), 1 - (float)((v.position.y - v0.y) / (v1.y - v0.y))};
		}
		update();

	}

	@Override
	Model get_duplicated() {
		// Only the mesh and image are carried over. texture_filename stays "", so saving the copy
		// writes an empty filename line, and its map gets its image on the first setStyle.
		TexturedMeshModel new_model = new TexturedMeshModel(null);
		new_model.mesh = mesh.get_duplicated();
		new_model.texture_image = texture_image;
		return new_model;
	}
	@Override
	public void setStyle() {
		// An empty map means initialize_texture has not run on this instance, as with a duplicate.
		if(modelTextureMap.getImage() == null) { // for load
			initialize_texture();
		}
		modelAppearance.setDiffuseColorMap(modelTextureMap);
		modelAppearance.setShadingStyle(2);
		modelAppearance.setFillingStyle(1);
		modelAppearance.setDiffuseColor(Color.WHITE);
		// In debug mode the front is drawn untextured in black, while the back keeps its texture.
		if (DEBUG) {
			modelAppearance.setDiffuseColorMap(null);
			modelAppearance.setShadingStyle(2);
			modelAppearance.setFillingStyle(0);
			modelAppearance.setDiffuseColor(Color.BLACK);
		}

		backAppearance.setDiffuseColorMap(modelTextureMap);
	}
	
	/**
	 * Returns null rather than throwing when the path is not a regular file, when reading fails,
	 * or when ImageIO finds no reader for the format; the exception is only printed.
	 * setUseCache(false) switches off ImageIO's disk cache for the whole process.
	 */
	public static BufferedImage loadImage(String ref) {
		try {
		   File file = new File(ref);
		   if (!file.isFile()) {
		      throw new IOException("Cannot find: " + ref);
		   }

		   // Set up the image stream.
		   ImageIO.setUseCache(false);
		   BufferedImage bufferedImage = ImageIO.read(file);
		   if (bufferedImage == null) {
		      throw new Exception("BufferedImage null after loadImage()");
		   }

		   return bufferedImage;
		} catch (Exception e) {
		   e.printStackTrace();
		}
		return null;

	     }

	@Override
	public void updateMeshGeometry() {
		// Normals are recomputed before either branch, so both arrays match the current positions.
		mesh.set_normals();
		// update geometry
		Vertex3d[] vertices = modelITA.getVertices();

		// An existing front array means indices and texture coordinates are already in place. Only
		// positions and normals are refreshed, which relies on the vertex count being unchanged.
		if(vertices != null) {
			updateMeshGeometry_update();
			return;
		}

		vertices = new Vertex3d[mesh.vertices.size()];
		int indices[] = new int[mesh.faces.size() * 3];

		for(int i = 0; i < mesh.vertices.size(); i++) {
			Vertex v = mesh.vertices.get(i);

			vertices[i] = new Vertex3d(7);
			vertices[i].position.set(teddyVector3_to_jaliceVector3(v.position));
			vertices[i].normal.set(teddyVector3_to_jaliceVector3(Vector3D.multiply(v.normal, -1)));
			vertices[i].textureCoordinate0.set(v.textureCoords);
		}
		for(int i = 0; i < mesh.faces.size(); i++) {
			Face face = mesh.faces.get(i);
			// v[0] and v[1] are swapped to reverse the winding; this goes with the negated normal
			// above, so the front array faces opposite to the back one.
			indices[i * 3 + 0] = face.v[1].index;
			indices[i * 3 + 1] = face.v[0].index;
			indices[i * 3 + 2] = face.v[2].index;
		}
		
		modelITA.setVertices(vertices);
		modelITA.setIndices(indices);
	
		
		// for back
		vertices = new Vertex3d[mesh.vertices.size()];
		indices = new int[mesh.faces.size() * 3];
		for(int i = 0; i < mesh.vertices.size(); i++) {
			Vertex v = mesh.vertices.get(i);
			vertices[i] = new Vertex3d(7);
			vertices[i].position.set(teddyVector3_to_jaliceVector3(v.position));
			vertices[i].normal.set(teddyVector3_to_jaliceVector3(Vector3D.multiply(v.normal, 1)));
			vertices[i].textureCoordinate0.set(v.textureCoords);
		}
		for(int i = 0; i < mesh.faces.size(); i++) {
			Face face = mesh.faces.get(i);
			indices[i*3 + 0] = face.v[0].index;
			indices[i*3 + 1] = face.v[1].index;
			indices[i*3 + 2] = face.v[2].index;
		}
		
		backITA.setVertices(vertices);
		backITA.setIndices(indices);

		modelVisual.setParent(modelVehicle);
	}

	//some duplication
	public void updateMeshGeometry_update() {
                // Both arrays must already hold at least mesh.vertices.size() vertices. Components
                // are written in place and texture coordinates are left untouched.
                mesh.set_normals();
		// update geometry
		Vertex3d[] vertices = modelITA.getVertices();
		for(int i = 0; i < mesh.vertices.size(); i++) {
			Vertex v = mesh.vertices.get(i);
			vertices[i].position.x = v.position.x;
			vertices[i].position.y = v.position.y;
			vertices[i].position.z = v.position.z;
			vertices[i].normal.x = -v.normal.x;
			vertices[i].normal.y = -v.normal.y;
			vertices[i].normal.z = -v.normal.z;
		}
		modelITA.setVertices(vertices);
		
		vertices = backITA.getVertices();
		for(int i = 0; i < mesh.vertices.size(); i++) {
		  Vertex v = mesh.vertices.get(i);
		  vertices[i].position.x = v.position.x;
		  vertices[i].position.y = v.position.y;
		  vertices[i].position.z = v.position.z;
		  vertices[i].normal.x = v.normal.x;
		  vertices[i].normal.y = v.normal.y;
		  vertices[i].normal.z = v.normal.z;
		}
		backITA.setVertices(vertices);
	}

	@Override
	void set_backside() {
				// Hangs the back visual under modelVehicle with the same white, textured style;
				// because the map is shared, an image set on it later still shows here.
				backVisual = new Visual();
				backVisual.setParent(modelVehicle);
				backITA = new IndexedTriangleArray();
				backVisual.setGeometry(backITA);
				backAppearance = new Appearance();
				backVisual.setFrontFacingAppearance(backAppearance);
				backAppearance.setDiffuseColor(Color.WHITE);
				backAppearance.setFillingStyle(1);
				backAppearance.setShadingStyle(2);
				backAppearance.setDiffuseColorMap(modelTextureMap);
	 }

	@Override
	void save(BufferedWriter out) throws IOException {
		// load_2 starts reading at the filename line, so whoever reads the tag line must consume
		// it first.
		out.write("<texturedmesh>");
		out.newLine();
		out.write(texture_filename);
		out.newLine();
		mesh.save(out,true);
	}

	static TexturedMeshModel load_2(BufferedReader in) {
	    TexturedMeshModel model = new TexturedMeshModel(JaliceTeddy.worldVehicle);
	    System.out.println("hello");
	    try{
		// A failure reading or applying the filename is only printed, and loading goes on to read
		// the mesh from the same reader.
		model.texture_filename = in.readLine();
		model.texture_image = JaliceTeddy.jaliceFrame.getToolkit().getImage(model.texture_filename);
		model.initialize_texture();
	    }catch(Exception e){
		e.printStackTrace();
	    }
	    model.mesh = Mesh.load(in, true);
	    model.update();
	    return model;
	}

	static MeshModel load(BufferedReader reader) {
	    return load_2(reader);
	}
}
