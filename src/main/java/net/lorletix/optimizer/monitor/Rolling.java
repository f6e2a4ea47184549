package net.lorletix.optimizer.monitor;

/**
 * A fixed-size window of the most recent readings: once full, each new value pushes the oldest
 * out.
 *
 * <p>The global thread adds while commands and the API read, so every member holds the same lock.
 */
public final class Rolling {

    private final double[] values;
    private int next;
    private int size;

    public Rolling(int capacity) {
        this.values = new double[Math.max(1, capacity)];
    }

    public synchronized void add(double value) {
        values[next] = value;
        next = (next + 1) % values.length;
        if (size < values.length) size++;
    }

    /** The mean of the readings held; 0 when there are none. */
    public synchronized double average() {
        if (size == 0) return 0;
        double sum = 0;
        for (int i = 0; i < size; i++) sum += values[i];
        return sum / size;
    }

    /** The lowest reading held; 0 when there are none. */
    public synchronized double min() {
        if (size == 0) return 0;
        double min = values[0];
        for (int i = 1; i < size; i++) min = Math.min(min, values[i]);
        return min;
    }

    /** The highest reading held; 0 when there are none. */
    public synchronized double max() {
        if (size == 0) return 0;
        double max = values[0];
        for (int i = 1; i < size; i++) max = Math.max(max, values[i]);
        return max;
    }

    public synchronized boolean isEmpty() {
        return size == 0;
    }

    public synchronized void clear() {
        next = 0;
        size = 0;
    }
}
