/*
 * Replacement for the old JOGL API (net.java.games.jogl) over JOGL 2: the redisplay loop of a
 * canvas is the JOGL 2 com.jogamp.opengl.util.Animator.
 */
package net.java.games.jogl;

public class Animator extends com.jogamp.opengl.util.Animator {

    public Animator(GLCanvas canvas) {
        super(canvas);
    }
}
