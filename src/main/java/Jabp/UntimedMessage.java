/*
 * Shows a message label near the top right of Jabp.fm until removeMessage takes it off. The layout
 * of Jabp.fm is set to null so the label can be placed by hand, then set back to BorderLayout.
 */
package Jabp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.SystemColor;

class UntimedMessage extends Component
{
  String message;

  Rectangle frameBounds, myBounds;

  Label label;

  UntimedMessage( String message )
  {
    label = new Label( message, Label.CENTER );
    Font font = new Font( Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize );
    label.setFont( font );
    label.setBackground( SystemColor.activeCaption );
    label.setForeground( SystemColor.activeCaptionText );
    FontMetrics fm = label.getFontMetrics( font );
    Jabp.fm.setLayout(null);
    Jabp.fm.add(label,0);
    frameBounds = Jabp.fm.getBounds();
    myBounds = label.getBounds();
    // The label's right edge lands 10 pixels inside the right edge: x + width = width - text - 25
    // + text + 15.
    myBounds.x = frameBounds.width-fm.stringWidth(message)-25;
    myBounds.y = Jabp.fm.getInsets().top+5;
    myBounds.width = fm.stringWidth(message)+15;
    myBounds.height = Jabp.jp.fontSize + 5;
    label.setBounds(myBounds);
    Jabp.fm.show();
    Jabp.fm.setLayout(new BorderLayout());
  }

  void removeMessage()
  {

    Jabp.fm.remove( label );

  }

}
