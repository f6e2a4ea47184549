package net.lorletix.optimizer.core.gui;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.text.Buttons;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Asks a player a yes/no question in chat and runs whatever they answer.
 *
 * <p>The question is answered by clicking a button shown under it, which runs {@code /soptanswer}. The
 * click event carries only a random token, never the answer, and the token is bound to the player it
 * was issued to, so nobody else can answer it. A token does not run twice, and does not last.
 */
public final class ChatPrompt {

    /** How long a question waits for an answer before it is forgotten. */
    private static final long LIFETIME_MILLIS = 60_000;

    /**
     * The most questions outstanding at once. When it is reached, expired questions are dropped first;
     * if that frees nothing, the new question is refused with an error message.
     */
    private static final int MAX_PENDING = 256;

    /**
     * owner is the player's UUID string, or "CONSOLE" for any sender that is not a player, so
     * every non-player sender shares one owner.
     */
    private record Pending(String owner, Runnable onYes, Runnable onNo, long expiresAt) {}

    private final OptimizerCore core;
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    public ChatPrompt(OptimizerCore core) {
        this.core = core;
    }

    /**
     * Shows {@code questionKey} (a lang key holding the question text) and then two buttons on their
     * own line, CONFIRM and CANCEL, and runs the matching callback. The buttons are in the player's
     * own language.
     *
     * @param to       the player asked
     * @param onYes    runs if they confirm; may be {@code null} for a pure acknowledgement
     * @param onNo     runs if they cancel; may be {@code null}
     * @param placeholders pairs, as everywhere else
     */
    public void ask(CommandSender to, String questionKey, Runnable onYes, Runnable onNo,
                    Object... placeholders) {
        if (to == null) return;
        // Expired entries are swept only when the map is full. Otherwise the delayed removal
        // scheduled below clears them.
        if (pending.size() >= MAX_PENDING) {
            // Drop expired entries before refusing.
            long now = System.currentTimeMillis();
            pending.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now);
            if (pending.size() >= MAX_PENDING) {
                core.messages().send(to, "common.too-many-questions");
                return;
            }
        }
        String token = newToken();
        String owner = to instanceof Player player ? player.getUniqueId().toString() : "CONSOLE";
        pending.put(token, new Pending(owner, onYes, onNo, System.currentTimeMillis() + LIFETIME_MILLIS));
        // Drop the entry whether or not it was answered.
        core.scheduler().asyncLater(() -> pending.remove(token), LIFETIME_MILLIS + 1_000);

        core.messages().send(to, questionKey, placeholders);
        core.messages().sendRaw(to, buttons(to, token));
    }

    /** The confirm/cancel row, in the asked player's language. */
    private String buttons(CommandSender to, String token) {
        String locale = core.messages().localeTagOf(to);
        String yes = orElse(core.messages().rawOrNull(locale, "common.button.confirm"), "<green>[ ✔ CONFIRM ]");
        String no = orElse(core.messages().rawOrNull(locale, "common.button.cancel"), "<red>[ ✘ CANCEL ]");
        String yesTip = orElse(core.messages().rawOrNull(locale, "common.button.confirm-tip"), "Confirm");
        String noTip = orElse(core.messages().rawOrNull(locale, "common.button.cancel-tip"), "Cancel, nothing happens");
        return "  " + Buttons.run(yes, "/soptanswer " + token + " yes", yesTip)
                + "   " + Buttons.run(no, "/soptanswer " + token + " no", noTip);
    }

    /**
     * Called by {@code /soptanswer}. Returns whether the token matched an unexpired question asked of
     * {@code who}. The matched action itself may be {@code null}, which is a valid question with
     * nothing to run.
     */
    public boolean answer(CommandSender who, String token, boolean yes) {
        // The entry is removed before anything else, so when two answers race only one of them
        // gets it. This is why a token runs at most once.
        Pending entry = pending.remove(token);
        if (entry == null) return false;
        String owner = who instanceof Player player ? player.getUniqueId().toString() : "CONSOLE";
        if (!entry.owner().equals(owner)) {
            // When the answer comes from the wrong sender, the entry is put back so that the
            // player who was asked can still answer.
            pending.put(token, entry);
            return false;
        }
        // An expired entry stays removed and counts as unmatched.
        if (entry.expiresAt() < System.currentTimeMillis()) return false;
        Runnable action = yes ? entry.onYes() : entry.onNo();
        if (action == null) return true;
        // The token has already been used up. A throwing action is reported with an id, and the
        // answer still counts as matched.
        try {
            action.run();
        } catch (Exception e) {
            String id = core.errors().report(e, "chat-prompt");
            core.messages().send(who, "command.internal-error", "id", id);
        }
        return true;
    }

    /**
     * Forgets everything waiting on a player. Without this, a player who is asked and quits leaves a
     * dead entry behind for the rest of its lifetime.
     */
    public void forget(UUID player) {
        String owner = player.toString();
        pending.entrySet().removeIf(entry -> entry.getValue().owner().equals(owner));
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private static String newToken() {
        // 12 random bytes give exactly 16 URL-safe Base64 characters with no padding, so the token
        // holds no '+', '/' or '=' inside the command.
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String orElse(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
