/*
 * Shows a colour as the field's background and, unless simple, as "#rrggbb" text, with a
 * foreground chosen to contrast with it. Any click, Enter action or typed key opens a colour
 * chooser. A chosen colour goes through setColor, which stores it and updates the display through
 * initColor.
 */
package milaro.app.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JColorChooser;
import javax.swing.JTextField;

/**
 * This class is used to edit a colour.
 */
public class ColorField extends JTextField implements MouseListener, ActionListener, KeyListener {


  private static final long serialVersionUID = 6949568873428762430L;
  
  private Color color;

  private boolean simple = false;
  
  public ColorField(boolean simple) {
    this();
    this.simple = simple;
    // this() set the colour before the flag, so its text is set again.
    initColor();
    if (simple) setBorder(null);
  }
  
  public ColorField() {
    addMouseListener(this);
    addActionListener(this);
    addKeyListener(this);
    setColor(Color.white);
    setFont(new Font("monospaced", Font.BOLD, 11));
  }
  
  /**
   * Sets the colour of the field.
   */
  public void setColor(Color color) {
    this.color = color;
    initColor();
  }
  
  /**
   * Returns the colour of the field.
   */
  public Color getColor() {
    return color;
  }

  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    // Blocks until the dialog closes; the chooser starts on the current colour and returns null on
    // cancel.
    Color answer = JColorChooser.showDialog(null, "s A c E s :: Pick a color", getColor());
    if (answer != null) {
      setColor(answer);
    }
    else {
      // On cancel the stored colour is applied again, so background, foreground and text are
      // rewritten from it.
      setColor(getColor());
    }
  }
  
  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
   */
  @Override
  public void mouseClicked(MouseEvent e) {
    // actionPerformed does not use its event, so null is passed.
    actionPerformed(null);
  }
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}
  public void mousePressed(MouseEvent e) {}
  public void mouseReleased(MouseEvent e) {}

  /* (non-Javadoc)
   * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
   */
  @Override
  public void keyPressed(KeyEvent e) {}
  public void keyReleased(KeyEvent e) {}
  public void keyTyped(KeyEvent e) {
    // Each typed key opens the chooser.
    actionPerformed(null);
  }
  
  private void initColor() {
    setBackground(color);
    float[] rgb = color.getRGBComponents(null);
    float red = rgb[0];
    float green = rgb[1];
    float blue = rgb[2];
    float sum = red + green + blue;
    float factor = 0.7f;
    // A sum above 1.5 treats the colour as light and darkens the foreground: white (1,1,1) gets
    // 0.7 per component. Otherwise the foreground moves toward white: black gets 1 - 0.7 * 1 = 0.3
    // per component.
    if (sum > 1.5f) {
      setForeground(new Color(factor * red, factor * green, factor * blue));
    }
    else {
      setForeground(new Color(1f - factor * ( 1f - red), 1f - factor * ( 1f - green), 1f - factor * ( 1f - blue)));
    }
    // Colour (255, 128, 0) shows as "#ff8000"; simple fields show only the background.
    setText( simple ? "" : String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()) );
  }
}
