/*
 * Computes mean, median, mode and range of a list of Double values kept in nums; getMedian and
 * getMode work on sorted copies, so nums keeps its order.
 */
package telrorel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Calcs mean, median, mode and range
 **/

public class Stats 
{
  public ArrayList nums;
  
  public Stats( ArrayList someNums )
  {
    nums = new ArrayList(someNums);
  }
  
  public Stats( double[] someNums )
  {
    nums = new ArrayList( someNums.length );
    for( int i = 0; i < someNums.length; i++ )
      nums.add( new Double(someNums[i]) );  
  }
  
  public double getMean() { return getMean( true ); }
  public double getMean( boolean sample )
  {
    double sum=0, average=0;
    
    for(Iterator i = nums.iterator(); i.hasNext(); ) 
      sum += ((Double)i.next()).doubleValue();
    
    // Sample mode divides the sum by size minus one, otherwise by size.
    if (sample) average = sum/(nums.size() - 1);
    else  average = sum/(nums.size());
    
    return average;
  }


  public ArrayList getRange()
  {
    double min = ((Double)Collections.min(nums)).doubleValue();
    double max = ((Double)Collections.max(nums)).doubleValue();
    ArrayList ranges = new ArrayList();
    ranges.add( new Double(min) );
    ranges.add( new Double(max) );
    ranges.add( new Double(max - min) );
    return ranges;
  }
  
  
  public double getMedian()
  {
    ArrayList seq = new ArrayList(nums);
    Collections.sort( seq );
    
    double median = 0;
    int length = seq.size();
    int index=0;
    // Even sizes average the two middle values: sorted 1, 2, 3, 5 gives (2 + 3) / 2 = 2.5.
    if(length%2==0){
        index = length/2;
        double m1 = ((Double)(seq.get(index-1))).doubleValue();
        double m2 = ((Double)(seq.get(index))).doubleValue();
        median = (m1 + m2)/2.0;
    } else {
        index=length/2;
        median = ((Double)(seq.get(index))).doubleValue();
    }
    
    return median;
  }
  
  private int countMode(Object object, ArrayList list)
  {
    int index=0, count=0;
    do{
        // Binary search needs list sorted; each hit is removed, and count also rises on the final
        // miss, so the result is the number of copies plus one.
        index = Collections.binarySearch(list,object);
        if( index>=0) list.remove(index);
        count++;
    } while(index>=0);
    
    return count;
  }

  public double getMode()
  {

    ArrayList duplicate = new ArrayList(nums);
    Collections.sort( duplicate );    
    
    double mode=-100., highest_count=-100.;
    
    // The first occurrence of a value removes all its copies from duplicate and later ones score
    // 1, and only a strictly higher count replaces mode, so ties keep the earliest value: 4, 7, 4
    // scores 3, 2, 1 and returns 4.
    for( Iterator it = nums.iterator(); it.hasNext(); ) 
    {
        double count = 0;
        Object item = it.next();
        count = countMode(item,duplicate);
        if(count == 0) continue;
        if(count > highest_count ){
            highest_count = count;
            mode = ((Double)item).doubleValue();
        }
    }
   
    return mode; 
  }
  
  
  
}
