// Stand-in for the scenegraph library's colour, written from the ui package's calls: red, green,
// blue and alpha in 0..1. Not the original library.
package scenegraph;

public class Color {
  public static final Color WHITE = new Color(1, 1, 1);
  public static final Color BLACK = new Color(0, 0, 0);

  public final double r, g, b, a;

  public Color(double r, double g, double b) {
    this(r, g, b, 1);
  }

  public Color(double r, double g, double b, double a) {
    this.r = r;
    this.g = g;
    this.b = b;
    this.a = a;
  }

  /** This colour with r, g, b multiplied by k, clamped to 0..1, as an AWT colour. */
  java.awt.Color toAWT(double k) {
    return new java.awt.Color(clamp(r * k), clamp(g * k), clamp(b * k));
  }

  private static float clamp(double v) {
    return (float) Math.max(0, Math.min(1, v));
  }
}
