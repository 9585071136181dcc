package util;

/**
 * The app's site types (ResortApp.arAvailability, 0 to 27) for the switch tables that branch on
 * them: a site type's index is its own number.
 */
public final class ArrayFactory {

	private ArrayFactory() {
	}

	/** The site types 0 to count - 1, in order. */
	public static int[] create(int count) {
		int[] types = new int[count];
		for (int i = 0; i < count; i++) {
			types[i] = i;
		}
		return types;
	}

	/** The switch-table index of a site type. */
	public static int toIndex(int siteType) {
		return siteType;
	}
}
