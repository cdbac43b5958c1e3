/*
 * Finds overlapping particle pairs by sorting particles into a uniform grid of Partition boxes and
 * testing each particle only against members of its own box. The first detect call builds the grid
 * from the simulation's total particle count and places every simulation particle. Later calls
 * move only the passed particles to the box matching their current position. The grid is stored in
 * the simulation, so each particle's partition field and its box's particle list must stay
 * consistent between calls.
 */
package milaro.pnp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import milaro.Util;
import milaro.sim.Collision;
import milaro.sim.Particle;
import milaro.sim.Partition;
import milaro.sim.Simulation;

/**
 * A collision detection using a space partition (partitionized).
 * Only particles within the same partition are tested against each other.
 */
public class DetectorPartitionized implements Detector {
    /**
     * Experiment property for the requested number of particles per partition.
     * When not set, a value of 12 is used.
     */
    public static final String COUNT_PER_PARTITION = "DetectorPartitionized.particleCountPerPartition";


    public Collision[] detect(final Particle[] particles, final Simulation simulation) {
        // a) initialize the partitions
        if (simulation.getPartitions() == null)
             initPartitions(simulation);
        else repartitionize(particles, simulation);

        // b) detect the collisions
        final int initialCapacity = particles.length / 5;
        // Capacity is only a size hint: 100 particles start the list at 20, and it grows as
        // needed.
        final List<Collision> collisions = new ArrayList<>(initialCapacity);
        // A fresh marker per call means alreadyCollided values left from earlier calls never
        // match, so no reset is needed; each particle joins at most one collision per call.
        final Object MARK = new Object();
        for (Particle p1 : particles) {
            for (Particle p2 : p1.partition.particles) {
                // Skips self pairs and any particle already paired in this call; once p1 is
                // marked, the rest of its box is skipped.
                if (                   p1 == p2  ||
                     p1.alreadyCollided == MARK  ||
                     p2.alreadyCollided == MARK)
                    continue;
                assert p1 != p2;
                if (p1.overlaps(p2)) {
                    assert simulation.contains(p1)  :  simulation.missing(p1);
                    assert simulation.contains(p2)  :  simulation.missing(p2);
                    collisions.add(new Collision(p1, p2));
                    p1.alreadyCollided = MARK;
                    p2.alreadyCollided = MARK;
                }
            }
        }

        // c) return all collisions found
        if (Util.ASSERTS_ENABLED) {
            // Debug-only check that no particle appears in two collisions.
            final Set<Particle> collidedParticles = new HashSet<>();
            for (Collision c : collisions) {
                assert !collidedParticles.contains(c.educt1);
                assert !collidedParticles.contains(c.educt2);
                collidedParticles.add(c.educt1);
                collidedParticles.add(c.educt2);
            }
        }
        return collisions.toArray(new Collision[0]);
    }

    private void initPartitions(final Simulation simulation) {
        final int particleCount = simulation.getTotalParticleCount();
        final int countPerPartition = simulation.getExperiment()
                .getInt(COUNT_PER_PARTITION, 12);
        // Integer division, raised to at least one box; with 1000 particles and the default 12 per
        // box, the request is 83.
        int partitionCount = particleCount / countPerPartition;
        if (partitionCount < 1)
            partitionCount = 1;
        simulation.getLogger().writeProperty("RequestedPartitionCount", partitionCount);

        // split the space equally into X * Y * Z boxes

        // initially, for some partitionCount  =  x * y * z   use   x = y = z = cbrt(partitionCount)
        int nx = (int) Math.round(Math.cbrt(partitionCount));
        // Continuing with 83: nx = round(cbrt 83) = 4, ny = round(sqrt(83/4)) = 5 and nz =
        // round(83/4/5) = 4, giving 80 boxes, so the logged count can differ from the request.
        int ny = (int) Math.round(Math.sqrt(((double) partitionCount) / nx));
        int nz = (int) Math.round(((double) partitionCount) / nx / ny);
        partitionCount = nx * ny * nz;
        simulation.getLogger().writeProperty("PartitionCount[X]", nx);
        simulation.getLogger().writeProperty("PartitionCount[Y]", ny);
        simulation.getLogger().writeProperty("PartitionCount[Z]", nz);
        simulation.getLogger().writeProperty("AverageParticleCountPerPartition", particleCount / (float)partitionCount);

        // create the partitionized simulation box
        final Partition[][][] partitions = new Partition[nx][][];
        // Boxes are indexed [x][y][z], each created with its own grid coordinates.
        for (int ix = 0;  ix < nx; ix++) {
        partitions[ix] = new Partition[ny][];
        for (int iy = 0;  iy < ny; iy++) {
        partitions[ix][iy] = new Partition[nz];
        for (int iz = 0;  iz < nz; iz++) {
        partitions[ix][iy][iz] = new Partition(ix, iy, iz, simulation);
        }}}
        simulation.setPartitions(partitions);

        // put particles into their partitions
        final float bounds[] = simulation.cache.bounds;
        // Places every particle in the simulation, not just the passed array.
        for (Particle particle : simulation.getParticles()) {
            final float[] p = particle.position;
            // The box index is floor(position * n / bound); a coordinate equal to the bound or
            // below zero gives an index outside 0..n-1.
            final int ix = (int) Math.floor(p[0] * nx / bounds[0]);
            final int iy = (int) Math.floor(p[1] * ny / bounds[1]);
            final int iz = (int) Math.floor(p[2] * nz / bounds[2]);
            try {
               particle.partition = partitions[ix][iy][iz];
            } catch (IndexOutOfBoundsException ioobe) {
                // Particles outside the grid fall back to the corner box [0][0][0], and their
                // indices are logged instead of failing.
                particle.partition = partitions[0][0][0];
                simulation.getLogger().writeProperty("Partitions.IndexOutOfBoundsException",
                    "ix="+ix+" iy="+iy+" iz="+iz+" for "+particle);
            }
           particle.partition.particles.add(particle);
        }
    }

