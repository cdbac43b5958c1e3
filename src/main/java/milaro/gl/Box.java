/*
 * Models a box with one corner at the origin and edges w, h, d along x, y and z, rendered with
 * immediate-mode OpenGL as filled quads plus an edge outline. The constructor fixes the eight
 * corner points once; drawOutline joins them through vsides, while drawBox and drawReflecting read
 * dimensions on every call. displayMethod, which draw calls directly and DisplayList.add compiles
 * into a list, sets the material from rgba, then draws faces and edges.
 */
package milaro.gl;

import java.awt.Color;

import net.java.games.jogl.GL;
import net.java.games.jogl.GLDrawable;
import net.java.games.jogl.GLU;

public class Box implements Drawable, DisplayListElement {


	/**
	 * corner indices of each of the six sides, used for the outline
	 */
	private int[][] vsides = { { 0, 3, 7, 4 }, { 0, 1, 5, 4 }, { 1, 2, 6, 5 },
			{ 2, 3, 7, 6 }, { 4, 5, 6, 7 }, { 0, 1, 2, 3 }, };

	/**
	 * Corners 0 to 3 lie at y = 0 as (0,0,0), (w,0,0), (w,0,d), (0,0,d), and corners 4 to 7 repeat
	 * them at y = h. They are filled once, so later edits to dimensions do not move the outline.
	 */
	private float[][] vdata;

	/**
	 * The color of this box; constructing another Box leaves it as it is.
	 */
	private float[] rgba;

	/**
	 * Shared by every Box: shininess 0 and a black specular colour, so faces get no highlight.
	 */
	private static float[] mat_shininess = { 0 };

	private static float[] mat_specular = { 0f, 0f, 0f, 0.5f };

	/**
	 * dimensions, properties - end
	 */
	private float[] dimensions;

	private int listIndex;

	/**
	 * Constructs a Box with the specified properties
	 * 
	 * @param w
	 * @param h
	 * @param d
	 */
	public Box(float w, float h, float d) {
		dimensions = new float[3];
		dimensions[0] = w;
		dimensions[1] = h;
		dimensions[2] = d;
		rgba = new float[4];
		// Until setColor runs, the box is black (0,0,0) with alpha 0.5.
		rgba[3] = 0.5f;
		// Must follow the dimensions assignment, since the corners are computed from it.
		initializeGeometry();
	}

	public void setColor(Color color) {
		// getRGBComponents(null) returns a new four-element array including the colour's alpha;
		// displayMethod and drawReflecting later overwrite that alpha.
		rgba = color.getRGBComponents(null);
	}

	/**
	 * draws the box and its outline
	 * 
	 * @param drawable
	 */
	public void draw(GLDrawable drawable) {
		displayMethod(drawable.getGL(), null);

	}

	/**
	 * Returns the live array: writes change drawBox and drawReflecting output, not the outline
	 * corners.
	 */
	public float[] getDimensions() {
		return dimensions;
	}

	/**
	 * draws the edges of the box
	 * 
	 * @param gl
	 * @param glu
	 */
	public void drawOutline(GL gl, GLU glu) {
		// TODO take only the alpha value from rgba
		gl.glColor4f(rgba[0], rgba[1], rgba[2], 1);
		// Each face adds its edges as vertex pairs, e.g. face {0,3,7,4} gives 0-3, 3-7, 7-4, 4-0;
		// six faces give 24 segments, so shared edges are drawn twice.
		gl.glBegin(GL.GL_LINES);
		for (int i = 0; i < 6; i++) {
			gl.glVertex3f(vdata[vsides[i][0]][0], vdata[vsides[i][0]][1],
					vdata[vsides[i][0]][2]);
			gl.glVertex3f(vdata[vsides[i][1]][0], vdata[vsides[i][1]][1],
					vdata[vsides[i][1]][2]);

			gl.glVertex3f(vdata[vsides[i][1]][0], vdata[vsides[i][1]][1],
					vdata[vsides[i][1]][2]);
			gl.glVertex3f(vdata[vsides[i][2]][0], vdata[vsides[i][2]][1],
					vdata[vsides[i][2]][2]);

			gl.glVertex3f(vdata[vsides[i][2]][0], vdata[vsides[i][2]][1],
					vdata[vsides[i][2]][2]);
			gl.glVertex3f(vdata[vsides[i][3]][0], vdata[vsides[i][3]][1],
					vdata[vsides[i][3]][2]);

			gl.glVertex3f(vdata[vsides[i][3]][0], vdata[vsides[i][3]][1],
					vdata[vsides[i][3]][2]);
			gl.glVertex3f(vdata[vsides[i][0]][0], vdata[vsides[i][0]][1],
					vdata[vsides[i][0]][2]);

		}
		gl.glEnd();
	}

