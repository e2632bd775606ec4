/*
 * Finds the outline of a shape on a plain background and draws it over the image. The constructor
 * runs the whole pipeline: pixels equal to the background colour become black and the rest
 * non-black, a Gaussian blur widens the shape, and MarchingSquares cuts the black/non-black
 * boundary into segments. These segments are joined into chains and the longest becomes contour,
 * which is smoothed twice and thinned by angle and distance before getContour or paintComponent
 * use it.
 */
package telrorel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.ArrayList;

import javax.swing.JPanel;

import teddy.Edge2D;
import teddy.Vector2D;

public class Tracer extends JPanel implements MouseListener
{
  Image image; /** normal image */
  BufferedImage bimg; /** black/white image */
  public int width, height; /** width and height of image */

  ArrayList segments = new ArrayList(); /** marching segment */
  ArrayList contour = new ArrayList(); /** traced contour */
  
  int angleT;
  int distanceT;
  
  /** init  */
  public Tracer( Image image ) { this( image, 180, 80 ); }
  /**
   * angleT and distanceT are the thresholds passed to simplifyContourIter; the one-argument
   * constructor uses 180 and 80.
   */
  public Tracer( Image image, int angleT, int distanceT )
  {
     this.image = image;
  
    this.angleT = angleT;
    this.distanceT = distanceT;

    
    /** get image data */
    width = image.getWidth(this);
    // The image must already be loaded, since AWT reports -1 for an unknown width or height.
    height = image.getHeight(this);
    setSize(width,height);
    
    bimg = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
    // Copying into a TYPE_INT_RGB buffer gives getRGB and setRGB a fixed pixel format to work on.
    bimg.getGraphics().drawImage(image,0,0,this);
    
    trace();
  }
  
  
  /** Get the traced contour of the image */
  public ArrayList getContour()
  {
    return contour;
  }
  
  
  
  void trace()
  {
    /** make binary image */
    int background = getBackgroundColor();
   
    int fore = 255;
    for( int r = 0; r < height; r++ )
    for( int c = 0; c < width; c++ )
    {
      // Only exact matches with the background colour count as background, so even slightly
      // different shades become foreground.
      if ( bimg.getRGB( c, r ) == background)
        bimg.setRGB( c, r, 0 );
      else 
        bimg.setRGB( c, r, fore );
    }

    float[] boxKernel = new float[100];
    for( int i = 0; i < 100; i++) boxKernel[i] = 0.1f;

    // The weights sum to about 1; a neighbour weight of 0.0837 gives 255 * 0.0837 ≈ 21, so pixels
    // beside the shape stop being black and join it. With ConvolveOp's default zero-fill edge, the
    // two-pixel border of the result is black.
    float[] gausKernel = 
    { 
      0.0000f, 0.0000f, 0.0002f, 0.0000f, 0.0000f, 
      0.0000f, 0.0113f, 0.0837f, 0.0113f, 0.0000f, 
      0.0002f, 0.0837f, 0.6187f, 0.0837f, 0.0002f,
      0.0000f, 0.0113f, 0.0837f, 0.0113f, 0.0000f,
      0.0000f, 0.0000f, 0.0002f, 0.0000f, 0.0000f           
    };
    
    /** image filters */
    BufferedImageOp gausOp = new ConvolveOp( new Kernel( 5, 5, gausKernel) );
    BufferedImageOp boxOp = new ConvolveOp( new Kernel( 10, 10, boxKernel) );

    /** blur image */
    bimg = gausOp.filter( bimg, null );

    /** do marching squares */
    calcSegments();
  }
  
  
  void calcSegments()
  {
    segments = new ArrayList();
    contour = new ArrayList();

    double[][] data = new double[width][height];
    
    for( int i = 0; i < width; i++ )
    for( int j = 0; j < height; j++ )
    {
      // Exactly black pixels map to 0 and all others to 1, so against the 0.5 threshold every 1
      // counts as above and every 0 as below.
      if ( bimg.getRGB(i,j) == Color.black.getRGB() ) data[i][j] = 0;
      else data[i][j] = 1;
    }
    
    MarchingSquares ms = new MarchingSquares( data, 0.5 );
    // A copy is taken because chaining removes from it, while ms.segments stays whole for the
    // later reassignment to segments.
    segments = new ArrayList( ms.segments );

    /** build chain 
    **/
    ArrayList chains = new ArrayList();
    Edge2D newseg;
    System.out.println( "segs found: "+segments.size() );
    
    // Greedy chaining: each chain starts from the first remaining segment and grows at either end
    // by the first segment touching its start or end vertex, rescanning after every addition,
    // until no remaining segment touches; then a new chain starts.
    while( segments.size() > 0 )
    {
      /** start new chain */
      ArrayList chain = new ArrayList();
      chains.add(chain);

      /** add first seg */
      newseg = (Edge2D)segments.get(0);
      segments.remove(0);

        chain.add( newseg.start );
        chain.add( newseg.end );
      
      boolean addedSeg = true;
      while( addedSeg )
      {
        addedSeg = false;

        /** get start and end of chain */
        Vector2D startv = (Vector2D)chain.get(0);
        Vector2D endv = (Vector2D)chain.get( chain.size()-1 );
        
   
        for( int i = 0; i < segments.size(); i++ )
        {
          Edge2D seg = (Edge2D)segments.get(i);
          if( Edge2D.touch( seg, startv ) )
          {
            Vector2D tp = seg.start;
            // Whichever end of seg lies on the chain start is the shared vertex; the other end is
            // prepended.
            if( startv.same_position(seg.end) ) tp = seg.end;
            chain.add( 0, seg.get_the_other_vertex( tp ) );
            segments.remove( i );
            
            addedSeg = true;
            break;
          }
          else if( Edge2D.touch( seg, endv ) )
          {
            
            Vector2D tp = seg.start;

            // Same as at the start, but the new vertex is appended.
            if( endv.same_position(seg.end) ) tp = seg.end;

            chain.add( seg.get_the_other_vertex( tp ) );
            segments.remove( i );
            
            addedSeg = true;
            break;            
          }
          
        }//for
        
      }//whlie
    
    }//while

    
    /** select longest chain */
    int longestLength = 0;
    // Ties keep the earlier chain. With no segments this stays -1 and the contour stays empty.
    int longestChain = -1;
    for( int c = 0; c < chains.size(); c++ )
    {
      ArrayList chain = (ArrayList)chains.get(c);

      if (chain == null ) continue;
      if (chain.size() > longestLength)
      {
        longestChain = c;
        longestLength = chain.size();
      }
    }
    
    /** get longest chain */

    segments = ms.segments;
    if( longestChain >= 0 ) contour = (ArrayList)chains.get( longestChain );
    System.out.println( "longest: "+contour.size() );
    
    /** smooth and resample contour */    
    smoothContour();
    // Two passes of the three-point average spread each point's influence over five neighbouring
    // points.
    smoothContour();

    simplifyContourIter( angleT, distanceT );

  }
  
