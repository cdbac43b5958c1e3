/*
 * Runs and measures a gaseous many-particle system for one experiment at a time, holding the
 * particle set, per-class counts, optional spatial partitions, a scaled clock and a binary log.
 * setExperiment rebuilds all of this state from the experiment's properties and opens a new log;
 * the constructor calls it with the null experiment, so the object is usable at once. During a
 * run, updateTime advances the clock and each call to measure counts one step, writing statistics,
 * a speed histogram and reaction counters to the log once per measure interval. Plug-and-play
 * steps and particles are built by reflection from class names held in experiment properties; a
 * failure shows a message and throws SimulationPNPException.
 */
package milaro.sim;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import milaro.Util;
import milaro.exp.Experiment;
import milaro.exp.ParticleClass;
import milaro.file.BinaryLog;
import milaro.pnp.Decayer;
import milaro.pnp.Detector;
import milaro.pnp.Distributor;
import milaro.pnp.DistributorMaxwellBoltzmann;
import milaro.pnp.Merger;
import milaro.pnp.Reflector;
import milaro.pnp.Response;
import milaro.pnp.Transformer;

/**
 * The simulation core class with methods to run and measure the many-particle
 * gaseous system: timing, slowing, logging, histogram accumulating, adding,
 * removing, counting particles, creating plug-and-play steps.
 */
public class Simulation {

  /**
   * Pre-computed data to be used by many operations during a time step.
   */
  public Cache cache;

  /**
   * @see Simulation#cache
   */
  public static class Cache {
    /**
     * The sizes of the simulation volume: width, height and depth.
     */
    public float[] bounds;

    /**
     * Bounds start at zero; setExperiment fills them from the experiment's width, height and
     * depth.
     */
    public Cache() {
      this.bounds = new float[3];
    }
  }

  /**
   * The recipe for the simulation.
   */
  private Experiment experiment;

  /**
   * Points in time.
   */
  private long timeOfLastUpdate;

  /**
   * Wall-clock millis of the last measurement that wrote to the log; zero after setExperiment, so
   * the first measure call logs at once.
   */
  private long timeOfLastMeasurement;

  /**
   * Minimum wall-clock millis between two logged measurements, read from "MeasureInterval" with a
   * default of 2000.
   */
  private long measureInterval;

  /**
   * Simulated millis summed by updateTime, each wall-clock gap multiplied by slowingFactor.
   */
  private long runningTime;

  /**
   * The timeOfLastUpdate recorded by stopTime, used by the next updateTime to size the pause.
   */
  private long timeStartOfPause;

  /**
   * Scaled millis spent paused, subtracted from runningTime in getRunningTime.
   */
  private long totalTimePaused;

  /**
   * Set by stopTime so that the next updateTime books the pause into totalTimePaused.
   */
  private boolean restarted;

  /**
   * How many simulation steps were done since the last measurement.
   */
  private int frameCount;

  /**
   * How many simulation steps were done during the last measure interval,
   * or -1 between measurements.
   */
  private int frameRate;

  /**
   * 1 means the simulation runs at full speed.
   * 0.5 means a slower simulation by 2 times.
   */
  private float slowingFactor;

  /**
   * Speed that maps to the last histogram bin; 0 means the largest measured speed is used instead.
   */
  private float histogramMaxSpeed;

  /**
   * Number of histogram steps; the histogram has one more bin than this, for speed zero through
   * the top speed.
   */
  private int histogramStepCount;

  /**
   * Width times height times depth, the V in the pressure formula.
   */
  private float volume;

  private float boltzmannConstant;

  private float idealGasConstant;

  /**
   * Map[String K, Object V] e.g. "MergeCount":Integer(0).
   */
  private final Map<String, Object> properties = new HashMap<String, Object>();

  /**
   * Particle counts per particle class index.
   */
  private int[] countPerParticleClass;

  /**
   * Could be LinkedHashSet or any another implementation of Set<Particle>
   * if we want to preserve insertion order, sorted order.
   */
  private Set<Particle> particles = new HashSet<Particle>();

