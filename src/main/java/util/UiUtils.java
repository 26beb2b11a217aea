/*
 * Holds a fixed UI setting; hideUpButton always returns false.
 */
package util;

public final class UiUtils {
	/** The screens show their up arrow on every supported version, so it is never hidden. */
	public static boolean hideUpButton() {
		return false;
	}
}
