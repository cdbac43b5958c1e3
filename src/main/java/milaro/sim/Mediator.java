/*
 * Runs the simulation and draws it from the GL canvas callbacks. On each display call, while the
 * simulation and the animator both run, particles are moved, reflected and measured, then
 * collisions are detected and passed to merge, transform and response, and particles are decayed
 * before the scene is drawn. setExperiment builds the box and every pipeline stage and must run
 * before a frame reaches the pipeline. Clearing, view changes and detail changes only set flags
 * that the next display call applies.
 */
package milaro.sim;

import java.awt.Component;
import java.util.Random;
import java.util.Set;

import net.java.games.jogl.GL;
import net.java.games.jogl.GLDrawable;
import net.java.games.jogl.GLEventListener;

import milaro.Util;
import milaro.exp.Experiment;
import milaro.exp.ParticleClass;
import milaro.gl.Box;
import milaro.gl.DisplayList;
import milaro.gl.DisplayListElement;
import milaro.gl.Drawable;
import milaro.gl.Routines;
import milaro.gl.Sphere;
import milaro.gl.View;
import milaro.pnp.Decayer;
import milaro.pnp.Detector;
import milaro.pnp.Distributor;
import milaro.pnp.Merger;
import milaro.pnp.Reflector;
import milaro.pnp.Response;
import milaro.pnp.Transformer;

public class Mediator implements GLEventListener {

  private Simulation simulation;
  private Reflector reflector;
  private Detector detector;
  private Merger merger;
  private Transformer transformer;
  private Response response;
  private Decayer decayer;
  private Positioner positioner;

  /**
   * True after construction and after clearExperiment; the next setRunning(true) then also calls
   * resetTime and sets it false.
   */
  private boolean initialRun;
  /**
   * Set for the duration of setExperiment so display returns at once instead of drawing a
   * half-built experiment.
   */
  private boolean doNotUpdate;
  private Box box;

  private Routines routines;
  
  private boolean viewChanged; // View has been set/changed
  private boolean detailLevelChanged; // Detail level has changed
  private boolean clearOnNextIteration; // Simulation has been cleared, waiting to be repainted
  /**
   * When true, the next display call compiles display lists for the box and every particle class
   * of the current experiment, then clears it.
   */
  private boolean initializeExperiment = true;
  
  /**
   * Window size from the last reshape, used for the full-window viewport and scissor in
   * orthographic mode and when a view change is applied.
   */
  private int screenWidth;
  private int screenHeight;
  
  private Random random;
  
  private DisplayList displayList;

  public static final int DEFAULT_PERSPECTIVE = 1;
  public static final int ORTHOGRAPHIC = 2;
  public static final int PARTICLE_PERSPECTIVE = 3;

  /**
   * drawScene branches on these; any other level makes it draw nothing, not even clear the
   * buffers.
   */
  public static final int DETAIL_LEVEL_LOW = 0;
  public static final int DETAIL_LEVEL_MEDIUM = 1;
  public static final int DETAIL_LEVEL_HIGH = 2;

  public static final float SIMULATION_MAX_SLOWING_FACTOR = 1.0F;
  public static final float SIMULATION_MIN_SLOWING_FACTOR = 0.05F;

  public Mediator() {
    this.simulation = new Simulation();
    this.positioner = new Positioner();
    this.displayList = new DisplayList(); 

    this.routines = new Routines(DETAIL_LEVEL_MEDIUM);
    this.random = new Random();
    
    this.viewChanged = false;
    this.detailLevelChanged = true;
    this.clearOnNextIteration = false;
    
    this.initialRun = true;
    
    // Registering as the canvas's GL event listener is what makes init, display and reshape get
    // called on this object.
    this.routines.getCanvas().addGLEventListener(this);
  }

  public Simulation getSimulation() {
    return simulation;
  }

  public Component getGLComponent() {
    return this.routines.getCanvas();
  }

  public void init(GLDrawable glDrawable) {
    this.routines.init(glDrawable);
  }

  public void setDetailLevel(int detailLevel) {
    this.routines.setDetailLevel(detailLevel);
    this.detailLevelChanged = true;
  }

  public synchronized void clearExperiment() {
    // The clearing is done in the GL display method.
    this.clearOnNextIteration = true;
    this.initialRun = true;
  }