  /**
   * Spatial partitions of the simulation volume, indexed by i, j, k;
   * null when not set up.
   */
  private Partition[][][] partitions;

  /**
   * Starts as the null log so that the first setExperiment call has a log to close.
   */
  private BinaryLog log = BinaryLog.NULL;

  public static final float SLOWING_FACTOR_STEPS = 0.05f;

  public static final float SIMULATION_MAX_SLOWING_FACTOR = 1.00f;

  public static final float SIMULATION_MIN_SLOWING_FACTOR = 0.05f;

  /**
   * Counters kept as properties; each is reset to 0 by setExperiment and after each logged
   * measurement, so a logged value covers the interval since the previous one.
   */
  private static final String[] REACTION_COUNT_KEYS = {
    "MergeCount",
    "TransformCount",
    "DecayCount"
    };

  public Simulation() {
    this.experiment = Experiment.NULL;
    this.setExperiment(Experiment.NULL);
  }

  public Experiment getExperiment() {
    return this.experiment;
  }

  /**
   * Replaces the whole simulation state: the old log is closed before the new one is opened, and
   * particles, partitions, properties and class counts are cleared. The log file name comes from
   * "BinaryLog".
   */
  public synchronized void setExperiment(Experiment experiment) {
    final String logfileName = experiment.getString("BinaryLog", "milaro.binlog");
    this.log.close();
    // The null experiment gets the null log, so no file is created for it.
    this.log = (experiment == Experiment.NULL)
               ? BinaryLog.NULL
               : BinaryLog.create(logfileName);
    //
    // Pre-compute initialization of the cache of the experiment.
    //
    this.cache = new Cache();
    this.cache.bounds[0] = experiment.getWidth();
    this.cache.bounds[1] = experiment.getHeight();
    this.cache.bounds[2] = experiment.getDepth();
    //
    this.experiment = experiment;
    // A zero update time marks the clock as not started; isRunning stays false until the first
    // updateTime.
    this.timeOfLastUpdate      = 0;
    this.timeOfLastMeasurement = 0;
    this.measureInterval       = experiment.getInt("MeasureInterval", 2000);
    this.resetTime();
    this.frameCount = 0;
    this.frameRate = -1;
    this.slowingFactor = SIMULATION_MAX_SLOWING_FACTOR;
    this.histogramMaxSpeed = experiment.getFloat("HistogramMax", 0f);
    this.histogramStepCount = experiment.getInt("HistogramSize", 100);
    this.boltzmannConstant
      = experiment.getFloat(
        DistributorMaxwellBoltzmann.KEY_BOLTZMANN_CONSTANT,
        DistributorMaxwellBoltzmann.DEFAULT_BOLTZMANN_CONSTANT);
    this.idealGasConstant = experiment.getFloat("IdealGasConstant", 1f);
    // For example, bounds of 100, 50 and 20 give a volume of 100000.
    this.volume = cache.bounds[0]*cache.bounds[1]*cache.bounds[2];
    this.properties.clear();
    // Sized to the number of particle classes and indexed by ParticleClass.getIndex, as are all
    // count updates below.
    this.countPerParticleClass = new int[experiment.getParticleClassesCount()];
    this.particles.clear();
    this.partitions = null;
    for (final String key: REACTION_COUNT_KEYS) {
      putProperty(key, 0);
    }
  }

  public BinaryLog getLogger() {
    return this.log;
  }

  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  public void updateTime() {
    // The first update after setExperiment starts the clock: no time has run or paused before it.
    if (this.timeOfLastUpdate == 0) {
      this.timeOfLastUpdate = this.timeStartOfPause = currentTimeMillis();
    }
    // The wall-clock gap is scaled; with slowingFactor 0.5 a 40 ms gap adds 20 ms of running time.
    this.runningTime
     += Math.round((currentTimeMillis() - this.timeOfLastUpdate) * this.slowingFactor);
    this.timeOfLastUpdate = currentTimeMillis();
    // While stopped, timeOfLastUpdate stays at the stop moment, so the line above has just added
    // the whole pause to runningTime; adding the same scaled span to totalTimePaused lets
    // getRunningTime cancel it out.
    if (this.restarted) {
      this.totalTimePaused
       += Math.round((this.timeOfLastUpdate - this.timeStartOfPause) * this.slowingFactor);
      this.timeStartOfPause = 0;
      this.restarted = false;
    }
  }