  int getBackgroundColor()
  {
    /** sample pixels near the top left corner */
    int side = 20;
    // Images under 22 pixels on a side use the top-left pixel alone.
    if( width < side+2 || height < side+2 ) return bimg.getRGB(0, 0);
    
    double colors[] = new double[side*side*2];
    
    int count=0;
    
    for( int i = 0; i < side; i++ )
    for( int j = 0; j < side; j++ )
    {
      colors[count] = bimg.getRGB(i, j); count++;
    }
          
    for( int i = 0; i < side; i++ )
    for( int j = 0; j < side; j++ )
    {
      // For i from 0 to 19, side - i + 1 runs from 21 down to 2, so this second 20 by 20 block
      // covers pixels 2 to 21 and overlaps the first; together they fill all 800 slots.
      colors[count] = bimg.getRGB( side-i+1, side-j+1 ); count++;
    }
      
    Stats st = new Stats( colors );

    // RGB ints are held exactly as doubles, so the cast returns the exact value that trace
    // compares against.
    return (int)st.getMode(); /** background color is mode */
  }
  
  
  void simplifyContourIter( double angleThres, double maxDist )
  {
    boolean done = false;
    ArrayList simContour = new ArrayList();
      
    double cumAngle = 0;
    double cumDist = 0;
      
    int n = contour.size();
    // Contours with fewer than four points are left unchanged.
    if( n < 4 ) return;
      
    /** go through points */
    for( int i = 0; i < n; i++ )
    {
      // Indices wrap, so the contour is treated as closed.
      Vector2D a = (Vector2D)contour.get( i %n );
      Vector2D b = (Vector2D)contour.get( (i+1) %n );
      Vector2D c = (Vector2D)contour.get( (i+2) %n );
        
      Vector2D u = Vector2D.subtract( a, b );
      Vector2D v = Vector2D.subtract( b, c );
        
      // cumDist adds the a-to-c span, about two steps each time: with points 1 apart on a straight
      // line and the angle sum under its threshold, cumDist first exceeds 80 after 41 steps.
      cumDist += Vector2D.distance( a.x, a.y, c.x, c.y );
      cumAngle += u.get_angle180( v );

      if( (cumAngle > angleThres) || (cumDist > maxDist) )
      {
        // The middle point b is kept and both sums restart; points between kept ones are dropped.
        simContour.add( contour.get((i+1)%n) );
        cumDist = 0;
        cumAngle = 0;
      }//if
      
    }//for
    
    contour = simContour;
     
  }

