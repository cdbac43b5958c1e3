/*
 * Accepts a text field's contents when they parse as a number in the configured mode and lie
 * within the bounds set by the constructor used. Empty text passes only for verifiers made by
 * emptyAllowed; otherwise it fails to parse.
 */
package milaro.app.gui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Input verifier for number fields with optional lower and upper bound.
 * The type is either float or integer.
 */
public class NumberVerifier extends InputVerifier {
  
  private float from;
  private float to;
  private boolean fromVerifier;
  private boolean rangeVerifier;
  private boolean integer;
  private boolean empty;
  
  public NumberVerifier() {}
  
  public NumberVerifier(boolean integer) {
    this.integer = integer;
  }
  
  public NumberVerifier(float from) {
    this.fromVerifier = true;
    this.from = from;
  }
  
  public NumberVerifier(float from, boolean integer) {
    this(integer);
    this.fromVerifier = true;
    this.from = from;
  }
  
  public NumberVerifier(float from, float to) {
    this.rangeVerifier = true;
    // A range also sets the lower check, so both bounds apply.
    this.fromVerifier = true;
    this.from = from;
    this.to = to;
  }

  public NumberVerifier(float from, float to, boolean integer) {
    this(from, to);
    this.integer = integer;
  }
  
  public static NumberVerifier emptyAllowed(boolean integer) {
    NumberVerifier nv = new NumberVerifier(integer);
    nv.empty = true;
    return nv;
  }

  /* (non-Javadoc)
   * @see javax.swing.InputVerifier#verify(javax.swing.JComponent)
   */
  @Override
  public boolean verify(JComponent input) {
    // Components other than text fields always fail.
    if ( ! (input instanceof JTextField) ) return false;
    String text = ((JTextField)input).getText();
    if (empty && text.length() == 0) return true;
    float value;
    try {
      // Integer mode rejects "1.5"; the parsed int is widened to float for the bound checks.
      value = integer ? Integer.parseInt(text) : Float.parseFloat(text);
    } catch (NumberFormatException nfe) { 
      return false; 
    }
    // Both bounds are inclusive: with from 0 and to 10, both 0 and 10 pass.
    if (fromVerifier && value < from) return false;
    if (rangeVerifier && value > to) return false;
    return true;
  }

}
