package milaro.app.gui;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button with two states, each with its own label and icon. The key is its action command. A
 * click does not change the state; the listeners do that through setState.
 */
public class TwoStateButton extends JButton {

  private static final long serialVersionUID = 2851946378126524411L;

  private final String[] labels;
  private final Icon[] icons;
  private boolean state;

  public TwoStateButton(String key, String label1, String label2, Icon icon1, Icon icon2) {
    labels = new String[] { label1, label2 };
    icons = new Icon[] { icon1, icon2 };
    setActionCommand(key);
    setState(true);
  }

  /**
   * True is the first state, the one a new button starts in.
   */
  public boolean getState() {
    return state;
  }

  public void setState(boolean state) {
    this.state = state;
    int i = state ? 0 : 1;
    setText(labels[i]);
    setIcon(icons[i]);
  }

  public void toggle() {
    setState(!state);
  }
}
