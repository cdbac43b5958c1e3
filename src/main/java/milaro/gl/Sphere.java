/*
 * Draws a simulation particle as a colored GLU sphere: draw first translates the current modelview
 * by the particle's position, then renders the sphere there. All instances share one static
 * quadric and one static color buffer.
 */
package milaro.gl;

import net.java.games.jogl.GL;
import net.java.games.jogl.GLDrawable;
import net.java.games.jogl.GLU;
import net.java.games.jogl.GLUquadric;

import milaro.exp.ParticleClass;
import milaro.sim.Particle;
import milaro.sim.Simulation;

public final class Sphere extends Particle implements Drawable, DisplayListElement {


    public Sphere(Simulation simulation, ParticleClass particleClass) {
        super(particleClass);
    }


    public void draw(GLDrawable glDrawable) {

    	transform(glDrawable);	

    	displayMethod(glDrawable.getGL(), glDrawable.getGLU());


    }

    // Transform this sphere
    // Translate this sphere to its location...
    public void transform(GLDrawable glDrawable) {
		GL gl = glDrawable.getGL();

    	// The translation is applied on top of whatever modelview matrix is current, so the sphere
    	// lands at its position relative to that transform.
    	gl.glTranslatef(position[0], position[1], position[2]);
    }


    public void displayMethod(GL gl, GLU glu) {

    	// Created lazily on the first display and then reused by every sphere.
    	if (quadric == null) {
    		quadric = glu.gluNewQuadric();
    	}

		// The shared static array is filled in place, so the values are only valid until the next
		// call.
		float[] rgba = getColor().getRGBComponents(Sphere.rgba);
		rgba[3] = 1.0f;

		gl.glColor3f(rgba[0], rgba[1], rgba[2]);

		// Eight slices and eight stacks give a coarse sphere.
		glu.gluSphere(quadric, radius, 8, 8);
    }

    
	public String getDisplayListName() {
		return particleClass.getName();
    }
	
    public void setDisplayListName(String name) {
    }
    
    // These aren't implemented
    public void setKey(int key) {
    	
    }
    public int getKey() {
    	return 0;
    }

    private static final float[] mat_shininess = {50};
    private static final float[] mat_specular = {1,1,1,1};

    private static float[] rgba = new float[4];
	
    private static GLUquadric quadric;	
}
