/*
 * Builds a vertical, non-floating toolbar of icon buttons that report clicks to one shared
 * listener through their action commands. The first two entries of the three parallel arrays pair
 * the run and stop icons in a single TwoStateButton, and every later entry becomes a plain button
 * that starts disabled. Callers then enable buttons with setEnabled and flip the run/stop state
 * with setState, both keyed by action command.
 */
package milaro.app.gui;

import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class RuntimeButtonPanel extends JToolBar
{
	private static final long serialVersionUID = 5936887883160065373L;

	public static final String DEFAULT_PERSPECTIVE = "Default perspective";

	public static final String ORTHOGRAPHIC_VIEW = "Orthographic view";

	public static final String PARTICLE_VIEW = "Be a particle";

	public static final String RUNSTOP = "Run|Stop";

	public static final String SLOWER = "Slower";

	public static final String FASTER = "Faster";

	public static final String DETAIL_LOW = "Detail Low";

	public static final String DETAIL_MEDIUM = "Detail Medium";

	public static final String DETAIL_HIGH = "Detail High";

	public static final String RESET = "Reset";

	public RuntimeButtonPanel(ActionListener actionListener)
	{
		super(SwingConstants.VERTICAL);
		String[] icons =
		{ "run", "stop", "reset", "perspective", "particleView",
				"orthographic", "faster", "slower", "detailLow", "detailMedium",
				"detailHigh", };
		String[] actionCommands =
		{ RUNSTOP, RUNSTOP, RESET, DEFAULT_PERSPECTIVE,
				PARTICLE_VIEW, ORTHOGRAPHIC_VIEW, FASTER, SLOWER,
				DETAIL_LOW, DETAIL_MEDIUM, DETAIL_HIGH, };
		String[] tooltips =
		{ "Run / Stop", "Run / Stop", "Reset",
				DEFAULT_PERSPECTIVE,
				"Be a particle: Perspective from a random particle",
				ORTHOGRAPHIC_VIEW, "Speed up", "Slow down",
				"Detail level : Low", "Detail level : Medium", "Detail level : High", };
		setName("Viewing");
		setFloatable(false);
		setRollover(true);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		TwoStateButton twoStateButton = new TwoStateButton("", "", "", 
				createIcon(icons[0]), createIcon(icons[1]));
		twoStateButton.setActionCommand(actionCommands[0]);
		twoStateButton.addActionListener(actionListener);
		add(twoStateButton);
		buttons.put(actionCommands[0], twoStateButton);
		// Starts at 2 because indexes 0 and 1 both belong to the run/stop button. Separators
		// follow Reset, Orthographic view and Slower, grouping run controls, views, speed and
		// detail.
		for (int i = 2; i < actionCommands.length; i++)
		{
			JButton button = new JButton(createIcon(icons[i]));
			button.setEnabled(false);
			button.setActionCommand(actionCommands[i]);
			button.setToolTipText(tooltips[i]);
			button.addActionListener(actionListener);
			buttons.put(actionCommands[i], button);
			add(button);
			if (i == 2 || i == 5 || i == 7)
				addSeparator();
		}
	}

	private Icon createIcon(String id)
	{
		// Icons load from img/<id>.png relative to this class, so "run" gives img/run.png.
		return new ImageIcon(getClass().getResource("img/" + id + ".png"));
	}

	/**
	 * Maps each action command to its button; field initializers run before the constructor body,
	 * so the map exists when the constructor fills it.
	 */
	private Map<String,JButton> buttons = new HashMap<String,JButton>();

	public void setEnabled(String key, boolean enabled)
	{
		if (buttons.containsKey(key))
			buttons.get(key).setEnabled(enabled);
	}

	public void setState(String key, boolean state)
	{
		// Only the run/stop button has a state; other keys are ignored.
		if (key.equals(RUNSTOP))
		{
			TwoStateButton twoStateButton = (TwoStateButton) buttons.get(RUNSTOP);
			twoStateButton.setState(state);
		}
	}
}
