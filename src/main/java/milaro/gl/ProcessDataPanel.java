/*
 * Draws a text overlay at the window's top-left in pixel coordinates, showing fps, running time,
 * particle count and speed as label and value rows. Values arrive as strings through the setters,
 * and reshape must supply the window size first, since rows are placed by counting down from the
 * top edge. draw saves both matrices, switches to a pixel projection with lighting off, writes the
 * rows, then restores matrices and lighting.
 */
package milaro.gl;

import net.java.games.jogl.GL;
import net.java.games.jogl.GLDrawable;
import net.java.games.jogl.GLU;
import net.java.games.jogl.util.GLUT;

/**
 * class used to draw process data panel : frames per second, running time, particles count and speed
 *
 */
public class ProcessDataPanel {

	private final GLUT glut = new GLUT();

	private int[] topLeft;

	private int[] screenDimensions;

	private final int panelHeight = 50;

	private final int panelWidth = 120;

	private final int panelOuterMargin = 20;

	private final int panelInnerMargin = 5;

	private final int lineHeight = 20;

	private final int column2Offset = 50;

	private String fPS;

	private String runningTime;

	private String particleCount;

	private String speedPercentage;

	private final int fontHeight = 10;

	/**
	 * constructor
	 */
	public ProcessDataPanel() {
		this.topLeft = new int[2];
		this.screenDimensions = new int[2];
		// Speed starts as "1.0"; the other strings stay null until their setters run.
		speedPercentage = "1.0";
	}

	public void setFPS(String fps) {
		this.fPS = fps;
	}

	/**
	 * @param speedPercentage
	 */
	public void setSpeedPercentage(String speedPercentage) {
		this.speedPercentage = speedPercentage;
	}

	public void setParticleCount(String particleCount) {
		this.particleCount = particleCount;
	}

	public void setRunningtime(String runningTime) {
		this.runningTime = runningTime;
	}

	/**
	 * draws the panel data in screen coordinates, with lighting turned off
	 *
	 * @param drawable
	 * @param compressed
	 */
	public void draw(GLDrawable drawable, boolean compressed) {
		GL gl = drawable.getGL();
		GLU glu = drawable.getGLU();

		// Remembered so lighting is re-enabled afterwards only if it was on.
		boolean lightingIsOn = gl.glIsEnabled(GL.GL_LIGHTING);

		// With lighting on, glRasterPos would take its colour from lighting rather than from
		// glColor.
		gl.glDisable(GL.GL_LIGHTING);

		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// One unit per pixel with the origin at the bottom-left, so rows are placed at
		// screenDimensions[1] minus an offset.
		glu.gluOrtho2D(0, screenDimensions[0], 0, screenDimensions[1]);

		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();

		gl.glEnable(GL.GL_BLEND);
		gl.glDisable(GL.GL_BLEND);

		/*
		 * Draw Data
		 */
		gl.glEnable(GL.GL_BLEND);
		drawPanelData(gl, compressed);
		gl.glDisable(GL.GL_BLEND);

		// Pops the modelview; the projection is popped after switching mode, since each pop acts
		// on the current matrix mode.
		gl.glPopMatrix();

		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPopMatrix();

		gl.glMatrixMode(GL.GL_MODELVIEW);

		if (lightingIsOn) {
			gl.glEnable(GL.GL_LIGHTING);
		}

	}

	/**
	 * Fills a black rectangle at alpha 0.5 from (20, H-20) to (140, H-70), H being the height; it
	 * is translucent only if the caller has enabled blending.
	 */
	void drawBackdrop(GL gl) {

		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glCullFace(GL.GL_FRONT);

		// draw a semi-transparent black background
		gl.glColor4d(0, 0, 0, 0.5);
		gl.glBegin(GL.GL_QUADS);
		gl.glVertex2d(panelOuterMargin, screenDimensions[1] - panelOuterMargin);
		gl.glVertex2d(panelOuterMargin + panelWidth, screenDimensions[1] - panelOuterMargin);
		gl.glVertex2d(panelOuterMargin + panelWidth, screenDimensions[1] - panelOuterMargin - panelHeight);
		gl.glVertex2d(panelOuterMargin, screenDimensions[1] - panelOuterMargin - panelHeight);
		gl.glEnd();
	}

