/*
 * Builds the main Swing window around a rendering component supplied by the Mediator. The window
 * has an application button panel at the bottom and a runtime button panel on the right, and
 * commands arriving through actionPerformed are dispatched by clicked. The simulation state
 * (experiment, running flag, view mode, detail level, speed) lives in the Mediator; this class
 * copies that state into the buttons' enabled and toggle states through setButtonState and the
 * three validate methods. The ViewDataModel and ViewDataFrame for logged data are created on the
 * first request and then reused, and once a model exists, setExperiment passes each new experiment
 * to it too.
 */
package milaro.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Reader;

import javax.swing.JFrame;
import javax.swing.JPanel;

import milaro.Util;
import milaro.app.gui.ApplicationButtonPanel;
import milaro.app.gui.RuntimeButtonPanel;
import milaro.app.gui.SettingsFrame;
import milaro.app.gui.ViewDataFrame;
import milaro.app.gui.ViewDataModel;
import milaro.exp.Experiment;
import milaro.file.BadExperimentFileException;
import milaro.sim.Mediator;
import milaro.sim.SimulationPNPException;

public class Application implements ActionListener {
    
    private ViewDataModel viewDataModel;
    private JFrame mainFrame = new JFrame();
    private SettingsFrame settingsFrame = new SettingsFrame(this);
    private ViewDataFrame viewDataFrame;
    private JPanel buttonPanel = new JPanel();
    private JPanel viewControlPanel = new JPanel();
    private ApplicationButtonPanel applicationButtons = new ApplicationButtonPanel(this);
    private RuntimeButtonPanel runtimeButtons = new RuntimeButtonPanel(this);
    private Component glComponent;
    /**
     * The three states accepted by setButtonState: before any experiment, after an experiment has
     * been set, and after Run|Stop has been pressed.
     */
    private static final int BUTTON_STATE_INITIAL = 0;
    private static final int BUTTON_STATE_EXPERIMENT_LOAD = 1;
    private static final int BUTTON_STATE_EXPERIMENT_RUN = 2;
    private Mediator mediator;

    public Application(Mediator mediator) {
        this.mediator = mediator;
         
        mainFrame.setBounds(20, 20, 450, 400);
        mainFrame.getContentPane().setBackground(Color.black);
        mainFrame.setBackground(Color.black);
        mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        mainFrame.getContentPane().add(buttonPanel, "South");
        buttonPanel.add(applicationButtons);

        mainFrame.getContentPane().add(viewControlPanel, "East");
        viewControlPanel.add(runtimeButtons);

        // The initial state only syncs the view-mode buttons and enables Snapshot; Reset, Run|Stop
        // and View Data keep whatever state the panels were built with until an experiment is set.
        setButtonState(BUTTON_STATE_INITIAL);

        glComponent = mediator.getGLComponent();
        glComponent.requestFocus();
        // The rendering component takes the centre of the border layout, between the south button
        // panel and the east control panel.
        mainFrame.add(glComponent, BorderLayout.CENTER);
    }

    /**
     * Show frame.
     */
    public void show() {
        mainFrame.setVisible(true);
    }
    
    /**
     * Load an experiment from a reader.
     * @param reader the reader to supply the XML description of the
     * experiment.
     * @throws BadExperimentFileException if the file doesn't validate.
     */
    public void loadExperiment(Reader reader) throws BadExperimentFileException {
        // A null reader, such as Main.getResource returns for a missing resource, is ignored and
        // the current experiment stays in place.
        if (reader == null) {
            return;
        }
        Experiment experiment = new Experiment(reader);
        // The experiment is installed even when it carries a validation problem; the problem is
        // only reported afterwards, in a dialog.
        setExperiment(experiment);
        if (experiment.getValidationProblem() != null) {
            Util.showErrorMessage("Problem validating experiment", experiment.getValidationProblem());
        }
    }
    
