/*
 * Fits a rigid motion between a rest shape x0 and its deformed copy x, which must have the same
 * nonzero length. It takes both centroids and pairs each point with its centroid, then sums those
 * pairs into a 3x3 covariance. The covariance's rotation, extracted with the supplied matrix U, is
 * applied to each rest offset. The rotated offset is added to the current centroid to give the
 * goal position. The one-argument overload passes the identity as U.
 */
package teddy;

public class ShapeMatch{
    public static Vector3D[] shape_match(Vector3D[] x,Vector3D[] x0){
        return shape_match(x,x0,Matrix33.GetIdentity());
    }
    public static Vector3D[] shape_match(Vector3D[] x,Vector3D[] x0,Matrix33 U){
        int n=x.length;
        Vector3D xcm=new Vector3D();
        for(Vector3D v:x){xcm.add_self(v);}
        xcm.multiply(1.0/n);
        Vector3D x0cm=new Vector3D();
        for(Vector3D v:x0){x0cm.add_self(v);}
        x0cm.multiply(1.0/n);

        Vector3D[] p=new Vector3D[n];
        for(int i=0;i<n;i++)p[i]=new Vector3D(xcm,x[i]);
        Vector3D[] q=new Vector3D[n];
        for(int i=0;i<n;i++)q[i]=new Vector3D(x0cm,x0[i]);

        // Element [r][c] sums the r component of p times the c component of q over all points,
        // building the sum of p times q transposed.
        Matrix33 Apq=new Matrix33();
        for(int i=0;i<n;i++){
        Apq.e[0][0]+=p[i].x*q[i].x;Apq.e[0][1]+=p[i].x*q[i].y;Apq.e[0][2]+=p[i].x*q[i].z;
        Apq.e[1][0]+=p[i].y*q[i].x;Apq.e[1][1]+=p[i].y*q[i].y;Apq.e[1][2]+=p[i].y*q[i].z;
        Apq.e[2][0]+=p[i].z*q[i].x;Apq.e[2][1]+=p[i].z*q[i].y;Apq.e[2][2]+=p[i].z*q[i].z;
        }
        // The rotation is extracted from Apq, and U is handed on to that step.
        Matrix33 R=Apq.ExtractRotation(U);

        Vector3D[] g=new Vector3D[n];
        for(int i=0;i<n;i++){
            Vector3D rotated_q=new Vector3D(
                R.e[0][0]*q[i].x+R.e[0][1]*q[i].y+R.e[0][2]*q[i].z,
                R.e[1][0]*q[i].x+R.e[1][1]*q[i].y+R.e[1][2]*q[i].z,
                R.e[2][0]*q[i].x+R.e[2][1]*q[i].y+R.e[2][2]*q[i].z
            );
            // Goals keep the current centroid, so matching removes deformation without shifting
            // the group as a whole.
            g[i]=Vector3D.add(xcm,rotated_q);
        }
        return g;
    }

}
