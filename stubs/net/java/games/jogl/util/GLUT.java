/*
 * Replacement for the old JOGL API (net.java.games.jogl.util) over JOGL 2: bitmap text through
 * com.jogamp.opengl.util.gl2.GLUT on the current context.
 */
package net.java.games.jogl.util;

import net.java.games.jogl.GL;

public class GLUT {

    public static final int BITMAP_HELVETICA_10 = com.jogamp.opengl.util.gl2.GLUT.BITMAP_HELVETICA_10;

    private final com.jogamp.opengl.util.gl2.GLUT glut = new com.jogamp.opengl.util.gl2.GLUT();

    /**
     * A null text (no value measured yet) draws nothing.
     */
    public void glutBitmapString(GL gl, int font, String text) {
        if (text != null) {
            glut.glutBitmapString(font, text);
        }
    }
}
