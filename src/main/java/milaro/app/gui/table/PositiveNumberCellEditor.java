/*
 * Cell editor that accepts only text parsing as a float strictly above zero, so 0 is rejected.
 */
package milaro.app.gui.table;

public class PositiveNumberCellEditor
extends SettingsCellEditor
{

  public boolean textOkay(String text)
  {
    try
    {
      return Float.parseFloat(text) > 0;
    }
    catch (NumberFormatException nfe)
    {
      return false;
    }
  }

}
