package net.lorletix.optimizer.core.util;

import java.util.Locale;

/**
 * Sanitizes table name prefixes at the point where a table name is built.
 */
public final class Ids {

	private Ids() { }

	/**
	 * Reduces any value to a safe identifier prefix: lowercase, alphanumeric
	 * and underscore only, not starting with a digit, at most 16 characters.
	 * Falls back to "so_" when nothing usable is left.
	 */
	public static String tablePrefix(String raw) {
		if (raw == null || raw.isBlank()) {
			return "so_";
		}
		// Trim and lowercase run before the filter, so " My-Server " becomes "myserver" and any
		// character outside a-z, 0-9 and underscore is dropped.
		String cleaned = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
		if (cleaned.isBlank()) {
			return "so_";
		}
		// A leading digit gets a "t" in front, so "9lives" becomes "t9lives"; the 16-character cut
		// comes after, so the "t" counts toward it.
		if (Character.isDigit(cleaned.charAt(0))) {
			cleaned = "t" + cleaned;
		}
		return cleaned.length() > 16 ? cleaned.substring(0, 16) : cleaned;
	}
}
