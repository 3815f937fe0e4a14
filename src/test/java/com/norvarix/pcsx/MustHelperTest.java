/*
 * Tests MustHelper.checkMustHelper with and without a BIOS. With no BIOS it returns false and, no
 * sooner than three seconds later, reports one failure (ok false, err true) from its thread. Once
 * a 512 KiB SCPH1001.BIN exists in the ROM folder, it returns true without starting that thread.
 */
package com.norvarix.pcsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class MustHelperTest extends SdcardTestCase {

	@Test
	public void missingBiosReportsFailureAfterThreeSecondsPresentStartsNothing() throws Exception {
		List<String> reports = new CopyOnWriteArrayList<String>();
		MustHelper helper = new MustHelper();
		long t0 = System.currentTimeMillis();
		assertFalse(helper.checkMustHelper((percentage, msg, ok, err) -> reports.add(ok + " " + err)));
		helper.join();
		assertTrue(System.currentTimeMillis() - t0 >= 3000);
		assertEquals(List.of("false true"), reports);

		file(ROMS + "SCPH1001.BIN", 512 * 1024, (byte) 0);
		MustHelper ready = new MustHelper();
		assertTrue(ready.checkMustHelper((percentage, msg, ok, err) -> reports.add("again")));
		// NEW means start() was never called on the second helper.
		assertEquals(Thread.State.NEW, ready.getState());
	}
}
