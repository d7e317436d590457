/**
 * STAND-IN for the carrier's premium-SMS billing. The original sending code (javax.wireless.messaging
 * and the operator's billing) did not survive and is not rebuilt; this class is written from its callers
 * only (ArchiveScreen.updateBilling, screenMode 900: one call per billing SMS).
 *
 * It always answers UNPAID: nothing is sent, nothing is charged, so the game grants nothing and the
 * purchase returns where it came from (a refused revive ends the game). Only a test's own call of
 * answerPaidForTest (package-private, never called by the game) may make it answer paid.
 */
final class SmsBilling {
	private static boolean paid;

	private SmsBilling() {
	}

	/** Sends SMS number index+1 of count for goods; true only if the carrier charged it. */
	static boolean send(String goods, int index, int count) {
		return paid;
	}

	/** Tests only: make the stand-in answer paid (true) or unpaid (false). */
	static void answerPaidForTest(boolean answer) {
		paid = answer;
	}
}
