package telrorel;

import java.util.ArrayList;

import teddy.Edge2D;
import teddy.Vector2D;

/**
 * Builds iso-line segments from a grid with marching squares. Segments are in grid-index
 * coordinates, with x along the first array index and y along the second.
 */
public class MarchingSquares 
{
  double[][] data;
  double thresh;

  public ArrayList segments;

  /** lut for segment case, list of line segments/edges 
  that should be used for this case  */
  ArrayList[] cases;


  MarchingSquares( double[][] data, double thresh )
  {
    this.data = data;
    this.thresh = thresh;
    this.segments = new ArrayList();
    initCases();
    
    doMarchingSquares();
  }
  
  
  void doMarchingSquares()
  {
    // Each cell spans indices i-1..i and j-1..j, so a grid smaller than 2x2 yields no segments.
    for( int i = 1; i < data.length; i++ )
    {
      for( int j = 1; j < data[i].length; j++ )
      {

        // The corner order matches the cell's local corners: a (0,0), b (1,0), c (0,1), d (1,1).
        int cellCase = getCase( 
          data[i-1][j-1], data[i][j-1],
          data[i-1][j], data[i][j] );

        // The offsets move the cell-local segment into grid coordinates. Each segment gets new
        // vectors, so neighbouring cells never share endpoint objects.
        for( int c = 0; c < cases[cellCase].size(); c++ )
        {

          /** get the edge for this case */
          Edge2D seg = (Edge2D)(cases[cellCase].get(c));

           /** Create new edge */
          Edge2D nseg = new Edge2D( 
          new Vector2D( (i-1) + seg.start.x, (j-1) + seg.start.y ),
          new Vector2D( (i-1) + seg.end.x, (j-1) + seg.end.y )
            );
          
          /** Add to global segment list */
          this.segments.add( nseg );

        }//for
      }//for
    }//for

  }//func


  /**
   * Returns a number between 0 and 15
   * as a bit mask of the corners above the threshold:
   * a = 1, b = 2, c = 4, d = 8.
   **/
  int getCase( double a, double b, double c, double d ) 
  {
    int n = 0;
    // Comparisons are strict, so a value equal to thresh counts as below.
    if( a > thresh ) n += 1;
    if( b > thresh ) n += 2;
    if( c > thresh ) n += 4;
    if( d > thresh ) n += 8;

    return n;
  }


  /**
   * Init the case look up table, gives the edges
   * of the square
   */
  void initCases()
  {
    cases = new ArrayList[16];
    for( int i = 0; i < 16; i++ ) cases[i] = new ArrayList(1);

    // These are the edge midpoints: s top (a-b), t right (b-d), u bottom (c-d), v left (a-c).
    // Cases 0 and 15 stay empty.
    Vector2D s = new Vector2D( 0.5, 0 );
    Vector2D t = new Vector2D( 1, 0.5 );
    Vector2D u = new Vector2D( 0.5, 1 );
    Vector2D v = new Vector2D( 0, 0.5 );

    cases[1].add( new Edge2D( v, s ) );
    cases[2].add( new Edge2D( s, t ) );
    cases[3].add( new Edge2D( v, t ) );
    cases[4].add( new Edge2D( v, u ) );
    cases[5].add( new Edge2D( s, u ) );
    cases[6].add( new Edge2D( s, v ) );
      // In saddle cases 6 and 9, each segment cuts off one below-threshold corner, so the two
      // above-threshold corners stay joined through the middle.
      cases[6].add( new Edge2D( t, u ) );
    cases[7].add( new Edge2D( u, t ) );
    cases[8].add( new Edge2D( u, t ) );
    cases[9].add( new Edge2D( v, u ) );
      cases[9].add( new Edge2D( s, t ) );
    cases[10].add( new Edge2D( s, u ) );
    cases[11].add( new Edge2D( v, u ) );
    cases[12].add( new Edge2D( v, t ) );
    cases[13].add( new Edge2D( s, t ) );
    cases[14].add( new Edge2D( v, s ) );
  }






}
