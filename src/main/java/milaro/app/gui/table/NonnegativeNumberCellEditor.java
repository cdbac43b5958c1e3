/*
 * Cell editor that accepts text parsing as a float of zero or more, such as 0 or 2.5.
 */
package milaro.app.gui.table;

public class NonnegativeNumberCellEditor
extends SettingsCellEditor
{

  public boolean textOkay(String text)
  {
    try
    {
      return Float.parseFloat(text) >= 0;
    }
    catch (NumberFormatException nfe)
    {
      return false;
    }
  }

}
