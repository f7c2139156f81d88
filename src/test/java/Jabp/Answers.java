/*
 * Answers dialogs from a daemon thread that then() starts when none is running: run() polls for a
 * showing Dialog not yet answered, pairs it with the oldest queued answer, and fills in its rows
 * and presses its button on the event thread through answer(), which finds each row with flatten()
 * and after(). The queue and the running flag are shared with the test thread under the class
 * lock. Answers must be queued before the job that opens their dialog, because that job blocks
 * until the dialog closes.
 */
package Jabp;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers the program's modal dialogs from another thread, as a user would: each answer fills the
 * rows named by their labels ("Amount=12.50", a choice item or a text) and presses a button.
 */
class Answers {
	/**
	 * Each entry holds the button label first, then the "Label=value" rows, in the order the
	 * dialogs are expected.
	 */
	static final List<String[]> queue = new ArrayList<String[]>();
	/**
	 * Every dialog handled so far; showing() skips these, and tests read the last one to check
	 * what it displayed.
	 */
	static final List<Window> answered = new ArrayList<Window>();
	static Thread thread;
	/**
	 * Set under the class lock, so a then() that races with the thread ending sees false and
	 * starts a new thread.
	 */
	static boolean running;
	/** What went wrong answering a dialog; the dialog is then closed so that the job ends. */
	static String failure;

	/** Queues an answer: the button to press, then "Label=value" rows. */
	static synchronized void then(String button, String... rows) {
		String[] a = new String[rows.length + 1];
		a[0] = button;
		System.arraycopy(rows, 0, a, 1, rows.length);
		queue.add(a);
		if (!running) {
			running = true;
			thread = new Thread(Answers::run);
			thread.setDaemon(true);
			thread.start();
		}
	}

	static synchronized boolean pending() {
		return !queue.isEmpty();
	}

	static void run() {
		long idle = System.currentTimeMillis();
		// Ten seconds without a dialog to answer ends the thread and drops whatever is still
		// queued.
		while (System.currentTimeMillis() - idle < 10000) {
			Dialog d = showing();
			String[] a;
			synchronized (Answers.class) {
				if (queue.isEmpty()) {
					running = false;
					return;
				}
				// An answer is taken off the queue only once a dialog shows, so it waits for its
				// dialog however long the job runs first.
				a = d == null ? null : queue.remove(0);
			}
			if (d == null) {
				sleep(20);
				continue;
			}
			// Recorded before answering, so the next poll skips it while it is still visible.
			answered.add(d);
			try {
				EventQueue.invokeAndWait(() -> answer(d, a));
			} catch (Exception e) {
				// invokeAndWait wraps what answer() threw, so the cause carries the AssertionError
				// text.
				failure = String.valueOf(e.getCause());
				EventQueue.invokeLater(() -> d.setVisible(false));
			}
			idle = System.currentTimeMillis();
		}
		synchronized (Answers.class) {
			queue.clear();
			running = false;
		}
	}

	static Dialog showing() {
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing() && !answered.contains(w))
				return (Dialog) w;
		return null;
	}

	static void answer(Dialog d, String[] a) {
		List<Component> all = new ArrayList<Component>();
		flatten(d, all);
		for (int i = 1; i < a.length; i++) {
			// Splits at the first '=', so "Amount=12.50" gives the label "Amount" and the value
			// "12.50", and a value may itself contain '='.
			String label = a[i].substring(0, a[i].indexOf('='));
			String value = a[i].substring(a[i].indexOf('=') + 1);
			Component c = after(all, label);
			if (c instanceof TextField)
				((TextField) c).setText(value);
			else if (c instanceof Choice)
				((Choice) c).select(value);
			else if (c instanceof Checkbox)
				((Checkbox) c).setState(Boolean.parseBoolean(value));
			else
				throw new AssertionError("no row " + label + " in " + d.getTitle());
		}
		for (Component c : all)
			if (c instanceof Button && ((Button) c).getLabel().equals(a[0])) {
				// The listeners are called directly on the event thread, as a press would, and
				// only the first button with that label is pressed.
				for (ActionListener l : ((Button) c).getActionListeners())
					l.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, a[0]));
				return;
			}
		throw new AssertionError("no button " + a[0] + " in " + d.getTitle());
	}

	static Component after(List<Component> all, String label) {
		// Stops one short of the end so that a matching label always has a component after it.
		for (int i = 0; i < all.size() - 1; i++)
			if (all.get(i) instanceof Label && ((Label) all.get(i)).getText().equals(label)) {
				int j = i + 1;
				// Panels are skipped because a row's field can sit inside one placed after the
				// label.
				while (all.get(j) instanceof java.awt.Panel)
					j++;
				return all.get(j);
			}
		return null;
	}

	/**
	 * Depth-first, each container before its children, so a label comes before the field that
	 * follows it on screen.
	 */
	static void flatten(Container c, List<Component> all) {
		for (Component k : c.getComponents()) {
			all.add(k);
			if (k instanceof Container)
				flatten((Container) k, all);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