    /**
     * Sets the given experiment.
     * @param experiment the experiment. Can be Experiment.NULL
     */
    public void setExperiment(Experiment experiment) {
        // The Mediator always receives the experiment, but the data view only does if it has
        // already been opened. The EXPERIMENT_LOAD state that follows disables Reset until
        // Run|Stop is pressed.
        mediator.setExperiment(experiment);
        if (viewDataModel != null) {
            viewDataModel.setExperiment(experiment);
        }
        setButtonState(BUTTON_STATE_EXPERIMENT_LOAD);
        mainFrame.setTitle("s A c E s :: " + experiment.getDescription());
        mainFrame.repaint();
    }
    
    /**
     * Retrieve the current experiment.
     * @return the experiment.
     */
    public Experiment getExperiment() {
        // Reads the experiment back through the Mediator's simulation rather than keeping a copy,
        // so it is whatever setExperiment last handed over.
        return mediator.getSimulation().getExperiment();
    }
    
    /**
     * Start/Stop simulation.
     * @param running if the simulation should be running
     */
    public void setRunning(boolean running) {
        mediator.setRunning(running);
        // Each panel's Run|Stop state is set to the opposite of running, and clicked passes the
        // value read back from applicationButtons straight to setRunning. If that value reads back
        // as set, the next press asks for the opposite of the current state.
        applicationButtons.setState("Run|Stop", !running);
        runtimeButtons.setState("Run|Stop", !running);
        if (running) {
            // Starting a run hides the settings frame; the Settings branch of clicked stops the
            // simulation before it shows that frame.
            settingsFrame.setVisible(false);
        }
    }
    
    public void actionPerformed(ActionEvent e) {
        clicked(e.getActionCommand());
    }
    
    /**
     * Show frame to view the logged data.
     */
    public void showViewData() {
        showViewData(getExperiment());
    }

    /**
     * Show frame to view the log of the given experiment.
     */
    public void showViewData(Experiment experiment) {
        // Example: running with no view yet asks for confirmation, and answering no leaves the
        // frame null so nothing appears. Running with a view already open shows it without asking.
        // Not running creates the view if needed and shows it.
        boolean isRunning = mediator.isRunning(), yes = false;
        if (isRunning && viewDataModel == null) {
            yes = Util.showYesNo(
                "Open view",
                "Do you really want to open a view?"
                + "\n\nThis makes a running simulation slower and jerky."
                + "\nIt is recommended to put the binary log file on a"
                + "\nnetwork share and run the viewer on a different"
                + "\nwork station."
            );
        }
        if (yes || !isRunning) {
            // Model and frame are made together once; reopening shows the hidden frame again.
            if (viewDataModel == null) {
                viewDataModel = new ViewDataModel(experiment);
                viewDataFrame = new ViewDataFrame(viewDataModel);
                // When the main frame is hidden, as in Main's -view start, closing the viewer
                // exits the program; otherwise closing only hides it. Later calls reuse this
                // model, so an experiment passed after the first call is not used here.
                viewDataFrame.setDefaultCloseOperation(mainFrame.isVisible() ? JFrame.HIDE_ON_CLOSE : JFrame.EXIT_ON_CLOSE);
            }
        }
        if (viewDataFrame != null) {
            viewDataFrame.setVisible(true);
        }
    }

