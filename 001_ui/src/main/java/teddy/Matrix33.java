/*
 * Stores a 3x3 double matrix in the row-major array e and offers in-place updates (set, add,
 * scalar multiply) plus static products that return new matrices. multiply_fast is the exception:
 * it returns one shared buffer. Two eigen-solvers for symmetric matrices build on these. eValVec
 * sweeps every off-diagonal pair until all fall below 1e-12, while Jacobi rotates only the largest
 * upper off-diagonal each step and folds each rotation into a caller-supplied U. ExtractRotation
 * uses Jacobi to diagonalize AᵀA and returns R = A·(AᵀA)^(-1/2), the rotation factor of the polar
 * decomposition, updating U in place so it can seed the next call.
 */
package teddy;

public class Matrix33 {

    /**
     * Indexed e[row][col]; public, so outside code may read or change entries directly.
     */
    public double[][] e;

    public Matrix33() {
        e = new double[3][3];
        this.initialize();
    }

    void initialize() {
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                e[i][j] = 0.0;
    }

    void SetIdentity() {
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                if (i == j) e[i][j] = 1.0;
                else e[i][j] = 0.0;
    }

    static Matrix33 GetIdentity() {
        Matrix33 m = new Matrix33();
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                if (i == j) m.e[i][j] = 1.0;
                else m.e[i][j] = 0.0;
        return m;
    }

    void set_element(double e00, double e01, double e02,
                     double e10, double e11, double e12,
                     double e20, double e21, double e22) {
        this.e[0][0] = e00;
        this.e[0][1] = e01;
        this.e[0][2] = e02;

        this.e[1][0] = e10;
        this.e[1][1] = e11;
        this.e[1][2] = e12;

        this.e[2][0] = e20;
        this.e[2][1] = e21;
        this.e[2][2] = e22;
    }

