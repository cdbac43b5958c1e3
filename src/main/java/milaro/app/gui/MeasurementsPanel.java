/*
 * Paints temperature and pressure samples as two traces, one pixel column per sample. A
 * translucent cursor marks the selected index, and the two values at that index are printed at top
 * right. Navigation is bounded by the sample lists, while the date text comes from the particle
 * data list at the same index.
 */
package milaro.app.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;

public class MeasurementsPanel extends DataPanel {
 
  public String getDateTime() {
    if (model.getParticleData().size() <= index) return "--";
    if (index < 0) return "--";
    return model.getParticleData().get(index).dateTime;
  }
  
  public void paint(Graphics g) {
    super.paint(g);
    if (index < 0) return;
    if (model.getTemperatures().size() <= 0) return;
    if (model.getPressures().size() <= 0) return;
    
    Graphics2D g2 = init2(g);
    
    final int temperatureCount = model.getTemperatures().size();
    // One shared scale, so both traces use the same vertical axis.
    float max = Math.max(model.getMaxTemperature(), model.getMaxPressure());
    // Height 300 and max 150 give 2 pixels per unit, so a value of 40 is drawn 80 pixels above the
    // bottom.
    float yratio = getHeight() / max;
    int prevTemp = 0;
    int prevPress = 0;
    int height = getHeight();
    final Color tempColor = new Color(0xcc0000);
    final Color pressColor = new Color(0x7777);
    
    for (int x = 0; x < temperatureCount; x++) {
      g2.setColor(tempColor);
      int h = Math.round(getTemperature(x) * yratio);
      // g and g2 are the same object, so the colour set on g2 applies here; each column joins the
      // previous height to the current one.
      g.drawLine(x, height - prevTemp, x, height - h);
      prevTemp = h;
      g2.setColor(pressColor);
      h = Math.round(getPressure(x) * yratio);
      g.drawLine(x, height - prevPress, x, height - h);
      prevPress = h;
    }
    // Alpha 128 makes the cursor half transparent over the traces.
    Color fgTransparent = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 128);
    g2.setColor(fgTransparent);
    g2.drawLine(index, 0, index, getHeight());

    TextLayout tl1 = new TextLayout("Temperature #####.#", g2.getFont(), g2.getFontRenderContext());
    int width = getWidth();
    int x1 = width - Math.round(tl1.getAdvance());
    int y, h = lineHeight(g2);
    y = h;
    final String fmt = "%7.1f";
    g2.setColor(fg);
    g2.drawString("Temperature", x1, y);
    rightAdjust(g2, String.format(fmt, getTemperature(index)), width - 1, y);

   y += h;
   g2.drawString("Pressure", x1, y);
   rightAdjust(g2, String.format(fmt, getPressure(index)), width - 1, y);
  }
  
  public void next() {
    // Unlike the base class, this bound comes from the sample lists, not the histograms. It stops
    // at the last sample.
    if (index >= model.getTemperatures().size() - 1) return;
    if (index >= model.getPressures().size() - 1) return;
    index++;
    repaint();
  }
  
  public void last() {
    // The shorter of the two lists bounds the last index.
    index = Math.min(model.getTemperatures().size(), model.getPressures().size()) - 1;
    repaint();
  }
  
  private float getTemperature(int index) {
    // Indexes past the list read as 0 rather than throwing.
    return index < model.getTemperatures().size() ? model.getTemperatures().get(index).temperature : 0f;
  }
  
  private float getPressure(int index) {
    return index < model.getPressures().size() ? model.getPressures().get(index).pressure : 0f;
  }
}
