/*
 * A splash window: splash builds a 320 by 160 pixel window of bold white title text on black,
 * centres it and shows it.
 */
package milaro.app.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * The small undecorated window shown while the program starts.
 */
public class SplashScreen extends JWindow {

  private static final long serialVersionUID = 7316428851926478120L;

  public void splash() {
    JLabel label = new JLabel("s A c E s", SwingConstants.CENTER);
    label.setFont(new Font("Dialog", Font.BOLD, 28));
    label.setForeground(Color.white);
    label.setBorder(BorderFactory.createLineBorder(Color.gray));
    getContentPane().setBackground(Color.black);
    getContentPane().add(label, BorderLayout.CENTER);
    setSize(320, 160);
    // Centring uses the current size, so it has to follow setSize.
    setLocationRelativeTo(null);
    setVisible(true);
  }
}
