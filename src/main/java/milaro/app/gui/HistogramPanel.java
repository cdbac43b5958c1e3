/*
 * Paints the selected histogram as a step outline. The largest bin count sits at top left and min,
 * avg and max at top right. A baseline carries 0 and the top value, and a vertical line marks the
 * average.
 */
package milaro.app.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;

public class HistogramPanel extends DataPanel {
 
  public String getDateTime() {
    // An index past the end of the histogram list, or none selected yet, shows "--".
    if (index < 0 || model.getHistograms().size() <= index) return "--";
    return model.getHistograms().get(index).dateTime;
  }
  
  public void paint(Graphics g) {
    super.paint(g);
    // Nothing is drawn until a histogram is selected.
    if (index < 0 || model.getHistograms().size() <= index) return;
    Graphics2D g2 = init2(g);
    // Sample text sets the width of the right-hand column so its labels line up left of the widest
    // expected value.
    TextLayout tl1 = new TextLayout("avg   ####.##", g2.getFont(), g2.getFontRenderContext());
    int width = getWidth();
    int height = getHeight();
    int x1 = width - Math.round(tl1.getAdvance());
    int h = lineHeight(g2);
    int y = h;
    int maxv = 0;
    
    ViewDataModel.Histogram histogram = model.getHistograms().get(index);
    for (int v : histogram.histogram) 
      if (v > maxv) maxv = v;
    // A NaN average ends painting before anything is drawn.
    if (Float.isNaN(histogram.avg)) return;
    
    String fmt = "%6.2f";
    
    g2.setColor(fg);
    g2.drawString(""+maxv, 0, y);
    g2.drawString("min", x1, y);
    rightAdjust(g2, String.format(fmt, histogram.min), width - 1, y);
    y += h;
    g2.drawString("avg", x1, y);
    rightAdjust(g2, String.format(fmt, histogram.avg), width - 1, y);

    y += h;
    g2.drawString("max", x1, y);
    rightAdjust(g2, String.format(fmt, histogram.max), width - 1, y);

    // Baseline for the bottom row; the axis line y2 sits one line height above it, leaving room
    // for the labels.
    y = height - Math.round(tl1.getDescent() + tl1.getLeading());
    int y2 = y - h;
    g2.drawLine(0, y2, width, y2);
    
    g2.drawString(" 0", 0, y);
    rightAdjust(g2, String.format(fmt, histogram.top), width - 1, y);
    
    // The average as a share of top, mapped to the width: avg 25, top 100 and width 400 give x =
    // 100.
    x1 = Math.round(histogram.avg / histogram.top * width);
    g2.drawLine(x1, 0, x1, height);
    g2.drawString( "avg", x1 + 1, y);

    float xs = width / (float)histogram.histogram.length;
    int oldv = y2;
    int i = 0;
    for (int v : histogram.histogram) {
      // Counts are scaled to y2 against the largest bin: with y2 = 200 and maxv 50, a count of 25
      // is drawn at 100.
      int newv = y2 - Math.round(v / (float)maxv * y2);
      int xi = Math.round(i * xs);
      // A vertical from the previous height, then a horizontal across the bin, draws one step.
      g2.drawLine(xi, oldv, xi, newv);
      i++;
      int xi2 = Math.round(i * xs);
      g2.drawLine(xi, newv, xi2, newv);
      oldv = newv;
    }
  }
}