  public void display(GLDrawable glDrawable) {

    if (this.doNotUpdate)
      return;

    GL gl = glDrawable.getGL();
    
    // Compiled once per experiment; setExperiment sets the flag again after creating a new box.
    if (this.initializeExperiment) {
      this.displayList.add(glDrawable,this.box);
      this.displayList.initializeParticleClassLists(glDrawable, this.getExperiment().getParticleClasses());
      this.initializeExperiment = false;
    }
    
    // A clear frame empties the simulation, reruns GL initialisation and redraws the light if
    // lighting is on, then returns without drawing; the scene appears on the following frame.
    if (this.clearOnNextIteration) {
      this.simulation.clear();
      this.init(glDrawable);
      if (gl.glIsEnabled(GL.GL_LIGHTING)) {
        this.routines.light.draw(gl);
      }
      this.clearOnNextIteration = false;
      return;
    }
    
    // Stage order matters: particles move first by the time since the last update, reflection and
    // measure act on the moved particles, and merge, transform and response each work on the same
    // collision array after the stage before.
    if (this.simulation.isRunning() && this.routines.isAnimatorRunning) {
      
      Particle[] particles = this.simulation.getParticles();
      this.positioner.position(particles, this.simulation);
      
      this.simulation.updateTime();
      
      this.reflector.reflect(particles, this.simulation);
      this.simulation.measure();
      
      Collision[] collisions = this.detector.detect(particles, this.simulation);
      this.merger.merge(collisions, this.simulation);
      this.transformer.transform(collisions, this.simulation);
      this.response.response(collisions, this.simulation);
      // Fetched again so decay sees the particles as left by the collision stages.
      particles = this.simulation.getParticles();
      this.decayer.decay(particles, this.simulation);
    }

    if (this.detailLevelChanged) {
      this.routines.applyDetailLevelChanges(gl);
      this.detailLevelChanged = false;
    }
    
    if (this.viewChanged) {
      this.routines.applyViewChange(glDrawable, this.screenWidth, this.screenHeight);
      this.viewChanged = false;
    }
    
    int fps = this.simulation.getFrameRate();
    
    if ( fps > 0) {
      this.routines.processDataPanel.setFPS(String.valueOf(this.simulation.getFrameRate()));
    }
    
    this.routines.processDataPanel.setRunningtime(String.format("%1$tH:%1$tM:%1$tS:%1$tL",
    this.simulation.getRunningTime()));
    this.routines.processDataPanel.setParticleCount(String.valueOf(this.simulation.getTotalParticleCount()));
    // The slowing factor is shown as a truncated whole percentage: 0.05 gives 5%, 1.0 gives 100%.
    this.routines.processDataPanel.setSpeedPercentage(String.valueOf((int) (this.simulation.getSlowingFactor() * 100.0F)) + '%');

    Set<Particle> particleSet = this.simulation.getParticleSet();

    // Four viewports: three show the scene from different axis directions and the fourth holds
    // only the data panel; the whole window is cleared once first.
    if (this.routines.view.getViewMode() == ORTHOGRAPHIC) {
      gl.glViewport(0, 0, this.screenWidth, this.screenHeight);
      gl.glScissor(0, 0, this.screenWidth, this.screenHeight);
      gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

      // ----
      // first viewport
      this.routines.applyOrthoViewportSetup(glDrawable, View.VIEWPORT_ID_TOP_LEFT);
      gl.glMatrixMode(GL.GL_MODELVIEW);
      gl.glPushMatrix();
      gl.glLoadIdentity();
      this.drawScene(glDrawable, particleSet);
      this.routines.drawPanels(glDrawable, View.VIEWPORT_ID_TOP_LEFT);
      gl.glPopMatrix();

      // ----
      // second viewport
      this.routines.applyOrthoViewportSetup(glDrawable, View.VIEWPORT_ID_TOP_RIGHT);
      gl.glMatrixMode(GL.GL_MODELVIEW);
      gl.glPushMatrix();
      gl.glLoadIdentity();
      // step op matrix om alles in juiste hoek af te beelden
      gl.glRotatef(90.0F, 0.0F, 1.0F, 0.0F);
      this.drawScene(glDrawable, particleSet);
      this.routines.drawPanels(glDrawable, View.VIEWPORT_ID_TOP_RIGHT);
      gl.glPopMatrix();

      // ----
      // third viewport
      this.routines.applyOrthoViewportSetup(glDrawable, View.VIEWPORT_ID_BOTTOM_LEFT);
      gl.glMatrixMode(GL.GL_MODELVIEW);
      gl.glPushMatrix();
      gl.glLoadIdentity();
      // step op matrix om alles in juiste hoek af te beelden
      gl.glRotatef(-90.0F, 1.0F, 0.0F, 0.0F);
      this.drawScene(glDrawable, particleSet);
      this.routines.drawPanels(glDrawable, View.VIEWPORT_ID_BOTTOM_LEFT);
      gl.glPopMatrix();

      // ----
      // fourth viewport: process data panel
      this.routines.applyOrthoViewportSetup(glDrawable, View.VIEWPORT_ID_BOTTOM_RIGHT);
      gl.glMatrixMode(GL.GL_MODELVIEW);
      gl.glPushMatrix();
      gl.glLoadIdentity();
      this.routines.processDataPanel.draw(glDrawable, true);
      gl.glPopMatrix();
    } else {
      gl.glMatrixMode(GL.GL_MODELVIEW);
      // The push comes before the perspective setup, so the pop after the frame undoes the camera
      // transform it applies.
      gl.glPushMatrix();
      this.routines.applyPerspectiveViewportSetup(glDrawable);

      drawScene(glDrawable, particleSet);

      this.routines.processDataPanel.draw(glDrawable, false);
      gl.glPopMatrix();
    }

    gl.glFlush();
    try {
      // Adds a 5 ms pause to every frame; an interrupt only ends the pause early.
      Thread.sleep(5L);
    } catch (InterruptedException ie) {
    }
  }

