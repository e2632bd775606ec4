/*
 * Top-level AWT window that builds a lit scene, an orthographic camera on its own transformable,
 * and a renderer whose canvas fills the centre. It hands mouse, key, drag-and-drop, menu and
 * button input to a JaliceTeddy target. Setup runs in windowOpened in a fixed order: scene graph
 * and camera, then renderer, then, unless is_second, the user interface and target.init. After
 * each render the target paints its overlay and then ticks. The remaining methods convert points
 * between screen, camera and scene frames.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import scenegraph.AmbientLight;
import scenegraph.Background;
import scenegraph.Camera;
import scenegraph.Color;
import scenegraph.DirectionalLight;
import scenegraph.OrthographicCamera;
import scenegraph.ReferenceFrame;
import scenegraph.RenderTarget;
import scenegraph.Renderer;
import scenegraph.RendererListener;
import scenegraph.Scene;
import scenegraph.TextureMap;
import scenegraph.Transformable;
import scenegraph.Vector3;
import scenegraph.Visual;

import teddy.Vertex;

public class JaliceFrame extends java.awt.Frame implements java.awt.event.WindowListener,
                                                           RendererListener,
                                                           java.awt.event.ComponentListener{

  public static final Color SUN_COLOR = new Color(0xc8/255.,0xc8/255.,0xc8/255.);
  public static final Color AMBIENT_COLOR  = new Color(0x4a/255.,0x4a/255.,0x4a/255.);
  public static final Color BODY_COLOR = Color.WHITE;
  public static final Color WIREFRAME_COLOR = Color.BLACK;
  public static final Color ACTIVE_COLOR = Color.WHITE;
  public static final Color BACKGROUND_COLOR = new Color(1.0, 1.0, 1.0);


  RenderTarget         renderTarget;
  public MouseListener      mouseListener;
  public MouseMotionListener mouseMotionListener;

  public JaliceTeddy target;

    //================ Constructor ================
  boolean is_second=false;
  public JaliceFrame(JaliceTeddy target) {
      this.target=target;

      // The constructor publishes itself through the static JaliceTeddy.jaliceFrame, which Ground
      // uses to reach cameraVehicle and scene. Listeners are added before show() so that
      // windowOpened reaches this frame.
      JaliceTeddy.jaliceFrame=this;
      first_frame=this;
      setTitle("Apparent Layers (Copyright (c) Alex Sample and Jordan Example 2010)");
      addWindowListener(this);
      addComponentListener(this);
      setLayout(new BorderLayout());
      setSize(new Dimension(660, 600));
      show();
  }

  JaliceFrame(){
  }


  public Color pickedColor = null;
  public Visual pickedVisual = null;

  public double prevTime = System.currentTimeMillis();
  
  AmbientLight ambientLight;
  DirectionalLight sunLight;

  //=============== initSceneGraph =============== 

  public static Scene scene;
  public Transformable cameraVehicle;

  public Visual groundVisual;
  static JaliceFrame first_frame;
  
    // Contruct scene graph and create the camera. 
   public Camera initSceneGraph() {
        // create a scene, and background
        if(scene==null){
          // scene is static, so all frames share it, and only the first call builds the background
          // and lights. When the scene already exists, ambientLight and sunLight stay null in that
          // frame, but a new camera vehicle is still created on every call.
          scene               = new Scene();
          Background background  = new Background();
          background.setColor(BACKGROUND_COLOR);
          scene.setBackground(background);
            
          // construct the Light
          // Construct the Ambient Light
          ambientLight = new AmbientLight();
          ambientLight.setParent(scene);
          ambientLight.setColor(AMBIENT_COLOR);
            
          // Construct the Sun Light
          Transformable sunVehicle = new Transformable();
          sunVehicle.setParent(scene);
          sunLight = new DirectionalLight();
          sunLight.setColor(SUN_COLOR);
          sunLight.setParent(sunVehicle);
          sunVehicle.setOrientation(new javax.vecmath.Vector3d(-1,-1,3), new javax.vecmath.Vector3d(0,1,0), null);
        }
        
        // create the camera
        cameraVehicle = new Transformable();
        cameraVehicle.setParent(scene);

        OrthographicCamera camera = new OrthographicCamera();
        camera.setParent(cameraVehicle);
        reset_camera_position();
        return camera;
    }
    
  public void reset_camera_position(){
      // Places the camera at (0,0,-4) facing +Z with Y up, that is, toward the scene origin.
      cameraVehicle.setPosition(new javax.vecmath.Vector3d(0.0, 0.0, -4.0), null);
      cameraVehicle.setOrientation(new javax.vecmath.Vector3d(0.0, 0.0, 1.0), new javax.vecmath.Vector3d(0.0,1.0,0.0), scene);  
  }

    public void componentHidden(java.awt.event.ComponentEvent e){}
    public void componentMoved (java.awt.event.ComponentEvent e){}
    public void componentShown (java.awt.event.ComponentEvent e){}

  public void componentResized(java.awt.event.ComponentEvent e){
    set_camera_parameters();
  }

  public double scale = 1;
  public Camera camera;
  Renderer renderer;

  /**
   * Only the second and fourth plane values come from scale, giving vertical bounds from -scale to
   * scale. Before windowOpened, camera is null, so the instanceof test turns resize events into a
   * no-op.
   */
  public void set_camera_parameters(){
        if(camera instanceof OrthographicCamera){
            ((OrthographicCamera)camera).
              setPlane(Double.NaN, -scale, Double.NaN, scale);
        }
                                                       
  }

    public void windowActivated  (java.awt.event.WindowEvent windowEvent){}
    public void windowClosed     (java.awt.event.WindowEvent windowEvent){}
    public void windowClosing    (java.awt.event.WindowEvent windowEvent){
      // Closing the window ends the whole JVM, not just this frame.
      System.exit(0);
    }
    public void windowDeactivated(java.awt.event.WindowEvent windowEvent){}
    public void windowDeiconified(java.awt.event.WindowEvent windowEvent){}
    public void windowIconified  (java.awt.event.WindowEvent windowEvent){}
    public void windowOpened     (java.awt.event.WindowEvent windowEvent){
        // The order matters: initRenderer adds this camera to the render target,
        // add_user_interface attaches listeners to the awtComponent that initRenderer creates, and
        // repaint goes through the renderer.
        camera = initSceneGraph();  // Step 1: create a scene graph and camera
        initRenderer(camera);       // Step 2: create the renderer and set the camera

        if( ! is_second){  
          add_user_interface();
          target.init();
        }

      repaint();
    }
        
    //========== Access functions ==========
    public javax.vecmath.Vector3d getCameraPosition(ReferenceFrame reference){
      return cameraVehicle.getPosition(reference);
    }
    public Vector3 getCameraDirection(ReferenceFrame reference){
       javax.vecmath.Matrix3d axes = cameraVehicle.getAxes(reference);
       // Returns the third column of the axes matrix, which is the vehicle's local z axis
       // expressed in reference.
       return new Vector3(axes.m02, axes.m12, axes.m22);
    }

