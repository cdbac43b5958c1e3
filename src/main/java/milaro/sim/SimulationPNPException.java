package milaro.sim;

/**
 * Used when a plug-and-play step or a particle implementation
 * cannot be created.
 */
public class SimulationPNPException extends RuntimeException {

  /**
   * Unchecked, so callers of the create methods need not declare it.
   */
  public SimulationPNPException(final Throwable cause) {
    super(cause);
  }

}
