/*
 * Shared state and drawing helpers for panels that page through a ViewDataModel one entry at a
 * time. The index field is the cursor. It is -1 until first or last is called and is moved by the
 * navigation methods, each of which repaints. Subclasses read index and model in their paint code
 * and use the text-metric helpers to place labels.
 */
package milaro.app.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;

import javax.swing.JPanel;

/**
 * Base class for stacked view panels.
 */
public abstract class DataPanel extends JPanel {
  
  protected static final Color fg = new Color(0x602020); // a dark-ish red
  protected static final Color bg = new Color(0xffffe0); // a light yellow
  
  /**
   * -1 means nothing is selected; subclasses treat it, and an index past the data, as empty.
   */
  protected int index = -1;
  protected ViewDataModel model = new ViewDataModel();

  protected DataPanel() {
    setBackground(bg);
  }
  
  public String getDateTime() {
     return model.getDateTime();
  }
  
  public int getIndex() {
    return index;
  }
  
  public void first() {
    // Set to 0 even when the model is empty, so painters must still check the size.
    index  = 0;
    repaint();
  }
  
  public void next() {
    // Stops at the last histogram; the bound here is the histogram count.
    if (index < model.getHistograms().size() - 1) 
      ++index;
    repaint();
  }
  
  public void previous() {
    if (index > 0) 
      --index;
    repaint();
 }
  
  public void last() {
    // An empty list gives -1, which is the unselected state again.
    index  = model.getHistograms().size() - 1;
    repaint();
  }
  
  public void setModel(ViewDataModel model ) {
    // Neither resets index nor repaints.
    this.model = model;
  }
  
  protected Graphics2D init2(Graphics g) {
    Graphics2D g2 = (Graphics2D)g;
    Font font = new Font("Dialog", Font.PLAIN, 12);
    g2.setFont(font);
    g2.setBackground(bg);
    g2.setColor(fg);
    return g2;
  }
  
  /**
   * Draws the string adjusted to the right of position x.
   */
  protected void rightAdjust(Graphics2D g2, String s, int x, int y) {
    TextLayout t = new TextLayout(s, g2.getFont(), g2.getFontRenderContext());
    // Adding 0.5 before rounding rounds up most fractions, so an advance of 30.2 gives 31 and the
    // text ends at or just left of x.
    int w = Math.round(t.getAdvance() + 0.5f);
    g2.drawString(s, x - w, y);
  }
  
  /**
   * Returns the height of a single line in the current font.
   */
  protected int lineHeight(Graphics2D g2) {
    TextLayout t = new TextLayout("g", g2.getFont(), g2.getFontRenderContext());
    return Math.round(t.getAscent() + t.getDescent() + t.getLeading() + 0.5f);
  }
  
  protected int yOffsetFill(Graphics2D g2) {
    TextLayout t = new TextLayout("g", g2.getFont(), g2.getFontRenderContext());
    // Baseline offset from a row's top when half the leading sits above the text.
    return Math.round(t.getAscent() + t.getLeading()/2 + 0.5f);
  }
  
  protected int lineAscent(Graphics2D g2) {
    return (int)new TextLayout("g", g2.getFont(), g2.getFontRenderContext()).getAscent();
  }
  
  /**
   * Returns the string width.
   */
  protected int stringWidth(Graphics2D g2, String s) {
    TextLayout t = new TextLayout(s, g2.getFont(), g2.getFontRenderContext());
    return  Math.round(t.getAdvance() + 0.5f);
  }
  
  /**
   * Returns the string truncated to width w.
   */
  protected String truncateToWidth(Graphics2D g2, String s, int w) {
    int width = stringWidth(g2, s);
    if (width <= w) return s;
    // The first try drops two characters, then one more per pass until the text plus "..." fits;
    // if len reaches 0 no prefix fits and an empty string is returned.
    int len = s.length() - 2;
    String s0;
    do {
      s0 = s.substring(0, len) + "...";
      width = stringWidth(g2, s0); 
    } while (width > w && --len > 0);
    
    return len > 0 ? s0 : "";
  }
}
