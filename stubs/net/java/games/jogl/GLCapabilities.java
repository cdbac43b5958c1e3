/*
 * Replacement for the old JOGL API (net.java.games.jogl) over JOGL 2: the capabilities of a GL2
 * (fixed function) profile, with a stencil buffer for the High detail level.
 */
package net.java.games.jogl;

import com.jogamp.opengl.GLProfile;

public class GLCapabilities extends com.jogamp.opengl.GLCapabilities {

    public GLCapabilities() {
        super(GLProfile.get(GLProfile.GL2));
        setStencilBits(8);
    }
}
