/*
 * Sets up one positional OpenGL light, LIGHT0, placed one unit past the given point on each axis,
 * with white diffuse and specular colour. initialize acts only on its first call: it stores the
 * point, sets the light model, applies draw and enables lighting; draw does nothing before that.
 */
package milaro.gl;

import net.java.games.jogl.GL;

public class Light {
	private float[] box;

	private boolean isInitialized = false;

	public Light() {
	}

	public void draw(GL gl) {
		if (box != null) {
			float[] light_position = { box[0] + 1, box[1] + 1, box[2] + 1, 1 };
			float[] mat_shininess = { 50 };
			float[] white_light = { 1, 1, 1, 0.5f };

			gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, light_position);
			gl.glMaterialfv(GL.GL_FRONT, GL.GL_SHININESS, mat_shininess);
			gl.glLightfv(GL.GL_LIGHT0, GL.GL_DIFFUSE, white_light);
			gl.glLightfv(GL.GL_LIGHT0, GL.GL_SPECULAR, white_light);
		}
	}

	public void initialize(GL gl, float[] box) {
		if (isInitialized) {
			return;
		}
		this.box = box;
		gl.glLightModelf(GL.GL_LIGHT_MODEL_LOCAL_VIEWER, 0);
		gl.glLightModelf(GL.GL_LIGHT_MODEL_AMBIENT, 1);
		draw(gl);

		if (!gl.glIsEnabled(GL.GL_LIGHTING))
			gl.glEnable(GL.GL_LIGHTING);

		if (!gl.glIsEnabled(GL.GL_LIGHT0))
			gl.glEnable(GL.GL_LIGHT0);

		isInitialized = true;

	}

}
