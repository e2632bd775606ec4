/*
 * Enumerates every ordering of a list and can rank the orderings by how far each one strays from
 * the input order. get_permutations and get_sorted_permutations both fill a fresh result list
 * through the recursive perm1. The sorted variant wraps each ordering in a Permutation with its
 * compute_score value and sorts through Util.sort. The lowest score comes first, so the input
 * order itself, with score 0, leads the list.
 */
package teddy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class Permutation{
    public ArrayList list;
    public int score;
    static HashMap<ArrayList,Integer> scores;
    Permutation(ArrayList list,int score){
        this.list=list;
        this.score=score;
    }

    /**
     * Returns n! fresh lists, generated with the first element taken from the input positions in
     * turn; for [a,b,c] the order is abc, acb, bac, bca, cab, cba.
     */
    public static ArrayList<ArrayList> get_permutations(ArrayList input){
        ArrayList<ArrayList> permutations=new ArrayList<ArrayList>();
        perm1(permutations,new ArrayList(),input);
        return permutations;
    }
    public static ArrayList<Permutation> get_sorted_permutations(ArrayList input){
        ArrayList<ArrayList> permutations=new ArrayList<ArrayList>();
        perm1(permutations,new ArrayList(),input);
        ArrayList<Permutation> scored_permutations=new ArrayList<Permutation>();
        for(ArrayList permutation:permutations){
            scored_permutations.add(new Permutation(permutation,compute_score(permutation,input)));
        }
        // Util.sort relies on Arrays.sort, which is stable, so orderings with equal scores keep
        // their generation order.
        scored_permutations=Util.sort(scored_permutations,new Comparator(){
            public int compare(Object a,Object b){
                int sa=((Permutation)a).score;
                int sb=((Permutation)b).score;
                if(sa<sb){return -1;}
                if(sa>sb){return 1;}
                return 0;
            }
        });
        return scored_permutations;
    }
    /**
     * Counts inversions: pairs i<j of input whose elements appear reversed in permutation; input
     * [a,b,c] with permutation [c,a,b] gives 2, from the pairs (a,c) and (b,c). indexOf uses
     * equals and finds the first match, so equal elements get the same index and never count.
     */
    static int compute_score(ArrayList permutation, ArrayList input){
        int count=0;
        for(int i=0;i<input.size()-1;i++){
            for(int j=i+1;j<input.size();j++){
                int index_i=permutation.indexOf(input.get(i));
                int index_j=permutation.indexOf(input.get(j));
                if(index_i>index_j){
                    count++;
                }
            }
        }
        return count;
    }
    /**
     * Each branch builds new prefix and remainder lists, so no list is shared between results; an
     * empty remainder records the prefix, and an empty input yields one empty ordering.
     */
    private static void perm1(ArrayList<ArrayList> permutations,ArrayList prefix, ArrayList s){
        int N=s.size();
        if(N!=0){
            for(int i=0;i<N;i++){
                ArrayList next_prefix=new ArrayList();
                next_prefix.addAll(prefix);
                next_prefix.add(s.get(i));
                ArrayList next_s=new ArrayList();
                for(int j=0;j<N;j++){
                    if(j!=i){
                        next_s.add(s.get(j));
                    }
                }
                perm1(permutations,next_prefix,next_s);
            }
        }else{
            permutations.add(prefix);
        }
    }
    /**
     * Each loop step recurses on a copy with positions i and n-1 exchanged, shrinking n until one
     * position is left and the list is recorded; for n of 0 nothing is added.
     */
    private static void perm2(ArrayList<ArrayList> permutations,ArrayList a,int n){
        if(n==1){permutations.add(a);return;}
        for(int i=0;i<n;i++){
            perm2(permutations,swap(a,i,n-1),n-1);
        }
    }
    /**
     * Builds a new list with indices a and b exchanged and leaves the argument untouched; a equal
     * to b gives a plain copy.
     */
    static ArrayList swap(ArrayList list, int a, int b){
        ArrayList swapped=new ArrayList();
        for(int i=0;i<list.size();i++){
            if(i==a){
                swapped.add(list.get(b));
            }else if(i==b){
                swapped.add(list.get(a));
            }else{
                swapped.add(list.get(i));
            }
        }
        return swapped;
    }
    /**
     * Any n of 1 or less, negatives included, returns 1; results wrap around past 12!, because 13!
     * exceeds the int range.
     */
    public static int fact(int n){
        if(n<=1){return 1;}
        return n*fact(n-1);
    }
}
