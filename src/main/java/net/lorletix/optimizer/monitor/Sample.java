package net.lorletix.optimizer.monitor;

/**
 * A single second-by-second measurement.
 *
 * @param tps      ticks per second, between 0 and 20
 * @param mspt     average milliseconds per tick
 * @param players  players connected
 * @param entities live entities across all worlds (-1 if not available)
 * @param chunks   loaded chunks across all worlds (-1 if not available)
 */
public record Sample(long at, double tps, double mspt, int players, int entities, int chunks) {

    /**
     * TpsMonitor sets both to -1 together when counting fails.
     */
    public boolean hasCounts() {
        return entities >= 0 && chunks >= 0;
    }

    /** The state this second puts the server in: delegated to {@link Health}, single source. */
    public Health health() {
        // Graded on this second's values. HistoryRow grades on the minute's worst points instead.
        return Health.of(tps, mspt);
    }
}