	/**
	 * Labels start at x = 25 and values at x = 75, or 175 when compressed. Row n sits at H - 25 -
	 * 10n, less n*10 more for rows 2 to 4 when compressed: with H = 600, 565, 555, 545, 535, or
	 * 565, 535, 515, 495.
	 */
	private void drawPanelData(GL gl, boolean compressed) {
		int verticalOffset = 0;

		int horizontalOffset = 0;

		if (compressed) {
			verticalOffset = 10;

			horizontalOffset = 100;
		}

		/**
		 * set text color
		 */
		gl.glColor4d(1, 0, 0, 1);

		/**
		 * set raster position
		 */
		gl.glRasterPos2d(panelOuterMargin + panelInnerMargin, screenDimensions[1] - panelOuterMargin - panelInnerMargin - fontHeight);
		glut.glutBitmapString(gl, GLUT.BITMAP_HELVETICA_10, "fps:");

		/**
		 * set raster position
		 */
		gl.glRasterPos2d(panelOuterMargin + panelInnerMargin + column2Offset + horizontalOffset, screenDimensions[1] - panelOuterMargin - panelInnerMargin - fontHeight);
		glut.glutBitmapString(gl, GLUT.BITMAP_HELVETICA_10, fPS);

		/**
		 * set raster position
		 */
		gl.glRasterPos2d(panelOuterMargin + panelInnerMargin, screenDimensions[1] - panelOuterMargin - panelInnerMargin - 2 * fontHeight - verticalOffset * 2);
		glut.glutBitmapString(gl, GLUT.BITMAP_HELVETICA_10, "runtime:");

		/**
		 * set raster position
		 */
		gl.glRasterPos2d(panelOuterMargin + panelInnerMargin + column2Offset + horizontalOffset, screenDimensions[1] - panelOuterMargin - panelInnerMargin - 2 * fontHeight - verticalOffset * 2);
		glut.glutBitmapString(gl, GLUT.BITMAP_HELVETICA_10, runningTime);

		/**
		 * set raster position
		 */
		gl.glRasterPos2d(panelOuterMargin + panelInnerMargin, screenDimensions[1] - panelOuterMargin - panelInnerMargin - 3 * fontHeight - verticalOffset * 3);
		glut.glutBitmapString(gl, GLUT.BITMAP_HELVETICA_10, "particles:");

		/**
		 * set raster position
		 */
		gl.glRasterPos2d(panelOuterMargin + panelInnerMargin + column2Offset + horizontalOffset, screenDimensions[1] - panelOuterMargin - panelInnerMargin - 3 * fontHeight - verticalOffset * 3);
		glut.glutBitmapString(gl, GLUT.BITMAP_HELVETICA_10, particleCount);

		/**
		 * set raster position
		 */
		gl.glRasterPos2d(panelOuterMargin + panelInnerMargin, screenDimensions[1] - panelOuterMargin - panelInnerMargin - 4 * fontHeight - verticalOffset * 4);
		glut.glutBitmapString(gl, GLUT.BITMAP_HELVETICA_10, "speed:");

		/**
		 * set raster position
		 */
		gl.glRasterPos2d(panelOuterMargin + panelInnerMargin + column2Offset + horizontalOffset, screenDimensions[1] - panelOuterMargin - panelInnerMargin - 4 * fontHeight - verticalOffset * 4);
		// Fourth row, 30 pixels below the first, or 70 when compressed.
		glut.glutBitmapString(gl, GLUT.BITMAP_HELVETICA_10, speedPercentage);

	}

	/**
	 * called when the window is reshaped (resized) to store the new screen
	 * dimensions
	 */
	public void reshape(int x, int y) {
		// Width and height become the orthographic extents used by draw and the base for every
		// top-down offset.
		this.screenDimensions[0] = x;
		this.screenDimensions[1] = y;

		topLeft[0] = x;
		topLeft[1] = y;
	}

}
