/*
 * Replacement for the old JOGL API (net.java.games.jogl) over JOGL 2: the AWT canvas is the JOGL 2
 * com.jogamp.opengl.awt.GLCanvas, whose init, display and reshape events are handed on to the old
 * listeners with a GLDrawable of the current context.
 */
package net.java.games.jogl;

import com.jogamp.opengl.GLAutoDrawable;

public class GLCanvas extends com.jogamp.opengl.awt.GLCanvas {

    private static final long serialVersionUID = 1L;

    private final GLU glu = new GLU();

    GLCanvas(GLCapabilities capabilities) {
        super(capabilities);
    }

    public void addGLEventListener(final GLEventListener listener) {
        addGLEventListener(new com.jogamp.opengl.GLEventListener() {
            public void init(GLAutoDrawable drawable) {
                listener.init(current(drawable));
            }

            public void display(GLAutoDrawable drawable) {
                listener.display(current(drawable));
            }

            public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
                listener.reshape(current(drawable), x, y, width, height);
            }

            public void dispose(GLAutoDrawable drawable) {
            }
        });
    }

    private GLDrawable current(GLAutoDrawable drawable) {
        return new GLDrawable(new GL(drawable.getGL().getGL2()), glu);
    }
}
