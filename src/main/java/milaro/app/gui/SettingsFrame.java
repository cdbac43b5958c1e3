/*
 * A window for editing an experiment: its single values sit in text fields and its particle
 * classes, reactions and properties in three tables, each backed by a model. setExperiment fills
 * the fields and builds fresh models, and buildExperiment reads them back into a new Experiment,
 * which is either saved as XML or handed to the application to run. Every button, on the top panel
 * and on the table rows, reaches actionPerformed, which dispatches on the command string. The
 * models exist only once setExperiment has run, so it must come before any table button, save or
 * start. The file field carries the last path from one load or save to the next.
 */
package milaro.app.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import milaro.Util;
import milaro.app.Application;
import milaro.app.Main;
import milaro.app.gui.table.CardinalNumberCellEditor;
import milaro.app.gui.table.ColorCellEditor;
import milaro.app.gui.table.ColorCellRenderer;
import milaro.app.gui.table.NonnegativeNumberCellEditor;
import milaro.app.gui.table.PositiveNumberCellEditor;
import milaro.exp.Experiment;
import milaro.exp.ExperimentInvalidException;
import milaro.exp.ParticleClass;
import milaro.exp.Reaction;
import milaro.file.ExperimentSaver;
import milaro.sim.SimulationPNPException;

/**
 * Window to edit, load, save and start an experiment. Buttons are dispatched by their action
 * command text, as in Application.
 */
public class SettingsFrame extends JFrame implements ActionListener {

  private static final long serialVersionUID = 5170836237624920515L;

  /**
   * Each of these strings is both a button's text and its action command, because tablePanel sets
   * only the text and a JButton's action command defaults to it.
   */
  private static final String ADD_PARTICLE_CLASS = "Add particle class";
  private static final String DELETE_PARTICLE_CLASS = "Delete particle class";
  private static final String ADD_REACTION = "Add reaction";
  private static final String DELETE_REACTION = "Delete reaction";
  private static final String ADD_PROPERTY = "Add property";
  private static final String DELETE_PROPERTY = "Delete property";

  /**
   * start hands the built experiment to this application and sets it running.
   */
  private final Application application;
  /**
   * Holds the LOAD, SAVE, SAVEAS and START commands; setInputFieldBlocked turns the last three on
   * and off.
   */
  private final SettingsButtonPanel buttons = new SettingsButtonPanel(this);
  private final JTextField description = new JTextField(30);
  /**
   * Swing asks the installed InputVerifier before focus may leave the field, so a refused value
   * keeps the focus there.
   */
  private final JTextField width = numberField(new NumberVerifier(0f));
  private final JTextField height = numberField(new NumberVerifier(0f));
  private final JTextField depth = numberField(new NumberVerifier(0f));
  private final ColorField color = new ColorField();
  /**
   * This field may be left empty, which buildExperiment reads as having no seed.
   */
  private final JTextField randomSeed = numberField(NumberVerifier.emptyAllowed(true));
  private final JTextField timeStep = numberField(new NumberVerifier(0f));
  private final JTextField initialTemperature = numberField(new NumberVerifier(0f));
  /**
   * Built by table(), so a value that a model refuses shows an error instead of throwing out of
   * the editor.
   */
  private final JTable particleClassesTable = table();
  private final JTable reactionTable = table();
  private final JTable propertiesTable = table();
  /**
   * Replaced by each setExperiment; the reaction model and the particle classes model hold
   * references to each other.
   */
  private ParticleClassesTableModel particleClassesModel;
  private ReactionTableModel reactionModel;
  private PropertiesTableModel propertiesModel;
  /** The file last loaded or saved, or null. */
  private File file;

  public SettingsFrame(Application application) {
    super("s A c E s :: Settings");
    this.application = application;
    // JTable picks these editors by the class that each column reports, so only columns of that
    // class in this table use them.
    particleClassesTable.setDefaultEditor(Integer.class, new CardinalNumberCellEditor());
    particleClassesTable.setDefaultEditor(Float.class, new PositiveNumberCellEditor());
    particleClassesTable.setDefaultEditor(Color.class, new ColorCellEditor());
    // Float columns in the reaction table get a different editor from Float columns in the
    // particle classes table.
    reactionTable.setDefaultEditor(Float.class, new NonnegativeNumberCellEditor());

    // Zero rows with two columns lets the grid grow one label-and-field row per addField call,
    // with 5 pixel gaps across and 2 down.
    JPanel fields = new JPanel(new GridLayout(0, 2, 5, 2));
    fields.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    addField(fields, "Description", description);
    addField(fields, "Width", width);
    addField(fields, "Height", height);
    addField(fields, "Depth", depth);
    addField(fields, "Color", color);
    addField(fields, "Random seed (empty: none)", randomSeed);
    addField(fields, "Time step", timeStep);
    addField(fields, "Initial temperature", initialTemperature);

    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab("Particle Classes", tablePanel(particleClassesTable, ADD_PARTICLE_CLASS, DELETE_PARTICLE_CLASS));
    tabs.addTab("Reactions", tablePanel(reactionTable, ADD_REACTION, DELETE_REACTION));
    tabs.addTab("Properties", tablePanel(propertiesTable, ADD_PROPERTY, DELETE_PROPERTY));

    getContentPane().add(buttons, BorderLayout.NORTH);
    JPanel center = new JPanel(new BorderLayout());
    center.add(fields, BorderLayout.NORTH);
    center.add(tabs, BorderLayout.CENTER);
    getContentPane().add(center, BorderLayout.CENTER);
    // Closing only hides the window, so the fields and tables keep their edits for the next time
    // it is shown.
    setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    setBounds(60, 60, 600, 560);
  }

