package Jabp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Starts the program on a new file set in a temporary folder, as Jabp.start does on a first run
 * (home currency GBP), and runs jobs on the event thread as the menus do.
 */
abstract class JabpCase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(120);
	File base;

	@Before
	public void openNewFileSet() throws IOException {
		System.setProperty("user.home", tmp.getRoot().getPath());
		// A folder with "_" and "." in its name: only the file name's own ones end a set's name.
		base = new File(tmp.newFolder("my_data.d"), "T");
		Answers.then("OK", "Code=GBP", "Description=Pound");
		run(() -> {
			Jabp.jp = new JabpProperties();
			if (Jabp.fm != null)
				Jabp.fm.dispose();
			Jabp.fm = new FrameManager("Jabp");
			Jabp.password = "";
			Jabp.balancedSplitFlag = true;
			Jabp.setJabpFiles(base, false, true);
			Jabp.fm.setAccountView();
		});
	}

	@After
	public void allAnswered() {
		boolean pending = Answers.pending();
		String failure = Answers.failure;
		synchronized (Answers.class) {
			Answers.queue.clear();
			Answers.failure = null;
		}
		assertNull(failure, failure);
		assertFalse("a dialog the test expected did not show", pending);
	}

	/** Runs r on the event thread and waits for it; the dialogs it shows are answered meanwhile. */
	static void run(Runnable r) {
		try {
			EventQueue.invokeAndWait(r);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads on the event thread, as views paint there from the same files. */
	@SuppressWarnings("unchecked")
	static <T> T get(Supplier<T> s) {
		Object[] r = new Object[1];
		run(() -> r[0] = s.get());
		return (T) r[0];
	}

	/** Chooses a menu item of the frame by its label. */
	static void menu(String label) {
		run(() -> Jabp.fm.actionPerformed(new ActionEvent(new MenuItem(label), ActionEvent.ACTION_PERFORMED, label)));
	}
}
