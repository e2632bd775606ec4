// Stand-in for the VisualNumerics matrix class that mesh.FlipLayerMesh and rope.FlipLayerRope call:
// only the static members they use, written from those callers, handing on to commons-math3.
package VisualNumerics.math;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;

public final class DoubleMatrix {
  /** A pivot below this fraction of the largest entry counts as singular. */
  static final double RELATIVE_SINGULARITY = 1e-14;

  private DoubleMatrix() {}

  public static double[][] multiply(double[][] a, double[][] b) {
    return new Array2DRowRealMatrix(a, false).multiply(new Array2DRowRealMatrix(b, false)).getData();
  }

  public static double[] multiply(double[][] a, double[] x) {
    return new Array2DRowRealMatrix(a, false).operate(x);
  }

  public static double[][] transpose(double[][] a) {
    return new Array2DRowRealMatrix(a, false).transpose().getData();
  }

  /**
   * Solves a x = b for square a by LU decomposition. Throws (SingularMatrixException) when a pivot
   * falls below RELATIVE_SINGULARITY times a's largest entry.
   */
  public static double[] solve(double[][] a, double[] b) {
    if (a.length == 0) return new double[0];
    double max = 0;
    for (double[] row : a) for (double v : row) max = Math.max(max, Math.abs(v));
    LUDecomposition lu = new LUDecomposition(new Array2DRowRealMatrix(a, false), max * RELATIVE_SINGULARITY);
    return lu.getSolver().solve(new ArrayRealVector(b, false)).toArray();
  }
}
