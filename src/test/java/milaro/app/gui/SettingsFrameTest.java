/*
 * Drives the settings window through its buttons, tables and text fields on the Swing event
 * thread, then checks what reaches the saved file and the running application. Before each test,
 * the setup builds a Mediator and the default application. It then clicks the main window's button
 * whose action command is "Settings..." and takes the first showing SettingsFrame. Teardown closes
 * the Dialogs helper and disposes every frame. The helpers find components by predicate through
 * Dialogs.component, so they depend on button texts and table model classes, not on layout
 * positions.
 */
package milaro.app.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import milaro.Dialogs;
import milaro.app.Application;
import milaro.app.ApplicationTest;
import milaro.app.Main;
import milaro.app.gui.table.SettingsCellEditor;
import milaro.exp.Experiment;
import milaro.sim.Mediator;

/** The settings window, opened from the main window on the current experiment. */
class SettingsFrameTest {

    Mediator mediator;
    Application application;
    /**
     * The window under test is searched for among all frames after the click, since the click does
     * not return it.
     */
    SettingsFrame settings;
    Dialogs dialogs;

    @BeforeEach
    void open() throws Exception {
        // Built with JOptionPane.OK_OPTION before any window exists, so it is already in place
        // when the setup's click runs; close() in teardown ends it.
        dialogs = new Dialogs(JOptionPane.OK_OPTION);
        // The Mediator, the application and the click are created on the event dispatch thread,
        // and invokeAndWait returns only after the click's action has run.
        SwingUtilities.invokeAndWait(() -> {
            mediator = new Mediator();
            application = ApplicationTest.showDefault(mediator);
            // The main window is found as the window ancestor of the simulation's GL component,
            // not by its title.
            Frame main = (Frame) SwingUtilities.getWindowAncestor(mediator.getGLComponent());
            Dialogs.component(main, AbstractButton.class, b -> "Settings...".equals(b.getActionCommand())).doClick();
        });
        // Searched only after invokeAndWait has returned, so the frame opened by the click already
        // exists; orElseThrow fails the setup if no SettingsFrame is showing.
        settings = (SettingsFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof SettingsFrame && f.isShowing()).findFirst().orElseThrow();
    }

    @AfterEach
    void close() {
        dialogs.close();
        // Disposes every frame, not only the settings window, so that leftover windows cannot be
        // found by the next test's Frame.getFrames() search.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    /**
     * Matches the button's visible text, unlike the setup, which matches an action command, and
     * clicks it on the event thread.
     */
    void click(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> Dialogs.component(settings, AbstractButton.class, b -> text.equals(b.getText())).doClick());
    }

    /**
     * The tables are told apart only by the class of their model.
     */
    JTable table(Class<? extends TableModel> model) {
        return Dialogs.component(settings, JTable.class, t -> model.isInstance(t.getModel()));
    }

    /** description, width, height, depth, colour, seed, time step, initial temperature */
    List<JTextField> fields() {
        List<JTextField> fields = new ArrayList<JTextField>();
        collect(settings.getContentPane(), fields);
        return fields;
    }

    /**
     * Walks the component tree depth first and adds text fields in the order their containers list
     * them. Tables are not entered, so a text field a table holds as its cell editor is never
     * counted and the indices used by the tests stay fixed.
     */
    static void collect(Container container, List<JTextField> fields) {
        for (Component c : container.getComponents()) {
            if (c instanceof JTextField) {
                fields.add((JTextField) c);
            } else if (c instanceof Container && !(c instanceof JTable)) {
                collect((Container) c, fields);
            }
        }
    }

    /**
     * Goes through JTable.setValueAt to the model, so the cell editor and its checks are not
     * involved.
     */
    void set(JTable table, Object value, int row, int column) throws Exception {
        SwingUtilities.invokeAndWait(() -> table.setValueAt(value, row, column));
    }

