package milaro.gl;

public class Util {
    private static final int X	= 0;
    private static final int Y	= 1;
    private static final int Z	= 2;
	
    /**
     * Normalize a vector. The provided float[3] output argument is filled in
     * with the normalized vector. The method accepts the input argument
     * as the output argument.
     *
     * @param	vector	a vector to normalize
     * @param	output	the normalized vector or result of the operation
     * @return	the provided output argument (see above)
     */
    public static float[] normalize(float[] vector, float[] output) {
	// Components are read before any write, so output may be the same array as vector.
	float v0 = vector[0];
	float v1 = vector[1];
	float v2 = vector[2];
	float length = (float)Math.sqrt(v0*v0 + v1*v1 + v2*v2);
	// A zero vector comes back as zeros instead of NaN.
	if (length == 0) length = 1;
	output[0] = v0/length;
	output[1] = v1/length;
	output[2] = v2/length;
	return(output);
    }
	
	
    // Given three points pnt1, pnt2, pnt3, calculate the
    // unit normal, and return it, set in the output field.

    // vector 1 = pnt1 - pnt2
    // vector 2 = pnt2 - pnt3
    public static float[] normal(float[] pnt1, float[] pnt2, float[] pnt3, float[] output) {

	// vector 1
        float v1x = pnt1[0]-pnt2[0];
        float v1y = pnt1[1]-pnt2[1];
        float v1z = pnt1[2]-pnt2[2];
	
	// vector 2
	float v2x = pnt2[0]-pnt3[0];
	float v2y = pnt2[1]-pnt3[1];
	float v2z = pnt2[2]-pnt3[2];
  
	
	// Calculate the answer and put in it the output: cross product    
         output[X] = v1y*v2z - v1z*v2y;
	 output[Y] = v1z*v2x - v1x*v2z;
	 output[Z] = v1x*v2y- v1y*v2x;

	 return(normalize(output, output));
    }

    
    /**
     * Compute the length of a vector.
     *
     * @param	vector	a vector to compute the length
     * @return	the length of the vector
     */
    public static float length3D(float[] vector) {
	double dx = vector[0];
	double dy = vector[1];
	double dz = vector[2];
	// Summed in double so large components do not overflow a float before the root.
	dx = Math.sqrt(dx * dx + dy * dy + dz * dz);
	return((float)dx);
    }

    
    /**
     * Compute the cross product of two vectors. The method accepts the 
     * input argument as the output argument.
     *
     * @param	A		vector A
     * @param	B		vector B
     * @param	AcrossB		the resulting vector, AxB
     * @return	the AcrossB argument
     */
    public static float[] crossProduct3D(
	float[] A, float[] B, float[] AcrossB)
    {
        AcrossB[X] = A[Y]*B[Z] - A[Z]*B[Y];
        AcrossB[Y] = A[Z]*B[X] - A[X]*B[Z];
        AcrossB[Z] = A[X]*B[Y] - A[Y]*B[X];
	return(AcrossB);
    }
	

    /**
     * Compute the dot product of two vectors.
     *
     * @param	a	vector a
     * @param	b	vector b
     * @return	the dot product of a and b
     */
    public static float dotProduct3D(float[] a, float[] b) {
	return(a[X]*b[X] + a[Y]*b[Y] + a[Z]*b[Z]);
    }
    
    /**
     * Length of (x,y,z) from the origin, e.g. (3,4,0) gives 5.
     */
    public static float distance(double x, double y, double z)
    {
	return ((float)Math.sqrt((x*x)+(y*y)+(z*z)));
    }
	
    public static float distance(float[] pnt1, float[] pnt2)
    {
	float x,y,z;

	x = pnt1[0] - pnt2[0];
	y = pnt1[1] - pnt2[1];
	z = pnt1[2] - pnt2[2];

	x *= x;
	y *= y;
	z *= z;
	
	return (float)Math.sqrt(x + y + z);
    }
}
