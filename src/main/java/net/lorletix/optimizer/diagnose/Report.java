package net.lorletix.optimizer.diagnose;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/// Immutable result of one scan: when it ran, how long it took, and the
/// ranked findings.
///
/// The ranked lists are capped by the limit passed to {@link #of}; the
/// totals still cover every chunk handed in.
///
/// @param at when the scan completed (epoch millis)
/// @param millis how long the scan took
/// @param chunksScanned total counted chunks (not just the displayed ones)
/// @param chunks heaviest chunks, descending by weight
/// @param entityTypes most frequent entity types, descending
/// @param worlds per-world tallies, descending
/// @param plugins attribution estimates, descending (empty unless sampled)
/// @param totalEntities sum over every chunk
/// @param totalItems sum over every chunk
/// @param totalMobs sum over every chunk
/// @param totalTiles sum over every chunk
/// @param totalHoppers sum over every chunk
/// @param pluginSamples sampler capture count
public record Report(long at, long millis, int chunksScanned, List<ChunkStat> chunks, List<Counted> entityTypes, List<Counted> worlds, List<Counted> plugins, int totalEntities, int totalItems, int totalMobs, int totalTiles, int totalHoppers, int pluginSamples) {
    /// The single worst chunk. Null on an empty or never-run report.
    public ChunkStat worstChunk() {
        // Chunks are stored heaviest first by of(), so index 0 is the worst chunk; an empty list
        // gives null.
        return chunks.isEmpty() ? null : chunks.get(0);
    }

    /// One-line plain headline naming the worst chunk and its driving kind.
    public String headline() {
        String kind = headlineKind();
        // A null kind only comes from an empty chunk list, so nothing is ranked and the headline
        // says so instead of naming a chunk.
        if (kind == null) return "nothing unusual";
        return "chunk " + headlinePosition() + " has " + headlineCount() + " " + kind;
    }

    /// The worst chunk's dominant kind, or null on an empty report. Exposed
    /// so the GUI can compose a locale-aware headline without re-deriving it
    /// from numbers.
    public String headlineKind() {
        ChunkStat worst = worstChunk();
        return worst == null ? null : worst.dominant();
    }

    /// Driving-kind count for the headline; 0 on an empty report.
    public int headlineCount() {
        ChunkStat worst = worstChunk();
        if (worst == null) return 0;
        // Any name not matched here, "tiles" included, reports the tile count. ChunkMenu.iconFor
        // switches on the same names, so keep the two in step.
        return switch (worst.dominant()) {
            case "hoppers" -> worst.hoppers();
            case "spawners" -> worst.spawners();
            case "mobs" -> worst.mobs();
            case "items" -> worst.items();
            case "others" -> worst.others();
            default -> worst.tiles();
        };
    }

    /// Position of the worst chunk; empty on an empty report.
    public String headlinePosition() {
        ChunkStat worst = worstChunk();
        return worst == null ? "" : worst.position();
    }

    /// Age of this report ({@link Long#MAX_VALUE} when there isn't one).
    public long age(long now) {
        // at of 0 marks the empty report. Without this check the age would be the whole of now
        // since the epoch instead of MAX_VALUE.
        return at == 0 ? Long.MAX_VALUE : now - at;
    }

    /// A named tally (entity type, world, or plugin) with its share of the
    /// total for percentages.
    ///
    /// @param name the key (type name, world, or plugin label)
    /// @param count the tally
    /// @param detail a pre-formatted secondary figure; empty when the count
    ///     alone is the story
    public record Counted(String name, int count, String detail) {
        /// Convenience constructor for the common no-detail case.
        ///
        /// @param name the key
        /// @param count the tally
        public Counted(String name, int count) {
            this(name, count, "");
        }

        /// The count's share of a total (0 when the total is empty).
        ///
        /// @param total the denominator
        /// @return count / total
        public double share(int total) {
            // A zero or negative total gives 0 rather than dividing by it. Example: count 3 of
            // total 12 gives 0.25.
            return total <= 0 ? 0 : (double) count / total;
        }
    }

    /// The empty report used before any scan.
    ///
    /// @return a report with no findings (`isEmpty` is true)
    public static Report empty() {
        return new Report(0, 0, 0, List.of(), List.of(), List.of(), List.of(), 0, 0, 0, 0, 0, 0);
    }

