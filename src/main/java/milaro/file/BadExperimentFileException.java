/*
 * Checked exception that only wraps another throwable as its cause.
 */
package milaro.file;

public class BadExperimentFileException extends Exception {
  static final long serialVersionUID = -4480227568380832229L;

  public BadExperimentFileException(Throwable cause) {
    super(cause);
  }
}
