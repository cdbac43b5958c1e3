package milaro;

import java.awt.Toolkit;

import javax.swing.JOptionPane;

/**
 * Various helper functionality.
 * Contains constants, e.g. Util.EPSILON and methods for display
 * of dialog boxes and GUI helpers.
 */
public class Util {
    
    /**
     * Allowed error when comparing two model doubles.
     */
    public static final double EPSILON = 0.0001F;

    /**
     * Index constants for three-component arrays. X/Y/Z and R/G/B share the values 0..2.
     */
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;
    
    public static final int R = 0;
    public static final int G = 1;
    public static final int B = 2;
    
    /**
     * True when assertions were enabled for this class at load time, so costly checks can be
     * skipped otherwise.
     */
    public static final boolean ASSERTS_ENABLED = Util.class.desiredAssertionStatus();
    
    public static final boolean ASSERT_ENERGY = false;
    
    /**
     * Beeps.
     */
    public static final void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Shows a dialog box with a message.
     * @param title the title for the box
     * @param message the message
     */
    public static final void showMessage(String title, String message) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Shows a dialog box with a message in an "error" box.
     * @param title the title for the box
     * @param message the message
     */
    public static final void showErrorMessage(String title, String message) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows a File Not Found error message.
     * @param fileName the filename of the file that wasn't found.
     */
    public static final void showFileNotFoundMessage(String fileName) {
        Util.showErrorMessage("File not found", "File\n'" + fileName + "'\n not found");
    }

    /**
     * Shows a dialog box asking a yes/no question.
     * @param title the title for the box
     * @param message the message
     */
    public static final boolean showYesNo(String title, String message) {
        return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }
    
    /**
     * Compares two model doubles. We want to avoid exact equals.
     * @param A the first number
     * @param B the second number
     * @return true if the two numbers are the same, with Util.EPSILON
     * accuracy.
     */
    public static boolean eq(double A, double B) {
        double D = Math.abs(A - B);
        // The absolute test covers values near zero, where a relative test would divide by almost
        // nothing. The relative test scales with magnitude: A=1000, B=1000.05 gives D=0.05, which
        // fails the absolute test, but 0.05/2000.05 ≈ 0.000025 passes. If A = -B and both are
        // nonzero, the division yields Infinity and the result is false. Any NaN input gives
        // false.
        return D <= EPSILON || D / Math.abs(A + B) <= EPSILON;
    }
}