    /**
     * Dispatches on the action command string, which must match the panel button labels exactly.
     * Every branch ends by returning focus to the rendering component, except a Reset that the
     * user declines.
     */
    private void clicked(String cmd) {
        if (cmd.equals("Run|Stop")) {
            // The RUN button state, which enables Reset, is set before the simulation is toggled.
            setButtonState(BUTTON_STATE_EXPERIMENT_RUN);
            setRunning(applicationButtons.getState("Run|Stop"));

        } else if (cmd.equals("Settings...")) {
            setRunning(false);
            settingsFrame.setExperiment(mediator.getSimulation().getExperiment());
            settingsFrame.setVisible(true);

        } else if (cmd.equals("Snapshot...")) {
            setRunning(false);
            // The simulation is stopped before the snapshot is written.
            mediator.getSimulation().saveSnapshot();

        } else if (cmd.equals("View Data...")) {
            showViewData();

        } else if (cmd.equals("Default perspective")) {
            // In all three view branches the button for the new mode is disabled, except Be a
            // particle, which stays enabled. validateViewSettings repeats this table, so the two
            // must change together.
            mediator.setViewMode(Mediator.DEFAULT_PERSPECTIVE);
            runtimeButtons.setEnabled("Default perspective", false);
            runtimeButtons.setEnabled("Be a particle", true);
            runtimeButtons.setEnabled("Orthographic view", true);
            
        } else if (cmd.equals("Orthographic view")) {
            mediator.setViewMode(Mediator.ORTHOGRAPHIC);
            runtimeButtons.setEnabled("Default perspective", true);
            runtimeButtons.setEnabled("Be a particle", true);
            runtimeButtons.setEnabled("Orthographic view", false);

        } else if (cmd.equals("Be a particle")) {
            mediator.setViewMode(Mediator.PARTICLE_PERSPECTIVE);
            runtimeButtons.setEnabled("Default perspective", true);
            runtimeButtons.setEnabled("Be a particle", true);
            runtimeButtons.setEnabled("Orthographic view", true);

            
        } else if (cmd.equals("Detail Low")) {
            mediator.setDetailLevel(Mediator.DETAIL_LEVEL_LOW);
            validateDetailSettings();
        
        } else if (cmd.equals("Detail Medium")) {
            mediator.setDetailLevel(Mediator.DETAIL_LEVEL_MEDIUM);
            validateDetailSettings();
        
        } else if (cmd.equals("Detail High")) {
            mediator.setDetailLevel(Mediator.DETAIL_LEVEL_HIGH);
            validateDetailSettings();
            
        } else if (cmd.equals("Faster")) {

            // The factor returned by increaseSpeed is checked against the upper bound: at or above
            // it Faster is disabled, otherwise both buttons stay enabled. Slower mirrors this
            // against the lower bound.
            if (mediator.increaseSpeed() >= Mediator.SIMULATION_MAX_SLOWING_FACTOR) {
                runtimeButtons.setEnabled("Faster", false);
                runtimeButtons.setEnabled("Slower", true);
            } else {
                runtimeButtons.setEnabled("Faster", true);
                runtimeButtons.setEnabled("Slower", true);
            }
 
        } else if (cmd.equals("Slower")) {
           if (mediator.decreaseSpeed() <= Mediator.SIMULATION_MIN_SLOWING_FACTOR) {
                runtimeButtons.setEnabled("Faster", true);
                runtimeButtons.setEnabled("Slower", false);
            } else {
                runtimeButtons.setEnabled("Faster", true);
                runtimeButtons.setEnabled("Slower", true);
            }

        } else if (cmd.equals("Reset")) {
            // The running flag and experiment are captured before the dialog. Setting the same
            // experiment again performs the reset, and the earlier running state is then restored.
            boolean wasRunning = mediator.isRunning();
            Experiment experiment = getExperiment();
            if (!Util.showYesNo("Reset simulation?", ""
                    + "This will reset the current simulation\nAND the binary log."
                    + "\n\nDo you really want to reset the simulation\nto the beginning and delete the binary log?")) {
                return;
            }
            try {
                setExperiment(experiment);
                setRunning(wasRunning);
            } catch (SimulationPNPException spnpe) {
                spnpe.printStackTrace();
                setExperiment(Experiment.NULL);
            } catch (NumberFormatException nfe) {
                Util.showErrorMessage("Bad number format", "Bad number format " + nfe.getMessage());
            }

        } else {
            // An unknown command fails only when assertions are enabled; otherwise it is ignored
            // apart from the focus request.
            assert false;
        }
        glComponent.requestFocusInWindow();
    }

