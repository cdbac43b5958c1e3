package milaro.gl;

import net.java.games.jogl.GL;
import net.java.games.jogl.GLDrawable;
import net.java.games.jogl.GLU;
import net.java.games.jogl.util.GLUT;

/**
 *  Panel describing the Particlecount axis. Use as overlay
 */
public class AxisLabelPanel {

	private final GLUT glut = new GLUT();
	
	private int[] topLeft;
	private String verticalAxisName;
	private String horizontalAxisName;
	private int[] screenDimensions;

	// four properties of a panel.
	private final int panelHeight		= 50;
	private final int panelWidth		= 120;
	private final int panelOuterMargin	= 20;
	private final int panelInnerMargin	= 5;

	// the height of one text column
	private final int lineHeight = 20;
	
	// horizontal position of the vertical axis
	private final int column2Offset = 50;
	
	/**
	 * Default Constructor.
	 */
	public AxisLabelPanel() {
		this.topLeft = new int[2];
		this.screenDimensions = new int[2];

		this.verticalAxisName = "No axis defined";
		this.horizontalAxisName = "No axis defined";
	}

	public void setVerticalAxisName(String verticalAxisName) {
		this.verticalAxisName = verticalAxisName;
	}

	public void setHorizontalAxisName(String horizontalAxisName) {
		this.horizontalAxisName = horizontalAxisName;
	}
	public void draw(GLDrawable glDrawable) {
		GL gl=glDrawable.getGL();
		GLU glu=glDrawable.getGLU();
		
		// save the lighting state for not messing up the drawing
		// on the main canvas.
		
		boolean lightingIsOn = gl.glIsEnabled(GL.GL_LIGHTING);
		// Lighting is disabled so the overlay is drawn in flat colour. It is re-enabled at the end
		// only if it was on before.
		gl.glDisable(GL.GL_LIGHTING);

		// set projection matrix to screen
		gl.glMatrixMode(GL.GL_PROJECTION);
		// Every matrix pushed here is popped in draw(), and the mode is left as MODELVIEW.
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Maps one unit to one window pixel with the origin at bottom left. This requires
		// reshape() to have been called with the window size.
		glu.gluOrtho2D(0,screenDimensions[0],0,screenDimensions[1]);

		// set view matrix
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();

		// Draw Labels
		gl.glColor4d(1, 0, 0, 0.5);
		drawAxis(gl);
		drawPanelData(gl);

		// Restore Matrix
		gl.glPopMatrix();
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL.GL_MODELVIEW);
		if  (lightingIsOn)
			gl.glEnable(GL.GL_LIGHTING);
	}

	private void drawAxis(GL gl) {
		
		// Axis
		gl.glBegin(GL.GL_LINES); {                // Each pair of vertices forms a line
			// Left Axis
			gl.glVertex2f(column2Offset, screenDimensions[1]-20);
			gl.glVertex2f(column2Offset, screenDimensions[1]-75);

			// Down Axis
			gl.glVertex2f(column2Offset, screenDimensions[1]-75);
			gl.glVertex2f(100, screenDimensions[1]-75);
		}
		gl.glEnd();
	}

	private void drawPanelData(GL gl) {

		// Vertical Axis Label
		gl.glColor4d(1, 0, 0, 1);
		// The colour must be set before glRasterPos, which captures it for the following bitmap
		// text.
		gl.glRasterPos2d(25,
				screenDimensions[1] - 45);
		gl.glRasterPos2d(25,
    			screenDimensions[1] - 45);
		glut.glutBitmapString(gl, GLUT.BITMAP_HELVETICA_10, verticalAxisName);

		// Horizontal Axis Label
		gl.glRasterPos2d(75,
				screenDimensions[1] - 105);
		glut.glutBitmapString(gl, GLUT.BITMAP_HELVETICA_10, horizontalAxisName);
	}

	public void reshape(int width, int height) {
		// Must be called with the window size before the first draw(); otherwise the projection is
		// 0 by 0.
		this.screenDimensions[0] = width;
		this.screenDimensions[1] = height;
		this.topLeft[0] = width;
		this.topLeft[1] = height;
	}
}
