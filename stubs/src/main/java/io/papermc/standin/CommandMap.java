// Stand-in server part: the commands plugins register through the lifecycle COMMANDS registrar. Every name
// also answers as "<plugin>:<name>"; a plain label or alias another plugin already holds is not granted.
package io.papermc.standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.plugin.Plugin;

final class CommandMap {
    record Entry(Plugin plugin, String name, BasicCommand command) {
    }

    private final Map<String, Entry> labels = new TreeMap<>();

    Commands registrar(Plugin plugin) {
        // The description argument is dropped here, whereas Paper keeps it as the command's help
        // description.
        return (label, description, aliases, command) -> register(plugin, label, aliases, command);
    }

    private synchronized Set<String> register(Plugin plugin, String label, Collection<String> aliases, BasicCommand command) {
        Entry entry = new Entry(plugin, label, command);
        String namespace = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        Set<String> granted = new LinkedHashSet<>();
        List<String> names = new ArrayList<>();
        names.add(label);
        if (aliases != null) {
            names.addAll(aliases);
        }
        for (String name : names) {
            String key = name.toLowerCase(Locale.ROOT);
            labels.put(namespace + key, entry);
            granted.add(namespace + name);
            Entry holder = labels.get(key);
            if (holder == null || holder.plugin() == plugin) {
                labels.put(key, entry);
                granted.add(name);
            }
        }
        return granted;
    }

    synchronized Entry get(String label) {
        return labels.get(label.toLowerCase(Locale.ROOT));
    }

    synchronized Map<String, Entry> all() {
        return new TreeMap<>(labels);
    }

    synchronized void unregister(Plugin plugin) {
        labels.values().removeIf(entry -> entry.plugin() == plugin);
    }
}
