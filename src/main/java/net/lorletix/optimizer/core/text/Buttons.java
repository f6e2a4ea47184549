package net.lorletix.optimizer.core.text;

/**
 * MiniMessage click and hover fragments for chat responses.
 *
 * <p>Every fragment produced here is meant to be <em>concatenated into a larger
 * message</em>, never rendered on its own.</p>
 */
public final class Buttons {

    private Buttons() {
    }

    /** A clickable span that executes {@code command} on the clicker. */
    public static String run(String label, String command, String tooltip) {
        return "<click:run_command:'" + quote(command) + "'>"
                + hover(label, tooltip) + "</click>";
    }

    /** A clickable span that opens {@code command} in the clicker's chat box. */
    public static String suggest(String label, String command, String tooltip) {
        return "<click:suggest_command:'" + quote(command) + "'>"
                + hover(label, tooltip) + "</click>";
    }

    private static String hover(String label, String tooltip) {
        // A blank tooltip yields the bare label with no hover tag.
        if (tooltip == null || tooltip.isBlank()) {
            return label;
        }
        return "<hover:show_text:'" + quote(tooltip) + "'>" + label + "</hover>";
    }

    /// Protects a user-typed string against closing the quoted argument early.
    /// Backslash first or the escaping would escape itself.
    public static String quote(String value) {
        // Null gives an empty argument instead of the text null.
        if (value == null) {
            return "";
        }
        // Input a\'b becomes a\\\'b. If the apostrophe were replaced first, the backslash it adds
        // would be doubled as well.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
