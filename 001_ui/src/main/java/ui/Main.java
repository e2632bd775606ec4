package ui;

/**
 * Starts the program. With the argument "experiment" it runs in experiment mode.
 */
public class Main {
  public static JaliceFrame frame;

  public static void main(String[] args) {
    // Experiment.enabled must be set before the menus, buttons and cursors read it.
    if (args.length > 0 && args[0].equals("experiment")) Experiment.enabled = true;
    JaliceTeddy teddy = new JaliceTeddy();
    frame = new JaliceFrame(teddy);
  }
}