  /**
   * Resets the running time and the paused time.
   */
  public void resetTime() {
    this.runningTime = 0;
    this.timeStartOfPause = 0;
    this.totalTimePaused = 0;
    this.restarted = false;
  }

  /**
   * Subtracts the paused time and the default time zone's current UTC offset; for example,
   * runningTime 90000, paused 10000 and offset 3600000 give -3520000.
   */
  public long getRunningTime() {
    return (this.runningTime - this.totalTimePaused
      - TimeZone.getDefault().getOffset(currentTimeMillis()));
  }

  /**
   * Time is not frozen here; the pause is measured and subtracted by the next updateTime.
   */
  public void stopTime() {
    this.timeStartOfPause = this.timeOfLastUpdate;
    this.restarted = true;
  }

  public boolean isRunning() {
    return this.timeOfLastUpdate != 0;
  }

  public long getTimeOfLastUpdate() {
    return this.timeOfLastUpdate;
  }

  public float getSlowingFactor() {
    return this.slowingFactor;
  }

  /**
   * Removes all particles and the partition grid; the experiment, clock and log stay as they are.
   */
  public synchronized void clear() {
    this.particles.clear();
    this.partitions = null;
  }

  /**
   * Steps up by 0.05 and clamps at 1, so 0.98 becomes 1 rather than 1.03; the new factor is logged
   * under "SlowerFactor".
   */
  public float increaseSpeed() {
    if (this.slowingFactor + SLOWING_FACTOR_STEPS <= SIMULATION_MAX_SLOWING_FACTOR) {
      this.slowingFactor += SLOWING_FACTOR_STEPS;
    } else {
      this.slowingFactor = SIMULATION_MAX_SLOWING_FACTOR;
    }
    this.log.writeProperty("SlowerFactor", this.slowingFactor);
    return this.slowingFactor;
  }

  /**
   * Steps down by 0.05 and clamps at 0.05, so 0.08 becomes 0.05 rather than 0.03.
   */
  public float decreaseSpeed() {
    if (this.slowingFactor - SLOWING_FACTOR_STEPS >= SIMULATION_MIN_SLOWING_FACTOR) {
      this.slowingFactor -= SLOWING_FACTOR_STEPS;
    } else {
      this.slowingFactor = SIMULATION_MIN_SLOWING_FACTOR;
    }
    this.log.writeProperty("SlowerFactor", this.slowingFactor);
    return this.slowingFactor;
  }

  public int getFrameRate() {
    return this.frameRate;
  }

  public Object getProperty(String key) {
    return this.properties.get(key);
  }

  public void putProperty(String key, Object value) {
    this.properties.put(key, value);
  }

