package Jabp;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Shows a label in the top right of Jabp.fm, like UntimedMessage, and removes it after three
 * seconds. The label shows again when a view change hides it, so a message given just before
 * the change stays over the new view.
 */
class TimedMessage extends UntimedMessage {

	TimedMessage(String message) {
		super(message);
		label.addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				label.setVisible(true);
			}
		});
		Thread t = new Thread() {
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				removeMessage();
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
