/*
 * Compares doubles with a fixed tolerance: differences or magnitudes strictly below 0.00001 count
 * as equal or negligible.
 */
package teddy;

public class Def
{
  public static final double ERROR_RANGE = 0.00001;
  
  public static final boolean equal(double a, double b){
    if( Math.abs(a-b) < ERROR_RANGE ){
      return true;
    }
    else{
      return false;
    }
  }
  public static final boolean negrigible(double a){
    if( Math.abs(a) < ERROR_RANGE ){
      return true;
    }
    else{
      return false;
    }
  }
}
