/*
 * Tests the main window and the OpenGL view on the default experiment. One window and one mediator
 * are built once for the whole class and shared by every test, so each test first brings the run
 * state to what it needs through setRunning and does not rely on the order of tests. Buttons are
 * found by action command and clicked on the event thread. Drawing is checked by capturing screen
 * pixels with Robot, which needs a real display, and logging is checked by watching the length of
 * the log file grow.
 */
package milaro.app;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import milaro.Dialogs;
import milaro.app.gui.ViewDataFrame;
import milaro.exp.Experiment;
import milaro.sim.Mediator;
import milaro.sim.Particle;

/** The main window on the default experiment, joined as Main joins it, driven through its buttons. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class ApplicationTest {

    Mediator mediator;
    Application application;
    Frame frame;
    Component canvas;
    /**
     * A relative path, resolved against the working directory; the tests compare only its length.
     */
    final File log = new File("milaro.binlog");

    /** Shows the main window on the default experiment, joined as Main joins it (on the event thread). */
    public static Application showDefault(Mediator mediator) {
        Application application = new Application(mediator);
        application.setExperiment(Experiment.NULL);
        try {
            // The default experiment is read as a resource next to Main.
            application.loadExperiment(new InputStreamReader(Main.class.getResourceAsStream("DefaultExperiment.xml")));
        } catch (Exception e) {
            // Inside invokeAndWait this error reaches the caller wrapped in an
            // InvocationTargetException, so setup fails instead of leaving a half-built window.
            throw new AssertionError(e);
        }
        application.show();
        return application;
    }

    @BeforeAll
    void start() throws Exception {
        // The window is built on the event thread, and invokeAndWait returns only after the fields
        // have been assigned.
        SwingUtilities.invokeAndWait(() -> {
            mediator = new Mediator();
            application = showDefault(mediator);
        });
        canvas = mediator.getGLComponent();
        frame = (Frame) SwingUtilities.getWindowAncestor(canvas);
        // A first frame has been drawn once more than 1000 of the sampled pixels are no longer
        // black.
        assertTrue(Dialogs.await(() -> drawnPixels() > 1000), "the box is drawn");
    }

    @AfterAll
    void stop() {
        frame.dispose();
    }

    AbstractButton button(String command) {
        // Buttons are matched by action command because a two-state button changes its text but
        // keeps its command, as "Run|Stop" does.
        return Dialogs.component(frame, AbstractButton.class, b -> command.equals(b.getActionCommand()));
    }

    void click(String command) throws Exception {
        // Once this returns, the button's listeners have run on the event thread.
        SwingUtilities.invokeAndWait(() -> button(command).doClick());
    }

    BufferedImage image() {
        try {
            // Robot captures the pixels actually on screen over the canvas, so anything covering
            // it affects the result.
            return new Robot().createScreenCapture(new Rectangle(canvas.getLocationOnScreen(), canvas.getSize()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Samples every second pixel in both directions and counts those whose RGB, with alpha masked
     * off, is not black. A 400 by 300 canvas gives 200 times 150, or 30000, samples.
     */
    int drawnPixels() {
        BufferedImage image = image();
        int count = 0;
        for (int x = 0; x < image.getWidth(); x += 2) {
            for (int y = 0; y < image.getHeight(); y += 2) {
                count += (image.getRGB(x, y) & 0xffffff) != 0 ? 1 : 0;
            }
        }
        return count;
    }

    static boolean same(BufferedImage a, BufferedImage b) {
        // The full ARGB arrays are compared, so images of different sizes never count as the same.
        return Arrays.equals(a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()),
                b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
    }

    float[] positions() {
        Particle[] particles = mediator.getSimulation().getParticles();
        // Sorting by identity hash puts the particles in the same order on every call, so two
        // snapshots can be compared particle by particle. Each particle adds its three
        // coordinates, so 66 particles give 198 floats.
        Arrays.sort(particles, (p, q) -> Integer.compare(System.identityHashCode(p), System.identityHashCode(q)));
        float[] xs = new float[particles.length * 3];
        for (int i = 0; i < particles.length; i++) {
            System.arraycopy(particles[i].position, 0, xs, 3 * i, 3);
        }
        return xs;
    }

    void setRunning(boolean running) throws Exception {
        // Clicks only when the mediator or the button label disagrees with the wanted state; the
        // label reads "Run" while stopped. For example, wanting to run with the label at "Run"
        // gives a click.
        if (mediator.isRunning() != running || button("Run|Stop").getText().equals("Run") == running) {
            click("Run|Stop");
        }
    }

    @Test
    void runMovesTheParticlesAndLogsMeasurementsStopHaltsThem() throws Exception {
        setRunning(false);
        long logged = log.length();
        float[] before = positions();
        click("Run|Stop");
        assertEquals("Stop", button("Run|Stop").getText());
        assertTrue(Dialogs.await(() -> !Arrays.equals(before, positions())), "particles move");
        assertTrue(Dialogs.await(() -> log.length() > logged + 200), "measurements are logged");
        click("Run|Stop");
        assertEquals("Run", button("Run|Stop").getText());
        float[] stopped = positions();
        // If positions stay the same 300 ms after stopping, the simulation has halted.
        Thread.sleep(300);
        assertArrayEquals(stopped, positions());
    }

    @Test
    void viewModesAndDetailLevelsDraw() throws Exception {
        setRunning(true);
        String[] modes = { "Orthographic view", "Be a particle", "Default perspective" };
        int[] modeNumbers = { Mediator.ORTHOGRAPHIC, Mediator.PARTICLE_PERSPECTIVE, Mediator.DEFAULT_PERSPECTIVE };
        for (int i = 0; i < modes.length; i++) {
            click(modes[i]);
            assertEquals(modeNumbers[i], mediator.getViewMode());
            // After a click, only "Be a particle" stays enabled; the other two modes disable their
            // own button.
            assertEquals(i == 1, button(modes[i]).isEnabled(), modes[i]);
            Thread.sleep(300);
            assertTrue(Dialogs.await(() -> drawnPixels() > 500), modes[i]);
            if (i == 0) {
                // the orthographic quadrants are wires at Medium detail too: under a quarter of the samples is drawn
                assertTrue(drawnPixels() < canvas.getWidth() * canvas.getHeight() / 16, "" + drawnPixels());
            }
        }
        String[] details = { "Detail Low", "Detail High", "Detail Medium" };
        // Low, High and Medium map to levels 0, 2 and 1. The loop ends on Medium.
        int[] levels = { 0, 2, 1 };
        for (int i = 0; i < details.length; i++) {
            click(details[i]);
            assertEquals(levels[i], mediator.getDetailLevel());
            assertFalse(button(details[i]).isEnabled());
            Thread.sleep(300);
            assertTrue(Dialogs.await(() -> drawnPixels() > 500), details[i]);
        }
        setRunning(false);
    }

    @Test
    void fasterAndSlowerStopAtTheirBounds() throws Exception {
        for (int i = 0; i < 19; i++) {
            click("Slower");
        }
        // At the lower bound of 0.05 Slower is disabled; at the upper bound of 1 Faster is. Extra
        // clicks must not go past either bound.
        assertEquals(0.05f, mediator.getSpeedFactor(), 1e-4);
        assertFalse(button("Slower").isEnabled());
        assertTrue(button("Faster").isEnabled());
        for (int i = 0; i < 19; i++) {
            click("Faster");
        }
        assertEquals(1f, mediator.getSpeedFactor(), 1e-4);
        assertFalse(button("Faster").isEnabled());
        assertTrue(button("Slower").isEnabled());
    }

    @Test
    void snapshotStopsAndLogsAndResetAsksThenStartsAgain() throws Exception {
        setRunning(true);
        Thread.sleep(500);
        long logged = log.length();
        int particles = mediator.getSimulation().getTotalParticleCount();
        click("Snapshot...");
        assertFalse(mediator.isRunning() && button("Run|Stop").getText().equals("Stop"));
        // The snapshot has to add at least 16 bytes plus 28 per particle; with 66 particles that
        // is 1864 bytes.
        assertTrue(Dialogs.await(() -> log.length() >= logged + 16 + 28 * particles), "snapshot record");

        // The first Reset is answered No, so the log may only have grown. The second is answered
        // Yes, which starts the log over, so it ends up shorter.
        try (Dialogs dialogs = new Dialogs(javax.swing.JOptionPane.NO_OPTION)) {
            long before = log.length();
            click("Reset");
            assertTrue(dialogs.saw("Reset simulation?"));
            assertTrue(log.length() >= before);
            dialogs.answer(javax.swing.JOptionPane.YES_OPTION);
            click("Reset");
            assertTrue(log.length() < before, "the log starts anew");
        }
        // After the reset, the particle count and the window title are those of the default
        // experiment again.
        assertEquals(66, mediator.getSimulation().getTotalParticleCount());
        assertEquals("s A c E s :: Default Experiment", frame.getTitle());
    }

    @Test
    void dragWheelAndKeysMoveTheView() throws Exception {
        setRunning(true);
        setRunning(false);
        // Each step waits 300 ms before taking a new capture, so that the next comparison starts
        // from a settled frame.
        Thread.sleep(300);
        BufferedImage still = image();
        int cx = canvas.getWidth() / 2, cy = canvas.getHeight() / 2;
        SwingUtilities.invokeAndWait(() -> {
            // A press at the centre, then a drag 60 pixels right and 20 down with the first button
            // held.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, cx, cy, 1, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, cx + 60, cy + 20, 0, false));
        });
        assertTrue(Dialogs.await(() -> !same(still, image())), "drag rotates");
        Thread.sleep(300);
        BufferedImage rotated = image();
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0,
                cx, cy, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -3)));
        assertTrue(Dialogs.await(() -> !same(rotated, image())), "wheel zooms");
        Thread.sleep(300);
        BufferedImage zoomed = image();
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED)));
        assertTrue(Dialogs.await(() -> !same(zoomed, image())), "Down key zooms");
    }

    @Test
    void viewDataFollowsTheLog() throws Exception {
        setRunning(true);
        // Answers the "Open view" question with Yes so that the viewer opens on the running log.
        try (Dialogs dialogs = new Dialogs(javax.swing.JOptionPane.YES_OPTION)) {
            click("View Data...");
            assertTrue(dialogs.saw("Open view"));
        }
        ViewDataFrame viewer = (ViewDataFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof ViewDataFrame && f.isShowing()).findFirst().orElseThrow();
        assertTrue(Dialogs.await(() -> viewer.getTitle().matches("s A c E s  :: Default Experiment :: #\\d+ .*")), viewer.getTitle());
        SwingUtilities.invokeAndWait(() -> Dialogs.component(viewer, AbstractButton.class, b -> b.getText().equals("First Data")).doClick());
        // First Data moves the viewer back to record 0, which its title shows.
        assertTrue(viewer.getTitle().contains(" #0 "), viewer.getTitle());
        viewer.dispose();
        setRunning(false);
    }
}
