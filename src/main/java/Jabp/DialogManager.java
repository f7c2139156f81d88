package Jabp;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * A modal dialog on Jabp.fm built row by row. centerShow returns once a button is pressed or the
 * window is closed; checkButtonText then names the button, and closing the window counts as
 * Cancel.
 */
class DialogManager extends Dialog implements ActionListener {

	/**
	 * The result of the last OK/Cancel pair pressed: true for OK.
	 */
	static boolean cb;

	String buttonText = "Cancel";
	int row = 0;
	Panel buttonPanel;
	GridBagConstraints gbc = new GridBagConstraints();

	DialogManager(String title) {
		super(Jabp.fm, title, true);
		setLayout(new GridBagLayout());
		gbc.insets = new Insets(2, 4, 2, 4);
		gbc.anchor = GridBagConstraints.WEST;
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				buttonText = "Cancel";
				cb = false;
				setVisible(false);
			}
		});
	}

	void addRow(java.awt.Component label, java.awt.Component c) {
		gbc.gridy = row++;
		gbc.gridx = 0;
		gbc.gridwidth = c == null ? 2 : 1;
		gbc.anchor = c == null ? GridBagConstraints.CENTER : GridBagConstraints.WEST;
		add(label, gbc);
		if (c != null) {
			gbc.gridx = 1;
			add(c, gbc);
		}
	}

	/**
	 * A line of text on the left.
	 */
	void addText(String s) {
		gbc.gridy = row++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		add(new Label(s), gbc);
	}

	/**
	 * A label and its value.
	 */
	void addText(String label, String value) {
		addRow(new Label(label), new Label(value));
	}

	/**
	 * A line of text in the centre.
	 */
	void addText2(String s) {
		addRow(new Label(s, Label.CENTER), null);
	}

	TextField addTextField(String label, String value) {
		return addTextField(label, value, 20);
	}

	TextField addTextField(String label, String value, int columns) {
		TextField tf = new TextField(value, columns);
		addRow(new Label(label), tf);
		return tf;
	}

	TextField addTextFieldWithButton(String label, String value) {
		return addTextFieldWithButton(label, value, ">");
	}

	/**
	 * A text field with a button beside it; the button ends the dialog like any other.
	 */
	TextField addTextFieldWithButton(String label, String value, String buttonLabel) {
		Panel p = new Panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		TextField tf = new TextField(value, 16);
		p.add(tf);
		Button b = new Button(buttonLabel);
		b.addActionListener(this);
		p.add(b);
		addRow(new Label(label), p);
		return tf;
	}

	Choice addChoice(String label) {
		Choice ch = new Choice();
		addRow(new Label(label), ch);
		return ch;
	}

	void addChoiceItem(Choice ch, String item) {
		ch.add(item);
	}

	void setSelectedChoice(Choice ch, String item) {
		ch.select(item);
	}

	void setSelectedChoice(Choice ch, int index) {
		if (index >= 0 && index < ch.getItemCount())
			ch.select(index);
	}

	int getSelectedChoiceItem(Choice ch) {
		return ch.getSelectedIndex();
	}

	String getSelectedChoiceString(Choice ch) {
		String s = ch.getSelectedItem();
		return s == null ? "" : s;
	}

	Button addButton(String label) {
		if (buttonPanel == null) {
			buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
			gbc.gridy = 1000;
			gbc.gridx = 0;
			gbc.gridwidth = 2;
			gbc.anchor = GridBagConstraints.CENTER;
			add(buttonPanel, gbc);
		}
		Button b = new Button(label);
		b.addActionListener(this);
		buttonPanel.add(b);
		return b;
	}

	void addOKCancelButtons() {
		addButton("OK");
		addButton("Cancel");
	}

	public void actionPerformed(ActionEvent e) {
		buttonText = e.getActionCommand();
		if (buttonText.equals("OK"))
			cb = true;
		if (buttonText.equals("Cancel"))
			cb = false;
		setVisible(false);
	}

	void centerShow() {
		pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension d = getSize();
		if (Jabp.fm != null && Jabp.fm.isShowing()) {
			setLocation(Jabp.fm.getLocationOnScreen().x + (Jabp.fm.getWidth() - d.width) / 2,
					Math.max(0, Jabp.fm.getLocationOnScreen().y + (Jabp.fm.getHeight() - d.height) / 2));
		} else {
			setLocation((screen.width - d.width) / 2, (screen.height - d.height) / 2);
		}
		setVisible(true);
	}

	/**
	 * False only for Cancel or a closed window.
	 */
	boolean checkButtons() {
		return !buttonText.equals("Cancel");
	}

	String checkButtonText() {
		return buttonText;
	}

	String getUserText(TextField tf) {
		return tf == null ? "" : tf.getText().trim();
	}

	/**
	 * Reads a number in the default locale's format, grouping separators allowed; text that is not
	 * a number gives 0.
	 */
	double getUserDouble(TextField tf) {
		String s = getUserText(tf);
		if (s.startsWith("+"))
			s = s.substring(1);
		ParsePosition pp = new ParsePosition(0);
		Number n = NumberFormat.getInstance().parse(s, pp);
		if (n == null || pp.getIndex() != s.length())
			return 0.0;
		return n.doubleValue();
	}
}
