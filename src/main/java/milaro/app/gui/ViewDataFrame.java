/*
 * Shows a ViewDataModel in four tabs, with a navigation button bar below them, and keeps the frame
 * title in step with the selected tab's current row. The frame listens to the model for changes
 * and to the buttons for commands, and both paths end in updateTitle. Each navigation command goes
 * to every panel in dataPanels, so all tabs move together. While the running flag is set, every
 * model change moves all panels to their last row, and the previous, next and last buttons stay
 * disabled.
 */
package milaro.app.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Displays simulation data.
 */
public class ViewDataFrame extends JFrame implements ChangeListener, ActionListener {

	private final ViewDataModel model;
	/**
	 * True while the panels follow the newest data; it is set only through setRunning, so the
	 * button states stay in step with it.
	 */
	private boolean isRunning;   // running state
	private JPanel root;
	private JTabbedPane tabs;
	private HistogramPanel histogramPanel;
	private ParticleDiagramPanel particleDiagramPanel;
	private MeasurementsPanel measurements;
	private JTextArea otherData;
	private ViewDataButtonPanel buttons;
	// tab indexes (must match the insertion order)
	private static final int PARTICLE_DIAGRAM = 0;
	private static final int SPEED_HISTOGRAM = 1;
	private static final int MEASUREMENT = 2;
	private static final int OTHER_DATA = 3;
	// data panels (must match tab indexes) 
	private DataPanel dummy;
	/**
	 * Looked up by the selected tab index, so element i must be the panel of tab i; the dummy
	 * fills the Other Data slot, because that tab holds a text area and not a DataPanel.
	 */
	private DataPanel[] dataPanels;

