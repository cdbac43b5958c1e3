package milaro.gl;

import net.java.games.jogl.GL;
import net.java.games.jogl.GLDrawable;
import net.java.games.jogl.GLU;

import milaro.sim.Particle;

public class View {

  // View Modes
  public static final int DEFAULT_PERSPECTIVE = 1;
  public static final int ORTHOGRAPHIC = 2;
  public static final int PARTICLE_PERSPECTIVE = 3;
 
  private int viewMode;
  
  // Current Particle.
  // The view can follow this particle, based on the 
  // view mode.
  private Particle particle;
  
  private float[] box;
  
  private float nearClippingPlane;
  private float farClippingPlane;
  
  private static final float viewportAngle = 45f;
  // Upon startup, the viewer is a certain distance from the center of the box.
  // This is the factor that dictates how far, and thus it can be increased or
  // decreased depending on user request.      
  private float distanceToCenterFactor;
  private final float DISTANCE_TO_CENTER_FACTOR_MAX = 3f;
  private final float DISTANCE_TO_CENTER_FACTOR_MIN = 1f;
  private final float DISTANCE_STEP = 0.1f;
  
  
  // this defines how big the margin is around the quad that holds the
  // particles in orthographic mode, so there is room to
  // display stuff just outside the particles.
  private final float orthoMargin = 1.5f;

  public static final int VIEWPORT_ID_TOP_LEFT = 0;
  public static final int VIEWPORT_ID_TOP_RIGHT = 1;  
  public static final int VIEWPORT_ID_BOTTOM_LEFT = 2;
  public static final int VIEWPORT_ID_BOTTOM_RIGHT = 3; 
  
  
  public View(float[] box) {
	  // Copied, so later changes to the caller's array do not move the camera.
	  this.box = new float[3];
	  // Keep a copy of the box's dimensions
	  this.box[0] = box[0];
	  this.box[1] = box[1];
	  this.box[2] = box[2];
  
	 viewMode = DEFAULT_PERSPECTIVE;  	  
	 position = new float[3];
	 upVector = new float[3];  
	 vanishingPointCoordinates = new float[3];

	   // Starts at the farthest allowed distance. For a 10x10x10 box the eye is at (15,15,15) with
	   // the far plane at 50.
	   distanceToCenterFactor = DISTANCE_TO_CENTER_FACTOR_MAX;  	
	   resetPerspective();
  }
  

  
  public void resetPerspective() {

	  nearClippingPlane = 1f;

	  // MAGIC:  far plane should be 5 times far away as max diminsion.
	  farClippingPlane = getMaxDimension(box) * 5f;    

	  vanishingPointCoordinates[0] = box[0]/2;	  
	  vanishingPointCoordinates[1] = box[1]/2;
	  vanishingPointCoordinates[2] = box[2]/2;
	  
	  // The position is the vanishing point as set up above 
	  // modified by the distance to center factor
	  position[0] = vanishingPointCoordinates[0] * distanceToCenterFactor;
	  position[1] = vanishingPointCoordinates[1] * distanceToCenterFactor;
	  position[2] = vanishingPointCoordinates[2] * distanceToCenterFactor;


	  // The up vector never changes 
	  upVector[0] = 0f;
	  upVector[1] = 1f;
	  upVector[2] = 0f;
  }
  
  public void stepCloserToCenter(int steps) {
	  // Callers pass negative steps to come closer: -1 lowers the factor by 0.1. The factor is
	  // clamped at 1.0.
	  distanceToCenterFactor += DISTANCE_STEP * steps;
	  
	  // can't go closer than minimum
	  if (distanceToCenterFactor < DISTANCE_TO_CENTER_FACTOR_MIN) {
		  distanceToCenterFactor = DISTANCE_TO_CENTER_FACTOR_MIN;
	  }
	  
      resetPerspective();
  }
  
  public void stepAwayFromCenter(int steps) {
	  // The two negations cancel, so positive steps raise the factor. The factor is clamped at
	  // 3.0.
	  distanceToCenterFactor -= DISTANCE_STEP * steps * -1;

	  // can't go farther than maximum
	  if (distanceToCenterFactor > DISTANCE_TO_CENTER_FACTOR_MAX) {
		  distanceToCenterFactor = DISTANCE_TO_CENTER_FACTOR_MAX;
	  }

	  resetPerspective();
  }
  
