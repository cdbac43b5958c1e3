package milaro.gl;

import java.awt.Point;

/**
 * Calculates a rotation matrix from two projected screen points.
 * The points are taken relative to a sphere drawn on the screen.
 * 
 * Currently used for the rotation cue.
 */
public class BoundingSphere {

	// Just to Enchance code readability
	private static final int X = 0;
	private static final int Y = 1;
	private static final int Z = 2;
	
	/**
	 * Scratch vectors are reused on every call, so one instance must not be used by two threads at
	 * once.
	 */
	private final float[] op = new float[3];
	private final float[] oq = new float[3];
	private final float[] cross = new float[3];

	/**
	 * Generates a rotation matrix with the basis of two points
	 * projected on a sphere.
	 * 
	 * @param pnt1	first vector origin.
	 * @param pnt2	second vector origin.
	 * @param cueCenter		sphere origin.
	 * @param cueRadius		sphere radius.
	 * @param rotMatrix		4x4 matrix that receives the result.
	 * 
	 * @return The rotation matrix rotating vector op onto vector oq
	 * 			(the given rotMatrix).
	 */
	public float[] makeRotationMatrix(Point pnt1, Point pnt2,
			Point cueCenter, int cueRadius, float[] rotMatrix) {

		// Create first unit vector
		pointOnUnitSphere(pnt1, cueCenter, cueRadius, op);

		// Create next unit vector
		pointOnUnitSphere(pnt2, cueCenter, cueRadius, oq);
		setRotationMatrix(rotMatrix,op,oq);

		// Returns the caller's array, filled in place.
		return rotMatrix;
	}

	/**
	 * Convert to point on a unit sphere around cueCenter.
	 *
	 * When creating such an vector the Z axis is calculated
	 * becuase of the optical illusion of a ball.
	 */
	private static void pointOnUnitSphere(Point p, Point cueCenter, int cueRadius, float[] v) {
		
		// position relative to the sphere center, scaled by the radius
		float vx = (float)(p.x - cueCenter.x)/cueRadius;
		// Screen y grows downward, so it is inverted to make y point up.
		float vy = (float)(cueCenter.y - p.y)/cueRadius;
		
		float lengthSquared = vx*vx + vy*vy;
		float vz = 0;
		
		// Inside the disc, z comes from x²+y²+z²=1. For example, (0.5, 0) gives z ≈ 0.866.
		if (lengthSquared < 1.0f) {
			// If lengthSquared is less then one, the vz must not be 0.
			vz = (float) Math.sqrt(1.0 - lengthSquared);
		} else {
			// else the point lies outside the sphere and is projected onto its rim
			float length = (float) Math.sqrt(lengthSquared);
			// Outside the disc the point is scaled onto the rim, and z stays 0.
			vx /= length;
			vy /= length;
		}

		v[0] = vx;
		v[1] = vy;
		v[2] = vz;
	}

	/**
	 * Axis-angle rotation about op×oq. Because both inputs are unit vectors, |op×oq| is the sine
	 * and op·oq is the cosine. The matrix is filled column by column as OpenGL expects.
	 */
	private void setRotationMatrix(float[] m,  float[] op, float[] oq) {
		
		Util.crossProduct3D(op, oq, cross);
		
		// Sine (length of the cross product)
		float s = Util.length3D(cross);
		
		// Cosine (dot product)
		float c = Util.dotProduct3D(op, oq);

		// 1 - cosine
		float t = (1.0f - c);

		float ax = cross[0];
		float ay = cross[1];
		float az = cross[2];
		
		//Normalize Cross Vector (prob. no possible rotation)
		if (s > 0) {
			ax /= s; 
			ay /= s; 
			az /= s;
		}
	
		float tax = t * ax;
		float taxay = tax * ay;
		float taxaz = tax * az;
		float saz = s * az;
		float say = s * ay;

		// X vector
		m[0] = (tax * ax) + c;
		m[1] = taxay + saz;
		m[2] = taxaz - say;
		
		float tay = t * ay;
		float tayaz = tay * az;
		float sax = s * ax;

		// Y Vector
		m[4] = taxay - saz;
		m[5] = (tay * ay) + c;
		m[6] = tayaz + sax;

		// Z Vector
		m[8] = taxaz + say;
		m[9] = tayaz - sax;
		m[10] = (t * az * az) + c;

		// Translation and padding
		m[14] = 0.0f;
		m[13] = 0.0f;
		m[12] = 0.0f;
		m[11] = 0.0f;
		m[7] = 0.0f;
		m[3] = 0.0f;
		m[15] = 1.0f;

	}

}