    @Test
    void editedExperimentIsSavedAndStarted(@TempDir File dir) throws Exception {
        // Indices follow the list above fields(): 0 is the description, 1 the width and 5 the
        // seed; the empty seed field goes with the default experiment having no random seed.
        assertEquals("Default Experiment", fields().get(0).getText());
        assertEquals("20.0", fields().get(1).getText());
        assertEquals("", fields().get(5).getText());
        JTable classes = table(ParticleClassesTableModel.class);
        JTable reactions = table(ReactionTableModel.class);
        JTable properties = table(PropertiesTableModel.class);
        // The default experiment has three classes and three reactions, so each row added below
        // gets index 3.
        assertEquals(3, classes.getRowCount());
        assertEquals(3, reactions.getRowCount());

        // The added class is later found in the saved file under the name NewParticle, the name
        // the new reaction's equation uses.
        click("Add particle class");
        set(classes, 10, 3, ParticleClassesTableModel.INITIAL_COUNT);
        set(classes, Color.cyan, 3, ParticleClassesTableModel.COLOR);
        set(classes, 12, 0, ParticleClassesTableModel.INITIAL_COUNT);
        click("Add reaction");
        set(reactions, "NewParticle --> A + B", 3, ReactionTableModel.EQUATION);
        click("Add property");
        // The key of the added property is read back from the table rather than chosen, so the
        // test holds whatever key the frame gives new rows.
        int row = properties.getRowCount() - 1;
        set(properties, "ValueOfNewKey", row, PropertiesTableModel.VALUE);
        String key = (String) properties.getValueAt(row, PropertiesTableModel.NAME);
        // Field 5 is the seed; the saved file's seed of 42 shows that saving reads the field's
        // text.
        SwingUtilities.invokeAndWait(() -> fields().get(5).setText("42"));

        File file = new File(dir, "edited.xml");
        // The file is handed to Dialogs before the click that asks for it.
        dialogs.choose(file);
        click("Save as...");
        Experiment saved = Main.readExperiment(file.getPath());
        // Three default classes plus the added one.
        assertEquals(4, saved.getParticleClassesCount());
        assertEquals(Color.cyan, saved.getParticleClass("NewParticle").getColor());
        assertEquals(12, saved.getParticleClass("A").getInitialCount());
        assertEquals("NewParticle --> A + B", saved.getReactions().get(3).getEquation());
        assertEquals("ValueOfNewKey", saved.getString(key));
        assertEquals(42, saved.getRandomSeed());

        // Start closes the window and runs the saved experiment; the running copy prints the same
        // as the saved one.
        click("Start");
        Experiment running = application.getExperiment();
        assertFalse(settings.isShowing());
        assertEquals(saved.toString(), running.toString());
        // 10 NewParticle, A raised to 12, and 30 and 6 from the two untouched default classes make
        // 58, the count the last assertion waits to see change.
        assertEquals(10 + 12 + 30 + 6, mediator.getSimulation().getTotalParticleCount());
        // the reactions act on the classes that run: A and B merge to C
        assertSame(running.getParticleClass("A"), running.getReactions().get(0).getEduct1());
        assertTrue(running.getParticleClass("A").getMergeReactions().contains(running.getReactions().get(0)));
        // The total changes only once the simulation steps, which shows that Start also set it
        // running.
        assertTrue(Dialogs.await(() -> mediator.getSimulation().getTotalParticleCount() != 58), "the experiment runs");
    }

