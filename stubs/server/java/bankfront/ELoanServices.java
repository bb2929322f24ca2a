package bankfront;

/** Services of the stand-in bank front: see BankFront. */
class ELoanServices {

	static void register(BankFront front) {
	}
}
