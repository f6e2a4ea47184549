package net.lorletix.optimizer.core.text;

/**
 * A placeholder value that is already MiniMessage, inserted into a message as it stands.
 *
 * <p>Any other placeholder value is inserted as plain text, so a player-chosen name can never
 * open a formatting tag. Only values the plugin builds itself (a coloured number, a button) go in
 * as Raw.</p>
 */
public record Raw(String text) {

    /** Null gives an empty value instead of the text null. */
    public static Raw of(String text) {
        return new Raw(text == null ? "" : text);
    }
}