  void simplifyContourIterOLD( double cosThresh, double maxDist )
  {
    boolean done = false;
    do
    {
      done = true;
      int n = contour.size();
      if( n < 4 ) return;
      
      /** go through points */
      for( int i = 0; i < n; i++ )
      {
        Vector2D a = (Vector2D)contour.get( i %n );
        Vector2D b = (Vector2D)contour.get( (i+1) %n );
        Vector2D c = (Vector2D)contour.get( (i+2) %n );
        
        Vector2D u = Vector2D.subtract( a, b );
        Vector2D v = Vector2D.subtract( b, c );
        
        double dist = Vector2D.distance( a.x, a.y, c.x, c.y );
        
        if( (dist <= maxDist) && (Math.abs( Vector2D.cos( u, v )) > cosThresh )  )
        {
          contour.remove( (i+1)%n );
          done = false;
          break;
        }
      
      }//for
    
    } while(!done);

     
  }
  
  /**
   * Simplifies contour
   **/
  void simplifyContour()
  {
    ArrayList remove = new ArrayList();
    int n = contour.size();
    for( int i = 0; i < contour.size(); i++ )
    {
      Vector2D a = (Vector2D)contour.get( i %n );
      Vector2D b = (Vector2D)contour.get( (i+1) %n );
      Vector2D c = (Vector2D)contour.get( (i+2) %n );
      
      Vector2D u = Vector2D.subtract( a, b );
      Vector2D v = Vector2D.subtract( b, c );
      
      if( Math.abs( Vector2D.cos( u, v)) > 0.97 )
      {
        remove.add( b );
      }
      
    }//for
    
    System.out.println( "Remove: "+remove.size() );
    
    for( int i = 0; i < remove.size(); i++ )
    {
      contour.remove( remove.get(i) );
    }//for
    
    /** remove based on distsance dist */
      double rate = 1;
    remove = new ArrayList();
    n = contour.size();
    
    double dist = 0;
    int lastremove = 0;
    for( int i = 1; i < contour.size();  i++ )
    {
      Vector2D a = (Vector2D)contour.get( i-1 );
      Vector2D b = (Vector2D)contour.get( i );
      
      dist += Vector2D.distance( a.x, a.y, b.x, b.y );
      
      if( dist < rate )
      {
        lastremove = i;
        remove.add( b );
      }
      else dist = 0;
      
    }//for
    
    System.out.println( "Remove: "+remove.size() );
    
    for( int i = 0; i < remove.size(); i++ )
    {
      contour.remove( remove.get(i) );
    }//for


  }
  
  
  /**
   * Replaces each point by the average of itself
   * and its two neighbours.
   **/
  void smoothContour()
  {
    
    /** go through points */
    int n = contour.size();
    // The backup holds the unsmoothed points, so every average uses original neighbours rather
    // than ones already replaced in this pass.
    ArrayList bkcontour = new ArrayList(contour.size());
    
    for( int i = 0; i < contour.size(); i++ )
      bkcontour.add( contour.get(i) );
    
    for( int i = 0; i < contour.size(); i++ )
    {
      Vector2D a = (Vector2D)bkcontour.get( i %n );
      Vector2D b = (Vector2D)bkcontour.get( (i+1) %n );
      Vector2D c = (Vector2D)bkcontour.get( (i+2) %n );
      
      Vector2D mv = Vector2D.add( a, b, c );
      mv.multiply_self( 1.0/3.0 );
      // As i runs over all indices, (i+1)%n touches every point once, wrapping at the ends:
      // a=(0,0), b=(3,3), c=(6,0) turns b into (3,1). An empty contour skips the loop.
      contour.set( (i+1)%n, new Vector2D(mv) );

    }
    
  }
  
  

  
  public void paintComponent( Graphics g )
  {
    g.setColor( this.getBackground() );
    g.fillRect(0,0,this.getWidth(),this.getHeight() );
    
    int mult = 1;
    g.drawImage(image,0,0,width*mult,height*mult,this);
    
    g.setColor(Color.red);
    
    // Consecutive points are joined in red as an open polyline, and a black 3 by 3 square is
    // centred on each segment's first point, so the last point gets no square.
    for( int i = 1; i < contour.size(); i++ )
    {
      g.setColor( Color.red);
      
      Vector2D v0 = (Vector2D)contour.get(i-1);
      Vector2D v1 = (Vector2D)contour.get(i);
      g.drawLine( 
        (int)(v0.x*mult), (int)(v0.y*mult), 
        (int)(v1.x*mult), (int)(v1.y*mult));
        
      g.setColor( Color.black );
      g.fillRect( (int)(v0.x*mult) - 1, (int)(v0.y*mult)-1, 3, 3 );
      
    }//for
    
    
  }
  

  public void mousePressed(MouseEvent e)
  {
    repaint();
  }
  public void mouseClicked(MouseEvent e){}
  public void mouseEntered(MouseEvent e){};
  public void mouseExited(MouseEvent e){};
  public void mouseReleased(MouseEvent e){};


}
