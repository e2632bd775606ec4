package ui;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * A tool gets the view's mouse events while it is active and paints over the rendered scene.
 */
public abstract class Tool {
  JaliceTeddy jaliceTeddy;
  JaliceFrame jaliceFrame;

  Tool(JaliceTeddy jaliceTeddy) {
    this.jaliceTeddy = jaliceTeddy;
    this.jaliceFrame = JaliceTeddy.jaliceFrame;
  }

  public abstract void paint(Graphics g);
  public abstract void mousePressed(MouseEvent mouseEvent);
  public abstract void mouseDragged(MouseEvent mouseEvent);
  public abstract void mouseReleased(MouseEvent mouseEvent);
  public abstract void mouseMoved(MouseEvent mouseEvent);
  public abstract void view_changed();
  public abstract void cancel_ongoing_operation();
}
