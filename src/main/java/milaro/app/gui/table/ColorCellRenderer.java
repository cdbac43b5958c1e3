package milaro.app.gui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellRenderer;

import milaro.app.gui.ColorField;
import milaro.app.gui.ParticleClassesTableModel;
import milaro.exp.ParticleClass;

/**
 * <p><code>ColorCellRenderer</code> renders the color of a particle class using the {@link milaro.app.gui.ColorField ColorField}
 * named {@link #cf cf} and shows focus with the table's focus highlight border.</p>
 */
public class ColorCellRenderer
implements TableCellRenderer
{
  private final ColorField cf = new ColorField(true);
  private final String focusKey = "Table.focusCellHighlightBorder";
  private final ParticleClassesTableModel pctm;

  /**
   * <b><code>ColorCellRenderer</code></b> connects this to the underlying <em><code>pctm</code></em>,
   * which is an instance of {@link milaro.app.gui.ParticleClassesTableModel}.
   */
  public ColorCellRenderer(ParticleClassesTableModel pctm)
  {
    this.pctm = pctm;
  }

  /**
   * <b><code>getTableCellRendererComponent</code></b> sets the color of the particle class in
   * <em><code>row</code></em> and a focus or plain border on {@link #cf}.
   */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    // value is ignored; row indexes the model's particle class list directly, so view rows must
    // follow that list's order.
    cf.setColor(pctm.getParticleClasses().get(row).getColor());
    // One shared ColorField is reconfigured for every cell, so both color and border must be set
    // on each call.
    cf.setBorder(hasFocus ? UIManager.getBorder(focusKey) : new LineBorder(table.getBackground(), 2));
    return cf;
  }
}