    @Test
    void loadShowsTheChosenFile(@TempDir File dir) throws Exception {
        File file = new File(dir, "small.xml");
        // A minimal experiment with one class and no reactions, built on the shared HEAD so that
        // it carries the schema's namespace.
        java.nio.file.Files.writeString(file.toPath(), milaro.file.ExperimentFileTest.HEAD
                + "Description='small' TimeStep='2' RandomSeed='5' Width='3' Height='4' Depth='5' Color='#123456'>"
                + "<ParticleClass Name='Z' InitialCount='1' Radius='0.5' Mass='1' Energy='1' Color='#f00'/></Experiment>");
        dialogs.choose(file);
        click("Load...");
        // Width, height and depth show as floats and the seed as an integer; InitialTemperature is
        // absent from the file and shows as 0.0.
        assertEquals(Arrays.asList("small", "3.0", "4.0", "5.0", "#123456", "5", "2.0", "0.0"),
                fields().stream().map(JTextField::getText).collect(java.util.stream.Collectors.toList()));
        assertEquals(1, table(ParticleClassesTableModel.class).getRowCount());
        assertEquals(0, table(ReactionTableModel.class).getRowCount());
    }

    @Test
    void refusedValuesBlockSavingAndStarting() throws Exception {
        JTable classes = table(ParticleClassesTableModel.class);
        // Taken before editing so that its enabled state can be watched while the radius edit is
        // refused and then accepted.
        AbstractButton start = Dialogs.component(settings, AbstractButton.class, b -> "Start".equals(b.getText()));
        SwingUtilities.invokeAndWait(() -> {
            // A negative radius makes stopCellEditing return false, which leaves the editor open
            // and disables Start.
            classes.editCellAt(0, ParticleClassesTableModel.RADIUS);
            ((JTextField) classes.getEditorComponent()).setText("-1");
            assertFalse(classes.getCellEditor().stopCellEditing());
        });
        assertFalse(start.isEnabled());
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) classes.getEditorComponent()).setText("0.7");
            assertTrue(classes.getCellEditor().stopCellEditing());
        });
        assertTrue(start.isEnabled());
        // The model holds the radius as a Float, hence 0.7f.
        assertEquals(0.7f, classes.getValueAt(0, ParticleClassesTableModel.RADIUS));
        // Escape cancels an edit: the old value stays and the window is unblocked
        SwingUtilities.invokeAndWait(() -> {
            classes.editCellAt(0, ParticleClassesTableModel.RADIUS);
            Component editor = classes.getEditorComponent();
            ((JTextField) editor).setText("0.8");
            // Sent as a raw KEY_PRESSED to the editor component, the way a real key press would
            // arrive.
            editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        });
        assertFalse(classes.isEditing());
        assertEquals(0.7f, classes.getValueAt(0, ParticleClassesTableModel.RADIUS));
        assertTrue(start.isEnabled());
        // Integer columns also use SettingsCellEditor rather than Swing's default editor.
        assertTrue(classes.getDefaultEditor(Integer.class) instanceof SettingsCellEditor);

        // a class used by a reaction stays; an equation naming no class is refused
        click("Delete particle class");
        // The first click comes with no row selected. After row 0, class A, is selected, the
        // second click is refused because reaction 0 uses A, and the row count stays 3.
        SwingUtilities.invokeAndWait(() -> classes.setRowSelectionInterval(0, 0));
        click("Delete particle class");
        assertTrue(dialogs.saw("Particle class used in a reaction"));
        assertEquals(3, classes.getRowCount());
        JTable reactions = table(ReactionTableModel.class);
        set(reactions, "A + Q --> C", 0, ReactionTableModel.EQUATION);
        // Q names no class, so the equation is refused and the row keeps A + B --> C.
        assertTrue(dialogs.saw("Value refused"));
        assertEquals("A + B --> C", reactions.getValueAt(0, ReactionTableModel.EQUATION));

        // a field the experiment refuses: the window stays and shows why
        Experiment before = application.getExperiment();
        // The width text is no number, and it is only checked when Start builds an experiment from
        // the fields.
        SwingUtilities.invokeAndWait(() -> fields().get(1).setText("wide"));
        click("Start");
        assertTrue(dialogs.saw("Experiment refused"));
        assertTrue(settings.isShowing());
        // The application still holds the very same Experiment object, so a refused start leaves
        // the running experiment in place.
        assertSame(before, application.getExperiment());
    }
}
