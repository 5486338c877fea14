package lib;

/*
 * Machine position taken from a status report
 */

public class Coordinate {

	/**
	 * Plain mutable fields; callers read and write x, y and z directly.
	 */
	public float x, y, z;

	public Coordinate(float fx, float fy, float fz)
	{
		x = fx;
		y = fy;
		z = fz;
	}
}