    void multiply(double m) {
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) e[i][j] *= m;
    }

    void add(Matrix33 matrix) {
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                e[i][j] += matrix.e[i][j];
    }

    void set(Matrix33 matrix) {
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) e[i][j] = matrix.e[i][j];
    }

    /**
     * The constructor zeroes C, so the += sums start from 0, and because C is a separate object, A
     * and B may be the same matrix.
     */
    static Matrix33 multiply(Matrix33 A, Matrix33 B) {
        Matrix33 C = new Matrix33();
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                for (int k = 0; k < 3; k++)
                    C.e[i][j] += A.e[i][k] * B.e[k][j];
        return C;
    }

    // shared result buffer; the returned matrix is overwritten by the next call
    static Matrix33 staitcC = new Matrix33();
    /**
     * Same product as multiply, but each entry of the shared staitcC is reset to 0 before summing
     * because it still holds the previous result. Jacobi copies each result out with set before
     * the next call; passing staitcC itself as A or B would read entries already overwritten.
     */
    static Matrix33 multiply_fast(Matrix33 A, Matrix33 B) {
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                staitcC.e[i][j] = 0;
                for (int k = 0; k < 3; k++)
                    staitcC.e[i][j] += A.e[i][k] * B.e[k][j];
            }
        return staitcC;
    }

    // 転置行列
    static Matrix33 transpose(Matrix33 A) {
        Matrix33 C = new Matrix33();
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                C.e[i][j] = A.e[j][i];
        return C;
    }

    /**
     * Sets e[i][j] = vec1[i]·vec0[j], the outer product vec1·vec0ᵀ. Example: vec0=(1,2,3),
     * vec1=(1,0,0) gives first row (1,2,3) and zeros elsewhere.
     */
    public void set_vec0_dot_transport_vec1(Vector3D vec0, Vector3D vec1) {
        e[0][0] = vec0.x * vec1.x;
        e[0][1] = vec0.y * vec1.x;
        e[0][2] = vec0.z * vec1.x;
        e[1][0] = vec0.x * vec1.y;
        e[1][1] = vec0.y * vec1.y;
        e[1][2] = vec0.z * vec1.y;
        e[2][0] = vec0.x * vec1.z;
        e[2][1] = vec0.y * vec1.z;
        e[2][2] = vec0.z * vec1.z;
    }

    /**
     * eValVec works on this.e itself, so after this call the matrix holds its diagonalized form.
     * Eigenvectors are computed into a local array and not returned. Off-diagonal updates assume
     * the matrix is symmetric.
     */
    public double[] getEigenValues() {
        double[] eVal = {0.0, 0.0, 0.0};
        double[][] eVec = {{0.0, 0.0, 0.0},
                {0.0, 0.0, 0.0},
                {0.0, 0.0, 0.0}};

        this.eValVec(this.e, 3, eVal, eVec);
        return eVal;
    }

    // 固有値と固有ベクトルを計算
    private void eValVec(double[][] A, int n, double[] eVal, double[][] eVec) {
        int i, m, nr, j, k;
        double p, q, t, s, s2, c2, c, r;

        // The eigenvector matrix starts at identity, and each rotation below is accumulated into
        // its columns.
        for (i = 0; i < n; i++) {
            for (j = 0; j < n; j++) eVec[i][j] = 0;
            eVec[i][i] = 1;
        }

        m = 0;
        // Cyclic sweeps: every upper pair with |A[i][j]| ≥ 1e-12 is zeroed by one rotation, and
        // sweeps repeat until one finds nothing to rotate; there is no iteration cap.
        do {
            nr = 0;
            for (i = 0; i < n - 1; i++) {
                for (j = i + 1; j < n; j++) {
                    if (Math.abs(A[i][j]) >= 1e-12) {
                        nr++;
                        m++;
                        // p is half the diagonal gap and q the off-diagonal; s2 and c2 are sin and
                        // cos of twice the angle, s2 taking q's sign. c and s come from half-angle
                        // formulas, choosing the branch whose divisor is not small. Example:
                        // diagonal 2,2 with A[0][1]=1 gives p=0, t=0, s2=1, c2=0, so s=c≈0.7071.
                        p = (A[i][i] - A[j][j]) / 2.0f;
                        q = A[i][j];
                        t = p / q;
                        s2 = 1.0f / Math.sqrt(1.0f + t * t);
                        if (q < 0.0) s2 = -s2;
                        c2 = t * s2;
                        if (c2 > 0.0f) {
                            c = Math.sqrt((1.0f + c2) / 2.0f);
                            s = s2 / c / 2.0f;
                        } else {
                            s = Math.sqrt((1.0f - c2) / 2.0f);
                            c = s2 / s / 2.0f;
                        }
                        // A[i][i] comes from the rotation formula and A[j][j] from keeping the
                        // trace r. In the example r=4, A[i][i]=2+0+1=3 and A[j][j]=1, the two
                        // eigenvalues.
                        r = A[i][i] + A[j][j];
                        A[i][i] = r / 2.0f + p * c2 + q * s2;
                        A[j][j] = r - A[i][i];
                        A[i][j] = A[j][i] = 0.0f;
                        // Rows and columns i and j are rotated for every other index k, and both
                        // triangles are written so A stays symmetric.
                        for (k = 0; k < n; k++)
                            if (k != i && k != j) {
                                p = A[k][i];
                                q = A[k][j];
                                A[k][i] = A[i][k] = p * c + q * s;
                                A[k][j] = A[j][k] = -p * s + q * c;
                            }
                        // The same rotation is applied to columns i and j of eVec.
                        for (k = 0; k < n; k++) {
                            p = eVec[k][i];
                            q = eVec[k][j];
                            eVec[k][i] = p * c + q * s;
                            eVec[k][j] = -p * s + q * c;
                        }
                    }
                }
            }

        } while (nr != 0);

        for (i = 0; i < n; i++) eVal[i] = A[i][i];
    }

    // Jacobi法による、固有値と固有ベクトルの計算
    static void Jacobi(Matrix33 M, Matrix33 U, double threshold, int maxIteration) {
        int dim = 3;
        int[] pivIJ = new int[2];
        double maxVal = -1.0;
        Matrix33 Utmp = new Matrix33();
        int count;
        double theta, aii, aij, ajj;

        for (count = 0; count < maxIteration; count++) {
            // 3.あるベクトルのすべての成分の絶対値の中から最大のものを検出する
            // noiseがある場合などは、もっと別の方法が必要になるかも!
            if (Math.abs(M.e[0][1]) >= Math.abs(M.e[0][2]) && Math.abs(M.e[0][1]) >= Math.abs(M.e[1][2])) {
                pivIJ[0] = 0;
                pivIJ[1] = 1;
                maxVal = Math.abs(M.e[0][1]);
            } else if (Math.abs(M.e[0][2]) >= Math.abs(M.e[1][2])) {
                pivIJ[0] = 0;
                pivIJ[1] = 2;
                maxVal = Math.abs(M.e[0][2]);
            } else {
                pivIJ[0] = 1;
                pivIJ[1] = 2;
                maxVal = Math.abs(M.e[1][2]);
            }

            // 終了判定
            if (maxVal <= threshold) break;

            // 4.Jacobi回転行列の作成
            theta = Math.PI / 4.0;

            aii = M.e[pivIJ[0]][pivIJ[0]];
            aij = M.e[pivIJ[0]][pivIJ[1]];
            ajj = M.e[pivIJ[1]][pivIJ[1]];

            // This θ zeroes M[i][j] under UtmpᵀMUtmp, from tan 2θ = -2aij/(aii-ajj). When the
            // diagonals differ by ≤ 1e-4, π/4 is kept, the exact angle for equal diagonals.
            // Example: aii=ajj=2, aij=1 gives θ=π/4 and a new diagonal of 1 and 3.
            if (Math.abs(aii - ajj) > 0.0001)
                theta = 0.5 * Math.atan(-2 * aij / (aii - ajj));

            // Utmp is reused each step, so it is reset to identity before the plane-rotation
            // entries are written.
            Utmp.SetIdentity();
            Utmp.e[pivIJ[0]][pivIJ[0]] = Math.cos(theta);
            Utmp.e[pivIJ[1]][pivIJ[1]] = Math.cos(theta);
            Utmp.e[pivIJ[0]][pivIJ[1]] = Math.sin(theta);
            Utmp.e[pivIJ[1]][pivIJ[0]] = -Math.sin(theta);

            // Each multiply_fast result is copied out with set before the next call, because all
            // three calls share one buffer.
            U.set(multiply_fast(U, Utmp));
            M.set(multiply_fast(transpose(Utmp), M));
            M.set(multiply_fast(M, Utmp));
        }
    }

    /**
     * U is both the starting guess and an output: ATA is first rotated by U, and Jacobi then
     * refines U in place, so the caller keeps the eigenvectors for the next call. Only 10 Jacobi
     * steps run, so R may be approximate.
     */
    public Matrix33 ExtractRotation(Matrix33 U) {
        Matrix33 A = this;
        Matrix33 ATA = multiply(transpose(A), A);

        ATA = multiply(multiply(transpose(U), ATA), U);
        Jacobi(ATA, U, 1e-5, 10);

        // l_k = 1/sqrt(λ_k); a non-positive eigenvalue gives 0 instead of a division by zero or
        // the square root of a negative, so that axis contributes nothing to R.
        double l0 = ATA.e[0][0];
        if (l0 <= 0) l0 = 0;
        else l0 = 1.0 / Math.sqrt(l0);

        double l1 = ATA.e[1][1];
        if (l1 <= 0) l1 = 0;
        else l1 = 1.0 / Math.sqrt(l1);

        double l2 = ATA.e[2][2];
        if (l2 <= 0) l2 = 0;
        else l2 = 1.0 / Math.sqrt(l2);

        // S1 = U·diag(l0,l1,l2)·Uᵀ = (AᵀA)^(-1/2), written out entrywise as Σk
        // l_k·U[a][k]·U[b][k].
        Matrix33 S1 = new Matrix33();
        S1.e[0][0] = l0 * U.e[0][0] * U.e[0][0] + l1 * U.e[0][1] * U.e[0][1] + l2 * U.e[0][2] * U.e[0][2];
        S1.e[0][1] = l0 * U.e[0][0] * U.e[1][0] + l1 * U.e[0][1] * U.e[1][1] + l2 * U.e[0][2] * U.e[1][2];
        S1.e[0][2] = l0 * U.e[0][0] * U.e[2][0] + l1 * U.e[0][1] * U.e[2][1] + l2 * U.e[0][2] * U.e[2][2];
        S1.e[1][0] = l0 * U.e[1][0] * U.e[0][0] + l1 * U.e[1][1] * U.e[0][1] + l2 * U.e[1][2] * U.e[0][2];
        S1.e[1][1] = l0 * U.e[1][0] * U.e[1][0] + l1 * U.e[1][1] * U.e[1][1] + l2 * U.e[1][2] * U.e[1][2];
        S1.e[1][2] = l0 * U.e[1][0] * U.e[2][0] + l1 * U.e[1][1] * U.e[2][1] + l2 * U.e[1][2] * U.e[2][2];
        S1.e[2][0] = l0 * U.e[2][0] * U.e[0][0] + l1 * U.e[2][1] * U.e[0][1] + l2 * U.e[2][2] * U.e[0][2];
        S1.e[2][1] = l0 * U.e[2][0] * U.e[1][0] + l1 * U.e[2][1] * U.e[1][1] + l2 * U.e[2][2] * U.e[1][2];
        S1.e[2][2] = l0 * U.e[2][0] * U.e[2][0] + l1 * U.e[2][1] * U.e[2][1] + l2 * U.e[2][2] * U.e[2][2];

        Matrix33 R = multiply(A, S1);

        return R;
    }
}
