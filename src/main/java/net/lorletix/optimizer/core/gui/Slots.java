package net.lorletix.optimizer.core.gui;

/** Slot arithmetic for chest menus of 1 to 6 rows of 9. */
public final class Slots {

    private Slots() { }

    /**
     * The frame of a chest with this many rows: the top and bottom rows and the outer columns.
     * Rows are clamped to 1..6 like the menu's size, so 1 or 2 rows are all frame.
     */
    public static int[] border(int rows) {
        int r = clamp(rows);
        int[] out = new int[r * 9 - inside(r).length];
        int n = 0;
        for (int slot = 0; slot < r * 9; slot++) {
            if (isBorder(slot, r)) out[n++] = slot;
        }
        return out;
    }

    /** The slots inside the frame, row by row; none below 3 rows. */
    public static int[] inside(int rows) {
        int r = clamp(rows);
        int[] out = new int[Math.max(0, r - 2) * 7];
        int n = 0;
        for (int slot = 0; slot < r * 9; slot++) {
            if (!isBorder(slot, r)) out[n++] = slot;
        }
        return out;
    }

    private static boolean isBorder(int slot, int rows) {
        int row = slot / 9;
        int column = slot % 9;
        return row == 0 || row == rows - 1 || column == 0 || column == 8;
    }

    private static int clamp(int rows) {
        return Math.max(1, Math.min(6, rows));
    }
}
