package net.lorletix.optimizer.diagnose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.lorletix.optimizer.OptimizerCore;
import net.lorletix.optimizer.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Samples the stacks of the tick thread and of the folia region threads,
 * by default every 100 ms, and attributes every sample to the plugin that
 * owns the code at that moment.
 *
 * Time spent in the server's own code is kept out of the plugin ranking and
 * counted as {@link #SERVER} instead.
 *
 * Resolution runs against a prefix map that is rebuilt from the loaded
 * plugins (shortened package prefixes cover plugins that shade their
 * dependencies) and cached per class name.
 */
public final class PluginSampler {

	/**
	 * Frames from these packages count as the server's own code.
	 */
	private static final String[] SERVER_PREFIXES = {
			"net.minecraft.", "org.bukkit.", "io.papermc.", "com.destroystokyo.paper.",
			"org.spigotmc.", "co.aikar.", "ca.spottedleaf.", "gg.pufferfish."
	};
	/**
	 * Frames from the JDK and these language runtimes are skipped and never decide the owner.
	 */
	private static final String[] IGNORED_PREFIXES = {
			"java.", "javax.", "jdk.", "sun.", "com.sun.", "kotlin.", "scala."
	};

	public static final String SERVER = "(the server itself)";
	public static final String UNKNOWN = "(not attributed)";

	/**
	 * Translation key for the two placeholder labels, or null for a plugin
	 * name. The label stays for storage and counting, the key is for display.
	 */
	public static String labelKey(String name) {
		if (SERVER.equals(name)) {
			return "diagnose.sampler.server";
		}
		if (UNKNOWN.equals(name)) {
			return "diagnose.sampler.unknown";
		}
		return null;
	}

	private final OptimizerCore core;

	/** package prefix (with trailing dot) -> plugin name, most specific entry first */
	private volatile Map<String, String> prefixes = Map.of();

	/** class name -> owner, "" when the class has no owner. */
	private final Map<String, String> owners = new ConcurrentHashMap<>();
	private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();
	private final AtomicLong total = new AtomicLong();

	private volatile List<Thread> watched = List.of();
	/**
	 * Thread names are matched by prefix; a configured list replaces these defaults entirely.
	 */
	private String[] threadPrefixes = {"Server thread", "Region Scheduler", "Folia"};

	private boolean running;

	public PluginSampler(OptimizerCore core) {
		this.core = core;
	}

	public void start() {
		if (running) {
			return;
		}
		ConfigFile config = core.configs().main();
		// A null config means sampling is on with default settings.
		boolean enabled = config == null || config.getBool("diagnostics.profiler.enabled", true);
		if (!enabled) {
			core.logger().info("Diagnostics: plugin sampling is switched off in the config.");
			return;
		}
		int intervalMillis = config == null ? 100
				: config.getInt("diagnostics.profiler.sample-interval-ms", 100, 20, 5000);

		List<String> configured = config == null ? List.of()
				: config.getStringList("diagnostics.profiler.tick-thread-names");
		if (!configured.isEmpty()) {
			threadPrefixes = configured.toArray(new String[0]);
		}

		// running is set before the prefix map is built, so pluginsChanged rebuilds it from now
		// on.
		running = true;

		buildPrefixes();
		refreshThreads();

		// Samples from an async timer; the watched threads are not interrupted.
		core.scheduler().asyncTimer(this::sample, intervalMillis, intervalMillis);
		// Region threads come and go - refresh the watched list from time to time.
		core.scheduler().asyncTimer(this::refreshThreads, 30000L, 30000L);
	}

	public boolean running() {
		return running;
	}

	//  Plugin classes to their owners. Shortened package prefixes ("a.b.c.d.e"
	//  -> "a.b.c", "a.b") cover shaded dependencies without shadowing one plugin
	//  with another, so an ambiguous shortening is discarded
	private void buildPrefixes() {
		Map<String, String> found = new HashMap<>();
		Map<String, Boolean> ambiguous = new HashMap<>();

		for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
			String name = plugin.getName();
			String main = plugin.getClass().getName();
			int lastDot = main.lastIndexOf('.');
			if (lastDot <= 0) {
				continue;
			}
			String pkg = main.substring(0, lastDot);
			// base package, shortened to three and then two segments
			for (String candidate : shorteningsOf(pkg)) {
				// The first plugin to claim a prefix keeps it; if a different plugin claims it
				// later, the prefix is marked ambiguous.
				String previous = found.putIfAbsent(candidate, name);
				if (previous != null && !previous.equals(name)) {
					ambiguous.put(candidate, true);
				}
			}
		}
		// Ambiguous prefixes are removed only after the loop, so a third plugin cannot claim them
		// again.
		for (String key : ambiguous.keySet()) {
			found.remove(key);
		}

		// longest (most specific) first; trailing dot so the package
		// "com.acme" never matches "com.acmeplus.Other"
		Map<String, String> ordered = new LinkedHashMap<>();
		found.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()))
				.forEach(e -> ordered.put(e.getKey() + ".", e.getValue()));
		prefixes = Map.copyOf(ordered);
		// Cached owners were resolved against the old prefix map, so the cache is dropped.
		owners.clear();
	}

	/**
	 * For example, "com.acme.tools.core" gives itself, "com.acme.tools" and "com.acme"; "a.b.c"
	 * gives itself and "a.b"; two segments give only the package itself.
	 */
	private static List<String> shorteningsOf(String pkg) {
		List<String> out = new ArrayList<>(3);
		out.add(pkg);
		String[] parts = pkg.split("\\.");
		if (parts.length > 3) {
			out.add(parts[0] + "." + parts[1] + "." + parts[2]);
		}
		if (parts.length > 2) {
			out.add(parts[0] + "." + parts[1]);
		}
		return out;
	}

	private void refreshThreads() {
		try {
			ThreadGroup root = Thread.currentThread().getThreadGroup();
			// The walk climbs to the root group so threads in every group are enumerated.
			while (root.getParent() != null) {
				root = root.getParent();
			}
			// activeCount is only an estimate, so the array gets room for twice as many threads,
			// and at least 32.
			Thread[] all = new Thread[Math.max(32, root.activeCount() * 2)];
			int found = root.enumerate(all, true);
			List<Thread> matching = new ArrayList<>(4);
			for (int i = 0; i < found; i++) {
				Thread thread = all[i];
				if (thread == null || !thread.isAlive()) {
					continue;
				}
				String name = thread.getName();
				for (String prefix : threadPrefixes) {
					if (name.startsWith(prefix)) {
						matching.add(thread);
						break;
					}
				}
			}
			// An immutable list is swapped in whole, so sample reads it without locking.
			watched = List.copyOf(matching);
		} catch (Throwable ignored) {
		}
	}

	private void sample() {
		List<Thread> threads = watched;
		if (threads.isEmpty()) {
			return;
		}
		for (Thread thread : threads) {
			StackTraceElement[] stack;
			try {
				stack = thread.getStackTrace();
			} catch (Throwable unavailable) {
				continue;
			}
			// An empty stack adds nothing to the counts or the total.
			if (stack.length == 0) {
				continue;
			}
			String owner = attribute(stack);
			counts.computeIfAbsent(owner, key -> new AtomicLong()).incrementAndGet();
			// total grows once per thread per sample, so percentages are shares of thread samples,
			// not of time.
			total.incrementAndGet();
		}
	}

	//  The first plugin frame from the top wins; a server frame is only the
	//  fallback when no plugin frame is found
	String attribute(StackTraceElement[] stack) {
		String server = null;
		for (StackTraceElement frame : stack) {
			String className = frame.getClassName();
			if (startsWithAny(className, IGNORED_PREFIXES)) {
				continue;
			}
			String owner = ownerOf(className);
			// A null owner means neither a plugin nor the server owns the class; that frame is
			// skipped.
			if (owner == null) {
				continue;
			}
			if (owner.equals(SERVER)) {
				if (server == null) {
					server = SERVER;
				}
				continue; //  keep looking for a plugin further down the stack
			}
			return owner;
		}
		// A stack with only server frames gives SERVER; a stack where no frame resolves gives
		// UNKNOWN.
		return server != null ? server : UNKNOWN;
	}

	private String ownerOf(String className) {
		String cached = owners.get(className);
		if (cached != null) {
			// An empty string marks "no owner", because ConcurrentHashMap cannot hold null values.
			return cached.isEmpty() ? null : cached;
		}
		String resolved = resolve(className);
		owners.put(className, resolved == null ? "" : resolved);
		// Past 20,000 classes the whole cache is dropped rather than trimmed.
		if (owners.size() > 20_000) {
			owners.clear(); //  cache grew too large - rebuild lazily
		}
		return resolved;
	}

	private String resolve(String className) {
		for (Map.Entry<String, String> entry : prefixes.entrySet()) {
			// Plugin prefixes are checked before server prefixes, so a class matching both goes to
			// the plugin.
			if (className.startsWith(entry.getKey())) {
				return entry.getValue();
			}
		}
		if (startsWithAny(className, SERVER_PREFIXES)) {
			return SERVER;
		}
		return null;
	}

	private static boolean startsWithAny(String value, String[] prefixes) {
		for (String prefix : prefixes) {
			if (value.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	public Map<String, Integer> snapshot() {
		Map<String, Integer> out = new LinkedHashMap<>();
		for (Map.Entry<String, AtomicLong> entry : counts.entrySet()) {
			out.put(entry.getKey(), (int) entry.getValue().get());
		}
		return out;
	}

	public int samples() {
		return (int) total.get();
	}

	public void reset() {
		counts.clear();
		total.set(0);
	}

	/** Rebuilds the attribution map after plugins were enabled or disabled. */
	public void pluginsChanged() {
		if (!running) {
			return;
		}
		buildPrefixes();
	}

	public List<Report.Counted> ranking(int limit) {
		Map<String, Integer> snapshot = snapshot();
		int samples = samples();
		List<Report.Counted> top = Report.top(snapshot, limit);
		List<Report.Counted> out = new ArrayList<>(top.size());
		for (Report.Counted counted : top) {
			// With no samples the share shows "-"; otherwise, for example, 25 of 200 gives
			// "12.5%".
			String percent = samples <= 0 ? "-"
					: String.format(Locale.ROOT, "%.1f%%", 100.0 * counted.count() / samples);
			out.add(new Report.Counted(counted.name(), counted.count(), percent));
		}
		return out;
	}
}