    /// True when there is nothing to show (never scanned).
    ///
    /// @return whether this is the empty report
    public boolean isEmpty() {
        // Emptiness depends only on at, so any real scan must pass a non-zero completion time to
        // of().
        return at == 0;
    }

    /// Build a report from raw accumulated counts.
    ///
    /// @param at when the scan completed (epoch millis)
    /// @param millis how long it took
    /// @param chunksScanned counted chunks
    /// @param allChunks every chunk to rank (caps applied here)
    /// @param entityTypes type tallies
    /// @param worlds per-world tallies
    /// @param plugins plugin attribution (may be empty or null)
    /// @param samples sampler capture count
    /// @param limit cap for the ranked lists (at least 1)
    /// @return the report
    public static Report of(long at, long millis, int chunksScanned, List<ChunkStat> allChunks, Map<String, Integer> entityTypes, Map<String, Integer> worlds, Map<String, Integer> plugins, int samples, int limit) {
        // A limit below 1 is raised to 1, so at least one entry survives whenever there is any.
        limit = Math.max(1, limit);

        // Sort a copy so the caller's list is never reordered, and so an immutable input still
        // works.
        List<ChunkStat> sorted = new ArrayList<>(allChunks);
        // Ties on weight are broken by world name, then x, then z, so equal chunks rank the same
        // way on every scan.
        sorted.sort(Comparator.comparingInt(ChunkStat::weight).reversed().thenComparing(ChunkStat::world).thenComparingInt(ChunkStat::x).thenComparingInt(ChunkStat::z));

        int entities = 0, items = 0, mobs = 0, tiles = 0, hoppers = 0;
        // Totals sum over every chunk handed in, not over the capped ranking, so they can exceed
        // what the menus list.
        for (ChunkStat chunk : allChunks) {
            entities += chunk.entities();
            items += chunk.items();
            mobs += chunk.mobs();
            tiles += chunk.tiles();
            hoppers += chunk.hoppers();
        }

        // The cut is copied so the report holds no view into the sorted working list.
        // chunksScanned is stored as passed, not as allChunks.size().
        return new Report(at, millis, chunksScanned,
                List.copyOf(sorted.subList(0, Math.min(limit, sorted.size()))),
                top(entityTypes, limit), top(worlds, limit), top(plugins, limit),
                entities, items, mobs, tiles, hoppers, samples);
    }

    /// Tally map → descending top-N, deterministic on ties.
    ///
    /// @param counts the raw tally map (may be null)
    /// @param limit how many to keep (at least 1)
    /// @return the ranked tallies
    public static List<Counted> top(Map<String, Integer> counts, int limit) {
        // A null or empty map gives an empty list; plugins is allowed to be null here.
        if (counts == null || counts.isEmpty()) return List.of();
        List<Counted> out = new ArrayList<>(counts.size());
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // Values are unboxed, so every map value must be non-null.
            out.add(new Counted(entry.getKey(), entry.getValue()));
        }
        // Ties in count are ordered by name, so the result does not depend on the map's iteration
        // order.
        out.sort(Comparator.comparingInt(Counted::count).reversed().thenComparing(Counted::name));
        // The limit is clamped again because top is public and can be called without going through
        // of().
        return List.copyOf(out.subList(0, Math.min(Math.max(1, limit), out.size())));
    }

    // --- queries -----------------------------------------------------

    /// A copy of this report with the ranked lists ({@code chunks},
    /// {@code entityTypes}, {@code worlds}, {@code plugins}) cut to the first
    /// {@code limit} entries; counts and timestamp are kept. A {@code limit}
    /// of 0 or less is treated as 1.
    ///
    /// @param limit maximum entries kept per ranked list
    /// @return the trimmed report
    public Report limited(int limit) {
        int keep = Math.max(1, limit);
        return new Report(at, millis, chunksScanned,
                cut(chunks, keep), cut(entityTypes, keep),
                cut(worlds, keep), cut(plugins, keep),
                totalEntities, totalItems, totalMobs, totalTiles, totalHoppers, pluginSamples);
    }

    /// Return the list unchanged when it is already within the cap, otherwise
    /// an immutable copy cut to the first {@code limit} entries.
    private static <T> List<T> cut(List<T> list, int limit) {
        // Within the cap the same list instance is returned; lists built by of() are already
        // immutable.
        return list.size() <= limit ? list : List.copyOf(list.subList(0, limit));
    }
}