	public void drawReflecting(GL gl, GLU glu) {
		// Draws only the front, left and bottom faces at alpha 0.9, writing that alpha into the
		// box's rgba.
		rgba[3] = 0.9f;
		// Ambient and diffuse take the whole rgba array, so the 0.9 alpha reaches the material
		// too.
		gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, rgba);
		gl.glMaterialfv(GL.GL_FRONT, GL.GL_DIFFUSE, rgba);
		gl.glMaterialfv(GL.GL_FRONT, GL.GL_SHININESS, mat_shininess);
		gl.glMaterialfv(GL.GL_FRONT, GL.GL_SPECULAR, mat_specular);

		gl.glBegin(GL.GL_QUADS);
		gl.glColor4f(rgba[0], rgba[1], rgba[2], rgba[3]);

		// front face
		gl.glNormal3f(0.0f, 0.0f, +1.0f);
		gl.glVertex3f(+0.0f, 0.0f, +0.0f);
		gl.glVertex3f(+dimensions[0], +0.0f, +0.0f);
		gl.glVertex3f(+dimensions[0], +dimensions[1], +0.0f);
		gl.glVertex3f(+0.0f, +dimensions[1], +0.0f);

		// left face
		gl.glNormal3f(0.0f, 0.0f, +1.0f);
		gl.glVertex3f(+0.0f, dimensions[1], +0.0f);
		gl.glVertex3f(+0.0f, dimensions[1], dimensions[2]);
		gl.glVertex3f(+0.0f, +0.0f, dimensions[2]);
		gl.glVertex3f(+0.0f, 0.0f, +0.0f);

		// bottom face
		gl.glNormal3f(0.0f, 0.0f, +1.0f);
		gl.glVertex3f(+0.0f, 0.0f, +0.0f);
		gl.glVertex3f(+0.0f, 0.0f, dimensions[2]);
		gl.glVertex3f(+dimensions[0], 0f, dimensions[2]);
		gl.glVertex3f(+dimensions[0], 0f, +0.0f);