	public ViewDataFrame(ViewDataModel model) {
		// Must run first, because it creates the panels and the button bar that the following
		// lines use.
		$$$setupUI$$$();
		dummy = new DataPanel() {};
		dataPanels = new DataPanel[] { particleDiagramPanel, histogramPanel, measurements, dummy };
		this.model = model;
		model.addChangeListener(this);
		buttons.addActionListener(this);
		// connect model to all tabs
		particleDiagramPanel.setModel(model);
		histogramPanel.setModel(model);
		measurements.setModel(model);
		dummy.setModel(model);
		// show some initial data
		otherData.setText(model.getOtherDataText());
		getContentPane().add(root);
		setBounds(100,100,600,400);
		// Reads the run/stop toggle's initial state and applies it, which sets which buttons are
		// enabled and may move all panels to their last row.
		doAction(ViewDataButtonPanel.RUNSTOP);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void stateChanged(ChangeEvent e) {
		// The switch below casts the source, so every event the model fires must carry a
		// ViewDataModel.Source; the assert checks this only when assertions are enabled.
		assert(e.getSource() instanceof ViewDataModel.Source);
		// In running mode every change, whatever its source, moves all panels to their newest row.
		if (isRunning) {
			for (DataPanel dataPanel: dataPanels) {
				dataPanel.last();
			}
		}
		switch ((ViewDataModel.Source) e.getSource()) {
			// Only other-data events reload the text area.
			case OtherData:
				otherData.setText(model.getOtherDataText());
				break;
			default:
				break;
		}
		updateTitle();
	}	
	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed(ActionEvent e) {
		doAction(e.getActionCommand());
	}
	/**
	 * Executes the action for the specified action command.
	 * @param cmd the requested action
	 */
	private void doAction(String cmd) {
		if (cmd.equals(ViewDataButtonPanel.FIRST)) {
			// Going to the first row leaves running mode; otherwise the next model change would
			// pull the panels back to the last row.
			setRunning(false);
			for (DataPanel dataPanel: dataPanels) {
				dataPanel.first();
			}
		} else if (cmd.equals(ViewDataButtonPanel.PREVIOUS)) {
			// Previous, next and last leave the running flag alone, because setRunning disables
			// their buttons while running.
			for (DataPanel dataPanel: dataPanels) {
				dataPanel.previous();
			}
		} else if (cmd.equals(ViewDataButtonPanel.RUNSTOP)) {
			// Running follows the toggle's current state, and setRunning then stores the inverse
			// on the button; if the button reads true, running starts and the button is set to
			// false.
			setRunning(buttons.getState(ViewDataButtonPanel.RUNSTOP));
		} else if (cmd.equals(ViewDataButtonPanel.NEXT)) {
			for (DataPanel dataPanel: dataPanels) {
				dataPanel.next();
			}
		} else if (cmd.equals(ViewDataButtonPanel.LAST)) {
			for (DataPanel dataPanel: dataPanels) {
				dataPanel.last();
			}
		}
		// Runs for every command, unknown ones included, so the title shows the row the panels
		// moved to.
		updateTitle();
	}
	
	/**
	 * Updates the frame title.
	 */
	private void updateTitle() {
		// For example, index 3 on the selected tab gives a title ending in " #3 " followed by that
		// row's date and time; a negative index gives the no-data text instead.
		String title = "s A c E s  :: " + model.getExperiment().getDescription() + " ::" +
				(getIndex() >= 0 ? (" #" + getIndex() + " " + getDateTime()) : " no data yet loaded");
		// Skips setTitle when nothing changed, because stateChanged calls this for every model
		// event.
		if (!getTitle().equals(title)) {
			setTitle(title);
		}
	}
	/**
	 * Gets simulation date and time of current data item of current tab.
	 * @return date and time
	 */
	private String getDateTime() {
		// Relies on dataPanels matching the tab order; the dummy panel answers for the Other Data
		// tab.
		return dataPanels[tabs.getSelectedIndex()].getDateTime();
	}
	/**
	 * Gets the index of the data row of the current tab.
	 * @return index or -1, if no data is present
	 */
	private int getIndex() {
		return dataPanels[tabs.getSelectedIndex()].getIndex();
	}
	/**
	 * Sets running state.<br>
	 * If data is loading automatically, the interface does not allow viewing of
	 * any data at all. Also, scroll to bottom to reflect latest data sample on
	 * display. 
	 */
	private void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
		// The toggle is stored inverted, false while running and true while stopped, so the next
		// press of the run/stop button reverses the mode.
		buttons.setState(ViewDataButtonPanel.RUNSTOP, !isRunning);
		// First stays enabled in both modes because it also stops running.
		buttons.setEnabled(ViewDataButtonPanel.PREVIOUS, !isRunning);
		buttons.setEnabled(ViewDataButtonPanel.NEXT, !isRunning);
		buttons.setEnabled(ViewDataButtonPanel.LAST, !isRunning);
		if (isRunning) {
			// Starting to run catches up at once instead of waiting for the next model change.
			for (DataPanel dataPanel: dataPanels) {
				dataPanel.last();
			}
		}
	}
	/**
	 * Creates the user interface components and their layout.
	 */
	private void $$$setupUI$$$() {
		root = new JPanel();
		// Two rows: the tabs in row 0 and the button bar in row 1.
		root.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		// button bar below the tabs
		final Container buttonBar = new JPanel();
		buttonBar.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		root.add(buttonBar, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		// The growing spacer in column 1 takes the spare width, so the buttons keep to the left.
		buttonBar.add(new Spacer(), new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		// Created without a listener; the constructor adds the frame as listener after this method
		// returns.
		buttons = new ViewDataButtonPanel();
		buttonBar.add(buttons, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		// tabs
		tabs = new JTabbedPane();
		root.add(tabs, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null));
		final Container particleTab = new JPanel();
		particleTab.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		// Tabs are added in the order of the index constants; changing this order breaks the
		// dataPanels lookup.
		tabs.addTab("Particle Diagram", particleTab);
		particleDiagramPanel = new ParticleDiagramPanel();
		particleTab.add(particleDiagramPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final Container histogramTab = new JPanel();
		histogramTab.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		tabs.addTab("Speed Histogram", histogramTab);
		histogramPanel = new HistogramPanel();
		histogramTab.add(histogramPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(200, 100), null, null));
		final Container measurementTab = new JPanel();
		measurementTab.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		tabs.addTab("Measurements", measurementTab);
		measurements = new MeasurementsPanel();
		measurements.setEnabled(true);
		measurementTab.add(measurements, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		final Container otherDataTab = new JPanel();
		otherDataTab.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		tabs.addTab("Other Data (Binary Log)", otherDataTab);
		final JScrollPane scrollPane = new JScrollPane();
		otherDataTab.add(scrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		// Filled from the model's other-data text in the constructor and again on each OtherData
		// event.
		otherData = new JTextArea();
		scrollPane.setViewportView(otherData);
	}
}
