package bankfront;

/** Services of the stand-in bank front: see BankFront. */
class PointsServices {

	static void register(BankFront front) {
	}
}
