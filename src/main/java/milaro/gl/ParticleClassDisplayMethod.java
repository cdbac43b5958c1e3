package milaro.gl;

import net.java.games.jogl.GL;
import net.java.games.jogl.GLU;
import net.java.games.jogl.GLUquadric;

import milaro.exp.ParticleClass;

public class ParticleClassDisplayMethod implements DisplayListElement {

	/**
	 * One quadric shared by all instances, created on the first displayMethod call with the glu
	 * passed then.
	 */
	private static GLUquadric quadric;

	/*
	 * radius of the particle class's spheres
	 */
	private float radius;

	/*
	 * are final and the same for all
	 */
	private static final float[] mat_shininess = { 50 };

	private static final float[] mat_specular = { 0.0f, 0.0f, 0.0f, 0.5f };

	/*
	 * color of the most recently constructed particle class
	 */
	private static float[] rgba;

	/*
	 * display list associated key
	 */
	private int displayListKey;

	public ParticleClassDisplayMethod(ParticleClass pc) {
		// rgba is static, so each construction replaces the color all instances use. A compiled
		// list keeps the material values present at compile time, which is why
		// initializeParticleClassLists compiles each class right after constructing it.
		rgba = new float[4];
		(pc.getColor()).getRGBComponents(rgba);
		// Alpha is always 0.3, whatever the class color's alpha.
		rgba[3] = 0.3f;

		radius = pc.getRadius();
	}

	public void displayMethod(GL gl, GLU glu) {

		if (quadric == null) {
			quadric = glu.gluNewQuadric();
		}
		gl.glPushMatrix();

		gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, rgba);
		gl.glMaterialfv(GL.GL_FRONT, GL.GL_DIFFUSE, rgba);
		gl.glMaterialfv(GL.GL_FRONT, GL.GL_SHININESS, mat_shininess);
		gl.glMaterialfv(GL.GL_FRONT, GL.GL_SPECULAR, mat_specular);
		// Sphere with 16 slices and 16 stacks.
		glu.gluSphere(quadric, radius, 16, 16);
		gl.glPopMatrix();

	}

	public void setKey(int index) {
		this.displayListKey = index;
	}

	public int getKey() {
		return displayListKey;
	}

	/**
	 * just a dummy
	 */
	public String getDisplayListName() {
		// With a null name, DisplayList.call uses this element's own key.
		return null;
	}

	public void setDisplayListName(String name) {
	}

}
