package teddy;

/**
 * Axis-aligned box from (x, y) to (x + width, y + height).
 */
public class Rectangle2D{
	public double x, y, width, height;

	public Rectangle2D(double x, double y, double width, double height){
		this.x = x; this.y = y; this.width = width; this.height = height;
	}
	/**
	 * Boxes that only share a border also overlap.
	 */
	public static boolean overlaps(Rectangle2D a, Rectangle2D b){
		return a.x <= b.x + b.width && b.x <= a.x + a.width
			&& a.y <= b.y + b.height && b.y <= a.y + a.height;
	}
}
