/*
 * Replacement for the old JOGL API (net.java.games.jogl) over JOGL 2: what a GLEventListener is
 * handed in each event, giving the GL and GLU calls of the context that is current then.
 */
package net.java.games.jogl;

public final class GLDrawable {

    private final GL gl;
    private final GLU glu;

    GLDrawable(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }

    public GL getGL() {
        return gl;
    }

    public GLU getGLU() {
        return glu;
    }
}
