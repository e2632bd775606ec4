/*
 * Loads custom mouse cursors from GIF files under images/ when the class is first used, each with
 * a hot spot. In experiment mode nothing is loaded and every cursor field, defaultCursor included,
 * stays null. Loading reads images through Main.frame, so that frame must exist before this class
 * initialises.
 */
package ui;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;

public class Cursors
{
	public static Cursor
		arrowCursor, crossCursor,
		brushCursor, bucketCursor, fingerCursor, handCursor,
		handgripCursor, pinchCursor, pinchgripCursor, zoomCursor,
		defaultCursor, pinCursor;

	static
	{
		if(!Experiment.enabled){
			defaultCursor = Cursor.getDefaultCursor();

			// The hot spot is the pixel inside the image that counts as the click point.
			arrowCursor = init_cursor("images/c_arrow.gif",new Point(0,0));
			crossCursor = init_cursor("images/c_cross.gif",new Point(11,11));

			brushCursor = init_cursor("images/c_brush.gif",new Point(3,4));
			bucketCursor = init_cursor("images/c_bucket.gif",new Point(4,22));
			fingerCursor = init_cursor("images/c_finger.gif",new Point(0,0));
			handCursor = init_cursor("images/c_hand.gif",new Point(3,7));
			handgripCursor = init_cursor("images/c_handgrip.gif",new Point(3,7));
			pinchCursor = init_cursor("images/c_pinch.gif",new Point(5,3));
			pinchgripCursor = init_cursor("images/c_pinchgrip.gif",new Point(5,3));
			zoomCursor = init_cursor("images/c_zoom.gif",new Point(10,10));
			pinCursor = init_cursor("images/c_pin.gif",new Point(0,0));
		}
	}

	static void setCursor(Cursor cursor)
	{
		JaliceTeddy.jaliceFrame.setCursor(cursor);
	}

	public static Cursor init_cursor(String filename, Point hotSpot)
	{
		return Toolkit.getDefaultToolkit().createCustomCursor(loadImage(filename), hotSpot, "");
	}

	static Image loadImage(String pathname)
	{
		Image image = Main.frame.getToolkit().getImage(pathname);
		if(image!=null){
			MediaTracker mt = new MediaTracker(Main.frame);
			try{
				mt.addImage(image,0);
				// Blocks until the image is fully loaded so the cursor is built from a complete
				// image. An interruption is ignored and the image is returned as it is.
				mt.waitForAll();
			}catch(InterruptedException e){}
		}
		return image;
	}
}
