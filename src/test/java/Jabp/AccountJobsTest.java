package Jabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class AccountJobsTest extends JabpCase {

	@Test
	public void newAccountIsAddedWithItsOpeningBalance() {
		menu("Accounts");
		Answers.then("OK", "Name=Cash", "Type=Cash", "Opening balance=12.50");
		run(() -> Jabp.fm.av.processEvent("New"));
		Account a = Jabp.as.getAccount("Cash");
		assertNotNull(a);
		assertEquals(12.5, a.current, 0.001);
		assertEquals(4, Jabp.as.size());
	}
}