    private void repartitionize(final Particle[] particles, final Simulation simulation) {
        Partition[][][] partitions = simulation.getPartitions();
        // Grid dimensions are read back from the stored array rather than recomputed.
        final int nx = partitions.length;
        final int ny = partitions[0].length;
        final int nz = partitions[0][0].length;
        final float w = simulation.cache.bounds[0];
        final float h = simulation.cache.bounds[1];
        final float d = simulation.cache.bounds[2];

        for (Particle particle : particles) {
            final float p[] = particle.position;  // no copy, just convenience fields
            int ix = (int) Math.floor(p[0] * nx / w);
            int iy = (int) Math.floor(p[1] * ny / h);
            int iz = (int) Math.floor(p[2] * nz / d);
            Partition newPartition;
            try {
                newPartition = partitions[ix][iy][iz];
            } catch (IndexOutOfBoundsException ioobe) {
                // Same fallback as initial placement, with the caller's stack location added to
                // the log entry.
                newPartition = partitions[0][0][0];
                simulation.getLogger().writeProperty("Partitions.IndexOutOfBoundsException",
                        "ix="+ix+" iy="+iy+" iz="+iz+" for "+particle+"at "+new Throwable().getStackTrace()[0]);
            }
            final Partition oldPartition = particle.partition;
            // Lists change only when the box changes; a particle without a box is just added to
            // the new one.
            if (oldPartition != newPartition) {
                if (oldPartition != null) {
                    // The assertion expects the old box's list to contain the particle.
                    boolean ok = oldPartition.particles.remove(particle);
                    assert ok;
                }
                if (newPartition != null) {
                    newPartition.particles.add(particle);
                    particle.partition = newPartition;
                }
            }
        }

        // Debug-only checks that every simulation particle is listed in its own box and that the
        // boxed particles and the simulation particles are the same set in both directions.
        if (Util.ASSERTS_ENABLED) {
            // test that partition found is really containing this particle
            for (Particle p : simulation.getParticles()) {
                assert p.partition.particles.contains(p) : p;
            }

            // particles in simulation = particles in partitions
            Set<Particle> partitionized = new HashSet<>();
            partitions = simulation.getPartitions();
            for (Partition[][] alPartitions : partitions)
            for (Partition[] alSubPartitions : alPartitions)
            for (Partition partition : alSubPartitions)
                partitionized.addAll(partition.particles);
            // everything from partitionized needs to be in simulation
            Set<Particle> lostParticles = new HashSet<>(partitionized);
            lostParticles.removeAll(Arrays.asList(simulation.getParticles()));
            assert lostParticles.isEmpty() : lostParticles;

            // everything from simulation needs to be in partitionized
            List<Particle> particleList = Arrays.asList(simulation.getParticles());
            lostParticles = new HashSet<>(particleList);
            lostParticles.removeAll(partitionized);
            assert lostParticles.isEmpty() : lostParticles;
        }
    }
}
