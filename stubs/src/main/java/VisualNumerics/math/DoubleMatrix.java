// Stand-in for the VisualNumerics matrix class that mesh.FlipLayerMesh and rope.FlipLayerRope call:
// only the static members they use, written from those callers. solve hands on to commons-math3.
package VisualNumerics.math;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;

public final class DoubleMatrix {
  /** A pivot below this fraction of the largest entry counts as singular. */
  static final double RELATIVE_SINGULARITY = 1e-14;

  private DoubleMatrix() {}

  public static double[][] multiply(double[][] a, double[][] b) {
    int inner = b.length;
    int cols = inner == 0 ? 0 : b[0].length;
    double[][] c = new double[a.length][cols];
    for (int i = 0; i < a.length; i++) {
      if (a[i].length != inner) throw new IllegalArgumentException("inner dimensions differ");
      for (int k = 0; k < inner; k++) {
        double aik = a[i][k];
        if (aik == 0) continue;
        for (int j = 0; j < cols; j++) c[i][j] += aik * b[k][j];
      }
    }
    return c;
  }

  public static double[] multiply(double[][] a, double[] x) {
    double[] y = new double[a.length];
    for (int i = 0; i < a.length; i++) {
      if (a[i].length != x.length) throw new IllegalArgumentException("inner dimensions differ");
      double s = 0;
      for (int k = 0; k < x.length; k++) s += a[i][k] * x[k];
      y[i] = s;
    }
    return y;
  }

  public static double[][] transpose(double[][] a) {
    int cols = a.length == 0 ? 0 : a[0].length;
    double[][] t = new double[cols][a.length];
    for (int i = 0; i < a.length; i++)
      for (int j = 0; j < cols; j++) t[j][i] = a[i][j];
    return t;
  }

  /**
   * Solves a x = b for square a by LU decomposition. Throws (SingularMatrixException) when a pivot
   * falls below RELATIVE_SINGULARITY times a's largest entry, and on mismatched sizes.
   */
  public static double[] solve(double[][] a, double[] b) {
    if (a.length != b.length) throw new IllegalArgumentException("a and b differ in rows");
    if (a.length == 0) return new double[0];
    double max = 0;
    for (double[] row : a) for (double v : row) max = Math.max(max, Math.abs(v));
    if (!(max > 0) || Double.isInfinite(max)) throw new ArithmeticException("matrix is zero or not finite");
    LUDecomposition lu = new LUDecomposition(new Array2DRowRealMatrix(a, true), max * RELATIVE_SINGULARITY);
    return lu.getSolver().solve(new ArrayRealVector(b, true)).toArray();
  }
}
