package milaro;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Answers the modal dialogs that the program opens, so that no test waits on one: each option
 * pane gets the given answer and each file chooser the given file. The titles are kept.
 */
public final class Dialogs implements AutoCloseable {

    public final List<String> titles = new CopyOnWriteArrayList<String>();
    private final Timer timer;
    private volatile Object answer;
    private volatile File file;
    private List<Window> seen = new ArrayList<Window>();

    public Dialogs(Object answer) {
        this.answer = answer;
        // A dialog is answered once it has been seen showing on an earlier tick: a modal dialog shown
        // off the event thread and hidden before its modal loop starts would block that thread.
        timer = new Timer(50, e -> {
            List<Window> showing = new ArrayList<Window>();
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    showing.add(window);
                    if (seen.contains(window)) {
                        answer((JDialog) window);
                    }
                }
            }
            seen = showing;
        });
        timer.start();
    }

    public void answer(Object answer) {
        this.answer = answer;
    }

    public void choose(File file) {
        this.file = file;
    }

    private void answer(JDialog dialog) {
        JOptionPane pane = find(dialog, JOptionPane.class);
        if (pane != null) {
            titles.add(dialog.getTitle());
            pane.setValue(JOptionPane.UNINITIALIZED_VALUE);
            pane.setValue(answer);
            return;
        }
        JFileChooser chooser = find(dialog, JFileChooser.class);
        if (chooser != null && file != null) {
            titles.add(dialog.getTitle());
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        }
    }

    private static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits up to five seconds for a dialog with the given title. */
    public boolean saw(String title) throws InterruptedException {
        for (int i = 0; i < 100 && !titles.contains(title); i++) {
            Thread.sleep(50);
        }
        return titles.contains(title);
    }

    @Override
    public void close() {
        timer.stop();
    }

    /** Waits up to ten seconds until the condition holds. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The first component of the type in the window that passes the test. */
    public static <T extends Component> T component(Container root, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        for (Component child : root.getComponents()) {
            if (child instanceof Container) {
                T found = component((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
