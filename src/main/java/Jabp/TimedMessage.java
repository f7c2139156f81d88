package Jabp;

/**
 * Shows a label in the top right of Jabp.fm, like UntimedMessage, and removes it after three
 * seconds.
 */
class TimedMessage extends UntimedMessage {

	TimedMessage(String message) {
		super(message);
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