  /**
   * Every call counts one frame and sets frameRate to -1; only when measureInterval has passed
   * since the last logged measurement does it publish the frame count as frameRate and write a
   * full record, then flush the log.
   */
  public void measure() {
    this.frameCount++;
    this.frameRate = -1;
    //
    final long currentTime = currentTimeMillis();
    if (currentTime - this.timeOfLastMeasurement < this.measureInterval) {
      return;
    }
    this.timeOfLastMeasurement = currentTime;
    //
    this.frameRate = this.frameCount;
    this.frameCount = 0;
    //
    final Set<Particle> particles = this.particles;
    // Per-class counts go to the log before the histogram and the properties.
    log.writeParticleClassesRecord(this.countPerParticleClass);
    //
    float min = Float.MAX_VALUE;
    float avg, max;
    avg = max = 0f;
    float kinetic = 0f;
    float[] totalMomentum = new float[3];
    float[] massCenter = new float[3];
    // With no particles, n is zero, so the average speed and average kinetic energy become NaN
    // through float division and min stays Float.MAX_VALUE.
    final int n = particles.size();
    for (Particle p: particles) {
      float speed = (float) Math.sqrt(p.speedSq);
      if (min > speed) {
        min = speed;
      }
      if (max < speed) {
        max = speed;
      }
      avg += speed;
      // Sums m·v² from the stored squared speed; it is halved after the loop.
      kinetic += p.mass*p.speedSq;
      totalMomentum[0] += p.mass*p.velocity[0];
      totalMomentum[1] += p.mass*p.velocity[1];
      totalMomentum[2] += p.mass*p.velocity[2];
      // Mass-weighted positions, divided by the total class mass further down to give the centre
      // of mass.
      massCenter[0] += p.mass*p.position[0];
      massCenter[1] += p.mass*p.position[1];
      massCenter[2] += p.mass*p.position[2];
    }
    avg /= n;
    kinetic /= 2; // ½ mv2
    //
    final int[] speedHistogram = new int[this.histogramStepCount + 1];
    // The top speed is the configured maximum, or the measured maximum when none is set.
    final float top =
      (this.histogramMaxSpeed == 0f) ? max : this.histogramMaxSpeed;
    for (Particle p: particles) {
      float speed = (float) Math.sqrt(p.speedSq);
      // For example, 100 steps, a top of 50 and a speed of 12.3 give round(24.6) = 25; speeds
      // above the top are clamped into the last bin. If the top is 0, 0/0 is NaN and Math.round
      // gives 0.
      int speedIndex = Math.round(this.histogramStepCount*speed/top);
      if (speedIndex < 0) {
        speedIndex = 0;
      }
      if (speedIndex > this.histogramStepCount) {
        speedIndex = this.histogramStepCount;
      }
      speedHistogram[speedIndex]++;
    }
    log.writeHistogram(min, avg, max, top, speedHistogram);
    //
    float bound = 0f;
    float mass  = 0f;
    final Collection<ParticleClass> classes
      = experiment.getParticleClasses().values();
    // Total mass and bound energy come from class counts times each class's mass and energy, not
    // from the particle set.
    for (ParticleClass pc: classes) {
      int count = countPerParticleClass[pc.getIndex()];
      mass += pc.getMass()*count;
      bound += pc.getEnergy()*count;
    }
    massCenter[0] /= mass;
    massCenter[1] /= mass;
    massCenter[2] /= mass;
    //
    // T = (2/3)*avgKinetic/k and p = N*R*T/V
    final float avgKinetic = kinetic/n;
    // For example, an average kinetic energy of 3 with k = 1 gives T = 2; with 100 particles, R =
    // 1 and V = 1000 the pressure is 0.2.
    final float temperature = (2f/3)*avgKinetic/this.boltzmannConstant;
    final float pressure = n*this.idealGasConstant*temperature/this.volume;
    //
    log.writeProperty("ParticleCount", n);
    log.writeProperty("TotalKineticEnergy", kinetic);
    log.writeProperty("AverageKineticEnergy", avgKinetic);
    log.writeProperty("Temperature", temperature);
    log.writeProperty("Pressure", pressure);
    log.writeProperty("TotalBoundEnergy", bound);
    log.writeProperty("TotalEnergy", kinetic + bound);
    log.writeProperty("TotalMass", mass);
    //
    for (final String key: REACTION_COUNT_KEYS) {
      log.writeProperty(key, getProperty(key));
      putProperty(key, 0);
    }
    //
    log.flush();
  }

  public void saveSnapshot() {
    // Writes every particle in the set as one snapshot record.
    this.log.writeSnapshot(getParticles());
    // The simulation is stopped for a snapshot, so no measurement would flush it to the file.
    this.log.flush();
  }

  /**
   * Returns a new array, so callers can iterate it while the set itself changes.
   */
  public Particle[] getParticles() {
    return this.particles.toArray(new Particle[this.particles.size()]);
  }

  /**
   * Returns the live set; changes made through it bypass the per-class counts.
   */
  public Set<Particle> getParticleSet() {
    return this.particles;
  }

