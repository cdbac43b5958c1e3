package milaro.gl;

/**
 * 4x4 matrices stored column-major in float[16], as glMultMatrixf takes them.
 */
public class Matrix {

    public static float[] identity() {
        float[] m = new float[16];
        m[0] = m[5] = m[10] = m[15] = 1.0f;
        return m;
    }

    /**
     * The product that applies a first and then b, so multiply(rotation, increment) adds the
     * increment to the accumulated rotation. In column-major terms this is b * a.
     */
    public static float[] multiply(float[] a, float[] b) {
        float[] m = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += b[k * 4 + row] * a[col * 4 + k];
                }
                m[col * 4 + row] = sum;
            }
        }
        return m;
    }
}
