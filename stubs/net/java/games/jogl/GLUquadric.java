/*
 * Replacement for the old JOGL API (net.java.games.jogl) over JOGL 2: a quadric of
 * com.jogamp.opengl.glu, made by GLU.gluNewQuadric.
 */
package net.java.games.jogl;

public final class GLUquadric {

    final com.jogamp.opengl.glu.GLUquadric quadric;

    GLUquadric(com.jogamp.opengl.glu.GLUquadric quadric) {
        this.quadric = quadric;
    }
}
