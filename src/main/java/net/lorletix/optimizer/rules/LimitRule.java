package net.lorletix.optimizer.rules;

/** The caps that are in force in one region or world. A negative value means no cap. */
public record LimitRule(int maxEntities, int maxMobs, int maxItems, int maxHoppers, int hopperSlowdown) {

    public static LimitRule defaults() {
        return new LimitRule(300, 200, 200, 64, 4);
    }

    public static LimitRule unlimited() {
        return new LimitRule(-1, -1, -1, -1, 1);
    }

    public boolean entitiesExceeded(int count) {
        // A cap of 0 is exceeded by any count of zero or more.
        return maxEntities >= 0 && count >= maxEntities;
    }

    public boolean mobsExceeded(int count) {
        return maxMobs >= 0 && count >= maxMobs;
    }

    public boolean itemsExceeded(int count) {
        return maxItems >= 0 && count >= maxItems;
    }

    public boolean hoppersExceeded(int count) {
        // Unlike the other caps, a count equal to maxHoppers is still within the cap.
        return maxHoppers >= 0 && count > maxHoppers;
    }

    /** Past the hopper cap, moves are only allowed once in every hopperSlowdown counts. */
    public boolean allowsHopperMove(int hopperCount, long tickCounter) {
        if (!hoppersExceeded(hopperCount)) return true;
        // Guards the modulo against zero. With hopperSlowdown 4, ticks 0, 4 and 8 allow a move.
        int every = Math.max(1, hopperSlowdown);
        return tickCounter % every == 0;
    }

    public boolean isUnlimited() {
        // hopperSlowdown plays no part here.
        return maxEntities < 0 && maxMobs < 0 && maxItems < 0 && maxHoppers < 0;
    }
}
