/*
 * Starts the program through Main.main with each form of its arguments and checks which windows
 * appear, what is printed and which exception handler is installed. Modal dialogs are answered by
 * Dialogs and their titles collected, and every frame is disposed and the default handler cleared
 * after each test.
 */
package milaro.app;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import milaro.Dialogs;
import milaro.app.gui.SplashScreen;
import milaro.app.gui.ViewDataFrame;
import milaro.exp.Experiment;
import milaro.file.BinaryLogTest;
import milaro.file.ExperimentFileTest;

/** The program started through Main with each form of its arguments. */
class MainTest {

    @AfterEach
    void closeWindows() {
        // Clearing the handler lets the next test see it unset, which the no-catch test needs.
        Thread.setDefaultUncaughtExceptionHandler(null);
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    static long count(Class<?> type, String title) {
        return Arrays.stream(Window.getWindows())
                .filter(w -> type.isInstance(w) && (title == null || title.equals(((Frame) w).getTitle())) && w.isShowing())
                .count();
    }

    /** The splash windows made since the given windows were listed (the list keeps them from being collected). */
    static long newSplashes(List<Window> before) {
        // Only splash windows that were not already listed count, so windows from earlier tests do
        // not affect the result.
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof SplashScreen && !before.contains(w)).count();
    }

    @Test
    void startShowsSplashThenMainWindowAndCatchesErrors() throws Exception {
        List<Window> before = Arrays.asList(Window.getWindows());
        Main.main(new String[0]);
        assertEquals(1, newSplashes(before));
        assertTrue(Dialogs.await(() -> count(JFrame.class, "s A c E s :: Default Experiment") == 1));
        assertTrue(Dialogs.await(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof SplashScreen && w.isShowing())));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandler);
    }

    @Test
    void noSplashShowsOnlyTheMainWindow() throws Exception {
        List<Window> before = Arrays.asList(Window.getWindows());
        // With this property set, the test expects no handler to be installed; it is cleared in
        // finally so later tests run without it.
        System.setProperty("dontcatch", "");
        try {
            Main.main(new String[] { "-nosplash" });
        } finally {
            System.clearProperty("dontcatch");
        }
        assertTrue(Dialogs.await(() -> count(JFrame.class, "s A c E s :: Default Experiment") == 1));
        assertEquals(0, newSplashes(before));
        assertNull(Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    void loadShowsTheFileOrSaysWhatIsWrong(@TempDir File dir) throws Exception {
        File file = new File(dir, "mass.xml");
        // A reaction of three A reagents together with ValidateMassConservation gives the file a
        // validation problem. It is loaded anyway, and the window takes its description as its
        // title.
        Files.writeString(file.toPath(), ExperimentFileTest.HEAD
                + "Description='Mass grows' TimeStep='1' Width='5' Height='5' Depth='5' Color='#fff'>"
                + "<ParticleClass Name='A' InitialCount='2' Radius='0.5' Mass='1' Energy='1' Color='#f00'/>"
                + "<Reaction Description='grow' ReactionType='Decay'><Reagent Name='A'/><Reagent Name='A'/><Reagent Name='A'/></Reaction>"
                + "<Property Key='ValidateMassConservation' Value='1'/>"
                + "<Property Key='BinaryLog' Value='" + new File(dir, "mass.binlog").getPath() + "'/></Experiment>");
        File bad = new File(dir, "bad.xml");
        Files.writeString(bad.toPath(), "<Experiment/>");
        // Option panes are answered with 0, which closes each error dialog.
        try (Dialogs dialogs = new Dialogs(0)) {
            Main.main(new String[] { "-load", file.getPath() });
            assertTrue(dialogs.saw("Problem validating experiment"));
            assertTrue(Dialogs.await(() -> count(JFrame.class, "s A c E s :: Mass grows") == 1));
            // A missing file and an empty Experiment element each give null together with their
            // own dialog title.
            assertNull(Main.readExperiment(new File(dir, "missing.xml").getPath()));
            assertTrue(dialogs.saw("File not found"));
            assertNull(Main.readExperiment(bad.getPath()));
            assertTrue(dialogs.saw("Bad Experiment file"));
        }
    }

    @Test
    void badArgumentsPrintTheUsage() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        long frames = count(JFrame.class, null);
        try {
            // "-load" without a file and "-view" with three arguments each print the usage once
            // and open no window.
            Main.main(new String[] { "-load" });
            Main.main(new String[] { "-view", "a", "b", "c" });
        } finally {
            System.setOut(stdout);
        }
        // With a limit of -1, split keeps trailing empty pieces, so two occurrences always give
        // three pieces, and 3 minus 1 is 2.
        assertEquals(2, out.toString().split("Usage with arguments:", -1).length - 1, out.toString());
        assertEquals(frames, count(JFrame.class, null));
    }

    @Test
    void viewShowsOnlyTheViewerOnTheLog(@TempDir File dir) throws Exception {
        File log = new File(dir, "view.binlog");
        File xml = new File(dir, "view.xml");
        // The XML names a different log from the one that is viewed, so the viewer must follow the
        // log given as the argument.
        Experiment experiment = BinaryLogTest.experiment(new File(dir, "other.binlog"));
        milaro.file.ExperimentSaver.saveAsXML(experiment, xml);
        BinaryLogTest.writeLog(BinaryLogTest.experiment(log));
        long size = log.length();
        Main.main(new String[] { "-view", xml.getPath(), log.getPath() });
        ViewDataFrame viewer = (ViewDataFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof ViewDataFrame && f.isShowing()).findFirst().orElseThrow();
        // The viewer is the program's only window here, so closing it ends the program. The log is
        // left at the same length, so viewing it did not write to it.
        assertEquals(JFrame.EXIT_ON_CLOSE, viewer.getDefaultCloseOperation());
        assertTrue(Dialogs.await(() -> viewer.getTitle().contains(" #0 ")), viewer.getTitle());
        assertEquals(0, count(JFrame.class, "s A c E s :: log"));
        assertEquals(size, log.length());
    }

    @Test
    void internalErrorWindowShowsTheTraceAndContinues() throws Exception {
        // The handler is called directly on the event thread; it should show the trace in a
        // window, and Continue should hide that window.
        SwingUtilities.invokeAndWait(() -> new UncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
        JFrame window = (JFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> "Internal Error".equals(f.getTitle()) && f.isShowing()).findFirst().orElseThrow();
        assertTrue(Dialogs.component(window, JTextArea.class, t -> true).getText().contains("IllegalStateException: boom"));
        SwingUtilities.invokeAndWait(() -> Dialogs.component(window, AbstractButton.class, b -> b.getText().equals("Continue")).doClick());
        assertFalse(window.isShowing());
    }
}
