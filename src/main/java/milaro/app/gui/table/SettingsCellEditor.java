package milaro.app.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import milaro.Util;
import milaro.app.gui.SettingsFrame;

/**
 * <b><code>SettingsCellEditor</code></b> is a text field cell editor that only
 * accepts text that passes {@link #textOkay} and blocks the input of the
 * {@link milaro.app.gui.SettingsFrame SettingsFrame} while editing.
 */
public abstract class SettingsCellEditor
extends DefaultCellEditor
implements FocusListener
{
  private final JTextField textField;
  private final Border border;

  /**
   * When overriding <b><code>textOkay</code></b>, the numeric value is usually checked.
   *
   * @param text the text to be checked
   * @return <b><code>true</code></b> if <b><code>textOkay</code></b> succeeds;
   *         <b><code>false</code></b> otherwise
   */
  public abstract boolean textOkay(String text);

  /**
   * Creates the editor with a new text field, remembers its border and
   * registers <em><code>this</code></em> as its focus listener.
   */
  public SettingsCellEditor()
  {
    super(new JTextField());
    // getComponent returns the text field just handed to super.
    this.textField = (JTextField)getComponent();
    // Kept so the red error border set by stopCellEditing can be undone when editing starts again.
    this.border = textField.getBorder();
    textField.addFocusListener(this);
    // Escape cancels the edit here, so the frame is unblocked; the table alone would only remove
    // the editor.
    textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelCellEditing");
    textField.getActionMap().put("cancelCellEditing", new AbstractAction() {
      public void actionPerformed(ActionEvent e) { cancelCellEditing(); }
    });
  }

  /**
   * <p>If the cell is editable, the border of the {@link #textField text field} is reset to its
   * original border. Otherwise, the border is left unchanged.</p>
   *
   * @return whatever the superclass returns.
   */
  public boolean isCellEditable(EventObject anEvent)
  {
    boolean isEditable = super.isCellEditable(anEvent);
    if (isEditable) textField.setBorder(border);
    return isEditable;
  }

  /**
   * <p>First, the super method returns the editor component. After that, <b><code>getTableCellEditorComponent</code></b> calls
   * {@link milaro.app.gui.SettingsFrame#setInputFieldBlocked(boolean) setInputFieldBlocked(true)} on the top-level ancestor
   * of <em><code>table</code></em> if that is a {@link milaro.app.gui.SettingsFrame SettingsFrame}.</p>
   *
   * @param table  the edited {@link javax.swing.JTable table}
   * @param value  the cell's current value
   * @param isSelected  passed to the superclass
   * @param row  passed to the superclass
   * @param col  passed to the superclass
   * @return the result of the superclass method
   */
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col)
  {
    Component component = super.getTableCellEditorComponent(table, value, isSelected, row, col);
    Container container = table.getTopLevelAncestor();
    // Stays blocked until stopCellEditing succeeds.
    if (container instanceof SettingsFrame) ((SettingsFrame)container).setInputFieldBlocked(true);
    return component;
  }

  /**
   * <p>First, <b><code>stopCellEditing</code></b> {@link #getSettingsFrame gets} the
   * {@link milaro.app.gui.SettingsFrame SettingsFrame} ancestor in which this
   * cell is located. Then the {@link #textField text field} is {@link #textOkay checked}. If the
   * <b><code>textOkay</code></b> method succeeds, the superclass's <b><code>stopCellEditing</code></b>
   * method is called and the input of the frame is blocked only if that method fails. If
   * the <b><code>textOkay</code></b> method returns <b><code>false</code></b>, the input is blocked,
   * the text field gets a red border, a beep sounds and <b><code>false</code></b> is returned.</p>
   *
   * @return <b><code>false</code></b> if the text is not accepted or editing could not be stopped,
   *         <b><code>true</code></b> otherwise
   */
  public boolean stopCellEditing()
  {
    SettingsFrame sf = getSettingsFrame();
    if (textOkay(textField.getText()))
    {
      boolean result = super.stopCellEditing();
      // Unblocks only if the superclass actually ended editing.
      if (sf != null) sf.setInputFieldBlocked(!result);
      return result;
    }
    else
    {
      if (sf != null) sf.setInputFieldBlocked(true);
      textField.setBorder(BorderFactory.createLineBorder(Color.red));
      Util.beep();
      // Returning false keeps the table in edit mode, so the user must correct the text.
      return false;
    }
  }

  /**
   * Cancelling ends the edit with the old value, so the input of the frame is no longer blocked.
   */
  public void cancelCellEditing()
  {
    // The frame is found before the superclass takes the text field out of the table.
    SettingsFrame sf = getSettingsFrame();
    super.cancelCellEditing();
    if (sf != null) sf.setInputFieldBlocked(false);
  }

  /**
   * <b><code>getSettingsFrame</code></b> takes {@link #textField} and finds and returns its
   * {@link milaro.app.gui.SettingsFrame SettingsFrame} top-level ancestor
   * or <b><code>null</code></b> if the ancestor
   * is no {@link milaro.app.gui.SettingsFrame}.
   *
   * @return the settings frame or <b><code>null</code></b>
   */
  private SettingsFrame getSettingsFrame()
  {
    Container container = textField.getTopLevelAncestor();
    return (container instanceof SettingsFrame) ? (SettingsFrame)container : null;
  }

  /**
   * Return the float value of {@link #textField}
   *
   * @return <b><code>Float.parseFloat(textField.getText())</code></b>
   */
  public Object getCellEditorValue()
  {
    // Subclasses may override this to return another number type.
    return Float.parseFloat(textField.getText());
  }

  /**
   * Do nothing
   *
   * @param e  ignored
   */
  public void focusGained(FocusEvent e)
  {
    ;
  }

  /**
   * Pass the event to {@link #stopCellEditing}
   *
   * @param e  ignored
   */
  public void focusLost(FocusEvent e)
  {
    // Leaving the field commits valid text; invalid text keeps the editor open with a red border.
    // The result is ignored.
    stopCellEditing();
  }

}
