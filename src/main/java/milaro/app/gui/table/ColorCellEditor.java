package milaro.app.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * <code>ColorCellEditor</code> is an editor for color cells.
 * <p>The editor is realized by a {@link javax.swing.JButton} that is {@link #getTableCellEditorComponent initialized},
 * by the underlying table, to the current color of the color cell to be modified. The fact that the
 * edit button has been pressed is detected by the {@link #actionPerformed} method, which in turn
 * shows a {@link javax.swing.JDialog}&nbsp;<code>dialog</code> and allows the selection of a new color. In order
 * to make the user realize that the color selection is in progress, the edit button's background
 * is set to the current color (the color that he/she is currently changing).
 * <p>The dialog is created by {@link javax.swing.JColorChooser#createDialog(Component,String,boolean,JColorChooser,ActionListener,ActionListener)
 * JColorChooser.createDialog(...)}.
 * <p>The button is isolated from the rest of the table by switching its border off:
 * {@link javax.swing.JButton#setBorderPainted(boolean) button.setBorderPainted(false)}
 * <p>Note that <code>ColorCellEditor</code> also implements the
 * {@link java.awt.event.FocusListener FocusListener} interface to detect when the cell has focus.
 */
public class ColorCellEditor
extends AbstractCellEditor
implements TableCellEditor, ActionListener, FocusListener
{
  private static final long serialVersionUID = -5947558823233265730L;

  private JButton button = new JButton();
  private JColorChooser colorChooser = new JColorChooser();
  /**
   * Declared after button and colorChooser, which it needs when initialized. Modal, with this as
   * the OK listener and no cancel listener, so Cancel leaves color unchanged.
   */
  private JDialog dialog = JColorChooser.createDialog(button, "s A c E s  ::  Pick a color", true, colorChooser, this, null);
  private Color color;

  /**
   * <b><code>ColorCellEditor</code></b> connects <em><code>this</code></em> to the button click detector and the
   * focus detector and removes the button's border.
   */
  public ColorCellEditor()
  {
    button.addActionListener(this);
    button.addFocusListener(this);
    button.setBorderPainted(false);
  }

  /**
   * <b><code>getCellEditorValue</code></b> returns the current value of the cell that is currently edited.
   *
   * @return {@link #color}, the current color of the cell that is being edited
   */
  public Object getCellEditorValue()
  {
    return color;
  }

  /**
   * <b><code>getTableCellEditorComponent</code></b> sets the {@link #color} field to the cell color and
   * returns the {@link #button}.
   *
   * @return {@link #button}
   */
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    // A value that is not a Color throws ClassCastException here; null is kept as is.
    color = (Color)value;
    return button;
  }

  /**
   * <b><code>actionPerformed</code></b> depends on the event source: if {@link #button} then
   * the button's background and {@link #colorChooser} are set to {@link #color}, the dialog is shown
   * and editing is stopped afterwards. Otherwise {@link #color} takes the value of {@link #colorChooser}.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == button)
    {
      // A click and the focus it brings both reach here; the second must not stop the editing
      // that the open dialog still serves.
      if (dialog.isVisible()) return;
      button.setBackground(color);
      colorChooser.setColor(color);
      // The dialog is modal, so this blocks until it closes; only then is editing stopped with
      // whatever color is set.
      dialog.setVisible(true);
      fireEditingStopped();
    }
    else
    {
      // Reached from the dialog's OK button, the only other source this listener is registered on.
      color = colorChooser.getColor();
    }
  }

  /**
   * <b><code>focusGained</code></b> generates an virtual {@link #actionPerformed action event} in order
   * to start the color editing dialog.
   */
  public void focusGained(FocusEvent e)
  {
    // Passes on the focus event's source, the button, so the dialog opens as soon as the button
    // gains focus, including by keyboard.
    actionPerformed(new ActionEvent(e.getSource(), e.getID(), ""));
  }

  /**
   * <b><code>focusLost</code></b> does nothing.
   */
  public void focusLost(FocusEvent e)
  {
    ;
  }
}
