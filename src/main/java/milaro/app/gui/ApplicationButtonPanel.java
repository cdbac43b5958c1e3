/*
 * Builds a fixed, non-floating toolbar of four buttons and lets callers drive each one by its
 * label constant. The constructor splits every "a|b" label and icon id into two states and makes
 * one TwoStateButton per label. It hooks the single shared listener to all of them and stores them
 * in a map keyed by the full label string, which is the key the other methods take.
 */
package milaro.app.gui;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToolBar;

/**
 * The panel with the application-related buttons (Run/Stop, Snapshot, Settings, View Data).
 */
public class ApplicationButtonPanel extends JToolBar {

  private static final long serialVersionUID = 4999867863573722930L;

  /**
   * Keys are the full constants below, such as "Run|Stop", not the split halves.
   */
  private Map<String, TwoStateButton> buttons = new HashMap<String, TwoStateButton>();
  
  public static final String RUNSTOP = "Run|Stop";
  public static final String SNAPSHOT = "Snapshot...";
  public static final String SETTINGS = "Settings...";
  public static final String VIEWDATA = "View Data...";
  
  public ApplicationButtonPanel(ActionListener actionListener) {
    String[] labels = new String[]{ /*    start/stop   */RUNSTOP,
                                    /*    snapshot     */SNAPSHOT,
                                    /*    Settings...  */SETTINGS,
                                    /* View Data...  */ VIEWDATA };
    String[] icons = new String[]{ /*    start/stop  */ "run|stop",
                                   /*    snapshot    */"snapshot",
                                   /*    Settings... */"settings",
                                   /*    View Data...*/"viewdata"
                                   };
    setFloatable(false);
    setRollover(true);
    for (int i = 0; i < labels.length; i++) {
      String[] twoLabels = split2(labels[i]);
      String[] twoIcons = split2(icons[i]);
      // "Run|Stop" gives the states "Run" and "Stop" with icons "run" and "stop"; a label without
      // a bar, such as "Snapshot...", gets null as its second label.
      buttons.put(labels[i], new TwoStateButton(labels[i], twoLabels[0], twoLabels[1],  createIcon(twoIcons[0]), createIcon(twoIcons[1])));
      buttons.get(labels[i]).addActionListener(actionListener);
      add(buttons.get(labels[i]));
    }
    // Set after the buttons are added; a grid of one row and four columns gives every button the
    // same width.
    setLayout(new GridLayout(1, labels.length));
  }
  
  public void setEnabled(String key, boolean enabled) {
    if (buttons.containsKey(key)) {
      buttons.get(key).setEnabled(enabled);
    }
  }
  
  public void setState(String key, boolean state) {
    if (buttons.containsKey(key)) {
      buttons.get(key).setState(state);
    }
  }
  
  /**
   * Unlike the other key methods there is no containsKey check here, so the key must be one of the
   * four constants.
   */
  public boolean getState(String key) {
    return buttons.get(key).getState();
  }
  
  public void toggle(String key) {
    if (buttons.containsKey(key)) {
      buttons.get(key).toggle();
    }
  }
  
  private String[] split2(String s) {
    String[] split = s.split("\\|",2);
    // The limit 2 keeps any later bar inside the second part; with no bar the one-element result
    // is padded to two with null.
    return split.length == 2 ? split : new String[] { s, null };
  }

  private Icon createIcon(String id) {
    // The path is resolved against this class's package, so the images sit in an img folder beside
    // it.
    return new ImageIcon(getClass().getResource("img/" + id + ".png"));
  }
  
}