  public float getMaxDimension(float[] f) {
	  float fMax = 0; 
	  for (float aF: f) {
		  fMax = aF > fMax ? aF : fMax;
	  }
	  
	  return fMax;
  }
  	 
  
  // Set up the projection for the current view mode:
  // an orthographic box around the particles, or a perspective
  // projection (which also sets the viewport).
  // The modelview matrix is reset afterwards.
  public void setViewport(GLDrawable glDrawable, int width, int height) {

	  GL gl = glDrawable.getGL();
	  GLU glu = glDrawable.getGLU();
	  
	  
	  // Sets no viewport in this mode; setupOrthoViewport sets one per quadrant. The volume adds
	  // the margin on each side, so for a largest dimension of 10 it spans -1.5 to 11.5.
	  if (viewMode == ORTHOGRAPHIC) {
		  	gl.glMatrixMode(GL.GL_PROJECTION);
		    gl.glLoadIdentity();
		        
		    // first argument is left, second is right, 
		    // third is bottom, fourth is top, 
		    // fifth is near, sixth is far
		    float maxDim = getMaxDimension(box);
		    gl.glOrtho (-orthoMargin, maxDim+orthoMargin, 
		    		    -orthoMargin, maxDim+orthoMargin, 
		    		    -(maxDim+orthoMargin), maxDim+orthoMargin);
			
	  } else {

		  float aspectRatio = (float)width / (float)height;

		  // Viewport takes x, y, width, height
	      gl.glViewport(0, 0, width, height);

	      // Select mode
	      gl.glMatrixMode(GL.GL_PROJECTION);
	      // Set identity
	      gl.glLoadIdentity();

	      // Set up the perspective.
	      glu.gluPerspective(viewportAngle, aspectRatio, nearClippingPlane, farClippingPlane);  	  
	  }
      
      gl.glMatrixMode(GL.GL_MODELVIEW);
      gl.glLoadIdentity();
	  
  }
  
  
  public void setViewMode(int viewMode) {
	  this.viewMode = viewMode;
  }
  
  // set scissor and viewport based on viewport id
  public void setupOrthoViewport(GL gl, int screenWidth, int screenHeight, int viewportId) {
	  switch (viewportId) {
		  case VIEWPORT_ID_TOP_LEFT :
				// Float division then truncation here gives the same result as the integer
				// division in the other cases. For 600 each quadrant is 300 pixels square. Unknown
				// ids set nothing.
				gl.glViewport(0, 
						(int)(screenHeight/2f), 
						(int)(screenWidth/2f), 
						(int)(screenHeight/2f));
				
				gl.glScissor(0, 
						(int)(screenHeight/2f),
						(int)(screenWidth/2f), 
						(int)(screenHeight/2f));
				break;
			
		  case VIEWPORT_ID_TOP_RIGHT :	
				gl.glViewport(screenWidth/2, 
						screenHeight/2, 
						screenWidth/2, 
						screenHeight/2);
				
				gl.glScissor(screenWidth/2,
						screenHeight/2, 
						screenWidth/2, 
						screenHeight/2);
				break;
			
		  case VIEWPORT_ID_BOTTOM_LEFT :		
				gl.glViewport(0, 
						0, 
						screenWidth/2, 
						screenHeight/2);
				
				gl.glScissor(0,
						0,
						screenWidth/2, 
						screenHeight/2);
				
				break;

		  case VIEWPORT_ID_BOTTOM_RIGHT :		
				gl.glViewport(screenWidth/2, 
						0, 
						screenWidth/2, 
						screenHeight/2);
				
				gl.glScissor(screenWidth/2, 
						0,
						screenWidth/2, 
						screenHeight/2);
				
				break;

	  }
  }
  
  public void setParticle(Particle particle) {
      // The camera sits at the particle's center, so a near plane just past its radius clips away
      // its own surface.
      nearClippingPlane = particle.radius+0.2f;
      
	  this.particle = particle;
  }

  
  // Establish the current viewpoint in the display
  // based on the current viewmode.
  public void updateViewpoint(GLDrawable glDrawable) {

	  if (viewMode == PARTICLE_PERSPECTIVE) {
	      updateCameraPosition();
	  }

		GLU glu = glDrawable.getGLU();
		GL gl = glDrawable.getGL();
 	  
		gl.glLoadIdentity();

		
		// First argument is the eye's position.
		// Second argument is the point looked at (the origin).
		// Third argument is the up vector.		
        glu.gluLookAt(position[0],
        		      position[1],
        		      position[2],
        		      0,
        		      0,
        		      0,
        		      upVector[0],
        		      upVector[1],
        		      upVector[2]);  
  }
  
 
  public void updateCameraPosition() {
	  
	  // With no particle set, the camera keeps its last position.
	  if (particle != null) {
	      // position follows particle
	      position[0] = particle.position[0];
	      position[1] = particle.position[1];
	      position[2] = particle.position[2];
	  }
  }
  
  public int getViewMode() {
	  return viewMode;
  }
  
  
  // Current position of the viewpoint.
  // Used when calling gluLookAt
  public float[] position;
  
  // Coordinates of vanishing point: the center of the box.
  public float[] vanishingPointCoordinates;
  
  // Up vector used when calling gluLookAt
  public float[] upVector;
}
