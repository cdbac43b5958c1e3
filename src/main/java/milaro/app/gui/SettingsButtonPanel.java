/*
 * Builds a horizontal toolbar with Load, Save, Save as and Start buttons, each labelled and keyed
 * by its constant. A listener passed in, or added later, goes to all four, and setEnabled switches
 * one button by its label, ignoring unknown keys.
 */
package milaro.app.gui;

import java.awt.event.ActionListener;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class SettingsButtonPanel extends JToolBar
{
	private static final long serialVersionUID = 3691863843563825970L;

	private Map<String,JButton> buttons = new HashMap<String,JButton>();

	public static final String LOAD = "Load...";

	public static final String SAVE = "Save";

	public static final String SAVEAS = "Save as...";

	public static final String START = "Start";

	public SettingsButtonPanel()
	{
		String[] labels =
		{ LOAD, SAVE, SAVEAS, START };
		String[] img =
		{ "load", "save", "save", "run" };
		setFloatable(false);
		setRollover(true);
		for (int i = 0; i < labels.length; i++)
		{
			// Save and Save as share the save image; a missing image falls back to img/null.png.
			URL url = getClass().getResource("img/" + img[i] + ".png");
			if (url == null)
				url = getClass().getResource("img/null" + ".png");
			buttons.put(labels[i], 
					new JButton(labels[i], new ImageIcon(url)));
			add(buttons.get(labels[i]));
		}
	}

	public SettingsButtonPanel(ActionListener actionListener)
	{
		this();
		addActionListener(actionListener);
	}

	public void addActionListener(ActionListener actionListener)
	{
		// Each call adds the listener again, so a listener added twice fires twice.
		for (JButton button : buttons.values())
			button.addActionListener(actionListener);
	}

	public void setEnabled(String key, boolean enabled)
	{
		if (buttons.containsKey(key))
			buttons.get(key).setEnabled(enabled);
	}
}
