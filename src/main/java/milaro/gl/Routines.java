package milaro.gl;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import net.java.games.jogl.Animator;
import net.java.games.jogl.GL;
import net.java.games.jogl.GLCanvas;
import net.java.games.jogl.GLCapabilities;
import net.java.games.jogl.GLDrawable;
import net.java.games.jogl.GLDrawableFactory;
import net.java.games.jogl.GLEventListener;

/**
 * This class defines the OpenGL scene and handles mouse and keyboard
 * input on its canvas.
 */
public class Routines implements GLEventListener, MouseListener,
	MouseWheelListener, MouseMotionListener, KeyListener
{
    public static final int DETAIL_LEVEL_LOW = 0;
    public static final int DETAIL_LEVEL_MEDIUM = 1;
    public static final int DETAIL_LEVEL_HIGH = 2;

    public int detailLevel;
    public Light light;
    private Box box;
    public View view;
    public ProcessDataPanel processDataPanel;
    public AxisLabelPanel axisLabelPanel;
    public BoundingSphere boundingSphere;

    private GLCanvas glCanvas;
    private Animator animator;
    private Point prevMouse;
    private float[] mouseMatrix;
    public float[] boundingSphereRotationMatrix;
    
    private Point cueCenter = new Point(); // Center of screen
    private int cueRadius;     // Current radius of arcball

    // if the animator is running (ie, the simulation is being run)
    public boolean isAnimatorRunning;

    // if the animator has ever been run (so the startAnimationThread
    // method can start it up without having to worry if the
    // simulation has already been run).
    public boolean hasBeenRunning;
    
    private int screenWidth;
    private int screenHeight;
    

    public Routines(int detailLevel) {
    	// Create the OpenGL rendering context.
    	GLCapabilities caps = new GLCapabilities();
    	caps.setDoubleBuffered(true);
    	caps.setHardwareAccelerated(true);
    	glCanvas = GLDrawableFactory.getFactory().createGLCanvas(caps);

    	// Create an animator for producing a redisplay loop.
    	animator = new Animator(glCanvas);
    	
    	boundingSphere = new BoundingSphere();
    	
    	light = new Light();

    	processDataPanel = new ProcessDataPanel();
    	axisLabelPanel = new AxisLabelPanel();
    	
    	mouseMatrix = new float [16];	
    	boundingSphereRotationMatrix = Matrix.identity();

    	// Set the detail level.
    	this.detailLevel = detailLevel;

    	// The animator is not started.
    	isAnimatorRunning = false;
    	// The animator has not yet been run.
    	hasBeenRunning = false;
    	
    	// Add as MouseListener, etc. to the GLCanvas.	
    	glCanvas.addMouseListener(this);
    	glCanvas.addMouseWheelListener(this);
    	glCanvas.addMouseMotionListener(this);
    	glCanvas.addKeyListener(this);
    }

    
    /**
     * Must be called before init and the first reshape, since both read the box and the View built
     * here.
     */
    public void setBox(Box box) {
    	this.box = box;
    	view = new View(box.getDimensions());
    }

    // the detail level is one of the DETAIL_LEVEL_* constants
    public void setDetailLevel(int detailLevel) {
    	this.detailLevel = detailLevel;
    }	

    // Return the GLCanvas for use in a Swing container class
    public GLCanvas getCanvas() {
    	return glCanvas;
    }


    // Start the animation thread
    public void startAnimationThread(boolean start) {
    	// Start the animation (as long as it hasn't been run yet)
    	if (start && 
    			!isAnimatorRunning && 
    			!hasBeenRunning) {
    		// Starts at most once per instance: after this, hasBeenRunning blocks every later
    		// call, even if the animator has since stopped.
    		animator.start();
    		// Update the hasBeenRunning status
    		hasBeenRunning = true;
    	}    
    }


    /** The following methods constitute the
	GLEventListener interface. */

    //----------------------------------------------------------------------
    // Implementation of GLEventListener interface
    //
    public void init(GLDrawable glDrawable) {
    	// Get the OpenGL graphics context.
    	GL gl = glDrawable.getGL();

    	// Initialize properties of the OpenGL rendering state.
    	// Set the background color to black.
    	gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);	
    	
    	// Enable Z buffer read and write.
    	gl.glEnable(GL.GL_DEPTH_TEST);
    	// Enable culling.
    	gl.glEnable(GL.GL_CULL_FACE);
    	// Enable polygon antialiasing.
    	gl.glEnable(GL.GL_POLYGON_SMOOTH);
    	
    	// Use stencil buffer to highlight items.
    	gl.glClearStencil(0);
    	
    	// Draw front faces filled in.
    	gl.glPolygonMode(GL.GL_FRONT, GL.GL_FILL);
    	
    	// Best quality polygon smoothing.
    	gl.glHint(GL.GL_POLYGON_SMOOTH_HINT, GL.GL_NICEST);
    	
    	// Light setup needs the box dimensions, so setBox must already have run when the canvas
    	// first initializes.
    	light.initialize(gl, box.getDimensions());
    }

    //----------------------------------------------------------------------
    // Implementation of GLEventListener interface
    //

    public void display(GLDrawable glDrawable) {
    	
    }

    //----------------------------------------------------------------------
    // Implementation of GLEventListener interface
    //
    public void reshape(GLDrawable drawable, int x, int y, int width, int height) {
 
    	// reshape also serves applyViewChange to rebuild the projection after a view-mode change.
    	// view.setViewport resets the modelview matrix, so nothing set before it survives.
    	processDataPanel.reshape(width, height);
    	axisLabelPanel.reshape(width, height);
    	view.setViewport(drawable, width, height);
        // Cached for applyOrthoViewportSetup, which has no size of its own.
        screenWidth = width;
        screenHeight = height;
        
    	GL gl = drawable.getGL();	

    	// Detail state is reapplied on every reshape. This is how a setDetailLevel call takes
    	// effect.
    	applyDetailLevelChanges(gl);
    }

    //----------------------------------------------------------------------
    // Implementation of GLEventListener interface
    //
    public void displayChanged(GLDrawable drawable, boolean modeChanged,
    		boolean deviceChanged) {
    }
    
    public void mouseDragged(MouseEvent e) {
        Point newMouse = e.getPoint();

        // Relies on mousePressed having set prevMouse; AWT delivers the press before the drags of
        // a gesture. A drag with no movement is skipped, so no rotation is computed.
        if (((newMouse.x == prevMouse.x) && (newMouse.y == prevMouse.y))) // Zero mouse movement
            return;

        boundingSphere.makeRotationMatrix(prevMouse, newMouse,
                            cueCenter, cueRadius, mouseMatrix);
        // The drag increment is appended to the accumulated rotation. Repeated float products
        // drift, so fixRotationMatrix rescales after each step.
        boundingSphereRotationMatrix = Matrix.multiply(boundingSphereRotationMatrix, mouseMatrix);
        fixRotationMatrix();

        prevMouse = newMouse;
    }
    
    public void mousePressed(MouseEvent e) {
        prevMouse = e.getPoint(); // Mouse initial position
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
                	
    	int steps = e.getWheelRotation();

    	// Wheel up gives negative steps. stepCloserToCenter adds 0.1 per step, so steps -2 takes
    	// the factor from 3.0 to 2.8. Positive steps raise it by the same amount, and zero changes
    	// nothing.
    	if (steps < 0) {
    		view.stepCloserToCenter(steps);
    	} else {
    		view.stepAwayFromCenter(steps);
    	}

    	
    }
    
    public void applyDetailLevelChanges(GL gl) {
    	// Values outside the DETAIL_LEVEL_* constants leave the GL state untouched. MEDIUM and
    	// HIGH currently set the same state.
    	switch (detailLevel) {
    	case DETAIL_LEVEL_LOW :
    		// Disable Z buffer read and write.
    		gl.glDisable(GL.GL_DEPTH_TEST);
    		// Disable lighting.
    		gl.glDisable(GL.GL_LIGHTING);
    		// Disable culling.
    		gl.glDisable(GL.GL_CULL_FACE);
    		
    		// Draw as thin wires.
    		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);			
    		break;
    	case DETAIL_LEVEL_MEDIUM :
    		// Enable Z buffer read and write.
    		gl.glEnable(GL.GL_DEPTH_TEST);
    		// Enable smooth shading.
    		gl.glShadeModel(GL.GL_SMOOTH);
    		// Enable lighting.
    		gl.glEnable(GL.GL_LIGHTING);
    		// Enable culling.
    		gl.glEnable(GL.GL_CULL_FACE);
    		// Cull the back faces.
    		gl.glCullFace(GL.GL_BACK);
    		
    		// Fill front and back faces, except in the orthographic quadrants, which are wires.
    		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, view.getViewMode() == View.ORTHOGRAPHIC ? GL.GL_LINE : GL.GL_FILL);
    		break;
    	case DETAIL_LEVEL_HIGH :
    		// Enable Z buffer read and write.
    		gl.glEnable(GL.GL_DEPTH_TEST);
    		// Enable smooth shading.
    		gl.glShadeModel(GL.GL_SMOOTH);
    		// Enable lighting.
    		gl.glEnable(GL.GL_LIGHTING);
    		// Enable culling.
    		gl.glEnable(GL.GL_CULL_FACE);
    		// Cull the back faces.
    		gl.glCullFace(GL.GL_BACK);

    		// Fill front and back faces, except in the orthographic quadrants, which are wires.
    		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, view.getViewMode() == View.ORTHOGRAPHIC ? GL.GL_LINE : GL.GL_FILL);
    		break;
    		// default, do nothing.
    	} 
    }
    
    
    
    public void applyViewChange(GLDrawable glDrawable, int screenWidth, int screenHeight) {
    	GL gl = glDrawable.getGL();
    	
    	// Orthographic quadrants are drawn as wires and clipped to their own quadrant by the
    	// scissor test. Perspective fills faces and puts the camera back at its box-relative spot.
    	// resetPerspective also restores the near plane to 1 after setParticle.
    	if (view.getViewMode() == View.ORTHOGRAPHIC) {
    		gl.glEnable(GL.GL_SCISSOR_TEST);	
    		// Draw as thin wires.
    		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);			


    	} else {
    		gl.glDisable(GL.GL_SCISSOR_TEST);	
    		// Fill front and back faces.
    		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);

    		view.resetPerspective();
    	}
   
    	
        // Rebuilds the projection for the new mode; setViewMode must be called before this.
        reshape(glDrawable, 0, 0, screenWidth, screenHeight);
    }
    

    public void drawPanels(GLDrawable glDrawable, int viewportId) {
    	// BOTTOM_RIGHT and unknown ids draw no axis labels.
    	switch (viewportId) {
    	case View.VIEWPORT_ID_TOP_LEFT :
    		axisLabelPanel.setHorizontalAxisName("x");
    		axisLabelPanel.setVerticalAxisName("y");
    		axisLabelPanel.draw(glDrawable);				
    		break;
    	case View.VIEWPORT_ID_TOP_RIGHT :
    		axisLabelPanel.setHorizontalAxisName("z");
    		axisLabelPanel.setVerticalAxisName("y");
    		axisLabelPanel.draw(glDrawable);				
    		break;
    	case View.VIEWPORT_ID_BOTTOM_LEFT :
    		axisLabelPanel.setHorizontalAxisName("x");
    		axisLabelPanel.setVerticalAxisName("z");
    		axisLabelPanel.draw(glDrawable);				
    		break;
    	}   		
    }
    
    // Set up the given orthographic viewport on a square area
    // sized by the smaller screen dimension.
    public void applyOrthoViewportSetup(GLDrawable glDrawable, int viewportId) {
    	GL gl = glDrawable.getGL();

    	int size;
    	// Square side is the smaller screen dimension. At 800x600 it is 600, so each quadrant is
    	// 300x300 and the grid stays in the left 600 pixels.
    	if (screenWidth > screenHeight) {
    		size = screenHeight;    		
    	} else {
    		size = screenWidth;
    	}
   	
    	view.setupOrthoViewport(gl, size, size, viewportId);
    }
    
    public void applyPerspectiveViewportSetup(GLDrawable glDrawable) {
    	GL gl = glDrawable.getGL();

    	// Loads identity plus the look-at. The rotation and translation below then post-multiply
    	// it.
    	view.updateViewpoint(glDrawable);
    	
    	
    	//Modify model view matrix with new rotation matrix
    	gl.glMultMatrixf(boundingSphereRotationMatrix);
    	

    	// Because OpenGL post-multiplies, vertices are first shifted so the box center sits at the
    	// origin, then rotated. The box therefore spins about its center, the point gluLookAt aims
    	// at. Expects at least three dimensions.
    	float[] dims = box.getDimensions();
    	// Move to center of the box
    	gl.glTranslatef(-dims[0]/2, -dims[1]/2, -dims[2]/2);
    }
    
    
    /**
     * Column-major 4x4: indices 3, 7 and 11 are the projective row, and 12 to 14 the translation.
     * The three blocks rescale rows (0,4,8), (1,5,9) and (2,6,10) of the 3x3 part. A zero-length
     * row is skipped to avoid dividing by zero.
     */
    private void fixRotationMatrix() {
        /* fix the 3D rotation matrix so it remains orthogonal */
        float length;

        // Clear the translation and projective components

        boundingSphereRotationMatrix[3] = 0.0f;
        boundingSphereRotationMatrix[7] = 0.0f;
        boundingSphereRotationMatrix[11] = 0.0f;
        boundingSphereRotationMatrix[12] = 0.0f;
        boundingSphereRotationMatrix[13] = 0.0f;
        boundingSphereRotationMatrix[14] = 0.0f;
        boundingSphereRotationMatrix[15] = 1.0f;

        // Rescale each of the three rotation vectors to unit length
        if ((length = (float)Math.sqrt((boundingSphereRotationMatrix[0]*boundingSphereRotationMatrix[0]
                     +  boundingSphereRotationMatrix[4]*boundingSphereRotationMatrix[4]
                     +  boundingSphereRotationMatrix[8]*boundingSphereRotationMatrix[8])) ) 
                     != 1.0f && length != 0.0f) {
            length = 1.0f / length;
            boundingSphereRotationMatrix[0] *= length;
            boundingSphereRotationMatrix[4] *= length;
            boundingSphereRotationMatrix[8] *= length;
        }
        if ((length = (float)Math.sqrt((boundingSphereRotationMatrix[1]*boundingSphereRotationMatrix[1]
                     +  boundingSphereRotationMatrix[5]*boundingSphereRotationMatrix[5]
                     +  boundingSphereRotationMatrix[9]*boundingSphereRotationMatrix[9])) ) 
                     != 1.0f && length != 0.0f) {
            length = 1.0f / length;
            boundingSphereRotationMatrix[1] *= length; 
            boundingSphereRotationMatrix[5] *= length;
            boundingSphereRotationMatrix[9] *= length; 
        }
        if ((length = (float)Math.sqrt((boundingSphereRotationMatrix[2]*boundingSphereRotationMatrix[2]
                     +  boundingSphereRotationMatrix[6]*boundingSphereRotationMatrix[6]
                     +  boundingSphereRotationMatrix[10]*boundingSphereRotationMatrix[10])) ) 
                     != 1.0f && length != 0.0f) {
            length = 1.0f / length;
            boundingSphereRotationMatrix[2] *= length;
            boundingSphereRotationMatrix[6] *= length;
            boundingSphereRotationMatrix[10] *= length; 
        }
    }
    
    /**
     * Sets the arcball used by mouseDragged; until called, center is (0,0) and radius 0. Example:
     * 800x600 gives center (400,300) and radius min(780,580)/2 = 290.
     */
    public void setupBoundingSphere(int w, int h) {
    	cueCenter.x = w/2;
    	cueCenter.y = h/2;
    	cueRadius = (Math.min(w-20, h-20))/2;
    }
    

    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {

    }


    public void mouseClicked(MouseEvent e) {

    }
    
    public void mouseReleased(MouseEvent e) {

    }
    
    public void mouseMoved(MouseEvent e) {

    }
    
    public void keyPressed(KeyEvent e) {

		// Each key press moves one step: Up lowers the distance factor by 0.1, Down raises it by
		// 0.1.
		switch (e.getKeyCode()) {			
		case KeyEvent.VK_UP:
			view.stepCloserToCenter(-1);
			break;
		case KeyEvent.VK_DOWN:
			view.stepAwayFromCenter(1);
			break;				
		}
    	
    }
    
    public void keyTyped(KeyEvent e) {

    }
    
    public void keyReleased(KeyEvent e) {

    }
}
