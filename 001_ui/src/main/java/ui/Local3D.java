package ui;

/**
 * Opens the files dropped onto the view: a scene file (.txt) is loaded, any other file is taken
 * as an image and meshed.
 */
public class Local3D implements DragAndDropInterface {
  JaliceTeddy target;

  Local3D(JaliceTeddy target) {
    this.target = target;
  }

  public void dropped(String[] filenames) {
    for (String filename : filenames) {
      if (filename.endsWith(".txt")) {
        MyMenuBar.load(filename);
      } else {
        JaliceTeddy.models.add(new TexturedMeshModel(filename, JaliceFrame.scene));
      }
    }
    JaliceTeddy.jaliceFrame.repaint();
  }
}
