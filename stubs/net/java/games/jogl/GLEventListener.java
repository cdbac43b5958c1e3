/*
 * Replacement for the old JOGL API (net.java.games.jogl) over JOGL 2: the old listener, called by
 * GLCanvas from the events of the JOGL 2 canvas. JOGL 2 has no display-change event, so
 * displayChanged stays part of the contract but is not called.
 */
package net.java.games.jogl;

public interface GLEventListener {

    void init(GLDrawable drawable);

    void display(GLDrawable drawable);

    void reshape(GLDrawable drawable, int x, int y, int width, int height);

    void displayChanged(GLDrawable drawable, boolean modeChanged, boolean deviceChanged);
}
