package net.lorletix.optimizer.monitor;

import java.util.Locale;

/** The one traffic-light scale for the whole plugin. */
public enum Health {

    /**
     * Declared from best to worst: of() compares ordinals. messageKey derives keys from these
     * names, e.g. "health.ottimo".
     */
    OTTIMO, BUONO, SCARSO, CRITICO;

    /** Which of the two is worse decides. */
    public static Health of(double tps, double mspt) {
        Health byTps = byTps(tps);
        Health byMspt = byMspt(mspt);
        // On a tie the TPS grade is kept. Example: tps 19.8 (OTTIMO) with mspt 42 (SCARSO) gives
        // SCARSO.
        return byTps.ordinal() >= byMspt.ordinal() ? byTps : byMspt;
    }

    public static Health byTps(double tps) {
        if (tps >= 19.5) {
            return OTTIMO;
        }
        if (tps >= 18.0) {
            return BUONO;
        }
        if (tps >= 15.0) {
            return SCARSO;
        }
        return CRITICO;
    }

    public static Health byMspt(double mspt) {
        // Zero or negative means no reading (the TPS-based fallback returns 0) and grades as
        // OTTIMO.
        if (mspt <= 0) {
            return OTTIMO;
        }
        if (mspt < 25.0) {
            return OTTIMO;
        }
        if (mspt < 40.0) {
            return BUONO;
        }
        if (mspt < 50.0) {
            return SCARSO;
        }
        return CRITICO;
    }

    /** Colours a text with this level's colour (MiniMessage tag). */
    public String paint(String text) {
        String colour = switch (this) {
            case OTTIMO -> "green";
            case BUONO -> "yellow";
            case SCARSO -> "gold";
            case CRITICO -> "red";
        };
        return "<" + colour + ">" + text + "</" + colour + ">";
    }

    /** Message key of the human label ("health." + name). */
    public String messageKey() {
        return "health." + name().toLowerCase(Locale.ROOT);
    }

    /** Whether it asks for explanations/alarms: only SCARSO and CRITICO bother the player. */
    public boolean alarming() {
        return this == SCARSO || this == CRITICO;
    }
}
