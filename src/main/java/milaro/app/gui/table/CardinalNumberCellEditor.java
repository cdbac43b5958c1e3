package milaro.app.gui.table;

import javax.swing.JTextField;

public class CardinalNumberCellEditor
extends SettingsCellEditor
{

  /**
   * <b><code>textOkay</code></b> is overridden to return true if and only if
   * <em><code>text</code></em> is an positive or zero integer.
   */
  public boolean textOkay(String text)
  {
    try
    {
      // Values beyond int range throw NumberFormatException and are rejected; "-0" parses to 0 and
      // passes.
      return Integer.parseInt(text) >= 0;
    }
    catch (NumberFormatException nfe)
    {
      return false;
    }
  }

  /**
   * <b><code>getCellEditorValue</code></b> returns the value of the cell that is currently edited.
   */
  public Object getCellEditorValue()
  {
    // Returns an Integer, unlike the Float that SettingsCellEditor returns.
    return getComponent() instanceof JTextField
           ? Integer.parseInt(((JTextField)getComponent()).getText())
           : new Integer(0);
  }

}
