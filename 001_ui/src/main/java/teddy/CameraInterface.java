package teddy;

/*** camera data ***/
// maps between local and screen coordinates and gives the view direction
public interface CameraInterface
{
  public Vector2D local_coords_to_screen_coords(Vector3D local_coords);
  public Vector3D screen_coords_to_local_coords(Vector2D screen_coords);
  public Vector3D get_camera_lay(Vector2D screen_coords);
  public boolean front_facing(Vertex v, Vector3D camera_lay);
  public Vector3D get_camera_position();
  /**
   * Converts a screen length to a local length; Visualizer inverts this to scale radii.
   */
  public double screen_coords_to_local_coords(double screen_length);
}
