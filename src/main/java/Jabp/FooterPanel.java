package Jabp;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Panel;

/**
 * A row of two buttons: b1 with the given label and b2 with "Cancel".
 */
class FooterPanel extends Panel {
	Button b1;
	Button b2;

	FooterPanel(String label) {
		setLayout(new FlowLayout(FlowLayout.CENTER));
		b1 = new Button(label);
		b2 = new Button("Cancel");
		add(b1);
		add(b2);
	}
}