		gl.glEnd();
	}

	public void displayMethod(GL gl, GLU glu) {
		// TODO take only the alpha value from the class
		rgba[3] = 1f;
		gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, rgba);
		gl.glMaterialfv(GL.GL_FRONT, GL.GL_DIFFUSE, rgba);
		gl.glMaterialfv(GL.GL_FRONT, GL.GL_SHININESS, mat_shininess);
		gl.glMaterialfv(GL.GL_FRONT, GL.GL_SPECULAR, mat_specular);
		// The edges that follow reuse the same rgba colour at alpha 1.
		drawBox(gl);
		drawOutline(gl, glu);
	}

	/**
	 * Emits the six faces from dimensions on each call; the material is whatever was set last,
	 * e.g. by displayMethod.
	 */
	public void drawBox(GL gl) {

		gl.glBegin(GL.GL_QUADS);
		gl.glColor4f(rgba[0], rgba[1], rgba[2], rgba[3]);

		// front face
		gl.glNormal3f(0.0f, 0.0f, +1.0f);
		gl.glVertex3f(+0.0f, 0.0f, +0.0f);
		gl.glVertex3f(+dimensions[0], +0.0f, +0.0f);
		gl.glVertex3f(+dimensions[0], +dimensions[1], +0.0f);
		gl.glVertex3f(+0.0f, +dimensions[1], +0.0f);

		// left face
		gl.glNormal3f(0.0f, 0.0f, +1.0f);
		gl.glVertex3f(+0.0f, dimensions[1], +0.0f);
		gl.glVertex3f(+0.0f, dimensions[1], dimensions[2]);
		gl.glVertex3f(+0.0f, +0.0f, dimensions[2]);
		gl.glVertex3f(+0.0f, 0.0f, +0.0f);

		// bottom face
		gl.glNormal3f(0.0f, 0.0f, +1.0f);
		gl.glVertex3f(+0.0f, 0.0f, +0.0f);
		gl.glVertex3f(+0.0f, 0.0f, dimensions[2]);
		gl.glVertex3f(+dimensions[0], 0f, dimensions[2]);
		gl.glVertex3f(+dimensions[0], 0f, +0.0f);

		// back face
		gl.glNormal3f(0.0f, 0.0f, +1.0f);
		gl.glVertex3f(+dimensions[0], 0f, +0.0f);
		gl.glVertex3f(+dimensions[0], 0f, dimensions[2]);
		gl.glVertex3f(+dimensions[0], +dimensions[1], dimensions[2]);
		gl.glVertex3f(+dimensions[0], +dimensions[1], +0.0f);

		// top face
		gl.glNormal3f(0.0f, 0.0f, +1.0f);
		gl.glVertex3f(+dimensions[0], dimensions[1], dimensions[2]);
		gl.glVertex3f(dimensions[0], 0.0f, dimensions[2]);
		gl.glVertex3f(+0.0f, 0.0f, dimensions[2]);
		gl.glVertex3f(0.0f, +dimensions[1], dimensions[2]);

		// right face
		gl.glNormal3f(0.0f, 0.0f, +1.0f);
		gl.glVertex3f(+0.0f, +dimensions[1], +0.0f);
		gl.glVertex3f(+dimensions[0], +dimensions[1], +0.0f);
		gl.glVertex3f(+dimensions[0], +dimensions[1], dimensions[2]);
		gl.glVertex3f(+0.0f, +dimensions[1], dimensions[2]);

		gl.glEnd();
	}

	public void setKey(int index) {
		this.listIndex = index;
	}

	public int getKey() {
		return listIndex;
	}

	/**
	 * No transform is applied; the box sits wherever the current modelview puts the origin.
	 */
	public void transform(GLDrawable drawable) {
		// do nothing
	}

	private void initializeGeometry() {
		vdata = new float[8][3];
		vdata[0][0] = 0;
		vdata[0][1] = 0;
		vdata[0][2] = 0;
		vdata[1][0] = dimensions[0];
		vdata[1][1] = 0;
		vdata[1][2] = 0;
		vdata[2][0] = dimensions[0];
		vdata[2][1] = 0;
		vdata[2][2] = dimensions[2];
		vdata[3][0] = 0;
		vdata[3][1] = 0;
		vdata[3][2] = dimensions[2];

		vdata[4][0] = 0;
		vdata[4][1] = dimensions[1];
		vdata[4][2] = 0;

		vdata[5][0] = dimensions[0];
		vdata[5][1] = dimensions[1];
		vdata[5][2] = 0;
		vdata[6][0] = dimensions[0];
		vdata[6][1] = dimensions[1];
		vdata[6][2] = dimensions[2];

		vdata[7][0] = 0;
		vdata[7][1] = dimensions[1];
		vdata[7][2] = dimensions[2];

	}

	public String getDisplayListName() {
		// Every Box reports the same name; DisplayList.call uses getKey only when no particle
		// class is registered under it.
		return "Box";
	}

	public void setDisplayListName(String name) {
	}

}
