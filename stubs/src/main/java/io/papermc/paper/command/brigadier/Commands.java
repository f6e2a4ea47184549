// Stand-in for Paper's io.papermc.paper.command.brigadier.Commands: only the register form the plugin calls.
package io.papermc.paper.command.brigadier;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

import java.util.Collection;
import java.util.Set;

public interface Commands extends Registrar {
    /** Returns the labels actually granted: an alias another plugin already holds is left out. */
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand basicCommand);
}
