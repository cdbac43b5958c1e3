package milaro.sim;

import java.util.Collection;
import java.util.HashSet;

/**
 * Partitions contain sets of {@link Particle}s, in order to confine the {@link Collision}
 * detection search space.
 */
public class Partition {
  public static final int INITIAL_CAPACITY = 50;
  
  /** The three coordinates of the position of this Partition relative to the Partition system. */
  public final int ix, iy, iz;
  
  /** The {@link Simulation} this partition refers to. */
  public final Simulation simulation;
  
  /** The particles currently residing in this Partition. */
  public final Collection<Particle> particles = new HashSet<Particle>();

  /**
   * The ix, iy and iz values place this cell in the simulation's partition grid. The particle set
   * is a HashSet, so each particle appears at most once per partition.
   */
  public Partition(final int ix, final int iy, final int iz, final Simulation simulation) {
    this.ix = ix;
    this.iy = iy;
    this.iz = iz;
    this.simulation = simulation;
  }
}