  /**
   * Synchronized like setExperiment and clear, which also replace the partition grid.
   */
  public synchronized Partition[][][] getPartitions() {
    return this.partitions;
  }

  public synchronized void setPartitions(final Partition[][][] partitions) {
    this.partitions = partitions;
  }

  //-------------------------------------------------------------------------
  // Plug&Play methods - creation of Java objects using the Plug&Play factory.
  //-------------------------------------------------------------------------
  public Reflector createWallReflector() {
    // Each factory method picks its class from the experiment property named after the interface's
    // simple name, or from defaultStep.
    return createPlugAndPlayStep(Reflector.class);
  }

  public Response createCollisionResponse() {
    return createPlugAndPlayStep(Response.class);
  }

  public Decayer createParticleDecayer() {
    return createPlugAndPlayStep(Decayer.class);
  }

  public Distributor createParticleDistributor() {
    return createPlugAndPlayStep(Distributor.class);
  }

  public Detector createCollisionDetector() {
    return createPlugAndPlayStep(Detector.class);
  }

  public Transformer createReactionTransformer() {
    return createPlugAndPlayStep(Transformer.class);
  }

  public Merger createReactionMerger() {
    return createPlugAndPlayStep(Merger.class);
  }

  /**
   * The class comes from the "Particle" property, with milaro.gl.Sphere as the default, and must
   * have a constructor taking a Simulation and a ParticleClass; each call builds one particle.
   */
  public Particle createParticle(ParticleClass particleClass) {
    Throwable possibleException = null;
    final String particle = getExperiment().getString("Particle", "milaro.gl.Sphere");
    try {
      if (particle == null) {
        throw new NullPointerException("no property for key Particle");
      }
      Class<?> clazz = Class.forName(particle);
      Constructor<?> constructor =
        clazz.getDeclaredConstructor(Simulation.class, ParticleClass.class);
      Object object = constructor.newInstance(this, particleClass);
      // A loaded class that is not a Particle is reported through the same message path as the
      // other failures.
      if (!Particle.class.isInstance(object)) {
        throw new ClassCastException(
          object.getClass() + " instead of Particle");
      }
      return Particle.class.cast(object);
    } catch (ClassNotFoundException cnfe) {
      possibleException = cnfe;
    } catch (IllegalAccessException iae) {
      possibleException = iae;
    } catch (InstantiationException ie) {
      possibleException = ie;
    } catch (ClassCastException cce) {
      possibleException = cce;
    } catch (NullPointerException npe) {
      possibleException = npe;
    } catch (NoSuchMethodException nsne) {
      possibleException = nsne;
    } catch (InvocationTargetException ite) {
      possibleException = ite;
    }
    //
    Util.showErrorMessage("Problem creating particles",
               "To create a particle, the Java class:\n"
             + particle
             + "\n"
             + "is to be used, but there was a problem.\n\n"
             + "The exception throwed by the Java Virtual Machine is:\n"
             + possibleException
             + ".\n\n"
             + "You need to edit either a) the 'Particle' property or\n"
             + "b) define/code the implementation class differently\n"
             + "(e.g. don't forget the constructor with two\n"
             + "arguments of type Simulation and ParticleClass)\n"
             + "or c) set up the Java classpath correctly and restart.");
    // Every failure path reaches this point after showing the message, so the method either
    // returns a particle or throws.
    throw new SimulationPNPException(possibleException);
  }

  public int getTotalParticleCount() {
    return this.particles.size();
  }

  /**
   * Updates the simulation and the partition system.
   */
  public void removeParticle(Particle p) {
    // A particle that is not in the set is only reported, and its class count is left unchanged.
    boolean ok1 = this.particles.remove(p);
    if (!ok1) {
      System.out.println(missing(p));
      return;
    }
    // Once the partition grid exists, the particle is also removed from its own partition's list;
    // a missing partition or list is printed, not thrown.
    this.countPerParticleClass[p.particleClass.getIndex()]--;
    if (this.partitions == null) {
      return;
    }
    if (p.partition == null) {
      System.out.println(p + " doesn't have partition");
      return;
    }
    if (p.partition.particles == null) {
      System.out.println(
        "partition of " + p + " doesn't have particle list");
      return;
    }
    boolean ok2 = p.partition.particles.remove(p);
    if (!ok2) {
      System.out.println(
        missing(p, p.partition.particles));
    }
  }

