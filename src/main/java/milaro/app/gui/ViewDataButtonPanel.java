package milaro.app.gui;

import java.awt.event.ActionListener;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class ViewDataButtonPanel extends JToolBar {

	private static final long serialVersionUID = 1630693568843700255L;

	/** Map from button label to TwoStateButton aggregation. */
	private Map<String,TwoStateButton> buttons = new HashMap<String,TwoStateButton>();
	
	// Labels of buttons.
	public static final String FIRST = "First Data";
	public static final String PREVIOUS = "Previous Data";
	/**
	 * The whole string, '|' included, is the key in buttons and the id for setEnabled, setState,
	 * getState and toggle. split2 only derives the two display labels from it.
	 */
	public static final String RUNSTOP = "Continue Loading|Stop Loading";
	public static final String NEXT = "Next Data";
	public static final String LAST = "Last Data";

	/**
	 * Creates a new ViewDataButtonPanel.
	 */
	public ViewDataButtonPanel() {
		// Initialize button labels (primary|alternate, note: no alternate for 'first', 'next' and 'last' buttons) and icon names.
		final String[] labels = {
				FIRST,
				PREVIOUS,
				RUNSTOP,
				NEXT,
				LAST
		};
		// Must be index-parallel to labels and contain '|' exactly where the matching label does.
		final String[] icons = {
				"first",
				"prev" ,
				"run|stop",
				"next",
				"last"
		};
		// Initialize button panel.
		setFloatable(false);
		setRollover(true);
		// Add buttons to button panel.
		for (int i = 0; i < labels.length; i++) {
			String[] twoLabels = split2(labels[i]);
			// For a name without '|' the second element is null, and createIcon(null) builds the
			// path "img/null.png", the same fallback as a missing resource.
			String[] twoIcons = split2(icons[i]);
			buttons.put(labels[i], new TwoStateButton(labels[i], twoLabels[0], twoLabels[1], createIcon(twoIcons[0]), createIcon(twoIcons[1])));
			add(buttons.get(labels[i]));
		}
	}
	/**
	 * Creates a new ViewDataButtonPanel.
	 */
	public ViewDataButtonPanel(ActionListener actionListener) {
		// Initialize button labels (primary|alternate, note: no alternate for 'first', 'next' and 'last' buttons) and icon names.
		final String[] labels = {
				FIRST,
				PREVIOUS,
				RUNSTOP,
				NEXT,
				LAST
		};
		final String[] icons = {
				"first",
				"prev" ,
				"run|stop",
				"next",
				"last"
		};
		// Initialize button panel.
		setFloatable(false);
		setRollover(true);
		// Create buttons and add them to button panel.
		for (int i = 0; i < labels.length; i++) {
			String[] twoLabels = split2(labels[i]);
			String[] twoIcons = split2(icons[i]);
			buttons.put(labels[i], new TwoStateButton(labels[i], twoLabels[0], twoLabels[1], createIcon(twoIcons[0]), createIcon(twoIcons[1])));
			buttons.get(labels[i]).addActionListener(actionListener);
			add(buttons.get(labels[i]));
		}
	}

	/**
	 * Creates an icon from the specified resource.
	 * @param id icon resource identifier
	 * @return icon
	 */
	private Icon createIcon(String id) {
		// A relative name, so it resolves against this class's package directory.
		URL url = getClass().getResource("img/" + id + ".png");
		if (url == null) {
			url = getClass().getResource("img/null.png");
		}
		return new ImageIcon(url);
	}
	/**
	 * Adds the specified action listener to all buttons.
	 * @param actionListener the action listener
	 */
	public void addActionListener(ActionListener actionListener) {
		for (final Iterator<TwoStateButton> it = buttons.values().iterator(); it.hasNext(); ) {
			final JButton button = it.next();
			button.addActionListener(actionListener);
		}
	}
	/**
	 * Sets the enabled state of the specified button.
	 * @param id button id
	 * @param enabled enabled state
	 */
	public void setEnabled(String id, boolean enabled) {
		// Unknown ids are ignored.
		if (buttons.containsKey(id)) {
			buttons.get(id).setEnabled(enabled);
		}
	}
	/**
	 * Sets the toggle state of the specified toggle button.
	 * @param id button id
	 * @param state toggle state
	 */
	public void setState(String id, boolean state) {
		if (buttons.containsKey(id)) {
			buttons.get(id).setState(state);
		}
	} 
	/**
	 * Gets the toggle state of the specified toggle button.
	 * @param id button id
	 * @return toggle state
	 */
	public boolean getState(String id) {
		// There is no containsKey check here, so the id must be one of the label constants.
		// Otherwise get returns null and this throws NullPointerException.
		return buttons.get(id).getState();
	} 
	/**
	 * Toggles the state of the specified toggle button.
	 * @param id button id
	 */
	public void toggle(String id) {
		if (buttons.containsKey(id)) {
			buttons.get(id).toggle();
		}
	}
	/**
	 * Splits string by the first occurrence of '|'. If there is a split, return
	 * an  array with primary and alternate string. If there is no split string,
	 * return the single string as primary and no alternate as two element array.
	 *
	 * @param s input string
	 */
	private String[] split2(String s) {
		// '|' is escaped because split takes a regex. Limit 2 splits only at the first bar, so
		// "a|b|c" gives {"a", "b|c"}.
		String[] split = s.split("\\|", 2);
		return split.length == 2 ? split : new String[] { s, null };
	}

}
