package lib;

/*
 * TRIVIAL POINT CLASS (FOR MOVE BLOCK STRUCUTURES)
 */

public class Point3 {

	// Point Info
	String wcs;
	float x, y, z;

	// constructor
	Point3(String fwcs, float fx, float fy, float fz) {

		wcs = fwcs;
		x = fx;
		y = fy;
		z = fz;

	}

	// Add, Subtract, absolute value and assignment operators
	public Point3 add(Point3 pt) {
		// The result takes the argument's wcs, not this point's.
		return new Point3(pt.wcs, pt.x + x, pt.y + y, pt.z + z);
	}

	public Point3 subtract(Point3 pt) {
		return new Point3(pt.wcs, x - pt.x, y - pt.y, z - pt.z);
	}

	/**
	 * Copies pt into this point and returns it. This overloads rather than overrides Object.equals
	 * and does no comparison.
	 */
	public Point3 equals(Point3 pt) {
		wcs = pt.wcs;
		x = pt.x;
		y = pt.y;
		z = pt.z;
		return this;
	}

	public static float abs(float d) {
		return d <= 0 ? 0 - d : d;
	}

	public float getX() { return x; }
	public float getY() { return y; }
	public float getZ() { return z; }

}