  /**
   * Fills the window from the experiment. The tables edit copies, so the experiment stays as it is.
   */
  public void setExperiment(Experiment experiment) {
    description.setText(experiment.getDescription());
    width.setText("" + experiment.getWidth());
    height.setText("" + experiment.getHeight());
    depth.setText("" + experiment.getDepth());
    color.setColor(experiment.getColor());
    // An empty field stands for no seed, which is the form buildExperiment reads back.
    randomSeed.setText(experiment.hasRandomSeed() ? "" + experiment.getRandomSeed() : "");
    timeStep.setText("" + experiment.getTimestep());
    initialTemperature.setText("" + experiment.getInitialTemperature());
    // The reaction model is given the particle classes model, and only after that does the
    // particle classes model get the reaction list, so the link between the two is set up both
    // ways before either table shows them.
    particleClassesModel = new ParticleClassesTableModel(experiment);
    reactionModel = new ReactionTableModel(experiment.getReactions(), particleClassesModel);
    particleClassesModel.setReactionList(reactionModel.getReactions());
    // The properties map is copied so that editing the table leaves the experiment's own map as it
    // was.
    propertiesModel = new PropertiesTableModel(new HashMap<String, String>(experiment.getProperties()));
    particleClassesTable.setModel(particleClassesModel);
    // The colour renderer depends on the model, so it is replaced along with every new model.
    particleClassesTable.setDefaultRenderer(Color.class, new ColorCellRenderer(particleClassesModel));
    reactionTable.setModel(reactionModel);
    propertiesTable.setModel(propertiesModel);
    // A new experiment fills every field afresh, so Save, Save as and Start are enabled again.
    setInputFieldBlocked(false);
  }

  /**
   * While a cell holds refused text, the experiment can be neither saved nor started.
   */
  public void setInputFieldBlocked(boolean blocked) {
    buttons.setEnabled(SettingsButtonPanel.SAVE, !blocked);
    buttons.setEnabled(SettingsButtonPanel.SAVEAS, !blocked);
    buttons.setEnabled(SettingsButtonPanel.START, !blocked);
  }

  public void actionPerformed(ActionEvent e) {
    // Commands from the top button panel and from all three table button rows all end up here.
    String cmd = e.getActionCommand();
    if (cmd.equals(SettingsButtonPanel.LOAD)) {
      load();
    } else if (cmd.equals(SettingsButtonPanel.SAVE)) {
      // file is null until a first load or save, and save then asks for a target just as Save as
      // does.
      save(file);
    } else if (cmd.equals(SettingsButtonPanel.SAVEAS)) {
      save(null);
    } else if (cmd.equals(SettingsButtonPanel.START)) {
      start();
    } else if (cmd.equals(ADD_PARTICLE_CLASS)) {
      particleClassesModel.addNewParticleClass();
    } else if (cmd.equals(DELETE_PARTICLE_CLASS)) {
      // getSelectedRow gives -1 when no row is selected. These tables have no row sorter, so the
      // view row is also the model row.
      particleClassesModel.deleteParticleClass(particleClassesTable.getSelectedRow());
    } else if (cmd.equals(ADD_REACTION)) {
      reactionModel.addNewReaction();
    } else if (cmd.equals(DELETE_REACTION)) {
      reactionModel.deleteReaction(reactionTable.getSelectedRow());
    } else if (cmd.equals(ADD_PROPERTY)) {
      propertiesModel.addNewProperty();
    } else if (cmd.equals(DELETE_PROPERTY)) {
      propertiesModel.deleteProperty(propertiesTable.getSelectedRow());
    }
  }