  public void removeParticles(Particle p1, Particle p2) {
    removeParticle(p1);
    removeParticle(p2);
  }

  /**
   * Adds to the set and the class count only; partition lists are not touched here.
   */
  public void addParticle(Particle p) {
          this.countPerParticleClass[p.particleClass.getIndex()]++;
    this.particles.add(p);
  }

  public void addParticles(Particle p1, Particle p2) {
          this.particles.add(p1);
          this.particles.add(p2);
    this.countPerParticleClass[p1.particleClass.getIndex()]++;
    this.countPerParticleClass[p2.particleClass.getIndex()]++;
  }

  public boolean contains(Particle p) {
    return this.particles.contains(p);
  }

  public String missing(Particle p) {
    return missing(p, this.particles);
  }

  /**
   * Builds the diagnostic text printed when a particle cannot be found in a collection.
   */
  public static String missing(Particle p, Collection<Particle> particles) {
    return "missing " + p + "," + particles;
  }

  /**
   * Loads the named class and builds it with its no-argument constructor; LinkageError is caught
   * as well, so class loading and initialization errors are reported the same way as the other
   * failures.
   */
  private <T> T createPlugAndPlayStep(Class<T> clazz) {
    Throwable possibleException = null;
    String key = clazz.getName();
    // The property key is the simple class name, e.g. milaro.pnp.Reflector gives "Reflector".
    key = key.substring(key.lastIndexOf('.') + 1);
    // With neither a property nor a default, step is null and the thrown NullPointerException is
    // caught below like the other failures.
    final String step = getExperiment().getString(key, defaultStep(key));
    try {
      if (step == null) {
        throw new NullPointerException("no property for key " + key);
      }
      Class<?> loadedClass = Class.forName(step);
      Object object = loadedClass.newInstance();
      if (clazz.isInstance(object)) {
        return clazz.cast(object);
      }
      throw new ClassCastException(
        object.getClass() + " instead of " + clazz);
    } catch (ClassNotFoundException cnfe) {
      possibleException = cnfe;
    } catch (IllegalAccessException iae) {
      possibleException = iae;
    } catch (InstantiationException ie) {
      possibleException = ie;
    } catch (ClassCastException cce) {
      possibleException = cce;
    } catch (NullPointerException npe) {
      possibleException = npe;
    } catch (LinkageError le) {
      possibleException = le;
    }
    Util.showErrorMessage("Simulation Plug-and-Play Problem",
                 "A plug-and-play step for the simulation\n"
               + "could not be loaded. This is the step:\n"
               + key
               + ".\n\n"
               + "The exception thrown by the Java Virtual Machine is:\n"
               + possibleException
               + ".\n\n"
               + "You need to edit either a) the property for the step or\n"
               + "b) define/code the plug-and-play step class differently\n"
               + "or c) set up the Java classpath correctly and restart.");
    throw new SimulationPNPException(possibleException);
  }

  /**
   * Holds key and class-name pairs; an unknown key returns null.
   */
  private String defaultStep(String key) {
    final String[] defaultSteps = {
      "Distributor", "milaro.pnp.DistributorNone",
      "Reflector", "milaro.pnp.ReflectorSimple",
      "Detector", "milaro.pnp.DetectorNone",
      "Merger", "milaro.pnp.MergerSimple",
      "Transformer", "milaro.pnp.TransformerNone",
      "Response", "milaro.pnp.ResponseNone",
      "Decayer", "milaro.pnp.DecayerSimple",
      };
    // Steps by two because even slots hold keys and odd slots hold class names.
    for (int i = 0; i < defaultSteps.length; i += 2) {
      if (key.equals(defaultSteps[i])) {
        return defaultSteps[i + 1];
      }
    }
    return null;
  }

}
