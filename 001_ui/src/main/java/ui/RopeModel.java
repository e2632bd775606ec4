/*
 * Wraps a teddy Rope as a scene model and shows it either as a chain of balls or as a tube mesh
 * under the model's vehicle. A rope comes from a screen stroke mapped into world-vehicle
 * coordinates, or it starts empty and is filled in by load, get_duplicated or the rope tool.
 * update runs updateMeshGeometry under the frame lock, keeping one Ball per vertex and switching
 * display by JaliceTeddy.show_tube. save and load handle the "<rope>" section read by the menu
 * bar's loader, and interpolate blends vertex positions between two rope states.
 */
package ui;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;

import scenegraph.Color;
import scenegraph.Container;
import scenegraph.Transformable;
import scenegraph.Vector3;

import teddy.GeometryUtility;
import teddy.Rope;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;

public class RopeModel extends Model{
    Rope rope;
    RopeModel(Container scene){
        super(scene);
    }
    RopeModel(ArrayList stroke,Container scene){
        super(scene);
        stroke = GeometryUtility.convert_Points_to_Vertex2Ds(stroke);
        ArrayList points2D = screen_coords_to_model_coords(stroke);
        ArrayList points = new ArrayList();
        for(int i=0;i<points2D.size();i++){
            Vector2D p = (Vector2D)points2D.get(i);
            Vector3 v = new Vector3(p.x,p.y,0.0);
            // Each 2D model-coordinate point is placed at z=0, then converted from the scene frame
            // to the world vehicle's frame before it is stored as a teddy vector.
            v = JaliceTeddy.jaliceFrame.change_coords(v,JaliceFrame.scene, JaliceTeddy.worldVehicle);
            points.add(jaliceVector3_to_teddyVector3(v));
        }
        rope = new Rope(points);        
        // Rigid ropes are drawn with a light grey body colour.
        if(rope.is_rigid){
        	BODY_COLOR = new Color(200.0/255.0,200.0/255.0,200.0/255.0,1.0);
        }
        update();
    }
    Model get_duplicated(){
        // The copy is made with a null scene, and only the rope is duplicated. No update is run,
        // so the copy has no geometry yet.
        RopeModel new_model = new RopeModel(null);
        new_model.rope = rope.get_duplicated();
        return new_model;
    }
    public void update(){
        // Any Exception thrown while rebuilding is printed and swallowed, so unlock is still
        // reached.
        JaliceTeddy.jaliceFrame.lock();
        try{
            updateMeshGeometry();
            setStyle();
        }
        catch(Exception e){ 
        	System.out.println(""+e); 
        	e.printStackTrace();
        }
        JaliceTeddy.jaliceFrame.unlock();
    }
    public void updateMeshGeometry(){
        // The first call creates ballVehicle and one ball per vertex. Later calls only append
        // balls for vertices added since, for example while the rope tool extends a rope, and no
        // ball is ever removed.
        if(balls == null){
            ballVehicle = new Transformable();
            ballVehicle.setParent(modelVehicle);
            balls = new ArrayList();
            for(int i=0;i<rope.vertices.size();i++){
                Vertex vertex = rope.vertices(i);
                Vector3 p = teddyVertex_to_jaliceVector3(vertex);
                Ball ball = new Ball(p,vertex.radius);
                ball.addToScenegraph(ballVehicle);
                balls.add(ball);
            }
        }
        if(balls.size() < rope.vertices.size()){
            for(int i=balls.size();i<rope.vertices.size();i++){
                Vertex vertex = rope.vertices(i);
                Vector3 p = teddyVertex_to_jaliceVector3(vertex);
                Ball ball = new Ball(p,vertex.radius);
                ball.addToScenegraph(ballVehicle);
                balls.add(ball);
            }
        }
        // Assumes the rope still has at least as many vertices as there are balls.
        for(int i=0;i<balls.size();i++){
            Vertex vertex = rope.vertices(i);
            Ball ball = balls.get(i);          
            Vector3 p = teddyVertex_to_jaliceVector3(vertex);
            ball.ballVehicle.setPosition(p,ballVehicle);
            // update color
            if(vertex.fixed){
                ball.ballAppearance.setDiffuseColor(Ball.COLOR_FIXED);
            }
            else{
                ball.ballAppearance.setDiffuseColor(Ball.COLOR_DEFAULT);
            }
        }
        // The balls are attached only while the tube is hidden, so only one of the two forms shows
        // at a time.
        if(JaliceTeddy.show_tube)ballVehicle.setParent(null);
        else ballVehicle.setParent(modelVehicle);
        
        if(JaliceTeddy.show_tube){ 
        	ArrayList points = new ArrayList();
        	for(int i=0;i<rope.vertices.size();i++){
        	    points.add(teddyVertex_to_jaliceVector3(rope.vertices(i)));
    	    }
        	// The count is what an existing tube over n points would have. When it matches, the
        	// tube arrays are updated in place; otherwise they are rebuilt. For example, n=3 and
        	// steps=8 gives 2*16 + 1*16 + 2 = 50. The first vertex's radius is used for the whole
        	// tube.
        	if(modelITA.getVertexCount() == (points.size()-1)*Tube.steps*2 + (points.size()-2)*Tube.steps*2 + 2){
        		Tube.updateTubeITA(points,rope.vertices(0).radius, modelITA);
        	}
        	else{
                Tube.setTubeITA(points,rope.vertices(0).radius, modelITA); 
        	}
        	modelVisual.setParent(modelVehicle);
        }
        else modelVisual.setParent(null);
    }
    void save(BufferedWriter out) throws IOException{
        // The tag line must come first, because MyMenuBar.load picks RopeModel.load by matching
        // it.
        out.write("<rope>");
        out.newLine();
		rope.save(out);
    }
    static RopeModel load(BufferedReader in){
        // Loaded ropes are always attached to the world vehicle.
        RopeModel model = new RopeModel(JaliceTeddy.worldVehicle);
        model.rope = Rope.load(in);           
        model.update();
        return model;
    }
    /**
     * Both models must be RopeModels whose ropes have at least as many vertices as this one,
     * because vertices are paired by index.
     */
    void interpolate(Model prev_model,Model next_model, double t){
        Rope prev_rope = ((RopeModel)prev_model).rope;
        Rope next_rope = ((RopeModel)next_model).rope;
        for(int i=0;i<rope.vertices.size();i++){
            Vertex v = rope.vertices(i);                
            Vertex prev_v = prev_rope.vertices(i);
            Vertex next_v = next_rope.vertices(i);                                
            // easing exponent depends on the vertex's x position before the animation
            double t2 = Math.pow(t,Math.max(0.1,Math.min(1.9,1.0+prev_v.position.x)));
            // With a previous x of 0.5 the exponent is 1.5, so at t=0.5 the blend weight is about
            // 0.354. At x ≤ -0.9 the exponent clamps to 0.1, and at x ≥ 0.9 it clamps to 1.9.
            v.position = Vector3D.interpolate(prev_v.position,next_v.position,t2);
       }
    }
}