  /**
   * Builds the experiment now in the window with the direct constructor. The particle classes are
   * copied and the reactions made again from their equations, so that they name the classes as
   * they are now.
   *
   * @throws ExperimentInvalidException or NumberFormatException if a value is refused
   */
  Experiment buildExperiment() {
    // The particle classes are copied so that the built experiment shares no class objects with
    // the table model.
    List<ParticleClass> particleClasses = new ArrayList<ParticleClass>();
    for (ParticleClass pc : particleClassesModel.getParticleClasses()) {
      particleClasses.add(new ParticleClass(pc.getIndex(), pc.getName(), pc.getRadius(), pc.getMass(),
          pc.getEnergy(), pc.getInitialCount(), pc.getColor()));
    }
    List<Reaction> reactions = new ArrayList<Reaction>();
    // Each reaction is rebuilt from its equation against the copied list, so it refers to the new
    // class objects and to names as they are edited now.
    for (Reaction r : reactionModel.getReactions()) {
      reactions.add(new Reaction(r.getIndex(), r.getDescription(), r.getProbability(),
          r.getActivationEnergy(), r.getEquation(), particleClasses));
    }
    // Trimming makes a field of only spaces count as empty. For example "  42 " becomes a seed of
    // 42, and "" means no seed with 0 passed in its place.
    String seed = randomSeed.getText().trim();
    // Any text that is not a number makes Float.parseFloat or Integer.parseInt throw
    // NumberFormatException, which is an IllegalArgumentException and so is caught by
    // experimentToUse.
    return new Experiment(description.getText(), Float.parseFloat(initialTemperature.getText()),
        Float.parseFloat(timeStep.getText()), Float.parseFloat(width.getText()),
        Float.parseFloat(height.getText()), Float.parseFloat(depth.getText()), color.getColor(),
        !seed.isEmpty(), seed.isEmpty() ? 0 : Integer.parseInt(seed), particleClasses, reactions,
        propertiesModel.getProperties());
  }

  /**
   * The experiment now in the window, or null after a dialog has shown why it is refused.
   */
  private Experiment experimentToUse(String use) {
    try {
      return buildExperiment();
    } catch (ExperimentInvalidException | IllegalArgumentException e) {
      Util.showErrorMessage("Experiment refused", "The experiment can't be " + use + ":\n" + e.getMessage());
      return null;
    }
  }

  private void start() {
    Experiment experiment = experimentToUse("started");
    if (experiment == null) {
      return;
    }
    try {
      // The experiment must be set before running is switched on, so that the run starts on it.
      application.setExperiment(experiment);
      application.setRunning(true);
    } catch (SimulationPNPException spnpe) {
      // The simulation has already shown what went wrong; as on Reset, the NULL experiment stays.
      spnpe.printStackTrace();
      application.setExperiment(Experiment.NULL);
    }
  }

  /**
   * Saves to the given file, or to a chosen one if it is null.
   */
  private void save(File target) {
    // The experiment is built and checked before any file dialog opens, so a refused value never
    // gets as far as choosing a file.
    Experiment experiment = experimentToUse("saved");
    if (experiment == null) {
      return;
    }
    if (target == null) {
      // The chooser starts from the last loaded or saved file, or from the default folder while
      // that is null.
      JFileChooser chooser = new JFileChooser(file);
      // If the dialog is cancelled or closed, nothing is written and file keeps its value.
      if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
        return;
      }
      target = chooser.getSelectedFile();
    }
    try {
      ExperimentSaver.saveAsXML(experiment, target);
      // file changes only after a successful write, so after a failed write Save still targets the
      // old file.
      file = target;
    } catch (IOException ioe) {
      Util.showErrorMessage("Experiment not saved", "The file\n'" + target + "'\ncouldn't be written:\n\n" + ioe);
    }
  }

  private void load() {
    JFileChooser chooser = new JFileChooser(file);
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    File chosen = chooser.getSelectedFile();
    // For a missing or malformed file, readExperiment shows its own dialog and returns null
    // (MainTest checks both), so the window is then left as it was.
    Experiment experiment = Main.readExperiment(chosen.getPath());
    if (experiment != null) {
      setExperiment(experiment);
      file = chosen;
      // An experiment with a validation problem is still loaded and remembered; the problem is
      // only reported.
      if (experiment.getValidationProblem() != null) {
        Util.showErrorMessage("Problem validating experiment", experiment.getValidationProblem());
      }
    }
  }

  private static JTextField numberField(NumberVerifier verifier) {
    JTextField field = new JTextField();
    field.setInputVerifier(verifier);
    return field;
  }

  /**
   * Each call fills one row of the two-column grid: the label on the left, the field on the right.
   */
  private static void addField(JPanel panel, String label, JTextField field) {
    panel.add(new JLabel(label));
    panel.add(field);
  }

  /**
   * A value that a table model refuses by an exception (a bad name or equation) is shown as an
   * error and the cell keeps its old value.
   */
  private static JTable table() {
    JTable table = new JTable() {
      private static final long serialVersionUID = 1L;

      @Override
      public void setValueAt(Object value, int row, int column) {
        try {
          super.setValueAt(value, row, column);
        } catch (ExperimentInvalidException | IllegalArgumentException e) {
          Util.showErrorMessage("Value refused", e.getMessage());
        }
      }
    };
    // A keystroke on a selected cell passes focus to the cell editor's component, so the typed
    // text goes to the editor.
    table.setSurrendersFocusOnKeystroke(true);
    return table;
  }

  private JPanel tablePanel(JTable table, String add, String delete) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(table), BorderLayout.CENTER);
    JPanel buttonRow = new JPanel();
    // Both buttons report to this frame, which is why this method is not static.
    for (String cmd : new String[] { add, delete }) {
      JButton button = new JButton(cmd);
      button.addActionListener(this);
      buttonRow.add(button);
    }
    panel.add(buttonRow, BorderLayout.SOUTH);
    return panel;
  }
}
