/*
 * Replacement for the old JOGL API (net.java.games.jogl) over JOGL 2: the GLU calls of the
 * program, handed on to com.jogamp.opengl.glu.GLU, which works on the current context.
 */
package net.java.games.jogl;

public final class GLU {

    private final com.jogamp.opengl.glu.GLU glu = new com.jogamp.opengl.glu.GLU();

    public void gluLookAt(double eyeX, double eyeY, double eyeZ, double centerX, double centerY,
            double centerZ, double upX, double upY, double upZ) {
        glu.gluLookAt(eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    public void gluPerspective(double fovy, double aspect, double zNear, double zFar) {
        glu.gluPerspective(fovy, aspect, zNear, zFar);
    }

    public void gluOrtho2D(double left, double right, double bottom, double top) {
        glu.gluOrtho2D(left, right, bottom, top);
    }

    public GLUquadric gluNewQuadric() {
        return new GLUquadric(glu.gluNewQuadric());
    }

    public void gluSphere(GLUquadric quadric, double radius, int slices, int stacks) {
        glu.gluSphere(quadric.quadric, radius, slices, stacks);
    }
}
