package nus.dtn.api.linklayer;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

/** A bounded wait for what another thread does; a condition that throws counts as not yet. */
final class Waiting {

	private Waiting() {
	}

	static void until(Callable<Boolean> condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception notYet) {
			}
			Thread.sleep(10);
		}
		fail("Condition not met within 5 s");
	}
}
