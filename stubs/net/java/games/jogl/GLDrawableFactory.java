/*
 * Replacement for the old JOGL API (net.java.games.jogl) over JOGL 2: makes the GLCanvas.
 */
package net.java.games.jogl;

public final class GLDrawableFactory {

    private static final GLDrawableFactory FACTORY = new GLDrawableFactory();

    public static GLDrawableFactory getFactory() {
        return FACTORY;
    }

    public GLCanvas createGLCanvas(GLCapabilities capabilities) {
        return new GLCanvas(capabilities);
    }
}
