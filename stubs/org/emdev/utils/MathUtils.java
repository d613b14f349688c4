// Stand-in for org.emdev.utils.MathUtils: number helpers.
package org.emdev.utils;

public class MathUtils {

	/** value clamped to min..max. */
	public static int adjust(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}
}