// Implementation of scenegraph.RendererListener interface


  public void rendered(Graphics g) {
    // The overlay is drawn before the graphics are disposed, and tick runs only after they are
    // released.
    target.paintOverlay(g);
    
    g.dispose();
    
    target.tick();
    
  }

  public void repaintOverlay(){
    Graphics g = renderTarget.getAWTComponent().getGraphics();
    paint(g);
    g.dispose();
  }


  @Override
    public void repaint(){
    // Delegates to the renderer, so it needs initRenderer to have run first.
    renderer.repaint();
  }

  public void lock(){
  }

  public void unlock(){
  }

  
  //================ initRenderer ================

     // Construct the renderer. Step 2. 
  public void initRenderer(Camera newCamera) {
    // construct a renderer
    renderer = new Renderer();

    // Create the render target
    renderTarget=renderer.createRenderTarget();
      // invalidate and doLayout give the canvas its bounds now, rather than at a later layout
      // pass.
      awtComponent= renderTarget.getAWTComponent();
      add("Center", awtComponent);
      invalidate();
      doLayout();
    
    renderTarget.addCamera(newCamera);

    // Add a renderer listener to the renderer
    renderTarget.addRendererListener(this);
  }

  public void add_user_interface(){
  // Add a MouseListener to the canvas
   awtComponent.addMouseListener(target);
  
   // The target also receives motion and key events from the canvas, so all input goes straight to
   // JaliceTeddy.
   awtComponent.addMouseMotionListener(target);

  awtComponent.addKeyListener(target);

  DragAndDrop.enable_drag_and_drop(awtComponent, new Local3D(target));
  setMenuBar(new MyMenuBar(target));

  Buttons buttons=new Buttons(target); 
  add("South",buttons);
  
  invalidate();
  doLayout();
  buttons.doLayout();
  }

  public java.awt.Component awtComponent=null;



  public TextureMap loadTextureMap(String dirname){
    java.awt.Toolkit toolkit = getToolkit();
    // Reads texture.jpg from dirname. The MediaTracker blocks until the image loads or fails, and
    // an interrupt only ends the wait early.
    java.awt.Image tex_image = toolkit.getImage(new java.io.File(dirname, "texture.jpg").getPath());
    // wait until the image is loaded or has failed to load
    java.awt.MediaTracker tracker = new java.awt.MediaTracker(this);
    tracker.addImage(tex_image, 0);
    try { tracker.waitForID(0); } catch (InterruptedException e) { }
    TextureMap textureMap=new TextureMap();
    textureMap.setImage(tex_image);
    return textureMap;
  }


  // Pick a visual
  public VisualPickInfo visualPick(Visual visual, int x, int y){
    return null;
  }


  public Vertex jaliceVector3_to_teddyVertex( javax.vecmath.Vector3d v){
    // Swaps y and z: (1,2,3) becomes Vertex(1,3,2).
    return new Vertex(v.x, v.z, v.y);
  }


  public Vector3 local_coords_to_screen_coords(javax.vecmath.Vector3d localPt, ReferenceFrame targetVehicle){
    // The point goes from the local frame to the camera vehicle's frame, then to the viewport
    // through the render target.
    javax.vecmath.Vector3d cameraPt = targetVehicle.transformTo (localPt, cameraVehicle);

    // Transform postion into viewport coordinate
    return new Vector3(renderTarget.transformFromCameraToViewport(cameraPt, camera));
  }

  public javax.vecmath.Vector3d scene_coords_to_screen_coords(javax.vecmath.Vector3d localPt){
    return local_coords_to_screen_coords(localPt, scene);
  }

  public Vector3 screen_coords_to_scene_coords(java.awt.Point p){
    return new Vector3(screen_coords_to_local_coords(p.x, p.y, scene));
  }


  public Vector3 screen_coords_to_local_coords(java.awt.Point p, ReferenceFrame reference){
    return new Vector3(screen_coords_to_local_coords(p.x, p.y, reference));
  }

  public Vector3 screen_coords_to_local_coords(double x, double y, ReferenceFrame reference){

    // A null reference means the scene frame. The viewport depth is fixed at 0.97, so the result
    // is one point on the view line through (x,y); callers subtract the camera position to get a
    // direction.
    if(reference == null) reference = scene;
    javax.vecmath.Vector3d viewportPt = new javax.vecmath.Vector3d(x, y, 0.97);
    javax.vecmath.Vector3d cameraPt = new javax.vecmath.Vector3d(renderTarget.transformFromViewportToCamera(viewportPt, camera));
    Vector3 localPt = new Vector3(cameraVehicle.transformTo(cameraPt, reference));
    return localPt;
  }

  public javax.vecmath.Vector3d screen_coords_to_local_coords(javax.vecmath.Vector3d viewportPt, ReferenceFrame reference){
    if(reference == null) reference = scene;
    // Unlike the overload above, the viewport depth comes from the caller's viewportPt.z.
    javax.vecmath.Vector3d cameraPt = new javax.vecmath.Vector3d(renderTarget.transformFromViewportToCamera(viewportPt, camera));
    return cameraVehicle.transformTo(cameraPt, reference);
  }

  public Vector3 change_coords(javax.vecmath.Vector3d v, ReferenceFrame current, ReferenceFrame target){
    // A temporary transformable under the scene is set to v in current, read back in target, then
    // detached so that it does not stay in the scene.
    Transformable dammy = new Transformable();
    dammy.setParent(scene);
    dammy.setPosition(v, current);
    javax.vecmath.Vector3d w = dammy.getPosition(target);
    dammy.setParent(null);
    return new Vector3(w);
  }


}