    /**
     * Example: a factor at or above the maximum leaves only Slower enabled, one at or below the
     * minimum leaves only Faster enabled, and anything between enables both. The maximum is tested
     * first.
     */
    private void validateSpeedSettings() {
        float slowingFactor = mediator.getSpeedFactor();

        if (slowingFactor >= Mediator.SIMULATION_MAX_SLOWING_FACTOR) {
            runtimeButtons.setEnabled("Faster", false);
            runtimeButtons.setEnabled("Slower", true);
        } else if (slowingFactor <= Mediator.SIMULATION_MIN_SLOWING_FACTOR) {
            runtimeButtons.setEnabled("Faster", true);
            runtimeButtons.setEnabled("Slower", false);
        } else {
            runtimeButtons.setEnabled("Faster", true);
            runtimeButtons.setEnabled("Slower", true);
        } 
    }

    /**
     * View modes as set in clicked. Other values leave the buttons as they are.
     */
    private void validateViewSettings() {
        // Duplicates the per-mode button table in clicked, but driven by the Mediator's current
        // mode.
        switch (mediator.getViewMode()) {
            case Mediator.DEFAULT_PERSPECTIVE:
                runtimeButtons.setEnabled("Default perspective", false);
                runtimeButtons.setEnabled("Be a particle", true);
                runtimeButtons.setEnabled("Orthographic view", true);
                break;
            case Mediator.ORTHOGRAPHIC:
                runtimeButtons.setEnabled("Default perspective", true);
                runtimeButtons.setEnabled("Be a particle", true);
                runtimeButtons.setEnabled("Orthographic view", false);
                break;
            case Mediator.PARTICLE_PERSPECTIVE:
                runtimeButtons.setEnabled("Default perspective", true);
                runtimeButtons.setEnabled("Be a particle", true);
                runtimeButtons.setEnabled("Orthographic view", true);
                break;
        }
    }
    
    /**
     * Disables the button for the current detail level and enables the other two; a value matching
     * none of the three changes nothing.
     */
    private void validateDetailSettings() {
       int detailLevel = mediator.getDetailLevel();
       if (detailLevel == Mediator.DETAIL_LEVEL_LOW) {
           runtimeButtons.setEnabled("Detail Low", false);
           runtimeButtons.setEnabled("Detail Medium", true);
           runtimeButtons.setEnabled("Detail High", true);
       } else if (detailLevel == Mediator.DETAIL_LEVEL_MEDIUM) {
           runtimeButtons.setEnabled("Detail Low", true);
           runtimeButtons.setEnabled("Detail Medium", false);
           runtimeButtons.setEnabled("Detail High", true);
       } else if (detailLevel == Mediator.DETAIL_LEVEL_HIGH) {
           runtimeButtons.setEnabled("Detail Low", true);
           runtimeButtons.setEnabled("Detail Medium", true);
           runtimeButtons.setEnabled("Detail High", false);
       }
    }
    
    /**
     * The two experiment states differ only in Reset, which is disabled after a load and enabled
     * once Run|Stop has been pressed. Unknown values do nothing.
     */
    private void setButtonState(int buttonState) {
        switch (buttonState) {
            case BUTTON_STATE_INITIAL:
                validateViewSettings();
                applicationButtons.setEnabled("Snapshot...", true);
                break;

            case BUTTON_STATE_EXPERIMENT_LOAD:
                validateViewSettings();
                validateSpeedSettings();
                validateDetailSettings();
                
                runtimeButtons.setEnabled("Reset", false);
                applicationButtons.setEnabled("Reset", false);
                applicationButtons.setEnabled("Run|Stop", true);
                applicationButtons.setEnabled("Snapshot...", true);
                applicationButtons.setEnabled("View Data...", true);
                break;

            case BUTTON_STATE_EXPERIMENT_RUN:
                validateViewSettings();
                validateSpeedSettings();
                validateDetailSettings();
                
                runtimeButtons.setEnabled("Reset", true);
                applicationButtons.setEnabled("Reset", true);
                applicationButtons.setEnabled("Run|Stop", true);
                applicationButtons.setEnabled("View Data...", true);
                applicationButtons.setEnabled("Snapshot...", true);
                break;
        }
    }
}
