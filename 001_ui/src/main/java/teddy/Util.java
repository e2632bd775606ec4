/*
 * Small static helpers for copying, reversing, joining, comparing and shuffling Vector and
 * ArrayList contents, plus sorting, integer wrap-around and rounding. The store overloads write
 * matrices, arrays or lines of text to a file, and any IOException is printed, not thrown. Most
 * helpers return a new collection; appendVector is the exception, since it extends its first
 * argument.
 */
package teddy;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class Util{
    /**
     * Builds a new list in reverse order; the input is unchanged.
     */
    public static ArrayList reverse(ArrayList list){
        ArrayList reversed=new ArrayList();
        int size=list.size();
        for(int i=0;i<size;i++){
            reversed.add(list.get(size-i-1));
        }
        return reversed;
    }

    public static Vector reverseVector(Vector vector){ /*reverse*/
        Vector new_vector=new Vector();
        int size=vector.size();
        for(int i=0;i<size;i++){
            new_vector.addElement(vector.elementAt(size-i-1));
        }
        return new_vector;
    }

    public static Vector duplicateVector(Vector vector){ /*duplicate*/
        // Vector.clone is shallow: the new Vector holds the same element objects.
        return (Vector)(vector.clone());
    }

    /**
     * Returns a new Vector holding vector0's elements followed by vector1's; neither input
     * changes.
     */
    public static Vector connectVector(Vector vector0,Vector vector1){/*connect*/
        Vector new_vector=duplicateVector(vector0);
        int size=vector1.size();
        for(int i=0;i<size;i++){
            new_vector.addElement(vector1.elementAt(i));
        }
        return new_vector;
    }
    /**
     * Unlike connectVector, this adds to vector0 itself and returns that same object.
     */
    public static Vector appendVector(Vector vector0,Vector vector1){/*append*/
        int size=vector1.size();
        for(int i=0;i<size;i++){
            vector0.addElement(vector1.elementAt(i));
        }
        return vector0;
    }
    /**
     * Membership uses contains with equals and ignores multiplicity, so [x,x] counts as a subset
     * of [x]; an empty a is always a subset.
     */
    public static boolean isSubsetVector(Vector a, Vector b){/*subset*/
        for(int i=0;i<a.size();i++){
            if(!b.contains(a.elementAt(i))){
                return false;
            }
        }
        return true;
    }
    /*remove only one*/
    public static Vector removeOneElement(Vector vector,Object element){/*remove one*/
        Vector new_vector=new Vector();
        int size=vector.size();
        boolean done=false;
        for(int i=0;i<size;i++){
            Object object=vector.elementAt(i);
            if(object==element && !done){/*just remove once*/
                done=true;continue;
            }
            new_vector.addElement(object);
        }
        return new_vector;
    }
    /**
     * Steps by m until n lies in [0,m): mod(-3,5) gives 2 and mod(7,5) gives 2. m must be
     * positive, since with m of 0 the loop never ends, and the step count grows with how far n
     * lies outside the range.
     */
    public static int mod(int n, int m) {
        while(n<0 || n>=m){
            if(n>=m){n-=m;}
            if(n<0){n+=m;}
        }
        return n;
    }

    public static double min(double a,double b,double c){
        return Math.min(Math.min(a,b),c);
    }
    public static int sign(double a){
        if(a>0){return 1;}
        if(a<0){return -1;}
        return 0;
    }
    /**
     * Equal sizes plus one-way membership, not a multiset check: [a,a,b] and [a,b,b] count as
     * equivalent.
     */
    public static boolean equivalentVector(Vector v0,Vector v1){/*check equivalent*/
        if(v0.size()!=v1.size()){return false;}
        for(int i=0;i<v0.size();i++){
            Object a=v0.elementAt(i);
            if(!v1.contains(a)){return false;}
        }
        return true;
    }
    public static void printVector(Vector vector){/*print out*/
        int size=vector.size();
        for(int i=0;i<size;i++){
            // Each element is preceded by a comma, so output starts with one, such as ",1,2,3".
            System.out.print(","+vector.elementAt(i));
        }
        System.out.println("");
    }/*inefficient*/
    /**
     * Draws a random index from a shrinking copy and removes it, so each element appears exactly
     * once and the caller's Vector is untouched; Math.random stays below 1, so the index is always
     * in range.
     */
    public static Vector shuffleVector(Vector vector){/*shuffle*/
        vector=duplicateVector(vector);
        Vector new_vector=new Vector();
        int size=vector.size();
        for(int i=0;i<size;i++){
            int n=(int)(Math.random()*vector.size());
            new_vector.addElement(vector.elementAt(n));
            vector.removeElementAt(n);
        }
        return new_vector;
    }
    static Vector ArrayListToVector(ArrayList list){/*arraylist to vector*/
        Vector vector=new Vector();
        vector.addAll(list);
        return vector;
    }
    static ArrayList VectorToArrayList(Vector vector){ /*vector to arraylist*/
        ArrayList list=new ArrayList();
        list.addAll(vector);
        return list;
    }
    /**
     * Works on a copied array and returns a new list; Arrays.sort on objects is stable, so equal
     * elements keep their order.
     */
    public static ArrayList sort(ArrayList list, Comparator comparator){/*sort*/
        Object[] array=new Object[list.size()];
        for(int i=0;i<list.size();i++){
            array[i]=list.get(i);
        }
        Arrays.sort(array,comparator);
        list=new ArrayList();
        for(int i=0;i<array.length;i++){
            list.add(array[i]);
        }
        return list;
    }
    /**
     * Writes one row per line, each value preceded by a space and rounded to two decimals.
     */
    static void store(double[][] m,String filename){
        try{
            BufferedWriter out=new BufferedWriter(new FileWriter(filename));
            for(int i=0;i<m.length;i++){
                for(int j=0;j<m[i].length;j++){
                    out.write(" "+round(m[i][j]));
                }
                out.newLine();
            }
            out.flush();
            out.close();
        }catch(IOException e){
            System.out.print("IO Error "+e);
        }
    }
    static void store(double[] m,String filename){
        try{
            BufferedWriter out=new BufferedWriter(new FileWriter(filename));
            for(int i=0;i<m.length;i++){
                out.write(" "+round(m[i]));
            }
            out.newLine();
            out.flush();
            out.close();
        }catch(IOException e){
            System.out.print("IO Error "+e);
        }
    }
    /**
     * Rounds halves toward positive infinity: 0.125 becomes 0.13 and -0.125 becomes -0.12.
     */
    static double round(double x){return Math.floor(100*x+0.5)/100.0;}
    /**
     * Every element must be a String; any other element throws ClassCastException, which the
     * IOException handler does not catch.
     */
    static void store(ArrayList lines,String filename){
        try{
            BufferedWriter out=new BufferedWriter(new FileWriter(filename));
            for(int i=0;i<lines.size();i++){
                out.write((String)lines.get(i));
                out.newLine();
            }
            out.flush();
            out.close();
        }catch(IOException e){
            System.out.print("IO Error "+e);
        }
    }
}