  /**
   * Draws the box and particles for the current detail level. Only high detail in the default or
   * particle perspective draws the stencil reflections; high detail in orthographic mode and
   * medium detail draw the compiled box and particles, and low detail draws them without the
   * display lists.
   */
  private void drawScene(GLDrawable glDrawable, Set<Particle> particles) {
    GL gl = glDrawable.getGL();
    int viewMode;
    if (this.routines.detailLevel == DETAIL_LEVEL_HIGH) {
      // begin high detail draw

      viewMode = this.routines.view.getViewMode();
      if (viewMode == DEFAULT_PERSPECTIVE || viewMode == PARTICLE_PERSPECTIVE) {
        if (viewMode == PARTICLE_PERSPECTIVE) {
          this.routines.view.updateCameraPosition();
        }
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);

        // Draw particles
        this.routines.light.draw(gl);
        drawParticles(glDrawable, particles);

        // Draw mirrored particle (inside the mirror)
        gl.glDisable(GL.GL_DEPTH_TEST);

        // The stencil buffer is used here in order to fake
        // reflections and transparency.

        // Disable color buffer
        gl.glColorMask(false, false, false, false);
        // enable stencil buffer
        gl.glEnable(GL.GL_STENCIL_TEST);
        // With colour writes and depth test off, drawing the reflecting walls only sets the
        // stencil to 1 wherever a wall covers a pixel.
        gl.glStencilOp(GL.GL_REPLACE, GL.GL_REPLACE, GL.GL_REPLACE);
        gl.glStencilFunc(GL.GL_ALWAYS, 1, 0xffffffff);
        this.box.drawReflecting(gl, glDrawable.getGLU());
        gl.glColorMask(true, true, true, true);
        gl.glEnable(GL.GL_DEPTH_TEST);
        // From here only pixels with stencil 1 are drawn, and depth writes are off so the mirrored
        // particles do not hide later drawing.
        gl.glDepthMask(false);
        gl.glStencilFunc(GL.GL_EQUAL, 1, 0xFFFFFFFF);
        // leave stencil with the actual buffer data
        gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);


        gl.glEnable(GL.GL_NORMALIZE);

        // draw the mirrored particles
        float[][] sides = {{1.0f, 1.0f, -1.0f},{-1.0f, 1.0f, 1.0f},{1.0f,-1.0f,1.0f},{-1.0f,-1.0f,1.0f},
          {1.0f,1.0f,-1.0f},{-1.0f,1.0f,-1.0f},{-1.0f,-1.0f,-1.0f}
        };
        for (int j=0;j<3;j++) {
          gl.glPushMatrix();
          for (Particle particle : particles) {
            gl.glPushMatrix();
            // The scale comes before the light and the particle transform, so both are mirrored;
            // push and pop keep one particle's transform from reaching the next.
            gl.glScalef(sides[j][0],sides[j][1],sides[j][2]);
            this.routines.light.draw(gl);
            ((Drawable)particle).transform(glDrawable);
            this.displayList.call(gl,(DisplayListElement)particle);
            gl.glPopMatrix();
          }
          gl.glPopMatrix();
        }

        gl.glDisable(GL.GL_STENCIL_TEST);
        gl.glDisable(GL.GL_NORMALIZE);
        // With the stencil test off and alpha blending on, the reflecting walls are drawn
        // translucently over the mirrored particles, followed by the box outline.
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

        // blend the reflecting walls over the mirrored particles
        this.routines.light.draw(gl);
        this.box.drawReflecting(gl, glDrawable.getGLU());

        this.box.drawOutline(gl, glDrawable.getGLU());

        gl.glDisable(GL.GL_BLEND);
        gl.glDepthMask(true);
        gl.glDisable(GL.GL_DEPTH_TEST);


        gl.glColorMask(false, false, false, false);
        gl.glEnable(GL.GL_STENCIL_TEST);
        gl.glStencilOp(GL.GL_REPLACE, GL.GL_REPLACE, GL.GL_REPLACE);
        gl.glStencilFunc(GL.GL_ALWAYS, 1, 0xffffffff);

        this.routines.light.draw(gl);
        // Clockwise winding makes GL take the other side of each wall polygon as its front during
        // this second stencil pass.
        gl.glFrontFace(GL.GL_CW);
        this.box.drawReflecting(gl, glDrawable.getGLU());
        gl.glFrontFace(GL.GL_CW);
        gl.glColorMask(true, true, true, true);
        gl.glStencilFunc(GL.GL_EQUAL, 1, 0xFFFFFFFF);
        gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
        gl.glEnable(GL.GL_NORMALIZE);


        gl.glDisable(GL.GL_STENCIL_TEST);
        gl.glDisable(GL.GL_NORMALIZE);
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

        // blending the mirror
        gl.glFrontFace(GL.GL_CW);

        this.routines.light.draw(gl);
        this.box.drawReflecting(gl, glDrawable.getGLU());

        // put faces back to their default state
        gl.glFrontFace(GL.GL_CCW);

        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glDisable(GL.GL_BLEND);
        // end high detail draw
      } else {
        // begin high detail orthogonal draw

        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

        this.drawBox(gl);

        // Draw particles
        this.drawParticles(glDrawable, particles);

        // end high detail orthogonal draw
      }
    } else if (this.routines.detailLevel == DETAIL_LEVEL_MEDIUM) {
        // begin medium detail draw

        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        gl.glEnable(GL.GL_DEPTH_TEST);
        this.drawBox(gl);

        // Draw particles
        this.drawParticles(glDrawable, particles);
        // end medium detail draw
    } else if (this.routines.detailLevel == DETAIL_LEVEL_LOW) {
      // begin low detail draw

      gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
      gl.glEnable(GL.GL_DEPTH_TEST);

      // Draw box
      this.box.drawBox(gl);

      // Draw particles
      for (Particle particle : particles) {
        gl.glPushMatrix();
        ((Drawable)particle).transform(glDrawable);
        ((Sphere)particle).displayMethod(gl, glDrawable.getGLU());
        gl.glPopMatrix();
      }
    }
    // end low detail draw
  }



  /**
   * The light is drawn inside the pushed matrix before the box's display list is called; the pop
   * restores the modelview for the particles.
   */
  private void drawBox(GL gl) {
    gl.glPushMatrix();
    this.routines.light.draw(gl);
    this.displayList.call(gl, box);
    gl.glPopMatrix();
  }

  /**
   * Each particle gets its own push, light, transform, display-list call and pop, so transforms do
   * not accumulate; every particle must be a Drawable and a DisplayListElement.
   */
  private void drawParticles(GLDrawable glDrawable, Set<Particle> particles) {
    GL gl = glDrawable.getGL();

    for (Particle particle : particles) {
      gl.glPushMatrix();
      this.routines.light.draw(gl);
      ((Drawable)particle).transform(glDrawable);
      this.displayList.call(gl, (DisplayListElement)particle);
      gl.glPopMatrix();
    }
  }

  public void reshape(GLDrawable glDrawable, int x, int y, int width, int height) {
    this.routines.setupBoundingSphere(width, height);
    this.routines.reshape(glDrawable, x, y, width, height);
    // Stored size and viewChanged make the next display call reapply the view at the new size.
    this.screenWidth = width;
    this.screenHeight = height;
    this.viewChanged = true;
  }

  public void displayChanged(GLDrawable glDrawable, boolean modeChanged, boolean deviceChanged) {
  }

  public float increaseSpeed() {
    return this.simulation.increaseSpeed();
  }

  public float decreaseSpeed() {
    return this.simulation.decreaseSpeed();
  }

  private void startAnimationThread(boolean start) {
    this.routines.startAnimationThread(start);
  }

  /**
   * Starting calls updateTime, and on the first start after construction or a clear also
   * resetTime; stopping calls stopTime. isAnimatorRunning is set last, and display runs the
   * pipeline only while it and the simulation both report running.
   */
  public void setRunning(boolean isRunning) {
    if (isRunning) {
      this.simulation.updateTime();
      if (this.initialRun) {
        this.simulation.resetTime();
        this.initialRun = false;
      }
    } else {
      this.simulation.stopTime();
    }

    startAnimationThread(isRunning);
    this.routines.isAnimatorRunning = isRunning;
  }

  public boolean isRunning() {
    return this.simulation.isRunning();
  }

  public void repaint() {
  }

  public void setExperiment(Experiment experiment) {
    // Frames are skipped until the end of this method, and the simulation is stopped before the
    // box and stages are replaced.
    this.doNotUpdate = true;
    
    this.getSimulation().setExperiment(experiment);
    this.setRunning(false);

    this.box = new Box(experiment.getWidth(), experiment.getHeight(), experiment.getDepth());
    this.box.setColor(experiment.getColor());

    this.routines.setBox(this.box);
    // The display lists of the new box and particle classes are compiled on the next frame.
    this.initializeExperiment = true;

    this.reflector = this.simulation.createWallReflector();
    this.detector = this.simulation.createCollisionDetector();
    this.merger = this.simulation.createReactionMerger();
    this.transformer = this.simulation.createReactionTransformer();
    this.response = this.simulation.createCollisionResponse();
    this.decayer = this.simulation.createParticleDecayer();

    // create the Particles from the ParticleClasses:
    for (ParticleClass pc : experiment.getParticleClasses().values()) {
      // Each class adds getInitialCount particles, e.g. counts 3 and 5 give 8; a count of 0 adds
      // none.
      for (int i = 0; i < pc.getInitialCount(); i++) {
        this.simulation.addParticle(this.simulation.createParticle(pc));
      }
    }

    // now, when the Particles have been created, 
    // distribute them in the box
    Distributor distributor = this.simulation.createParticleDistributor();
    // If the distributor throws, the user sees its message, the exception and its top stack frame,
    // and the failure is rethrown wrapped in SimulationPNPException.
    try {
      Particle[] particles = this.simulation.getParticles();
      distributor.distribute(particles, this.simulation);
    } catch (Exception e) {
      StackTraceElement[] ste = e.getStackTrace();
      Util.showErrorMessage("Problem distributing the particles", 
          // offer some explanation:
         ("" + e.getMessage() + ".\n") +
         ("Please change the settings of the experiment.\n\n") + 
         ("-----------\n") +
         ("Details: The particle distributor (of " + distributor.getClass() + ")\n") +
         ("couldn't distribute the particles and threw:\n\n") +
         (e + "\n") + 
         ("    at " + ste[0]) // print out the top stack frame
      );
      throw new SimulationPNPException(e);
    }

    this.simulation.getLogger().writeProperty("ExperimentInitialized", experiment.getDescription());
    
    this.doNotUpdate = false;
  }

  public Experiment getExperiment() {
    return this.simulation.getExperiment();
  }

  public void setViewMode(int viewMode) {
    // Returning here keeps nextInt below from getting a zero bound; the view mode is left
    // unchanged. Only the particle perspective needs a particle.
    if (viewMode == PARTICLE_PERSPECTIVE && this.simulation.getTotalParticleCount() == 0)
      return;

    if (viewMode == PARTICLE_PERSPECTIVE) {
      Particle[] particles = this.simulation.getParticles();
      // nextInt picks an index from 0 to length - 1, so with 10 particles any of the ten can
      // become the followed particle.
      this.routines.view.setParticle(particles[this.random.nextInt(particles.length)]);
    }

    this.routines.view.setViewMode(viewMode);
    this.viewChanged = true;
  }

  public int getViewMode() {
    // Reports 0 when there is no view, matching none of the view-mode constants.
    if (this.routines.view != null)
      return this.routines.view.getViewMode();
    else
      return 0;
  }

  public float getSpeedFactor() {
    return this.simulation.getSlowingFactor();
  }

  public int getDetailLevel() {
    return this.routines.detailLevel;
  }
}
