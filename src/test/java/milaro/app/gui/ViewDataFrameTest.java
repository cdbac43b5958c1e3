/*
 * Tests the data viewer window and its ViewDataModel on binary logs that BinaryLogTest writes
 * while the model's reader is already running. The first test opens a viewer on an empty log and
 * stops it. It then writes the log and steps through the tabs and buttons. The second test
 * switches one model between logs and counts reader threads, to see that exactly one new reader is
 * left. Each wait polls Dialogs.await on the model's other-data text until the log's closing Note
 * property shows up.
 */
package milaro.app.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import milaro.Dialogs;
import milaro.exp.Experiment;
import milaro.file.BinaryLogTest;

/** The viewer and its model on logs that are written while they are open. */
class ViewDataFrameTest {

    /** The threads that run a ViewDataModel reader now. */
    static Set<Thread> readers() {
        // Reader threads are recognised by their stacks: any live thread with a frame in
        // ViewDataModel's run method counts, including readers left over from earlier tests.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().equals(ViewDataModel.class.getName()) && f.getMethodName().equals("run")))
                .collect(Collectors.toSet());
    }

    @Test
    void stoppedViewerStepsThroughTheLoadedData(@TempDir File dir) throws Exception {
        File log = new File(dir, "view.binlog");
        // Created empty before the model opens it, so the reader starts on a file with no records.
        log.createNewFile();
        Experiment experiment = BinaryLogTest.experiment(log);
        ViewDataModel model = new ViewDataModel(experiment);
        // A one-element array lets the lambda run on the event thread hand the frame back.
        ViewDataFrame[] frame = new ViewDataFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new ViewDataFrame(model);
            frame[0].setVisible(true);
            click(frame[0], ViewDataButtonPanel.RUNSTOP);   // stopped before the first record
        });
        // Written from the test thread while the stopped frame is showing, so the data must still
        // load as it arrives.
        BinaryLogTest.writeLog(experiment);
        assertTrue(Dialogs.await(() -> model.getOtherDataText().contains("\tNote\tdone")), model.getOtherDataText());
        JTabbedPane tabs = Dialogs.component(frame[0], JTabbedPane.class, t -> true);
        HistogramPanel histogram = Dialogs.component(frame[0], HistogramPanel.class, p -> true);
        SwingUtilities.invokeAndWait(() -> {
            // a histogram is loaded but none selected yet
            tabs.setSelectedIndex(1);
            // "--" is the date shown while no histogram is selected, and painting must not fail in
            // that state.
            assertEquals("--", histogram.getDateTime());
            histogram.paint(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB).createGraphics());
            // Last, then Next, stays on the one measurement
            tabs.setSelectedIndex(2);
            click(frame[0], ViewDataButtonPanel.LAST);
            click(frame[0], ViewDataButtonPanel.NEXT);
        });
        // The title names the record on show, and #0 means Next after Last stayed on the only
        // measurement.
        assertTrue(frame[0].getTitle().contains(" #0 "), frame[0].getTitle());
        frame[0].dispose();
    }

    static void click(ViewDataFrame frame, String command) {
        Dialogs.component(frame, AbstractButton.class, b -> command.equals(b.getActionCommand())).doClick();
    }

    @Test
    void modelReadsOnlyTheNewestLog(@TempDir File dir) throws Exception {
        // Readers already running before this test are subtracted later, so only those started
        // here are counted.
        Set<Thread> readers = readers();
        Experiment a = BinaryLogTest.experiment(new File(dir, "a.binlog"));
        Experiment b = BinaryLogTest.experiment(new File(dir, "b.binlog"));
        BinaryLogTest.writeLog(a);
        BinaryLogTest.writeLog(b);
        // no log yet: the reader polls for one
        ViewDataModel model = new ViewDataModel(BinaryLogTest.experiment(new File(dir, "none.binlog")));
        // a listener that leaves when it is told
        ChangeListener[] once = new ChangeListener[1];
        // Removes itself from inside the notification, so the model's firing must cope with its
        // listener list changing during the loop.
        once[0] = e -> model.removeChangeListener(once[0]);
        model.addChangeListener(once[0]);
        model.addChangeListener(e -> { });
        model.addChangeListener(e -> { });
        // Gives the first reader time to poll for the missing log before it is replaced.
        Thread.sleep(400);
        // A preemptive timeout fails the test if setExperiment blocks on the old reader instead of
        // returning.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> model.setExperiment(b));
        assertTrue(Dialogs.await(() -> model.getOtherDataText().contains("\tNote\tdone")), model.getOtherDataText());
        // the reader waits for more of b's log, then a is set before its own reader has started
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> model.setExperiment(a));
        // The same experiment is set a second time at once.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> model.setExperiment(a));
        assertTrue(Dialogs.await(() -> model.getOtherDataText().contains("\tNote\tdone")), model.getOtherDataText());
        // Gives replaced readers time to end before the threads are counted.
        Thread.sleep(300);
        Set<Thread> started = readers();
        started.removeAll(readers);
        // Of the readers this model started, only the one for a is still running.
        assertEquals(1, started.size(), "" + started);
        // Each log holds one measurement, so a single entry means b's data was dropped when a was
        // set.
        assertEquals(1, model.getParticleData().size());
        assertFalse(model.getOtherDataText().contains("ERROR") || model.getOtherDataText().contains("EXCEPTION"), model.getOtherDataText());
    }
}
